package com.dorvafen.device;

/**
 * Result of DorvafenSdk.inputPin. On success, CardInfo.pass holds the encrypted PIN.
 */
public interface InputPinCallback {
    /**
     * pin输入成功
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
