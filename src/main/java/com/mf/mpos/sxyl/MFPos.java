/*
 * Implements the MPosApi interface for a Bluetooth terminal. Each implemented call makes a
 * synchronous Controler call and reports the outcome directly through the given callback on the
 * calling thread. A shared instance from sharedInstance initializes Controler once in its
 * constructor, and callers connect with connectMPos before reading device info, cards or PINs.
 * Failures carry fixed numeric codes, with 1 meaning user cancellation in both getCardInfo and
 * getPinblock.
 */
package com.mf.mpos.sxyl;

import android.content.Context;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.param.ReadCardParam;
import com.mf.mpos.pub.result.ConnectPosResult;
import com.mf.mpos.pub.result.GetDateTimeResult;
import com.mf.mpos.pub.result.InputPinResult;
import com.mf.mpos.pub.result.ReadCardResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;
import com.mf.mpos.util.Misc;
import com.mf.mpos.yj.ApiExecutorService;
import com.dorvafen.api.MPosApi;
import com.dorvafen.bean.CardInfo;
import com.dorvafen.bean.MPosInfo;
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

public class MFPos implements MPosApi {
    public static MFPos instance = null;
    Context ctx;
    ApiExecutorService apr;

    public static MFPos sharedInstance(Context ctx) {
        // Later calls return the existing instance and ignore their context argument.
        if (instance==null) {
            instance=new MFPos(ctx);
        }
        return instance;
    }

    public MFPos(Context ctx1) {
        // Keeps the application context so the static instance does not hold on to a shorter-lived
        // Activity context.
        ctx=ctx1.getApplicationContext();
        Controler.Init(ctx, CommEnum.CONNECTMODE.BLUETOOTH,20);//初始化连接模式及超时时间
    }

    /**
     * 注册MPos状态回调接口（空实现）
     */
    public void setMPosStatusL(MPosStatusListener l) {
    }

    /**
     * 获取MPos状态
     *
     * @return 0为已连接，1为未连接
     */
    public int getMPosStatus() {
        if (Controler.posConnected())
        {
            return 0;
        }else{
            return 1;
        }
    }


    /**
     * 设备连接
     */
    public void connectMPos(String addr,final ConnectCallback con_cb){
        // The callback fires only after connectPos returns, with error code 1001 when the
        // connection fails.
        ConnectPosResult retcon = Controler.connectPos(addr);
        if(retcon.bConnected) con_cb.onSuccess();
        else con_cb.onError(1001,"Bluetooth connection error");
    }

    /**
     *  断开设备连接
     */
    public void disconnectMPos(final DisconnectCallback dis_cb) {
        Controler.disconnectPos();
        dis_cb.onSuccess();
    }

    /**
     *  获取设备信息
     */
    public void getMPosInfo(final MPosInfoCallback info_cb) {

        // The serial number fills both the serial and device number fields, and the model is the
        // fixed string M60; any result other than NOERROR gives code 2001.
        ReadPosInfoResult info = Controler.ReadPosInfo2();
        if(info.commResult == CommEnum.COMMRET.NOERROR)
        {
            MPosInfo it=new MPosInfo();
            it.setVersion(info.posVer);
            it.setSerialNo(info.sn);
            it.setDeviceNo(info.sn);
            it.setModel("M60");
            info_cb.onSuccess(it);
        }else
        {
            info_cb.onError(2001,"Device information error");
        }

    }

    /**
     *  获取设备电量
     */
    public void getMPosElectricity(final ElectricityCallback info_cb) {
        // Battery level comes from the btype field of the same device-info read that getMPosInfo
        // uses.
        ReadPosInfoResult info = Controler.ReadPosInfo2();
        if(info.commResult == CommEnum.COMMRET.NOERROR)
        {
            info_cb.onSuccess(info.btype);
        }else
        {
            info_cb.onError(2009,"Battery error");
        }

    }

