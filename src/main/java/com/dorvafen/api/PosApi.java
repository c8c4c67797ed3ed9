/*
 * Declares fire-and-forget reader calls: only isConnected returns a value, and every other outcome
 * comes back through PosListener. readCard, getInputInfoFromKB and icCardWriteback take request
 * objects from the model package. The comments on those classes give the units: timeouts in
 * seconds and amounts as text in cents.
 */
package com.dorvafen.api;

import com.dorvafen.model.IcWritebackRequest;
import com.dorvafen.model.KeyboardInputRequest;
import com.dorvafen.model.ReadCardRequest;

/**
 * Reader operations; results arrive through PosListener.
 */
public interface PosApi {
    void scanBlueDevice(int timelimit);

    void stopScan();

    void connectBluetoothDevice(String address);

    boolean isConnected();

    void disconnectDevice();

    void getDeviceInfo();

    void getTransportSessionKey(String pubkeyHex);

    void updateMasterKey(String clearmasterkey);

    void updateWorkingKey(String clearworkingkey);

    void addAid(String aid);

    void addRid(String rid);

    void getCardNumber(int cardtype);

    void getCurrentBatteryStatus();

    void readCard(ReadCardRequest req);

    void getInputInfoFromKB(KeyboardInputRequest req);

    void icCardWriteback(IcWritebackRequest req);

    void cancelTrade();

    void calculateMac(String macdata);

    void updateFirmware(String filename);

    void displayTextOnScreen(int font, String displaytext);

    void generateQRCode(int delayinseconds, String qrcodestring);

    void setTransactionInfo(String transactionInfo);

    void getTransactionInfo();
}
