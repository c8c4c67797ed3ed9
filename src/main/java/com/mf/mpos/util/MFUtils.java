/*
 * Hex-dump helper. The byte count is doubled because Misc.hex2asc counts hex characters, two per
 * byte: 3 bytes give 6 characters.
 */
package com.mf.mpos.util;

public class MFUtils {

	/**
	 * The first len bytes of data as uppercase hex.
	 */
	public static String printHex(byte[] data, int len) {
		return Misc.hex2asc(data, len * 2, 0);
	}
}
