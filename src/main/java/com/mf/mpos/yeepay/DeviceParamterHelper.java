/*
 * Reads and writes named settings kept in one flat parameter block on a connected device. The
 * constructor lays the fields out back to back in dinfo, so each key gets a fixed size, byte
 * offset and encoding; the block totals 299 bytes. Single-key calls exchange only that field's
 * bytes, through command 0x8002 for writes and 0x8003 for reads. The bulk calls read the whole
 * block once, with up to three tries, then slice or patch it locally before writing it back.
 * valtobuff and bufftoval convert between strings and the field encodings.
 */
package com.mf.mpos.yeepay;

import android.util.Log;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.result.GetDateTimeResult;
import com.mf.mpos.pub.result.GetDeviceParamsResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;
import com.mf.mpos.pub.result.SetDeviceParamsResult;
import com.mf.mpos.util.Misc;
import com.mf.yeepay.mpos.support.DeviceParamter;
import com.dorvafen.j.Request;
import com.dorvafen.j.Response;
import com.dorvafen.j.Transport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeviceParamterHelper {

    private static String TAG = "DeviceParamterHelper";

    /**
     * Per key: {size in bytes, offset in the block, encoding}. Encoding 0 is text, 1 a single
     * byte, 2 a 16-bit integer and 4 a 32-bit integer.
     */
    private HashMap<DeviceParamter, int[]> dinfo = new HashMap<>();
    /**
     * Next free offset while the constructor registers fields; afterwards it holds the total block
     * length used by GetDeviceParamsall.
     */
    private int index = 0;

    /**
     * Offsets follow call order, so inserting, removing or reordering a line moves every later
     * field on the device. For example, the terminal number takes bytes 0..7, the merchant number
     * starts at 8 and the batch number at 23.
     */
    public DeviceParamterHelper() {
        //终端号
        putdinfo(DeviceParamter.DeviceParamTrmnlNo, 8);
        //商户号
        putdinfo(DeviceParamter.DeviceParamMerchNo, 15);
        //批次号
        putdinfo(DeviceParamter.DeviceParamBatchNo, 6);
        //流水号
        putdinfo(DeviceParamter.DeviceParamFlowNo, 6);
        //签到标志
        putdinfo(DeviceParamter.DeviceParamSignFlag, 1);
        //结算标志
        putdinfo(DeviceParamter.DeviceParamSettleFlag, 1);
        //参数版本信息
        putdinfo(DeviceParamter.DeviceParamParamterVersion, 16);
        //参数信息taskid
        putdinfo(DeviceParamter.DeviceParamParamterTaskId, 8);
        //软件版本信息
        putdinfo(DeviceParamter.DeviceParamSoftVersion, 11);
        //软件信息taskid
        putdinfo(DeviceParamter.DeviceParamSoftTaskId, 8);
        //商户名
        putdinfo(DeviceParamter.DeviceParamMerchNm, 60);
        //收款总金额
        putdinfo(DeviceParamter.DeviceParamDebitTotalAmount, 4, 4);
        //收款总笔数
        putdinfo(DeviceParamter.DeviceParamDebitTotalCount, 4, 4);
        //退款总金额
        putdinfo(DeviceParamter.DeviceParamCreditTotalAmount, 4, 4);
        //退款总笔数
        putdinfo(DeviceParamter.DeviceParamCreditTotalCount, 4, 4);
        //签到时间
        putdinfo(DeviceParamter.DeviceParamSignedDate, 14);
        //最后小票打印状态
        putdinfo(DeviceParamter.DeviceParamLastOrderPrintStatus, 1);
        //叶美通商户EDC号
        putdinfo(DeviceParamter.DeviceParamMerchCode, 11);
        //当前日期年
        putdinfo(DeviceParamter.DeviceParamPosYear, 4);
        //固件升级URL(更详细的信息另外保存)
        putdinfo(DeviceParamter.DeviceParamUpadteUrl, 64);
        //当前日期时间yyyyMMddHHmmss
        putdinfo(DeviceParamter.DeviceParamPosDate, 14);
        //当前等待联机上送的保存交易还剩多少笔
        putdinfo(DeviceParamter.DeviceParamUnconfirmRecord, 4, 4);
        //TMS 下载完成通知上传状态0：下载完成，成功1：下载完成，失败
        putdinfo(DeviceParamter.DeviceParamTmsFlag, 1);
        //SN
        putdinfo(DeviceParamter.DeviceParamPosSN, 30);
    }

    /**
     * Registering the same key twice keeps the later entry but still advances index, which leaves
     * an unused gap in the layout.
     */
    private void putdinfo(DeviceParamter param, int size, int type) {
        dinfo.put(param, new int[]{size, index, type});
        index += size;
    }

    private void putdinfo(DeviceParamter param, int size) {
        putdinfo(param, size, 0);
    }

    private boolean SetDeviceParams(
            int offset, byte[] data) {
        // Payload is one zero byte, a 16-bit offset, then the raw field bytes; offsets up to 299
        // fit in the short.
        Request cmd = new Request(0x8002);
        cmd.put((byte) 0);
        cmd.put((short) offset);
        cmd.put(data);


        Response res = Transport.send(cmd);
        CommEnum.COMMRET commresult;

        SetDeviceParamsResult result = new SetDeviceParamsResult();
        result.commResult = commresult = res.result();
        boolean succ = false;
        // Success needs both a clean link and a zero status byte in the reply.
        if (commresult == CommEnum.COMMRET.NOERROR) {
            succ = res.nextByte() == 0;
        }
        return succ;

    }

    private byte[] GetDeviceParams(int offset, int size) {
        Request cmd = new Request(0x8003);
        cmd.put((short) offset);
        cmd.put((short) size);
        Response res = Transport.send(cmd);
        CommEnum.COMMRET commresult;

        GetDeviceParamsResult result = new GetDeviceParamsResult();
        result.commResult = commresult = res.result();
        boolean succ = false;
        // A reply shorter than requested is zero-padded up to size, so callers can slice at fixed
        // offsets; a longer one is returned unchanged. The method gives null only on a link error.
        if (commresult == CommEnum.COMMRET.NOERROR) {
            result.bsucc = succ = res.nextByte() == 0;
            byte[] data = res.nextVarBytes();
            if (data.length < size) {
                byte[] p = new byte[size];
                System.arraycopy(data, 0, p, 0, data.length);
                return p;
            } else {
                return data;
            }
        }
        return null;
    }

    private byte[] GetDeviceParams2(int offset, int size) {
        // At most three attempts: the post-decrement test passes for i = 3, 2 and 1, and the loop
        // stops early once a call returns data.
        int i = 3;
        byte[] res = null;
        while (i-- > 0 && res == null) {
            res = GetDeviceParams(offset, size);
        }
        return res;
    }

    private void valtobuff(byte[] buf, int offset, DeviceParamter param, String val) {
        byte[] data;
        int[] dp = dinfo.get(param);
        int size = dp[0];
        int type = 0;
        if (dp.length > 2) {
            type = dp[2];
        }
        switch (type) {
            // The numeric encodings parse val and throw NumberFormatException on text that is not
            // a number; the field size is not consulted.
            case 1:
                buf[offset] = Byte.parseByte(val);
                break;
            case 2:
                Misc.Int2ToByte(Short.parseShort(val), buf, offset, 2);
                break;
            case 4:
                Misc.Int2ToByte(Integer.parseInt(val), buf, offset, 4);
                break;
            // Text is cut to size or zero-filled up to it, so 3 bytes written into the 8-byte
            // terminal field leave 5 zero bytes. If StrToBytes gives null, the field keeps
            // whatever buf already held.
            case 0:
                data = Misc.StrToBytes(val);
                if (data == null)
                    break;
                byte[] tmp = new byte[size];
                System.arraycopy(data, 0, tmp, 0, Math.min(data.length, size));
                System.arraycopy(tmp, 0, buf, offset, size);
                break;
            default:
                break;
        }
    }

    private void savetobuff(byte[] buf, DeviceParamter param, String val) {
        // Uses the field's block offset, for patching a full-block buffer; a field-sized buffer
        // goes through valtobuff with offset 0 instead.
        valtobuff(buf, dinfo.get(param)[1], param, val);
    }

    /**
     * Reverse of valtobuff. Text fields are decoded as GBK over the full field size. A block that
     * could not be read gives null.
     */
    private String bufftoval(byte[] buf, int offset, DeviceParamter param) {
        String val = null;
        if (buf == null)
            return val;
        int[] dp = dinfo.get(param);
        int size = dp[0];
        int type = 0;
        if (dp.length > 2) {
            type = dp[2];
        }
        switch (type) {
            // Java bytes are signed, so stored values above 127 come back as negative numbers.
            case 1:
                val = String.valueOf(buf[offset]);
                break;
            case 2:
                val = String.valueOf(Misc.BytesToInt(buf, offset, 2));
                break;
            case 4:
                val = String.valueOf(Misc.BytesToInt(buf, offset, 4));
                break;
            case 0:
                val = Misc.BytesToStrByJniGBK(buf, offset, size);
                break;
            default:
                break;
        }
        return val;
    }

    private String loadfrombuff(byte[] buf, DeviceParamter param) {
        return bufftoval(buf, dinfo.get(param)[1], param);
    }

    /**
     * One read covering offsets 0..index-1, i.e. the whole 299-byte block.
     */
    private byte[] GetDeviceParamsall() {
        return GetDeviceParams2(0, index);
    }

    /**
     * Writes only this field's bytes at its offset, so other fields on the device are untouched.
     * An unregistered key is logged and gives false without any device call.
     */
    public boolean addParameter(DeviceParamter param, String val) {
        if (!dinfo.containsKey(param)) {
            Log.e(TAG, "addParameter " + param.name());
            return false;
        }
        int[] dp = dinfo.get(param);
        int size = dp[0];
        int offset = dp[1];
        // The buffer starts zeroed, so a text value that StrToBytes cannot convert is written as
        // all zeros.
        byte[] data = new byte[size];
        valtobuff(data, 0, param, val);
        return SetDeviceParams(offset, data);
    }

    public String getParameter(DeviceParamter param) {
        // Keys outside the table fall back to other device queries: the serial number from
        // ReadPosInfo2, the date-time from GetDatetime, and the year as its first four characters.
        // Any other key, or a failed query, gives null and an error log.
        if (!dinfo.containsKey(param)) {
            String val = null;
            if (param == DeviceParamter.DeviceParamPosSN) {
                ReadPosInfoResult res = Controler.ReadPosInfo2();
                if (res.commResult == CommEnum.COMMRET.NOERROR) {
                    val = res.sn;
                    return val;
                }
            } else if (param == DeviceParamter.DeviceParamPosDate) {
                GetDateTimeResult res = Controler.GetDatetime();
                if (res.commResult == CommEnum.COMMRET.NOERROR) {
                    val = res.datetime;
                    return val;
                }
            } else if (param == DeviceParamter.DeviceParamPosYear) {
                GetDateTimeResult res = Controler.GetDatetime();
                if (res.commResult == CommEnum.COMMRET.NOERROR) {
                    val = res.datetime.substring(0, 4);
                    return val;
                }
            }
            if (val == null) {
                Log.e(TAG, "getParameter error " + param.name());
            }
            return val;
        }
        int[] dp = dinfo.get(param);
        int size = dp[0];
        int offset = dp[1];
        // Reads only this field's slice; after three failed tries data is null, which bufftoval
        // turns into a null result.
        byte[] data = GetDeviceParams2(offset, size);

        return bufftoval(data, 0, param);
    }

    /**
     * Read-modify-write: the whole block is read, only the given registered keys are changed, and
     * the block is written back. Other fields keep their device values, unknown keys are ignored,
     * and 0 is returned whatever the write result; -1 when the block could not be read.
     */
    public int addParameters(Map<DeviceParamter, String> params) {
        byte[] data = GetDeviceParamsall();
        if (data == null)
            return -1;
        Set<Map.Entry<DeviceParamter, String>> set = params.entrySet();
        for (Map.Entry<DeviceParamter, String> entry : set) {
            DeviceParamter param = entry.getKey();
            String val = entry.getValue();
            if (dinfo.containsKey(param)) {
                savetobuff(data, param, val);
            }
        }
        SetDeviceParams(0, data);
        return 0;
    }

    public Map<DeviceParamter, String> getParameters(List<DeviceParamter> params) {
        Map<DeviceParamter, String> res = new HashMap<>();
        // An empty list returns without touching the device.
        if (params.size() == 0)
            return res;
        // One bulk read serves every registered key. If it fails, data is null and each of those
        // keys maps to null, while unregistered keys still get their own query through
        // getParameter.
        byte[] data = GetDeviceParamsall();
        for (DeviceParamter param: params) {
            if (dinfo.containsKey(param)) {
                res.put(param, loadfrombuff(data, param));
            } else {
                res.put(param, getParameter(param));
            }
        }
        return res;
    }


}
