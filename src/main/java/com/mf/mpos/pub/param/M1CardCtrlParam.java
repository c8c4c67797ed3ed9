/*
 * Builds the parameters for one card control command. Each static factory pairs a one-byte
 * operation code (0x01 to 0x0C) with an optional data array. Integer arguments are packed four
 * bytes each by int2bytes. setSend writes the result onto a Request in a fixed order: the code,
 * then the data as a variable-length field, then the param2 bytes if present. Only Write fills
 * param2.
 */
package com.mf.mpos.pub.param;

import com.dorvafen.j.Request;

public class M1CardCtrlParam {

	byte code;

	byte[] data;

	public static M1CardCtrlParam Open() {
		return new M1CardCtrlParam(0x01, null);
	}

	public static M1CardCtrlParam Close() {
		return new M1CardCtrlParam(0x02, null);
	}

	public static M1CardCtrlParam ReadID() {
		return new M1CardCtrlParam(0x03, null);
	}

	public static M1CardCtrlParam CardReq() {
		return new M1CardCtrlParam(0x04, null);
	}

	public static M1CardCtrlParam SetKey(byte[] pinKey) {
		return new M1CardCtrlParam(0x05, pinKey);
	}

	static int int2bytes(int i, byte[] dest, int offset) {
		// Packs i in little-endian order, so 0x01020304 becomes 04 03 02 01 at
		// dest[offset..offset+3]. The caller must leave four free bytes from offset, or the array
		// access throws. The returned 4 is the byte count, and no caller here uses it.
		dest[offset + 0] = (byte) (i & 0xFF);
		dest[offset + 1] = (byte) ((i >> 8) & 0xFF);
		dest[offset + 2] = (byte) ((i >> 16) & 0xFF);
		dest[offset + 3] = (byte) ((i >> 24) & 0xFF);
		return 4;
	}

	public static M1CardCtrlParam Auth(int block, int sector) {
		// Block takes bytes 0-3 and sector takes bytes 4-7 of the eight-byte payload.
		byte[] dest = new byte[8];
		int2bytes(block, dest, 0);
		int2bytes(sector, dest, 4);
		return new M1CardCtrlParam(0x06, dest);
	}

	public static M1CardCtrlParam Read(int block) {
		byte[] dest = new byte[4];
		int2bytes(block, dest, 0);
		return new M1CardCtrlParam(0x07, dest);
	}

	public static M1CardCtrlParam Write(int block, byte[] data) {
		byte[] dest = new byte[4];
		int2bytes(block, dest, 0);
		// Only the block number goes into data. The caller's array becomes param2 by reference,
		// and setSend writes it after the variable-length field.
		return new M1CardCtrlParam(0x08, dest, data);
	}

	public static M1CardCtrlParam Increment(int block, int dval) {
		// Increment and Decrement share this block-then-value layout and differ only in the code,
		// 0x09 or 0x0A.
		byte[] dest = new byte[8];
		int2bytes(block, dest, 0);
		int2bytes(dval, dest, 4);
		return new M1CardCtrlParam(0x09, dest);
	}

	public static M1CardCtrlParam Decrement(int block, int dval) {
		byte[] dest = new byte[8];
		int2bytes(block, dest, 0);
		int2bytes(dval, dest, 4);
		return new M1CardCtrlParam(0x0A, dest);
	}

	public static M1CardCtrlParam Transfer(int block) {
		byte[] dest = new byte[4];
		int2bytes(block, dest, 0);
		return new M1CardCtrlParam(0x0B, dest);
	}

	public static M1CardCtrlParam Restore(int block) {
		byte[] dest = new byte[4];
		int2bytes(block, dest, 0);
		return new M1CardCtrlParam(0x0C, dest);
	}

	/**
	 * @return the param2
	 */
	public byte[] getParam2() {
		return param2;
	}

	/**
	 * @param param2 the param2 to set
	 */
	public void setParam2(byte[] param2) {
		this.param2 = param2;
	}

	/**
	 * Stays null unless the three-argument constructor or setParam2 sets it, and null means
	 * setSend adds nothing after the data field.
	 */
	byte[] param2 = null;

	public M1CardCtrlParam(int code, byte data[]) {
		// The int is narrowed by cast, so only its low eight bits reach the code byte.
		setCode((byte) code);
		setData(data);
	}

	public M1CardCtrlParam(int code, byte data[], byte param2[]) {
		setCode((byte) code);
		setData(data);
		setParam2(param2);
	}

	public byte getCode() {
		return code;
	}

	public void setCode(byte code) {
		this.code = code;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public void setSend(Request out) {
		out.put(getCode());
		out.putVar(getData());
		// The null check keeps param2 optional, so commands without it end right after the data
		// field.
		if (getParam2() != null) {
			out.put(getParam2());
		}
	}

}
