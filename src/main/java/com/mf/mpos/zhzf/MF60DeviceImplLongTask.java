/*
 * Carries out the blocking Controler calls behind each MF60DeviceImpl operation and returns raw
 * results that the adapter turns into callbacks. State is kept between calls. The three working
 * keys build up across calls until the track key arrives and triggers one combined load. The
 * parameters saved by startWaitingCard supply the amount that startPBOCReadICData needs later.
 * Failures come back as null, false or the codes -999 and -998 instead of exceptions, apart from
 * those raised by bad input such as a non-numeric amount.
 */
package com.mf.mpos.zhzf;

import android.content.Context;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.result.CalMacResult;
import com.mf.mpos.pub.result.ConnectPosResult;
import com.mf.mpos.pub.result.EmvDealOnlineRspResult;
import com.mf.mpos.pub.result.GetEmvDataResult;
import com.mf.mpos.pub.result.GetEmvICDataResult;
import com.mf.mpos.pub.result.ICAidManageResult;
import com.mf.mpos.pub.result.ICPublicKeyManageResult;
import com.mf.mpos.pub.result.InputPinResult;
import com.mf.mpos.pub.result.LoadWorkKeyResult;
import com.mf.mpos.pub.result.OpenCardReaderResult;
import com.mf.mpos.pub.result.ReadMagcardResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;
import com.mf.mpos.pub.result.StartEmvResult;
import com.mf.mpos.util.Misc;
import com.dorvafen.device.OnLineICData;
import com.dorvafen.device.CardInfo;
import com.dorvafen.device.DisplayLinesParam;
import com.dorvafen.device.DisplayCallback;
import com.dorvafen.device.InputPinBean;
import com.dorvafen.device.OnLineICResult;
import com.dorvafen.device.WaitingCardCallback;
import com.dorvafen.device.WorkingKeyParam;


public class MF60DeviceImplLongTask {


    /**
     * The Context is accepted but not stored; the worker relies only on the static Controler API.
     */
    public MF60DeviceImplLongTask(Context cxt) {


    }

    /**
     * The name is ignored; the connection is made by address alone.
     */
    public ConnectPosResult connectDevice(String name, String address) {

        return Controler.connectPos(address);
    }


    public ReadPosInfoResult getDeviceInfo() {

        return Controler.ReadPosInfo2();
    }

    private static final String TAG = "MF60DeviceImpl";

    /**
     * Each starts as 20 zero bytes, so a track key loaded before the PIN or MAC key is combined
     * with those zero blocks.
     */
    private byte[] pinkey = new byte[20];//自己合并key
    private byte[] macKey = new byte[20];
    private byte[] trackKey = new byte[20];

    /**
     * Key types 1 and 2 are only copied into memory and return null; type 3 also triggers the
     * device load, and any other type returns null with nothing changed. Send the PIN and MAC keys
     * before the track key, or the load uses the older or zero values.
     */
    public LoadWorkKeyResult updateWorkingKey(WorkingKeyParam workkey) {

        if (workkey.keyType == 1) {
            pinkey = new byte[workkey.keyData.length];
            Misc.memcpy(pinkey, workkey.keyData, workkey.keyData.length);

            return null;
        } else if (workkey.keyType == 2) {
            macKey = new byte[workkey.keyData.length];
            Misc.memcpy(macKey, workkey.keyData, workkey.keyData.length);
            return null;

        } else if (workkey.keyType == 3) {
            trackKey = new byte[workkey.keyData.length];

            Misc.memcpy(trackKey, workkey.keyData, workkey.keyData.length);
        } else {
            return null;
        }


        // The block is PIN key, then MAC key, then track key; for example 16-byte keys give a
        // 48-byte block with the MAC key at offset 16 and the track key at offset 32.
        byte[] totalKey = new byte[pinkey.length + macKey.length + trackKey.length];

        int start = 0;

        System.arraycopy(pinkey, 0, totalKey, start, pinkey.length);

        start += pinkey.length;

        System.arraycopy(macKey, 0, totalKey, start, macKey.length);

        start += macKey.length;


        System.arraycopy(trackKey, 0, totalKey, start, trackKey.length);
        start += trackKey.length;


        return Controler.LoadWorkKey(CommEnum.KEYINDEX.INDEX0,
                CommEnum.WORKKEYTYPE.DOUBLEMAG, totalKey, totalKey.length);

    }


