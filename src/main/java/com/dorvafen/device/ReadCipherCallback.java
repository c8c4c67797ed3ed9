package com.dorvafen.device;

/**
 * Result of DorvafenSdk.startPBOCReadCipherData: card info or an error code.
 */
public interface ReadCipherCallback {
    /**
     * 读卡完成回调
     * @param cardInfo 卡信息
     */
    void onSuccess(CardInfo cardInfo);

    /**
     * 错误信息
     * @param code 错误码
     * @param msg 错误信息
     */
    void onError(int code, String msg);

}
