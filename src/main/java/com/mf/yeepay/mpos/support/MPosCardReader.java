package com.mf.yeepay.mpos.support;

/**
 *读卡器接口
 */
public interface MPosCardReader {

    /**
     * 读卡
     * @param timeout 超时
     * @param cardMode mpos读卡模式
     * @param listener 回调函数
     */
    void readCard(long timeout, int cardMode,MposCardListener listener);

    /**设置读卡操作时在LCD上显示的提示信息
     * @param infoText 显示的信息
     */
    void setReadCardMsg(String infoText);

    /** 设置输入密码操作时在LCD上显示的提示信息
     * @param infoText 显示的信息
     */
    void setInputPinMsg(String infoText);

    /**
     * IC 卡二次认证操作(IC 脚本通知)
     * @param authoriseAmount 授权金额
     * @param ic55Data  返回的 IC 卡数据
     * @param onlineResult 联机授权返回码
     * @param unpredictNum EMV授权返回的随机数字
     */
    void emvSecondIssuance(String authoriseAmount, byte[] ic55Data, byte[] onlineResult, byte[] unpredictNum);


    /**
     *取消交易，包含读卡和数据输入状态
     */
    void cancel();
}