    /**
     * The device list is cleared before anything is added, so a failed clear returns false with
     * the old list possibly intact, and a failure partway leaves only the entries added before it.
     */
    public boolean updateAid(String[] aids) {

        ICAidManageResult result = Controler.ICAidManage(CommEnum.ICAIDACTION.CLEAR, null);
        if (result.commResult.equals(CommEnum.COMMRET.NOERROR)) {

            int i = 0;
            for (i = 0; i < aids.length; i++) {
                String aid = aids[i];
                byte[] setupValue = Misc.asc2hex(aid, aid.length(), 0);
                ICAidManageResult result1 = Controler.ICAidManage(CommEnum.ICAIDACTION.ADD, setupValue);
                if (!result1.commResult.equals(CommEnum.COMMRET.NOERROR)) {

                    break;
                }
            }

            // i reaches aids.length only when no add failed; an empty array returns true after
            // just the clear.
            if (i == aids.length) {
                return true;
            }
        }
        return false;


    }

    /**
     * Same clear-then-add sequence as updateAid, applied to the IC public key store.
     */
    public boolean updateRid(String[] rids) {

        ICPublicKeyManageResult result = Controler.ICPublicKeyManage(CommEnum.ICPUBLICKEYACTION.CLEAR, null);

        if (result.commResult.equals(CommEnum.COMMRET.NOERROR)) {

            int i = 0;
            for (i = 0; i < rids.length; i++) {
                String rid = rids[i];
                byte[] setupValue = Misc.asc2hex(rid, rid.length(), 0);
                ICPublicKeyManageResult result1 =
                        Controler.ICPublicKeyManage(CommEnum.ICPUBLICKEYACTION.ADD, setupValue);

                if (!result1.commResult.equals(CommEnum.COMMRET.NOERROR)) {

                    break;
                }

            }

            if (i == rids.length) {
                return true;
            }
        }

        return false;

    }

    WaitingCardCallback last = null;

    public int startWaitingCard(WaitingCardCallback card_para) {

        // Saved so startPBOCReadICData can reuse the amount; that method reads last.amount and
        // therefore needs this call to have run first.
        last = card_para;

        // readMode 1 and any unrecognised value both open the combined reader; 2 selects
        // contactless only, 3 magnetic, IC and contactless.
        CommEnum.OPENCARDTYPE cardTpye = CommEnum.OPENCARDTYPE.COMBINED;
        if (card_para.readMode == 1) {
            cardTpye = CommEnum.OPENCARDTYPE.COMBINED;
        } else if (card_para.readMode == 2) {
            cardTpye = CommEnum.OPENCARDTYPE.RFID;
        } else if (card_para.readMode == 3) {
            cardTpye = CommEnum.OPENCARDTYPE.MAG_IC_RFID;
        }


        // The amount must be a numeric string, or Long.parseLong throws; the timeout is narrowed
        // to int.
        OpenCardReaderResult result = Controler.OpenCardReader(" ", Long.parseLong(card_para.amount),
                (int) card_para.timeout, cardTpye, "");
        if (result.commResult.equals(CommEnum.COMMRET.NOERROR)) {


            if (result.cardType == CommEnum.SWIPECARDTYPE.MAGCARD ||
                    result.cardType == CommEnum.SWIPECARDTYPE.ICCARD ||
                    result.cardType == CommEnum.SWIPECARDTYPE.RFID
                    ) {

                // A contactless card matches none of the branches below and so returns this
                // initial -2.
                int res = -2;

                if (result.cardType == CommEnum.SWIPECARDTYPE.MAGCARD) {
                    res = 1;
                } else if (result.cardType == CommEnum.SWIPECARDTYPE.ICCARD) {
                    res = 0;
                } else if (result.cardType == CommEnum.SWIPECARDTYPE.ICCARD) {
                    res = -2;
                }

                return res;
            }
            return -998;
        }

        return -999;


    }

