/*
 * Either onSuccess with no data or onError with a code and message.
 */
package com.dorvafen.device;

/**
 * Result of DorvafenSdk.updateWorkingKey.
 */
public interface WorkingKeyCallback {
    void onSuccess();
    void onError(int code, String message);
}
