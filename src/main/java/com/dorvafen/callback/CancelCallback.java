/*
 * A single onSuccess that carries no data, and no error path.
 */
package com.dorvafen.callback;

public interface CancelCallback {
    void onSuccess();
}
