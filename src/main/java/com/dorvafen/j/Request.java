/*
 * Builds a request body in a ByteArrayOutputStream as the put methods are called. Transport reads
 * code and toBytes to frame it, so the order of the put calls is the field order on the wire.
 */
package com.dorvafen.j;

import com.mf.mpos.util.Misc;

import java.io.ByteArrayOutputStream;

/**
 * A request to the reader: its command code and the data written in order. put(..) writes a value
 * as it is; putVar(..) writes bytes or text (in the SDK's charset, Misc.StrToBytes) behind a 2-byte
 * big-endian length.
 */
public class Request {
	final int code;
	final ByteArrayOutputStream data = new ByteArrayOutputStream();

	public Request(int code) {
		this.code = code;
	}

	public void put(byte v) {
		data.write(v);
	}

	/**
	 * High byte first. ByteArrayOutputStream.write(int) keeps only the low 8 bits, e.g. 0x1234
	 * writes 0x12 then 0x34.
	 */
	public void put(short v) {
		data.write(v >> 8);
		data.write(v);
	}

	/**
	 * Four bytes, big-endian, written as two shorts, e.g. 0x01020304 writes 01 02 03 04.
	 */
	public void put(int v) {
		put((short) (v >> 16));
		put((short) v);
	}

	public void put(byte[] v) {
		// A null array writes nothing, so put(null) adds no bytes, while putVar(null) still writes
		// a zero length.
		if (v != null)
			data.write(v, 0, v.length);
	}

	public void put(String v) {
		put(Misc.StrToBytes(v));
	}

	public void putVar(byte[] v) {
		put((short) (v == null ? 0 : v.length));
		put(v);
	}

	public void putVar(String v) {
		putVar(v == null ? null : Misc.StrToBytes(v));
	}

	/** Exactly len bytes: cut, or filled with zeros. */
	public void putFixed(byte[] v, int len) {
		// E.g. len 4 with 6 bytes keeps the first 4; len 4 with 2 bytes adds two zero bytes after
		// them.
		byte[] out = new byte[len];
		System.arraycopy(v, 0, out, 0, Math.min(len, v.length));
		put(out);
	}

	byte[] toBytes() {
		return data.toByteArray();
	}
}
