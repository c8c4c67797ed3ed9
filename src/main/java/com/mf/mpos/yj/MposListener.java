/*
 * Declares callbacks for Bluetooth discovery, connection and timeout events, card track and card
 * number data, EMV errors and transaction status changes; nothing here defines when or on which
 * thread they are called.
 */
package com.mf.mpos.yj;

import android.bluetooth.BluetoothDevice;

public interface MposListener {
    void onDeviceDisConnected();

    void onDeviceConnected();

    void onFinishFindDevice();

    void onFindDevice(BluetoothDevice device);

    void onDeviceScanTimeout();

    void onDeviceConnectTimeout();

    void onBloothNotOpen();

    void onGetTrackData(String tk1, String tk2);

    void onYJEMVError(int code, String message);

    void onFlotCardCancer();

    void onBackCardNo(String cardNo);

    void onTransStatusChange(int status);
}
