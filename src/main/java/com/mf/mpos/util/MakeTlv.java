/*
 * Builds length-prefixed strings: fillstr pads a value to a minimum GBK byte length, and addTlv
 * uses it to emit tag, zero-padded length and value in that order.
 */
package com.mf.mpos.util;

import java.io.UnsupportedEncodingException;

public class MakeTlv {
    public static String fillstr(int str, String fillstring, int len, int direction) {
        return fillstr(String.valueOf(str), fillstring, len, direction);
    }

    public static String fillstr(long str, String fillstring, int len, int direction) {
        return fillstr(String.valueOf(str), fillstring, len, direction);
    }

    /**
     * Padding counts GBK bytes, adds the whole fill string each round and never truncates, so
     * input already at or over len is returned as is. For example, fillstr("7","0",3,0) gives
     * "007", and direction 1 gives "700".
     */
    public static String fillstr(String str, String fillstring, int len, int direction) {
        String tempString = str;
        int slen = StrToBytes(tempString).length;
        int fslen = StrToBytes(fillstring).length;
        while (slen < len) {
            if (direction == 0) {
                tempString = fillstring + tempString;
            } else {
                tempString += fillstring;
            }
            slen += fslen;
        }
        return tempString;
    }

    public static byte[] StrToBytes(String s) {
        byte bytes[] = null;
        try {
            bytes = s.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    public static String addTlv(String tag, String value, int len) {
        if (value != null && value.length() > 0) {
            String temp = tag;
            // The length field counts the characters of value, not its bytes, and is padded with
            // leading zeros to len digits; for example, addTlv("AB","1234",3) gives "AB0041234". A
            // null or empty value yields an empty string.
            temp += fillstr(value.length(), "0", len, 0);
            temp += value;
            return temp;
        } else {
            return "";
        }
    }
}
