/*
 * Parses a variable-length byte block from a Response into a map from one-byte tag to value bytes.
 * The typed getters then decode values from that map. Each entry is one tag byte, a two-byte
 * big-endian length, then that many value bytes. Parsing stops quietly at a header cut short or a
 * length past the end, and entries read before that point are kept.
 */
package com.mf.mpos.pub.result;

import android.util.Log;

import com.mf.mpos.util.Misc;
import com.dorvafen.j.Response;

import java.util.HashMap;

public class CommTLVResult extends CommResult {
	/**
	 * loadFromRecv never clears this map, so repeated loads add to it. A repeated tag keeps its
	 * last value.
	 */
	HashMap<Byte, byte[]> data = new HashMap<Byte, byte[]>();

	public void loadFromRecv(Response recv) {
		byte[] tlvdata = recv.nextVarBytes();
		byte tag;
		int tlvLen;
		int seek = 0;
		while (seek < tlvdata.length) {
			tag = tlvdata[seek];
			seek += 1;
			if (tlvdata.length - seek < 2) {
				break;
			}
			// For example, bytes 00 03 give a length of 3.
			tlvLen = Bytes2Int(tlvdata, seek, 2);
			seek += 2;
			Log.d("CommTLVResult", "loadFromRecv len:" + tlvLen);
			if (tlvLen > tlvdata.length - seek) {
				break;
			}
			byte[] temp = new byte[tlvLen];
			System.arraycopy(tlvdata, seek, temp, 0, temp.length);
			seek += temp.length;
			data.put(tag, temp);
		}
	}

	public byte[] GetBytes(byte tag) {
		if (data.containsKey(tag)) {
			return data.get(tag);
		}
		return null;
	}

	/**
	 * Reads the bytes big-endian, so {0x01, 0x02} gives 258. Null gives 0, and more than four
	 * bytes overflow the int.
	 */
	static int Bytes2Int(byte[] src) {
		return src != null ? Bytes2Int(src, 0, src.length) : 0;
	}

	static int Bytes2Int(byte[] src, int off, int len) {
		int tmp = 0;
		if (src != null) {
			for (int i = 0; i < len; i++) {
				tmp = tmp * 256 + (src[off + i] & 0xFF);
			}
		}
		return tmp;
	}

	public int GetInt(byte tag) {
		return Bytes2Int(GetBytes(tag));
	}

	public int GetInt(ReadCardResult.Tag tag) {
		return GetInt(tag.toByte());
	}

	public boolean GetBoolean(ReadCardResult.Tag tag) {
		return GetBoolean(tag.toByte());
	}

	public boolean GetBoolean(byte tag) {
		// A missing tag decodes to 0, so this is true only when the value equals exactly 1.
		return GetInt(tag) == 1;
	}

	public String GetString(byte tag) {
		// Decodes with the platform default charset and returns null when the tag is absent.
		return GetBytes(tag) != null ? new String(GetBytes(tag)) : null;
	}

	public String GetString(ReadCardResult.Tag tag) {
		return GetString(tag.toByte());
	}

	public String GetStringHex2Asc(byte tag) {
		byte[] tmp = GetBytes(tag);
		return tmp != null ? Misc.hex2asc(tmp, tmp.length * 2, 0) : null;
	}

	public String GetStringHex2Asc(ReadCardResult.Tag tag) {
		return GetStringHex2Asc(tag.toByte());
	}
}
