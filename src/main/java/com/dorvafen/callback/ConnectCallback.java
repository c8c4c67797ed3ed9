/*
 * Either onSuccess with no data or onError with a code and message.
 */
package com.dorvafen.callback;

public interface ConnectCallback {
    void onSuccess();

    void onError(int code, String msg);
}
