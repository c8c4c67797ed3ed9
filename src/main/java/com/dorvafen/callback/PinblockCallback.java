/*
 * Delivers the PIN block as a string, or an error code and message.
 */
package com.dorvafen.callback;

public interface PinblockCallback {
    void onSuccess(String pinblock);

    void onError(int code, String msg);
}
