/*
 * A single onSuccess with no data; no error path is declared.
 */
package com.dorvafen.device;

public interface CloseCallback {
    void onSuccess();
}
