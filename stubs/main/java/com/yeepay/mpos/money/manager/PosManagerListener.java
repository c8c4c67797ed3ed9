/*
 * Small replacement of the partner SDK's PosManagerListener interface (not on Maven Central); it
 * declares only the callbacks that com.mf.mpos.ybzf.YeepayPosManager calls.
 */
package com.yeepay.mpos.money.manager;

import android.bluetooth.BluetoothDevice;

import java.util.List;
import java.util.Map;

public interface PosManagerListener {

    void onDeviceListRefresh(List<BluetoothDevice> devices);

    void onDeviceConnected();

    void onDeviceConnectedFailed();

    void onDeviceDisconnected();

    void onReturnDeviceInfo(Map<String, String> deviceInfo);

    void onBatteryElectricity(String battery);

    void onUpdateMasterKey(boolean succ);

    void onUpdateWorkingKey(boolean succ);

    void onPinMac(String mac, String macRandom);

    void onEncryptionData(String terminalType, String snNumber, String randomFactor, String result, String appVersion);

    void onDevQrcode(boolean succ);

    void onBackMposHome(boolean succ);

    void onReturnCardInfo(Map<String, String> cardInfo);

    void onDetectedCard(int cardType);

    void onWaitingForCardSwipe();

    void onTimeout();

    void onError(int errorCode);

    void onNeedInsertICCard();

    void onEncryptPin(String pinBlock);

    void onPressCancelKey();

    void onPBOCSecondResult(String result);
}
