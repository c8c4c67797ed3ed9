package com.dorvafen.j;

import com.mf.mpos.util.Misc;

import java.io.ByteArrayOutputStream;

/**
 * A request to the reader: its command code and the data written in order. a(..) writes a value
 * as it is; b(..) writes bytes or text (in the SDK's charset, Misc.StrToBytes) behind a 2-byte big-endian length.
 */
public class e {
	final int code;
	final ByteArrayOutputStream data = new ByteArrayOutputStream();

	public e(int code) {
		this.code = code;
	}

	public void a(byte v) {
		data.write(v);
	}

	public void a(short v) {
		data.write(v >> 8);
		data.write(v);
	}

	public void a(int v) {
		a((short) (v >> 16));
		a((short) v);
	}

	public void a(byte[] v) {
		if (v != null)
			data.write(v, 0, v.length);
	}

	public void a(String v) {
		a(Misc.StrToBytes(v));
	}

	public void b(byte[] v) {
		a((short) (v == null ? 0 : v.length));
		a(v);
	}

	public void b(String v) {
		b(v == null ? null : Misc.StrToBytes(v));
	}

	/** Exactly len bytes: cut, or filled with zeros. */
	public void b(byte[] v, int len) {
		byte[] out = new byte[len];
		System.arraycopy(v, 0, out, 0, Math.min(len, v.length));
		a(out);
	}

	byte[] toBytes() {
		return data.toByteArray();
	}
}
