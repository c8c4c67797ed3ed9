/*
 * Either onSuccess with no data or onError with a code and message.
 */
package com.dorvafen.callback;

public interface LoadAWorkKeyCallback {
    void onSuccess();

    void onError(int code, String msg);
}