    /**
     *  获取设备时间
     */
    public void getMPosDateTime(final DateTimeCallback info_cb){
        GetDateTimeResult info = Controler.GetDatetime();
        if(info.commResult == CommEnum.COMMRET.NOERROR)
        {
            info_cb.onSuccess(info.datetime);
        }else
        {
            info_cb.onError(2010,"Time error");
        }
    }


    /**
     *  灌主密钥（空实现）
     */
    public void loadMainKey(int listKeyIndex, int masterKeyIndex, int keyType, String mkekcv, final LoadMainKeyCallback info_cb) {

    }
    /**
     *  灌工作密钥（空实现）
     */
    public void loadWorkKey(int listKeyIndex, int masterKeyIndex,  int workKeyType, String data,final LoadWorkKeyCallback info_cb) {

    }

    /**
     *  灌工作密钥（固定使用索引0）
     * @param autoCon   灌工作密钥回调接口
     */
    public void loadAWorkKey(int pinTkIndex, int macTkIndex, String pinmac, final LoadAWorkKeyCallback autoCon) {
        // The pinmac string passes through Misc.asc2hex, and the resulting bytes, with their own
        // length, are loaded as a DOUBLEMAG work key at INDEX0.
        byte[] pinkey = Misc.asc2hex(pinmac,pinmac.length(),0);

        if(Controler.LoadWorkKey(CommEnum.KEYINDEX.INDEX0, CommEnum.WORKKEYTYPE.DOUBLEMAG, pinkey,pinkey.length).commResult
                == CommEnum.COMMRET.NOERROR){
            autoCon.onSuccess();
        }else{
            autoCon.onError(2011,"Incorrect work key");
        }

    }



    /**
     * 加载AID（空实现）
     * @param info_cb  AID加载回调接口
     */
    public void loadAid(String[] listAid, final LoadAidCallback info_cb) {

    }

    /**
     * 加载公钥（空实现）
     * @param info_cb   公钥回调接口
     *
     */
    public void loadCapk(String[] listCapk, final LoadCapkCallback info_cb) {


    }


    /**
     * 取消操作
     * @param cancel_cb   取消回调接口
     *
     */
    public void cancelOperate(CancelCallback cancel_cb) {
        // Ongoing communication is cancelled before the terminal is reset, and success is reported
        // without checking either result.
        Controler.CancelComm();
        Controler.ResetPos();
        cancel_cb.onSuccess();
    }

    /**
     * DES3加密（空实现）
     * @param masterKeyIndex   主密钥索引
     * @param srcData          待加密数据
     * @param info_cb          加密完成回调接口
     *
     */
    public void des3Encrypt(int encryptMode, int masterKeyIndex, String srcData,final Des3EncryptCallback info_cb) {

    }

