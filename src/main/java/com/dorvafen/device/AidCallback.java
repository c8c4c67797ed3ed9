/*
 * Either onSuccess with no data or onError with a code and message.
 */
package com.dorvafen.device;

/**
 * Result of DorvafenSdk.updateAid and updateRid.
 */
public interface AidCallback {
    void onSuccess();
    void onError(int code, String message);
}
