package com.mf.mpos.ktc;

import com.mf.mpos.util.Misc;

import java.util.Arrays;

/**
 * Builds one request as TLV entries in a 4096-byte buffer, grown when an entry does not fit. Each
 * entry is a 2-byte big-endian tag, a 2-byte big-endian length, then the value.
 */
public class FunctionReq {
    byte [] req = null;
    public byte[] getReq() {
        return req;
    }

    public int getIndex() {
        return index;
    }

    int index = 0;

    public FunctionReq(int function) {
        req = new byte[4096];
        index = 0;

        // Tag 0 always comes first and carries the function number.
        tlv_add(0, function);
    }

    public int tlv_add(int tag, byte[] data) {

        if (index + 4 + data.length > req.length) {
            req = Arrays.copyOf(req, index + 4 + data.length);
        }
        req[index++] = (byte) (tag / 256);
        req[index++] = (byte) (tag % 256);

        int len = data.length;
        req[index++] = (byte) (len / 256);
        req[index++] = (byte) (len % 256);
        System.arraycopy(data, 0, req, index, len);
        index += len;
        return index;
    }

    /**
     * Integers are written little-endian: 18 becomes 00 00 00 04 12 00 00 00 under tag 0.
     */
    public int tlv_add(int tag, int data) {

        byte[] tdata = new byte[4];
        tdata[0] = (byte) (data & 0xFF);
        tdata[1] = (byte) ((data >> 8) & 0xFF);
        tdata[2] = (byte) ((data >> 16) & 0xFF);
        tdata[3] = (byte) ((data >> 24) & 0xFF);
        return tlv_add(tag, tdata);
    }

    public int tlv_add(int tag, String data) {

        return tlv_add(tag, data.getBytes());
    }

    public int tlv_add_hex(int tag, String data) {
        return tlv_add(tag, Misc.asc2hex(data, data.length(), 0));
    }


}
