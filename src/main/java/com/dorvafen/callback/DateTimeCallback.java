/*
 * Delivers the date and time as one string, or an error code and message.
 */
package com.dorvafen.callback;

public interface DateTimeCallback {
    void onSuccess(String dateTime);

    void onError(int code, String msg);
}
