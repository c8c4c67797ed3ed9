package com.dorvafen.j;

import com.mf.mpos.pub.CommEnum.COMMRET;
import com.mf.mpos.util.Misc;

/**
 * The reader's reply: its command code, the link result, and the data, read field by field in the
 * order the reader wrote them. A read past the end gives zeros or empty values.
 */
public class d {
	final int code;
	final COMMRET ret;
	final byte[] data;
	int pos;

	d(int code, COMMRET ret, byte[] data) {
		this.code = code;
		this.ret = ret;
		this.data = data == null ? new byte[0] : data;
	}

	public int b() {
		return code;
	}

	public COMMRET c() {
		return ret;
	}

	public byte e() {
		return pos < data.length ? data[pos++] : 0;
	}

	public byte[] a(int n) {
		byte[] out = new byte[Math.max(0, Math.min(n, data.length - pos))];
		System.arraycopy(data, pos, out, 0, out.length);
		pos += out.length;
		return out;
	}

	public String b(int n) {
		return Misc.BytesToStr(a(n));
	}

	/** Bytes behind a 2-byte big-endian length. */
	public byte[] f() {
		return a(((e() & 0xFF) << 8) | (e() & 0xFF));
	}

	/** A PAN: packed BCD digits when bcd is true (an odd length ends in F), else text. */
	public String a(boolean bcd) {
		byte[] pan = f();
		return bcd ? Misc.hex2asc(pan) : Misc.BytesToStr(pan);
	}
}
