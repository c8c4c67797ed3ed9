package com.dorvafen.device;

import android.content.Context;

/**
 * Reader SDK. Calls return at once and report results through the callback passed to them, so the
 * next step belongs in that callback.
 */
public interface DorvafenSdk {

     /**
     * sdk初始化设置
     * @param context android上下文
     */
    void initSDK(Context context);

    /**
     * 连接设备
     * @param type 设备类型
     * @param address 设备地址
     * @param connectCallback 设备连接回调
     */
    void connectDevice(String type, String address, ConnectCallback connectCallback);


    /**
     * 获取设备的Sn等信息
     * @param fetchDevInfoCallback 设备信息回调
     */
    void getDeviceInfo(DeviceInfoCallback fetchDevInfoCallback);

    /**
     * 注入key更新
     * @param workingKeyParam key参数 {@link WorkingKeyParam}
     * @param workingKeyCallback key更新结果回调
     */
    void updateWorkingKey(WorkingKeyParam workingKeyParam, WorkingKeyCallback workingKeyCallback);
    /**
     * pboc配置aid流程
     * @param aidList 需要更新的aid数据
     * @param updateAidCallback 更新返回结果回调
     */
    void updateAid(String[] aidList, AidCallback updateAidCallback);

    /**
     * pboc rid流程
     * @param ridlist 需要更新的rid数据
     * @param ridcallback 更新返回结果回调
     */
    void updateRid(String[] ridlist, AidCallback ridcallback);
    /**
     * 开始读卡等待
     * @param waitingCardCallback 读卡回调
     * @param waitingCardListener 读卡监听
     */
    void startWaitingCard(WaitingCardCallback waitingCardCallback, WaitingCardListener waitingCardListener);

    /**
     * Starts PBOC reading of the IC card. The outcome, card info or an error code, comes back
     * through StartPBOCCallback.
     */
    void  startPBOCReadICData(StartPBOCCallback startPBOCCallback);


    /**
     * pboc读取卡片信息的加密的信息
     * @param readCipherCallback 读取卡数据回调
     */
    void startPBOCReadCipherData(ReadCipherCallback readCipherCallback);


    /**
     * 输入密码
     * @param inputPinBean 输入密码参数
     * @param inputPinCallback 输入密码回调
     */
    void inputPin(InputPinBean inputPinBean,InputPinCallback inputPinCallback);

    /**
     * 计算设备的mac数据
     * @param data  mac运算的数据
     * @param macCallback  mac回调
     */
    void calculateMac(String data, MacCallback macCallback);

    /**
     * 联机ic处理
     * @param onLineICData 联机数据
     * @param onLineICCallback 联机处理回调
     */
    void onLineICProcess(OnLineICData onLineICData, OnLineICCallback onLineICCallback);


    /**
     * 显示设备的行的内容
     * @param displayLinesParam 行信息
     * @param displayCallback 显示回调
     */
    void displayLines(DisplayLinesParam displayLinesParam,DisplayCallback displayCallback);

    /**
     * 关闭设备
     */
    void closeDevice(CloseCallback closeCallback);

    /**
     * 退出此次刷卡
     * @param pbocStopCallback 退出回调
     */
     void pbocStop( PbocStopCallback pbocStopCallback);

    /**
     *sdk 中断命令
     */
     void interruptCMD();

    /**
     *监听设备状态
     */
     void deviceStatusObserver(DeviceStatusCallback deviceStatusCallback);

     /**
     *sdk销毁
     */
     void destorySDK();

     /**
      * Switches SDK debug output on or off.
      */
     void setDebug(boolean isdebug);

}