    public CardInfo startPBOCReadICData() {


        CardInfo card = null;

        // The transaction is started as a sale with forced online processing, using the amount
        // saved from the last startWaitingCard call.
        StartEmvResult result = Controler.StartEmv(Long.parseLong(last.amount), 0, CommEnum.TRANSTYPE.FUNC_SALE,
                CommEnum.ECASHPERMIT.FORBIT, CommEnum.EMVEXECTYPE.FULL, CommEnum.FORCEONLINE.YES);


        if (result.commResult.equals(CommEnum.COMMRET.NOERROR)) {

            // Only SUCC, ONLINE and ACCEPT continue to the data reads; any other outcome or a
            // communication error returns null.
            if (result.execResult.equals(CommEnum.STARTEMVRESULT.SUCC)
                    || result.execResult.equals(CommEnum.STARTEMVRESULT.ONLINE)
                    || result.execResult.equals(CommEnum.STARTEMVRESULT.ACCEPT)) {

            } else {
                return null;
            }

        } else {
            return null;
        }

        // The results of these two reads are used without checking commResult.
        GetEmvDataResult res = Controler.GetEmvData(CommEnum.TRANSTYPE.FUNC_SALE, false);

        GetEmvICDataResult ress = Controler.GetEmvICData();

        card = new CardInfo();
        //icdata
        card.setCardNo(Misc.removef(Misc.hex2asc(ress.PAN_5A)));
        card.setCardSerial(Misc.hex2asc(ress.PANSN_5F34));

        card.setTrack2(Misc.removef(Misc.hex2asc(ress.TRACK2EQUDATA_57)));

        card.setIcData(Misc.hex2asc(res.tlvData));

        return card;

    }

    public CardInfo startPBOCReadCipherData() {


        // Reads the tracks without masking the PAN; track 1 is always reported empty.
        ReadMagcardResult result = Controler.ReadMagcard(CommEnum.READCARDTRACK.COMBINED_N, CommEnum.PANMASK.NOMASK);
        if (result.commResult.equals(CommEnum.COMMRET.NOERROR)) {

        } else {
            return null;
        }
        CardInfo card = new CardInfo();
        card.setCardNo(result.sPan);

        card.setTrack2(result.sTrack2);
        card.setTrack3(result.sTrack3);
        card.setTrack1("");

        return card;

    }

    public CardInfo inputPin(InputPinBean pin) {


        CardInfo card = null;
        // The byte 6 is passed through unchanged as the first InputPin argument.
        InputPinResult result = Controler.InputPin((byte) 6, (byte) pin.timeout, pin.cardNum);
        if (result.commResult.equals(CommEnum.COMMRET.NOERROR)) {
            card = new CardInfo();

            if (result.keyType == CommEnum.POSKEYTYPE.OK) {

                // A zero-length entry, the user pressing OK with no digits, is reported as a pass
                // value of sixteen F characters, not as a PIN block.
                if (result.pwdLen == 0) {
                    card.setPass("FFFFFFFFFFFFFFFF");

                } else {
                    card.setPass(Misc.hex2asc(result.pinBlock));
                }
                return card;
            } else {
                return null;
            }
        } else {
            return null;
        }


    }

    public byte[] calculateMac(String str) {

        // The input string is converted to bytes with Misc.asc2hex over its full length before the
        // MAC is computed.
        byte[] setupValue = Misc.asc2hex(str, str.length(), 0);
        CalMacResult result = Controler.CalMac(CommEnum.MACALG.ENCRYPTION_MAC_UPAY, setupValue, setupValue.length);
        if (result.commResult.equals(CommEnum.COMMRET.NOERROR)) {
            return result.macvalue;
        } else {
            return null;
        }


    }

    public OnLineICResult onLineICProcess(OnLineICData response) {

        byte[] data = response.getIcData();

        // The reply counts as approved only when the response code is exactly "00"; any other
        // code, or null, is passed as false. getIcData must not return null, since its length is
        // read.
        EmvDealOnlineRspResult result = Controler.EmvDealOnlineRsp(
                "00".equals(response.getRespCode()), data, data.length);
        if (result.commResult.equals(CommEnum.COMMRET.NOERROR)) {
            return new OnLineICResult();
        } else {
            return null;
        }


    }

    public void displayLines(DisplayLinesParam params, DisplayCallback cb) {

        cb.onSuccess();

    }

    /**
     * Ends the EMV transaction on the reader and returns nothing, so callers cannot see whether it
     * succeeded.
     */
    public void pbocStop() {


        Controler.EndEmv();


    }

    /**
     * Cancels the current exchange and then resets the reader, in that order.
     */
    public void interruptCMD() {

        Controler.CancelComm();

        Controler.ResetPos();


    }


}
