/*
 * Wraps the static Controler card-reader calls behind one shared instance. Init sets Controler up
 * for Bluetooth, connect and disconnect manage the link, and the key and MAC methods pass decoded
 * hex strings to the device. Destory cancels, disconnects and tears down, in that order. Device
 * parameters go through a DeviceParamterHelper owned by each instance.
 */
package com.mf.mpos.kszf;

import android.content.Context;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.param.ReadCardParam;
import com.mf.mpos.pub.result.CalMacResult;
import com.mf.mpos.pub.result.ReadCardResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;
import com.mf.mpos.util.Misc;
import com.mf.mpos.yeepay.DeviceParamterHelper;
import com.mf.yeepay.mpos.support.DeviceParamter;

import java.util.HashMap;

public class Api {
    private static final String TAG = "kszfApi";
    Context cxt = null;
    static Api api = null;

    public Api(Context context) {
        this.cxt = context;
    }

    public void Init(Context context) {
        cxt = context.getApplicationContext();
        Controler.Init(context, CommEnum.CONNECTMODE.BLUETOOTH, 34);
    }

    public void Destory(){
        Controler.CancelComm();
        Controler.disconnectPos();
        Controler.Destory();
    }

    /**
     * Creates the shared instance on the first call only, keeping that caller's application
     * context; later calls ignore their argument and get the same object.
     */
    public static Api getInstance(Context context) {
        if (null == api)
            api = new Api(context.getApplicationContext());
        return api;

    }

    public boolean connect(String name) {// 蓝牙

        Controler.connectPos(name);
        // The result is whatever posConnected reports right after the connect attempt.
        return Controler.posConnected();
    }

    public boolean disconnect() {
        Controler.disconnectPos();
        return true;
    }

    public void resset() {
        Controler.CancelComm();
        Controler.ResetPos();
    }

    public ReadCardResult readCard(ReadCardParam p) {
        return Controler.ReadCard(p);
    }

    /**
     * Takes two pieces of WKey, starting at offsets 0 and 16, plus a check value from checkV, and
     * loads them at INDEX0 as a DOUBLE work key. keyID must parse as a byte (-128 to 127), or
     * Byte.parseByte throws NumberFormatException.
     */
    public boolean setWorkKey(int index, int keytye, String keyID, String WKey, String checkV) {
        byte []key = Misc.asc2hex(WKey, 0, 16, 0);
        byte []merKey = Misc.asc2hex(WKey, 16, 16, 0);
        byte []checkValue = Misc.asc2hex(checkV, 0, 8, 0);

        byte keyNo = Byte.parseByte(keyID);
        return Controler.LoadWorkKey2(CommEnum.KEYINDEX.INDEX0, CommEnum.WORKKEYTYPE.DOUBLE, keyNo, key, merKey, checkValue).loadResult;
    }

    public boolean setMainKey(int index, String mainKey, String checkV) {
        byte []key = Misc.asc2hex(mainKey, 0, 16, 0);
        byte []merKey = Misc.asc2hex(mainKey, 16, 16, 0);
        byte []checkValue = Misc.asc2hex(checkV, 0, 8, 0);

        return Controler.LoadMainKey(CommEnum.MAINKEYENCRYPT.KEK, CommEnum.KEYINDEX.INDEX0, CommEnum.MAINKEYTYPE.DOUBLE, key, merKey, checkValue).loadResult;
    }

    public HashMap<String, String> getDeviceInfo() {
        HashMap<String, String> info = new HashMap<String, String>();
        ReadPosInfoResult ret = Controler.ReadPosInfo2();
        info.put("sn", ret.sn);
        info.put("btype", Byte.toString(ret.btype));
        info.put("sdkVer", Controler.SDKVer());
        info.put("posVer", ret.posVer);
        info.put("dataVer", ret.dataVer);
        info.put("DeviceParamTrmnlNo", deviceParamHelper.getParameter(DeviceParamter.DeviceParamTrmnlNo));
        info.put("DeviceParamFlowNo", deviceParamHelper.getParameter(DeviceParamter.DeviceParamFlowNo));
        return info;
    }

    /**
     * Field initializers run before the constructor body, so this helper already exists when
     * getDeviceInfo reads the terminal and flow numbers from it, even though it is declared after
     * that method.
     */
    DeviceParamterHelper deviceParamHelper = new DeviceParamterHelper();

    public boolean updateDeviceInfo(String key, String value) {
        return deviceParamHelper.addParameter(DeviceParamter.valueOf(key), value);
    }


    /**
     * Sends the whole array, value.length bytes, with the ENCRYPTION_MAC_UPAY algorithm. It
     * returns the MAC only when the exchange reports NOERROR, and null otherwise.
     */
    public byte[] calMac(byte[] value, int timeout) {
        CalMacResult ret =  Controler.CalMac(CommEnum.MACALG.ENCRYPTION_MAC_UPAY, value, value.length);
        if(ret.commResult.equals(CommEnum.COMMRET.NOERROR))
            return ret.macvalue;
        else
            return null;
    }
}
