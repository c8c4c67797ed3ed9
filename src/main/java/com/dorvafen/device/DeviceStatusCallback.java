/*
 * A single notification, onDisconnected, with no arguments.
 */
package com.dorvafen.device;

public interface DeviceStatusCallback {
    void onDisconnected();
}
