/*
 * Checks Misc's TLV packing, its length-prefix packing and its hex-digit conversion through round
 * trips.
 */
package com.mf.mpos.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.mf.mpos.pub.EmvTlvData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class MiscTest {
	@Test
	public void longTlvValuesKeepTheirLengthBothWays() {
		for (int size : new int[] { 300, 70000 }) {
			// The buffer has room for a two-byte tag and up to four length bytes. The bytes from
			// offset 3 up to the value are read as the big-endian length, skipping the one byte at
			// offset 2: 300 gives 012C and 70000 gives 011170.
			byte[] out = new byte[size + 6];
			int n = Misc.packTlv(out, 0, new byte[] { (byte) 0x9F, 0x10 }, 2, new byte[size], size);
			assertEquals(size, Integer.parseInt(Misc.hex2asc(Misc.getByteArray(out, 3, n - 3 - size)), 16));
			Vector<EmvTlvData> tlvs = new Vector<EmvTlvData>();
			assertEquals(0, Misc.unPackTlv(tlvs, out, n));
			assertEquals(1, tlvs.size());
			assertEquals(size, tlvs.get(0).dataLen);
		}
	}

	@Test
	public void lengthPrefixAndOddDigitsPackAsAsked() {
		byte[] packed = Misc.byte2LLxx(5, new byte[] { 1, 2 }, new byte[] { 3, 4, 5 });
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, Misc.LLxx2Byte(packed));
		byte[] hex = new byte[2];
		// Three digits fill two bytes; with last argument 1 the odd digit is padded by a leading
		// zero nibble, giving 0x01 0x23.
		assertEquals(2, Misc.asc2hex(hex, 0, "123", 3, 1));
		assertArrayEquals(new byte[] { 0x01, 0x23 }, hex);
	}
}
