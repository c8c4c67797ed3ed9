/*
 * Declares callback-style reader operations: every method except getMPosStatus returns void and
 * passes its outcome to the callback object given last. For connect, info, battery, date-time,
 * card and PIN reads, that callback has onSuccess with the result or onError with a code and
 * message. getMPosStatus instead returns an int at once. Several callback types passed here
 * declare no methods at all: those of loadMainKey, loadWorkKey, loadAid, loadCapk and des3Encrypt,
 * and the MPosStatusListener taken by setMPosStatusL.
 */
package com.dorvafen.api;

import com.dorvafen.callback.CancelCallback;
import com.dorvafen.callback.CardInfoCallback;
import com.dorvafen.callback.ConnectCallback;
import com.dorvafen.callback.DateTimeCallback;
import com.dorvafen.callback.Des3EncryptCallback;
import com.dorvafen.callback.DisconnectCallback;
import com.dorvafen.callback.ElectricityCallback;
import com.dorvafen.callback.LoadAWorkKeyCallback;
import com.dorvafen.callback.LoadAidCallback;
import com.dorvafen.callback.LoadCapkCallback;
import com.dorvafen.callback.LoadMainKeyCallback;
import com.dorvafen.callback.LoadWorkKeyCallback;
import com.dorvafen.callback.MPosInfoCallback;
import com.dorvafen.callback.MPosStatusListener;
import com.dorvafen.callback.PinblockCallback;

public interface MPosApi {
    void setMPosStatusL(MPosStatusListener l);

    int getMPosStatus();

    void connectMPos(String addr, ConnectCallback con_cb);

    void disconnectMPos(DisconnectCallback dis_cb);

    void getMPosInfo(MPosInfoCallback info_cb);

    void getMPosElectricity(ElectricityCallback info_cb);

    void getMPosDateTime(DateTimeCallback info_cb);

    void loadMainKey(int listKeyIndex, int masterKeyIndex, int keyType, String mkekcv, LoadMainKeyCallback info_cb);

    void loadWorkKey(int listKeyIndex, int masterKeyIndex, int workKeyType, String data, LoadWorkKeyCallback info_cb);

    void loadAWorkKey(int pinTkIndex, int macTkIndex, String pinmac, LoadAWorkKeyCallback autoCon);

    void loadAid(String[] listAid, LoadAidCallback info_cb);

    void loadCapk(String[] listCapk, LoadCapkCallback info_cb);

    void cancelOperate(CancelCallback cancel_cb);

    void des3Encrypt(int encryptMode, int masterKeyIndex, String srcData, Des3EncryptCallback info_cb);

    /**
     * supportEmv is the only byte parameter, and the card comes back as bean.CardInfo, not
     * model.CardInfo.
     */
    void getCardInfo(int slotType, byte supportEmv, int bits, int keyIndex, int amount, int timeoutSeconds, CardInfoCallback info_cb);

    void getPinblock(int channelId, int pinMaxLen, int feeValue, int timeoutSeconds, int keyIndex, String pan, PinblockCallback info_cb);
}
