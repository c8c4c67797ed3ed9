/*
 * Transport builds each instance, and callers then read fields through the next methods. Those
 * methods share one cursor, pos, so each read starts where the last one stopped and no field can
 * be read twice.
 */
package com.dorvafen.j;

import com.mf.mpos.pub.CommEnum.COMMRET;
import com.mf.mpos.util.Misc;

/**
 * The reader's reply: its command code, the link result, and the data, read field by field in the
 * order the reader wrote them. A read past the end gives zeros or empty values.
 */
public class Response {
	final int code;
	final COMMRET ret;
	final byte[] data;
	int pos;

	Response(int code, COMMRET ret, byte[] data) {
		this.code = code;
		this.ret = ret;
		// A null data becomes an empty array, so the next methods never see null and a failed
		// exchange reads as zeros and empty values.
		this.data = data == null ? new byte[0] : data;
	}

	public int code() {
		return code;
	}

	public COMMRET result() {
		return ret;
	}

	public byte nextByte() {
		return pos < data.length ? data[pos++] : 0;
	}

	public byte[] nextBytes(int n) {
		// Clamps n to the bytes left and never goes below 0, e.g. with 3 bytes left, n 5 gives 3
		// bytes; a negative n gives an empty array.
		byte[] out = new byte[Math.max(0, Math.min(n, data.length - pos))];
		System.arraycopy(data, pos, out, 0, out.length);
		pos += out.length;
		return out;
	}

	public String nextString(int n) {
		return Misc.BytesToStr(nextBytes(n));
	}

	/** Bytes behind a 2-byte big-endian length. */
	public byte[] nextVarBytes() {
		// Java evaluates the left operand first, so the first byte read is the high byte: 00 03
		// means a length of 3.
		return nextBytes(((nextByte() & 0xFF) << 8) | (nextByte() & 0xFF));
	}

	/** A PAN: packed BCD digits when bcd is true (an odd length ends in F), else text. */
	public String nextPan(boolean bcd) {
		byte[] pan = nextVarBytes();
		// Both branches start from the same length-prefixed bytes; bcd only chooses Misc.hex2asc
		// or Misc.BytesToStr to turn them into text.
		return bcd ? Misc.hex2asc(pan) : Misc.BytesToStr(pan);
	}
}
