/*
 * Reports the level as one signed Java byte, or an error code and message.
 */
package com.dorvafen.callback;

public interface ElectricityCallback {
    void onSuccess(byte electricity);

    void onError(int code, String msg);
}
