/*
 * Parses a command reply laid out like FunctionReq's buffer (2-byte big-endian tag and length,
 * then the value) and builds the map that IApi methods return. The constructor sets respCode from
 * the transport result only. NOERROR gives "000000" plus the device's tag-0 value as "return"; any
 * other result gives "999999" with the result's name. Callers then add fields with sethex or
 * setint before getRet.
 */
package com.mf.mpos.ktc;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.util.Misc;
import com.dorvafen.command.CommandResponse;

import java.util.HashMap;
import java.util.Map;

public class FunctionRes {

    CommandResponse response;

    /**
     * respData is attached only when something was put into it.
     */
    public Map<String,Object> getRet() {
        if(respdata.size()>0)
            ret.put(RESPDATA, respdata);
        return ret;
    }

    public static final String RESPCODE = "respCode";
    public static final String RESPDESC = "respDesc";
    public static final String RESPDATA = "respData";

    public static final String KC000000 = "000000";
    public static final String KC999999 = "999999";
    public static final String KC100001 = "100001";

    Map<String, String> respdata = new HashMap<String, String>();
    Map<String, Object> ret = new HashMap<String, Object>();

    byte []tlvdata;

    public FunctionRes(CommandResponse response) {

        this.response = response;

        if (response.getCommResult() == CommEnum.COMMRET.NOERROR) {
            tlvdata = response.getData();

            if(get(0)!= null )
                returnint();

            ret.put(RESPCODE, KC000000);
            ret.put(RESPDESC, "execute successful");


        } else {
            ret.put(RESPCODE, KC999999);
            ret.put(RESPDESC, response.getCommResult().name());
        }

    }

    public int getint(int tag)
    {
        byte []data = get(tag);

        // Decodes the first four bytes little-endian, the order FunctionReq uses for ints: 01 00
        // 00 00 gives 1.
        return ((data[3] & 0xFF) << 24) | ((data[2] & 0xFF) << 16) | ((data[1] & 0xFF) << 8) | (data[0] & 0xFF);
    }

    /**
     * Big-endian, used for the 2-byte headers: 01 02 gives 258. A null source gives 0.
     */
    static int Bytes2Int(byte[] src, int start, int nTJLen) {
        int i = 0, nRet = 0;
        if (src == null)
            return nRet;

        for (i = 0; i < nTJLen; i++) {
            nRet *= 256;
            nRet += (src[start + i] & 0xFF);
        }
        return nRet;
    }


    // 获取TLV内容
    public byte[] get(int tag){
        int i = 0;

        // Scans entries in order and returns a copy of the first one with the tag. It returns null
        // when none matches, or when there is no data after a failed exchange.
        while (tlvdata != null && i < tlvdata.length) {
            int itag = Bytes2Int(tlvdata, i, 2);
            i += 2;

            int len = Bytes2Int(tlvdata, i, 2);
            i += 2;

            if (itag == tag) {
                byte []data = new byte[len];
                Misc.memcpy(data, 0, tlvdata, i, len);
                return data;
            }

            i += len;
        }
        return null;
    }

    public void returnint() {
        setint(0, "return");
    }

    public void setint(int itag, String stag)  {
        int data = getint(itag);
        respdata.put(stag, Integer.toString(data));
    }

    public void sethex(int tag, String name)  {
        String data = Misc.hex2asc(get(tag));
        respdata.put(name, data);
    }
}
