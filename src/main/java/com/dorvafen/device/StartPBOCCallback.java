package com.dorvafen.device;

/**
 * Result of DorvafenSdk.startPBOCReadICData: card info or an error code.
 */
public interface StartPBOCCallback {
    void onSuccess(CardInfo cardInfo);
    void onError(int code, String message);
}