    /**
     * Holds the result of the latest successful getCardInfo; failed reads leave it unchanged.
     */
    ReadCardResult lastret=null;
    /**
     * 获取卡信息
     * @param slotType 刷卡通道类型
     * @param supportEmv 是否支持Emv复位
     * @param bits 刷卡方式位标志(0x04、0x02、0x01)
     * @param keyIndex 交易类型(1:消费;2:余额查询)
     * @param amount 交易金额(单位:分)
     * @param timeoutSeconds 超时时间(单位:秒)
     * @param info_cb 卡信息回调接口
     */
    public void getCardInfo(int slotType, byte supportEmv, int bits, int keyIndex, int amount, int timeoutSeconds,final CardInfoCallback info_cb) {

        ReadCardParam param = new ReadCardParam();
        param.setAmount(amount);

        // 位标志转换为读卡模式: 0x04->0x01, 0x02->0x02, 0x01->0x04
        byte cardmode = 0x00;
        // Each flag is remapped independently and the results are summed; for example, bits 0x03
        // gives 0x02 + 0x04 = 0x06, bits 0x07 gives 0x07, and higher bits are ignored.
        if((bits & 0x04) != 0) cardmode += 0x01;
        if((bits & 0x02) != 0) cardmode += 0x02;
        if((bits & 0x01) != 0) cardmode += 0x04;

        param.setCardmode(cardmode);
        param.setPinInput((byte)0);

        // Any keyIndex other than 1 or 2 sets neither the transaction type nor the name, leaving
        // ReadCardParam's own values.
        if(keyIndex == 1){
            param.setTransType(CommEnum.TRANSTYPE.FUNC_SALE);
            param.setTransName("Consume");
        }else if(keyIndex == 2){
            param.setTransType(CommEnum.TRANSTYPE.FUNC_BALANCE);
            param.setTransName("Balance");
        }

        // The timeout is narrowed to a byte, so it must lie within 0–127 to keep its value.
        param.setCardTimeout((byte)timeoutSeconds);

        ReadCardResult restuls = Controler.ReadCard(param);
        if(restuls.isSucc()){
            CardInfo ca=new CardInfo();
            ca.setPan(restuls.pan);
            ca.setTrack2(restuls.track2);
            ca.setTrack3(restuls.track3);
            ca.setIcData(restuls.icData);
            ca.setExpDate(restuls.expData);
            // A single 0 is prefixed to the PAN sequence number, so a sequence number printed as 1
            // becomes 01.
            ca.setPanSn("0" + restuls.pansn);
            // Reader card types 1, 2 and 3 (magnetic, IC, contactless) map to 0, 1 and 2; any
            // other value leaves the CardInfo type unset.
            if(restuls.cardType==1)// magnetism
                ca.setCardType(0);
            else if( restuls.cardType ==2) //ic
                ca.setCardType(1);
            else if(restuls.cardType ==3) //nfc
                ca.setCardType(2);

            lastret= restuls ;
            info_cb.onSuccess(ca);
        }else{
            // A failed read with a clean exchange counts as a user cancel (code 1) when no card
            // type was detected (cardType 0), and otherwise as swipe error 2005. A CANCEL result
            // is also a user cancel, and any other communication result is 2005.
            if (restuls.commResult == CommEnum.COMMRET.NOERROR){
                if(restuls.cardType == 0) {
                    info_cb.onError(1,"User Cancel");
                    return;
                }
                info_cb.onError(2005,"Swipe error");
                return;

            }
            else if(restuls.commResult == CommEnum.COMMRET.CANCEL){
                info_cb.onError(1,"User Cancel");
                return;
            }

            info_cb.onError(2005,"Swipe error");
        }

    }

    /**
     * 获取密码
     * @param   channelId       输密通道类型
     * @param   pinMaxLen       密码最大长度
     * @param   feeValue        交易金额
     * @param   timeoutSeconds  超时时间(单位:秒)
     * @param   keyIndex        工作密钥索引
     * @param   pan             卡号
     * @param   info_cb         密码回调接口
     */
    public void getPinblock(int channelId, int pinMaxLen, int feeValue, int timeoutSeconds, int keyIndex, String pan,final PinblockCallback info_cb) {


        // pinMaxLen and timeoutSeconds are narrowed to bytes before reaching InputPin.
        InputPinResult result = Controler.InputPin((byte)pinMaxLen,(byte)timeoutSeconds,pan);
        // Success needs both a clean exchange and the OK key. Any other key after a clean
        // exchange, or a CANCEL result, is reported as user cancel code 1, and other failures as
        // 2006.
        if(result.commResult == CommEnum.COMMRET.NOERROR){
            if(result.keyType == CommEnum.POSKEYTYPE.OK) {
                info_cb.onSuccess(Misc.hex2asc(result.pinBlock));
            } else {
                info_cb.onError(1, "User Cancel");
            }
        }else if (result.commResult == CommEnum.COMMRET.CANCEL) {
            info_cb.onError(1, "User Cancel");

        } else {
            info_cb.onError(2006, "Input error");
        }

    }


}
