package com.dorvafen.device;

/**
 * Result of DorvafenSdk.calculateMac; exactly one of these two methods ends the call.
 */
public interface MacCallback {
    void onSuccess(byte[] mac);
    void onError(int code, String message);
}
