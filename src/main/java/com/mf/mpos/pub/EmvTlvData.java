/*
 * Holds one parsed TLV element. setdata copies a slice of a buffer, and isTag matches when the
 * lengths agree and the first tagLen bytes are equal.
 */
package com.mf.mpos.pub;

import com.mf.mpos.util.Misc;

/**
 * One EMV TLV element; tag holds up to two bytes, tagLen of them in use.
 */
public class EmvTlvData {

	public byte[] tag = new byte[2];
	public int tagLen;
	public byte[] data;
	public int dataLen;

	public void setdata(byte[] src, int off, int len) {
		data = new byte[len];
		System.arraycopy(src, off, data, 0, len);
	}

	public boolean isTag(byte[] tag) {
		// A tag of another length never matches, even when its bytes agree.
		return tagLen == tag.length && Misc.memcmp(this.tag, tag, tagLen) == 0;
	}

	/** The data as hex digits, without the F that pads an odd number of digits. */
	public String datahex2asc() {
		return Misc.hex2asc(data, dataLen * 2, 0, true);
	}
}
