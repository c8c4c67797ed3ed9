package com.dorvafen.device;

/**
 * Result of DorvafenSdk.getDeviceInfo; onError gives a code and message instead of device info.
 */
public interface DeviceInfoCallback {
    void onSuccess(FetchDevInfo devInfo);
    void onError(int code, String message);
}
