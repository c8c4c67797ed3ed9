/*
 * Runs one card read on the reader through Controler and returns the outcome as a SwiperInfo.
 * StartCSwiper resets the reader, waits for a magnetic, contact or contactless card, then either
 * reads the stripe through ReadMagcardproc or starts the EMV flow and reads EMV and card detail
 * data. Fallback and forced-IC cases also end in ReadMagcardproc. A successful EMV data read
 * leaves the EMV session open, and EmvDealOnlineRsp later passes the host reply to the card and
 * ends that session. Progress text goes through ShowMsg, and transnames, filled once per instance
 * from Controler.locale, supplies the transaction title sent to the reader.
 */
package com.mf.mpos.pub.swiper;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.EmvTagDef;
import com.mf.mpos.pub.EmvTlvData;
import com.mf.mpos.pub.result.EmvDealOnlineRspResult;
import com.mf.mpos.pub.result.GetEmvDataResult;
import com.mf.mpos.pub.result.GetEmvICDataResult;
import com.mf.mpos.pub.result.OpenCardReaderResult;
import com.mf.mpos.pub.result.ReadMagcardResult;
import com.mf.mpos.pub.result.StartEmvResult;
import com.mf.mpos.util.Misc;
import com.dorvafen.j.Transport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class BaseSwiper implements ISwiper {
    private String TAG = "BaseSwiper";

    private ISwiperMsg imsg = null;

    // 构造函数
    public BaseSwiper(ISwiperMsg _imsg) {
        // transnames can be filled here because field initializers run before the constructor
        // body, so the map declared further down already exists. English titles are used only when
        // Controler.locale equals Locale.ENGLISH, and every other locale gets the Chinese titles.
        // A transaction type outside these nine has no entry, so StartCSwiper passes a null title
        // for it.
        if (Controler.locale.equals(Locale.ENGLISH)) {
            transnames.put(CommEnum.TRANSTYPE.FUNC_BALANCE, "Balance");
            transnames.put(CommEnum.TRANSTYPE.FUNC_SALE, "Sale");
            transnames.put(CommEnum.TRANSTYPE.FUNC_PREAUTH, "Preauth");
            transnames.put(CommEnum.TRANSTYPE.FUNC_AUTHSALE, "AuthSale");
            transnames.put(CommEnum.TRANSTYPE.FUNC_REFUND, "Refund");
            transnames.put(CommEnum.TRANSTYPE.FUNC_VOID_SALE, "VoidSale");
            transnames.put(CommEnum.TRANSTYPE.FUNC_VOID_PREAUTH, "VoidPreauth");
            transnames.put(CommEnum.TRANSTYPE.FUNC_VOID_AUTHSALE, "VoidAuthSale");
            transnames.put(CommEnum.TRANSTYPE.FUNC_VOID_REFUND, "VoidRefund");
        } else {
            transnames.put(CommEnum.TRANSTYPE.FUNC_BALANCE, "余额查询");
            transnames.put(CommEnum.TRANSTYPE.FUNC_SALE, "消费");
            transnames.put(CommEnum.TRANSTYPE.FUNC_PREAUTH, "预授权");
            transnames.put(CommEnum.TRANSTYPE.FUNC_AUTHSALE, "预授权完成");
            transnames.put(CommEnum.TRANSTYPE.FUNC_REFUND, "退货");
            transnames.put(CommEnum.TRANSTYPE.FUNC_VOID_SALE, "消费撤销");
            transnames.put(CommEnum.TRANSTYPE.FUNC_VOID_PREAUTH, "预授权撤销");
            transnames.put(CommEnum.TRANSTYPE.FUNC_VOID_AUTHSALE, "预授权完成撤销");
            transnames.put(CommEnum.TRANSTYPE.FUNC_VOID_REFUND, "撤销退货");
        }

        imsg = _imsg;
    }

    /**
     * 读取磁条卡数据并填入 swiperInfo
     *
     * @param trackEncr true 加密磁道， false 明文磁道
     * @param swiperInfo
     */
    void ReadMagcardproc(boolean trackEncr, SwiperInfo swiperInfo) {
        ReadMagcardResult result;
        // 读取磁条卡数据
        if (Controler.locale.equals(Locale.ENGLISH)) {
            ShowMsg("Reading magnetic stripe card information..");
        } else {
            ShowMsg("Reading magnetic stripe card information..");
        }
        // COMBINED is requested when trackEncr is true and COMBINED_N otherwise, and the PAN is
        // asked for unmasked.
        result = Controler.ReadMagcard(
                trackEncr ? CommEnum.READCARDTRACK.COMBINED : CommEnum.READCARDTRACK.COMBINED_N, CommEnum.PANMASK.NOMASK);
        // The status is written even on failure, so it replaces whatever result the caller stored
        // before, such as FORCEIC from the card-type step.
        swiperInfo.result = Error.COMMRET(result.commResult);
        // Card fields are copied only on NOERROR; on failure they keep their earlier values, which
        // are null or 0 on a fresh SwiperInfo.
        if (result.commResult.equals(CommEnum.COMMRET.NOERROR)) {
            swiperInfo.isIcCard = false;
            swiperInfo.sPan = result.sPan; // 主账号
            swiperInfo.sExpData = result.sExpData; // 有效期
            swiperInfo.serviceCode = Misc.BytesToStr(result.serviceCode); // 服务码
            swiperInfo.sTrack2 = result.sTrack2; // 2磁道
            swiperInfo.sTrack3 = result.sTrack3; // 3磁道
            swiperInfo.track2Len = result.track2Len; // 2磁道长度
            swiperInfo.track3Len = result.track3Len; // 3磁道长度
            swiperInfo.randomdata = result.randomdata; // 随机数信息
        }
    }

    /**
     * Posts to the main looper of Transport.context, so this may be called from any thread. When
     * Transport.context is null the message is dropped. When imsg is set, it replaces the default toast.
     */
    public void ShowMsg(final String Msg) {
        if (null != Transport.context) {
            new Handler(Transport.context.getMainLooper()).post(new Runnable() {
                @SuppressLint("ShowToast")
                @Override
                public void run() {
                    // imsg is read when the runnable executes on the main thread, not when ShowMsg
                    // posts it.
                    if (imsg != null) {
                        imsg.onShowMsg(Msg); // 显示信息 重写函数
                    } else {
                        Toast.makeText(Transport.context, Msg, Toast.LENGTH_SHORT).show(); // 默认
                    }
                }
            });
        }
    }

    /**
     * 启动刷卡器
     *
     * @param amount
     * @param type
     * @param timeoutsec
     * @param trackencry
     * @return
     */
    @Override
    public SwiperInfo StartCSwiper(long amount, CommEnum.TRANSTYPE type, int timeoutsec, boolean trackencry) {
        // Tags are set to null, so the EMV read in StartCSwiper(parm) falls back to the default
        // tag set for the transaction type.
        StartCSwiperParam parm = new StartCSwiperParam();
        parm.setAmount(amount);
        parm.setTransType(type);
        parm.setTimeout(timeoutsec);
        parm.setTrackencry(trackencry);
        parm.setTags(null);
        // When Controler.s_nManufacturerID is 9, MAC retrieval is requested and track encryption
        // is forced on regardless of the trackencry argument.
        if (Controler.s_nManufacturerID == 9) {
            parm.setGetmac(true);
            parm.setTrackencry(true);
        }
        return StartCSwiper(parm);
    }


    private HashMap<CommEnum.TRANSTYPE, String> transnames = new HashMap<CommEnum.TRANSTYPE, String>();

    @Override
    public boolean EmvDealOnlineRsp(boolean result, byte[] tlvRsp) {
        // Returns true only when the reply is non-empty, the call completes with NOERROR and the
        // card reports SUCC. An empty tlvRsp skips the card call and returns false.
        boolean ret = false;
        if (tlvRsp.length > 0) {
            EmvDealOnlineRspResult resultRsp;
            resultRsp = Controler.EmvDealOnlineRsp(result, tlvRsp, tlvRsp.length);
            if (resultRsp.commResult.equals(CommEnum.COMMRET.NOERROR)
                    && resultRsp.authResult.equals(CommEnum.EMVDEALONLINERSP.SUCC)) {
                ret = true;
            }
        }
        // EndEmv runs on every path, including the empty reply, and closes the EMV session that
        // StartCSwiper left open after a successful data read.
        Controler.EndEmv();
        return ret;
    }

    /**
     * 启动刷卡器
     *
     * @param parm
     * @return
     */
    @Override
    public SwiperInfo StartCSwiper(StartCSwiperParam parm) {
        long amount = parm.getAmount();
        CommEnum.TRANSTYPE type = parm.getTransType();
        int timeoutsec = parm.getTimeout();
        boolean trackencry = parm.isTrackencry();

        Log.w(TAG, "StartCSwiper " + Controler.s_nManufacturerID);

        SwiperInfo swiperInfo = new SwiperInfo();


        // 刷卡前复位读卡器
        if (Controler.locale.equals(Locale.ENGLISH)) {
            ShowMsg("Resetting the card reader..");
        } else {
            ShowMsg("Resetting card reader..");
        }
        Controler.ResetPos();

        // 打开读卡器
        OpenCardReaderResult result = null;
        // The open is repeated as long as communication succeeds but the reader reports CHECKERR.
        // Any communication error, or any other card type, ends the loop.
        do {
            if (Controler.locale.equals(Locale.ENGLISH)) {
                ShowMsg("Please insert card or credit card..");
            } else {
                ShowMsg("Please insert or swipe card..");
            }


            result = Controler.OpenCardReader(transnames.get(type), amount, timeoutsec,
                    CommEnum.OPENCARDTYPE.MAG_IC_RFID, "");

        } while (result.commResult.equals(CommEnum.COMMRET.NOERROR) && result.cardType.equals(CommEnum.SWIPECARDTYPE.CHECKERR));

        // Timing starts after the card is presented, so the logged duration covers card reading
        // and EMV work but not the wait for the card.
        long t = System.currentTimeMillis();

        // The communication status is set first. SWIPECARDTYPE then overrides it only for
        // USERCACEL, FORCEIC and TIMEOVER. For example, NOERROR plus TIMEOVER yields
        // Error.TIMEOVER, while NOERROR plus MAGCARD stays NOERROR.
        swiperInfo.result = Error.COMMRET(result.commResult);
        if (result.commResult.equals(CommEnum.COMMRET.NOERROR)) {
            swiperInfo.result = Error.SWIPECARDTYPE(swiperInfo.result, result.cardType); // 覆盖错误码
            if (result.cardType.equals(CommEnum.SWIPECARDTYPE.MAGCARD)) {
                swiperInfo.isIcCard = false;
                swiperInfo.isMag = true;
                swiperInfo.isRfid = false;
                ReadMagcardproc(trackencry, swiperInfo);
            } else if (result.cardType.equals(CommEnum.SWIPECARDTYPE.ICCARD) ||
                    result.cardType.equals(CommEnum.SWIPECARDTYPE.RFID)) {
                if (Controler.locale.equals(Locale.ENGLISH)) {
                    ShowMsg("Reading card, please don't pull out the card..");
                } else {
                    ShowMsg("正在读卡，请勿拔卡..");
                }
                // 启动EMV流程
                // Electronic cash is forbidden, the full flow runs, and online is forced.
                StartEmvResult resultEmv = Controler.StartEmv(amount, 0L, type, CommEnum.ECASHPERMIT.FORBIT, CommEnum.EMVEXECTYPE.FULL, CommEnum.FORCEONLINE.YES);
                // From here the EMV start status replaces the card-type result.
                swiperInfo.result = Error.COMMRET(resultEmv.commResult);
                // unEndEmv becomes false only when the EMV data read succeeds. In that case EndEmv
                // is skipped here, so the session stays open for EmvDealOnlineRsp.
                boolean unEndEmv = true;
                if (resultEmv.commResult.equals(CommEnum.COMMRET.NOERROR)) {
                    // Only SUCC, ONLINE and ACCEPT lead to data reading. REJECT, FAIL and FALLBACK
                    // are handled after this block, and any other status keeps the start result
                    // and ends the session.
                    if (resultEmv.execResult.equals(CommEnum.STARTEMVRESULT.SUCC)
                            || resultEmv.execResult.equals(CommEnum.STARTEMVRESULT.ONLINE)
                            || resultEmv.execResult.equals(CommEnum.STARTEMVRESULT.ACCEPT)) {
                        // The card flags follow the card type reported by OpenCardReader, not the
                        // EMV result.
                        if (result.cardType.equals(CommEnum.SWIPECARDTYPE.RFID)) {
                            swiperInfo.isIcCard = false;
                            swiperInfo.isMag = false;
                            swiperInfo.isRfid = true;
                        } else {
                            swiperInfo.isIcCard = true;
                            swiperInfo.isMag = false;
                            swiperInfo.isRfid = false;
                        }
                        swiperInfo.isFallBack = false;

                        GetEmvDataResult resultEmvRead = null;
                        if (Controler.locale.equals(Locale.ENGLISH)) {
                            ShowMsg("Reading EMV data...");
                        } else {
                            ShowMsg("正在读取EMV数据..");
                        }
                        // A null or empty tag list asks for the default tag set of the transaction
                        // type. Otherwise exactly the caller's tags are requested.
                        if ((parm.getTags() == null) || (parm.getTags().size() == 0)) {
                            resultEmvRead = Controler.GetEmvData(type, false);
                        } else {
                            resultEmvRead = Controler.GetEmvData(parm.getTags(), false);
                        }

                        // TLV data is copied before the status check, so whatever the reader
                        // returned is stored even when the read failed.
                        swiperInfo.tlvData = resultEmvRead.tlvData;
                        swiperInfo.nDatalen = resultEmvRead.nDatalen;
                        swiperInfo.randomdata = resultEmvRead.randomdata;
                        // 异常
                        swiperInfo.result = Error.COMMRET(resultEmvRead.commResult);
                        if (resultEmvRead.commResult.equals(CommEnum.COMMRET.NOERROR)) {

                            // 获取IC卡详细数据
                            if (trackencry) { // 加密磁道时通过 GetEmvICData 读取卡数据
                                if (Controler.locale.equals(Locale.ENGLISH)) {
                                    ShowMsg("Reading IC card data..");
                                } else {
                                    ShowMsg("正在读取IC卡数据..");
                                }
                                GetEmvICDataResult icResult = Controler.GetEmvICData(); // 读取IC卡卡信息
                                // The detail-read status replaces swiperInfo.result, and fields
                                // that were not read stay null.
                                result.commResult = icResult.commResult; // 返回状态
                                swiperInfo.result = Error.COMMRET(result.commResult);
                                // On NOERROR the four tag values are converted from raw bytes to
                                // text. The count passed to hex2asc is twice the byte length
                                // because each byte becomes two hex digits, so 8 bytes of tag 5A
                                // give 16 digits.
                                if (result.commResult == CommEnum.COMMRET.NOERROR) {
                                    /* 主账户序列号 */
                                    swiperInfo.pansn = Misc.hex2asc(icResult.PANSN_5F34, icResult.PANSN_5F34.length * 2, 0, true);

                                    /* 主账号 */
                                    swiperInfo.sPan = Misc.hex2asc(icResult.PAN_5A, icResult.PAN_5A.length * 2, 0, true);

                                    /* 有效期 */
                                    swiperInfo.sExpData = Misc.hex2asc(icResult.APPEXPIREDATE_5F24,
                                            icResult.APPEXPIREDATE_5F24.length * 2, 0, false);

                                    /* 2磁道等价数据 */
                                    swiperInfo.sTrack2 = Misc.hex2asc(icResult.TRACK2EQUDATA_57,
                                            icResult.TRACK2EQUDATA_57.length * 2, 0, true);
                                    // track2Len counts characters of the converted text, not bytes
                                    // of tag 57.
                                    swiperInfo.track2Len = swiperInfo.sTrack2.length();
                                }
                            } else {
                                // Without track encryption, the same four tags are requested as
                                // TLV and unpacked, and fields are matched by tag rather than by
                                // position. A tag the card did not return leaves its field null.
                                List<byte[]> icTagList = new ArrayList<byte[]>();
                                icTagList.add(EmvTagDef.EMV_TAG_5F34_IC_PANSN);
                                icTagList.add(EmvTagDef.EMV_TAG_5A_IC_PAN);
                                icTagList.add(EmvTagDef.EMV_TAG_57_IC_TRACK2EQUDATA);
                                icTagList.add(EmvTagDef.EMV_TAG_5F24_IC_APPEXPIREDATE);
                                GetEmvDataResult getEmvResult = Controler.GetEmvData(icTagList);
                                result.commResult = getEmvResult.commResult;
                                swiperInfo.result = Error.COMMRET(result.commResult);
                                if (result.commResult == CommEnum.COMMRET.NOERROR) {
                                    Vector<EmvTlvData> EmvTlvList = new Vector<EmvTlvData>();
                                    Misc.unPackTlv(EmvTlvList, getEmvResult.tlvData, getEmvResult.nDatalen);

                                    // An exception while walking the list ends the walk without
                                    // reporting, and the fields already assigned are kept.
                                    try {
                                        for (EmvTlvData tlv : EmvTlvList) {
                                            if (tlv.isTag(EmvTagDef.EMV_TAG_5F34_IC_PANSN)) {
                                                // 卡序列号
                                                swiperInfo.pansn = tlv.datahex2asc();
                                            } else if (tlv.isTag(EmvTagDef.EMV_TAG_5A_IC_PAN)) {
                                                // Pan
                                                swiperInfo.sPan = tlv.datahex2asc();
                                            } else if (tlv.isTag(EmvTagDef.EMV_TAG_5F24_IC_APPEXPIREDATE)) {
                                                // 卡有效期
                                                swiperInfo.sExpData = tlv.datahex2asc();
                                            } else if (tlv.isTag(EmvTagDef.EMV_TAG_57_IC_TRACK2EQUDATA)) {
                                                // 2磁道
                                                swiperInfo.sTrack2 = tlv.datahex2asc();
                                                swiperInfo.track2Len = swiperInfo.sTrack2.length();
                                            }
                                        }
                                    } catch (Exception e) {

                                    }
                                    // Controler.Track2Expiredate receives the tag 5F24 expiry and
                                    // the track 2 text, and its return replaces sExpData. This
                                    // step runs only in the TLV branch, not after GetEmvICData.
                                    swiperInfo.sExpData = Controler.Track2Expiredate(swiperInfo.sExpData, swiperInfo.sTrack2);
                                }
                            }
                            // This line is reached after the EMV data read succeeded, whatever the
                            // detail read returned. The session is therefore left open even when
                            // the detail status is an error.
                            unEndEmv = false;
                        }
                    }

                    // These checks matter only for statuses that skipped the read above. REJECT
                    // and FAIL become Error.FAIL. FALLBACK sets the flag and reads the stripe,
                    // whose status then replaces the result.
                    if (resultEmv.execResult.equals(CommEnum.STARTEMVRESULT.REJECT)
                            || resultEmv.execResult.equals(CommEnum.STARTEMVRESULT.FAIL)) {
                        swiperInfo.result = Error.FAIL;
                    } else if (resultEmv.execResult.equals(CommEnum.STARTEMVRESULT.FALLBACK)) {
                        // 降级
                        swiperInfo.isFallBack = true;
                        ReadMagcardproc(trackencry, swiperInfo); // 读取磁条卡
                    }

                    // If StartEmv itself failed to communicate, this block is not reached, and
                    // EndEmv is not called here.
                    if (unEndEmv) {
                        Controler.EndEmv();
                    }
                }

            } else if (result.cardType.equals(CommEnum.SWIPECARDTYPE.FORCEIC)) {
                // 强制IC卡时仍读取磁条卡数据
                swiperInfo.isForceic = true;
                // ReadMagcardproc overwrites result with the magnetic read status, so afterwards
                // isForceic is the only record of the forced-IC case.
                ReadMagcardproc(trackencry, swiperInfo);
            }
        }

        // The elapsed milliseconds, from card presentation to return, are logged under the
        // MessageComm tag.
        t = System.currentTimeMillis() - t;
        Log.w("MessageComm", String.format("StartCSwiper t=%d ", t));
        return swiperInfo;
    }

}
