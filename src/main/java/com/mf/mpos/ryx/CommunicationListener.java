package com.mf.mpos.ryx;

/**
 * 通讯回调监听
 */
public interface CommunicationListener {
    /**
     * 设备连接失败回调
     */
    void OnConnectErr();

    /**
     * 设备连接成功回调
     */
    void OnConnectSuccess();

    /**
     * 错误回调
     */
    void onError(int ttype, String s);

    /**
     * 设备超时回调
     */
    void OnTimeout();

    /**
     * 设备降级交易回调
     */
    void OnDemotionTrade();

    /**
     * 设备插入IC刷卡回调
     */
    void OnIcinsert();

    /**
     * 设备等待刷卡回调
     */
    void OnWaitingcard();

    /**
     * 设备插入回调
     */
    void OnDevicePlug();

    /**
     * 设备拔出回调
     */
    void OnDeviceUnPlug();

    /**
     * 获取KSN回调
     */
    void OnGetKsn(String ksn);

    /**
     * 刷卡回调
     */
    void OnReadCard(CommandReturn info);

    /**
     * 卡号及有效期回调
     *
     * @param CardNo     卡号
     * @param cardsorder 有效期
     */
    void OnGetCardNoExpiryDate(String CardNo, String cardsorder);

    /**
     * 设备插卡回调
     */
    void OnDevicePresent();

    /**
     * 设备拔卡回调
     */
    void onDeviceUnPresent();

    /**
     * 刷卡器重刷回调
     */
    void onagainSwiper();

    /**
     * 取消EMV刷卡回调
     */
    void onCancleStatEmvSwiper();
}
