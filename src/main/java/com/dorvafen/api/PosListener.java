/*
 * Declares the callbacks that carry PosApi outcomes. onError carries a code and message for a
 * failure, onDeviceFound delivers each Android BluetoothDevice a scan turns up, and the model
 * classes CardInfo and DeviceInfo carry read results. Many callbacks take no arguments and only
 * signal that a step finished.
 */
package com.dorvafen.api;

import android.bluetooth.BluetoothDevice;

import com.dorvafen.model.CardInfo;
import com.dorvafen.model.DeviceInfo;

/**
 * Results and errors of PosApi calls.
 */
public interface PosListener {
    void onError(int code, String message);

    void onDisconnected();

    void onDeviceFound(BluetoothDevice device);

    void onConnected();

    void onDeviceInfo(DeviceInfo deviceInfo);

    void onBatteryStatus(boolean status);

    void onTransportSessionKey(String key);

    void onMasterKeyUpdated();

    void onWorkingKeyUpdated();

    void onAidAdded();

    void onRidAdded();

    void onCardNumber(String cardNumber);

    void onCardRead(CardInfo cardInfo);

    void onKeyboardInput(String input);

    void onIcCardWriteback(boolean result);

    void onTradeCancelled();

    void onMacCalculated(String mac);

    void onQRCodeGenerated();

    void onFirmwareUpdateProgress(float progress);

    void onFirmwareUpdated();

    void onTransactionInfoSet();

    void onTransactionInfo(String transactionInfo);
}
