/*
 * Tests key loading, the MAC forms, AID and CAPK lists, TUSN and field 59 data, device parameters,
 * QR display and firmware update through Controler against the StandInReader. Expected values are
 * computed here with JCE ciphers: des3 for 3DES ECB under a 16-byte key, kcv for check values, and
 * x99, x919 and upay for the MAC forms. These helpers are public static, and ApiTest reuses them.
 * The link is made once and kept while posConnected holds, so the reader's keys and lists carry
 * over between tests. Tests that need a main key therefore load one first.
 */
package com.mf.mpos.pub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.mf.mpos.pub.CommEnum.COMMRET;
import com.mf.mpos.pub.CommEnum.ICAIDACTION;
import com.mf.mpos.pub.CommEnum.ICPUBLICKEYACTION;
import com.mf.mpos.pub.CommEnum.KEYINDEX;
import com.mf.mpos.pub.CommEnum.MAINKEYENCRYPT;
import com.mf.mpos.pub.CommEnum.MAINKEYTYPE;
import com.mf.mpos.pub.CommEnum.WORKKEYTYPE;
import com.mf.mpos.pub.result.CalMacResult;
import com.mf.mpos.pub.result.GetTusnInfoResult;
import com.mf.mpos.pub.result.LoadMainKeyResult;
import com.mf.mpos.pub.result.UpdatePosResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import standin.ReaderKeys;
import standin.StandInReader;

/** Keys, MAC, AID/CAPK lists, TUSN, transaction info, QR display and firmware update against the stand-in reader. */
@RunWith(RobolectricTestRunner.class)
public class ControlerKeysTest {
	static final byte[] MAIN = hex("0F1E2D3C4B5A69788796A5B4C3D2E1F0");
	static final byte[] PIN = hex("1122334455667788AABBCCDDEEFF0011");
	static final byte[] MAC = hex("2468ACE013579BDF0246813579BDFECA");
	/**
	 * The reader's key store, read directly for its KEK and for the bitmap it last displayed.
	 */
	final ReaderKeys keys = StandInReader.get().keys;

	/** One link for the whole class: a connect takes seconds. */
	@Before
	public void setUp() {
		if (!Controler.posConnected())
			ControlerTest.connect();
	}

	@Test
	public void mainKeyWithRightCheckValueIsLoaded() throws Exception {
		byte[] enc = des3(Cipher.ENCRYPT_MODE, keys.kek, MAIN);
		// A DOUBLE main key goes in as two 8-byte halves of the cipher text, with the check value
		// of the clear key.
		LoadMainKeyResult ret = Controler.LoadMainKey(MAINKEYENCRYPT.KEK, KEYINDEX.INDEX0, MAINKEYTYPE.DOUBLE,
				Arrays.copyOf(enc, 8), Arrays.copyOfRange(enc, 8, 16), kcv(MAIN));
		assertTrue(ret.loadResult);
		assertArrayEquals(kcv(MAIN), ret.checkvalue);
	}

	@Test
	public void mainKeyWithWrongCheckValueIsRefusedAndOldKeyKept() throws Exception {
		loadPlainMainKey();
		byte[] other = des3(Cipher.ENCRYPT_MODE, keys.kek, MAC);
		// The MAC key under the KEK, offered with MAIN's check value: the check fails and the load
		// is refused.
		LoadMainKeyResult ret = Controler.LoadMainKey(MAINKEYENCRYPT.KEK, KEYINDEX.INDEX0, MAINKEYTYPE.DOUBLE,
				Arrays.copyOf(other, 8), Arrays.copyOfRange(other, 8, 16), kcv(MAIN));
		assertFalse(ret.loadResult);
		// working keys enciphered under the old main key still load
		assertTrue(loadWorkKeys(MAC).loadResult);
	}

	@Test
	public void macIsTheAlgorithmAskedAsHexTextWithTheMacKeyLoaded() throws Exception {
		loadPlainMainKey();
		assertTrue(loadWorkKeys(MAC).loadResult);
		byte[] data = "0200 6222021234567890 000000010000".getBytes(StandardCharsets.US_ASCII);
		CalMacResult mac = Controler.CalMac(CommEnum.MACALG.ENCRYPTION_MAC_UPAY, data, data.length);
		// macvalue is ASCII hex text, 8 characters for this form, and macrandom is 16 hex
		// characters.
		assertEquals(upay(MAC, data), new String(mac.macvalue));
		assertTrue(new String(mac.macrandom).matches("[0-9A-F]{16}"));
		// With this MAC key loaded, the DUCKPT form gives the same text as the plain form.
		assertEquals(upay(MAC, data), new String(Controler.CalMac(CommEnum.MACALG.ENCRYPTION_MAC_UPAY_DUCKPT, data, data.length).macvalue));
		assertEquals(hexText(x99(MAC, data)), new String(Controler.CalMac(CommEnum.MACALG.ENCRYPTION_MAC_X99, data, data.length).macvalue));
		assertEquals(hexText(x919(MAC, data)), new String(Controler.CalMac(CommEnum.MACALG.ENCRYPTION_MAC_X919, data, data.length).macvalue));
		// XOR form: each data byte is folded into position i mod 8 (byte 9 goes to position 1),
		// and the result is enciphered with 3DES under the MAC key.
		byte[] xor = new byte[8];
		for (int i = 0; i < data.length; i++)
			xor[i % 8] ^= data[i];
		assertEquals(hexText(des3(Cipher.ENCRYPT_MODE, MAC, xor)), new String(Controler.CalMac(CommEnum.MACALG.ENCRYPTION_MAC_XOR, data, data.length).macvalue));
	}

	@Test
	public void workingKeysWithAWrongCheckValueAreRefusedAndTheOldOnesKept() throws Exception {
		loadPlainMainKey();
		assertTrue(loadWorkKeys(MAC).loadResult);
		// Both keys are right, but the MAC key's check value is replaced by the PIN key's, so the
		// whole load must fail.
		byte[] data = workKeyData(PIN, kcv(PIN), PIN, kcv(MAC));
		assertFalse(Controler.LoadWorkKey(KEYINDEX.INDEX0, WORKKEYTYPE.DOUBLE, data, data.length).loadResult);
		byte[] msg = { 1, 2, 3 };
		// The X9.9 MAC still uses the MAC key loaded before, so a refused load changes no key.
		assertEquals(hexText(x99(MAC, msg)), new String(Controler.CalMac(CommEnum.MACALG.ENCRYPTION_MAC_X99, msg, msg.length).macvalue));
	}

	@Test
	public void loadWorkKey2ReplacesTheKeyNumbered() throws Exception {
		loadPlainMainKey();
		assertTrue(loadWorkKeys(MAC).loadResult);
		byte[] enc = des3(Cipher.ENCRYPT_MODE, MAIN, PIN);
		// kszf: the key in two halves, key number 2 the MAC key
		assertTrue(Controler.LoadWorkKey2(KEYINDEX.INDEX0, WORKKEYTYPE.DOUBLE, (byte) 2, Arrays.copyOf(enc, 8),
				Arrays.copyOfRange(enc, 8, 16), kcv(PIN)).loadResult);
		// The MAC now comes out under PIN's bytes, which shows key number 2 took the MAC key's
		// place.
		byte[] msg = { 1, 2, 3 };
		assertEquals(upay(PIN, msg), new String(Controler.CalMac(CommEnum.MACALG.ENCRYPTION_MAC_UPAY, msg, msg.length).macvalue));
	}

	@Test
	public void aidsAddedAreReadBackAndCleared() {
		byte[] aid1 = hex("9F0607A0000003330101DF010100"), aid2 = hex("9F0608A0000003330101029F09020020");
		assertTrue(Controler.ICAidManage(ICAIDACTION.CLEAR, null).isSucc());
		assertTrue(Controler.ICAidManage(ICAIDACTION.ADD, aid1).isSucc());
		assertTrue(Controler.ICAidManage(ICAIDACTION.ADD, aid2).isSucc());
		// READLIST gives only each entry's 9F06 TLV, joined together: aid1's DF01 TLV and aid2's
		// 9F09 TLV are dropped.
		assertArrayEquals(hex("9F0607A0000003330101" + "9F0608A000000333010102"), Controler.ICAidManage(ICAIDACTION.READLIST, null).data);
		// READAPPOINT finds the entry by its 9F06 TLV and returns the whole entry.
		assertArrayEquals(aid2, Controler.ICAidManage(ICAIDACTION.READAPPOINT, hex("9F0608A000000333010102")).data);
		assertTrue(Controler.ICAidManage(ICAIDACTION.CLEAR, null).isSucc());
		assertEquals(0, Controler.ICAidManage(ICAIDACTION.READLIST, null).data.length);
	}

	@Test
	public void deletingAnAidRemovesOnlyItAndAnAbsentOneIsAnError() {
		byte[] aid1 = hex("9F0607A0000003330101"), aid2 = hex("9F0607A0000003330102");
		Controler.ICAidManage(ICAIDACTION.CLEAR, null);
		Controler.ICAidManage(ICAIDACTION.ADD, aid1);
		Controler.ICAidManage(ICAIDACTION.ADD, aid2);
		assertTrue(Controler.ICAidManage(ICAIDACTION.DELETE, aid1).isSucc());
		assertArrayEquals(aid2, Controler.ICAidManage(ICAIDACTION.READLIST, null).data);
		// Deleting an AID that is no longer present gives PARAMSERR, not a link error.
		assertEquals(COMMRET.PARAMSERR, Controler.ICAidManage(ICAIDACTION.DELETE, aid1).commResult);
	}

	@Test
	public void capksAreKeptByRidAndIndex() {
		// Each CAPK is found by its RID in 9F06 and its index in 9F22, and the list gives those
		// two TLVs per key.
		byte[] k1 = hex("9F0605A0000003339F220101DF020401020304"), k2 = hex("9F0605A0000003339F220102DF020405060708");
		assertTrue(Controler.ICPublicKeyManage(ICPUBLICKEYACTION.CLEAR, null).isSucc());
		Controler.ICPublicKeyManage(ICPUBLICKEYACTION.ADD, k1);
		Controler.ICPublicKeyManage(ICPUBLICKEYACTION.ADD, k2);
		assertArrayEquals(hex("9F0605A0000003339F220101" + "9F0605A0000003339F220102"),
				Controler.ICPublicKeyManage(ICPUBLICKEYACTION.READLIST, null).data);
		assertArrayEquals(k1, Controler.ICPublicKeyManage(ICPUBLICKEYACTION.READAPPOINT, hex("9F0605A0000003339F220101")).data);
	}

	@Test
	public void tusnInfoAndField59ComeFromTheSerialAndPan() throws Exception {
		String pan = "6222021234567890123";
		GetTusnInfoResult t = Controler.GetTusnInfo(pan);
		assertEquals(StandInReader.get().serial, t.tusn);
		// sndata is SHA-256 over the serial, the random and the PAN as ASCII; its first 8 bytes
		// are enciphered with 3DES under the KEK and returned as hex.
		assertEquals(sndata(t.random, pan), t.sndata);
		String f59 = Controler.Get59dataPI(pan);
		// Field 59 is A2 and a 3-digit length, then subfields of a 2-digit tag, a 3-digit length
		// and the value: 01 the TUSN, 02 a 6-digit random, 03 the 16 hex characters of sndata.
		Matcher m = Pattern.compile("A2(\\d{3})01(\\d{3})(\\w+)02006(\\d{6})03016([0-9A-F]{16})").matcher(f59);
		assertTrue(f59, m.matches());
		// The length counts what follows A2 and its own three digits, hence minus 5: a field of 60
		// characters carries 055.
		assertEquals(f59.length() - 5, Integer.parseInt(m.group(1)));
		assertEquals(t.tusn, m.group(3));
		assertEquals(sndata(m.group(4), pan), m.group(5));
	}

	@Test
	public void transactionInfoIsKept() {
		// The parameter string is stored and read back unchanged.
		assertTrue(Controler.SetDeviceParams("SALE|000000010000|20260101").bsucc);
		assertEquals("SALE|000000010000|20260101", Controler.GetDeviceParams().params);
	}

	@Test
	public void qrShownDecodesToTheText() throws Exception {
		String text = "https://pay.example.com/o?id=20260101-0001&amt=100.00";
		createQRcode.QrData qr = createQRcode.createQR(text);
		assertTrue(Controler.ShowBitMap(qr.width, 30, qr.buffer).isSucc());
		// One bit per pixel with each row padded to whole bytes and the high bit leftmost. For
		// example, width 33 gives 5-byte rows, and pixel x = 9 sits in byte 1 under mask 0x40.
		int w = keys.bitmapWidth, row = (w + 7) / 8;
		int[] pixels = new int[w * w];
		for (int y = 0; y < w; y++)
			for (int x = 0; x < w; x++)
				pixels[y * w + x] = (keys.bitmap[y * row + x / 8] & (0x80 >> (x % 8))) != 0 ? 0xFF000000 : 0xFFFFFFFF;
		BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, w, pixels)));
		// PURE_BARCODE tells the decoder that the image holds only the code, with no search for
		// it.
		assertEquals(text, new QRCodeReader().decode(image, Collections.singletonMap(DecodeHintType.PURE_BARCODE, true)).getText());
	}

	@Test
	public void firmwareUpdateReportsProgressAndCompletes() {
		byte[] image = firmware();
		List<Integer> progress = new ArrayList<>();
		UpdatePosResult ret = Controler.UpdatePos(proc(image, progress));
		// Progress is reported once per piece: 1024 after the first piece, then 1500 at the end.
		assertEquals(Arrays.asList(1024, image.length), progress);
		assertTrue(ret.isComplete());
	}

	@Test
	public void damagedFirmwareIsReportedFailed() {
		byte[] image = firmware();
		// Flipping one bit inside the first 1496 bytes breaks the trailing CRC32. The whole image
		// is still sent, but the update ends without success.
		image[700] ^= 0x10;
		List<Integer> progress = new ArrayList<>();
		UpdatePosResult ret = Controler.UpdatePos(proc(image, progress));
		assertEquals(image.length, (int) progress.get(progress.size() - 1));
		assertEquals(CommEnum.UPDATESTATUS.END, ret.resstatus);
		assertFalse(ret.bUpdateSucc);
		assertFalse(ret.isComplete());
	}

	private void loadPlainMainKey() throws Exception {
		assertTrue(Controler.LoadMainKey(MAINKEYENCRYPT.PLAINTEXT, KEYINDEX.INDEX0, MAINKEYTYPE.DOUBLE,
				Arrays.copyOf(MAIN, 8), Arrays.copyOfRange(MAIN, 8, 16), kcv(MAIN)).loadResult);
	}

	/** The PIN key and the given MAC key as zfzf builds them for WORKKEYTYPE.DOUBLE. */
	private static com.mf.mpos.pub.result.LoadWorkKeyResult loadWorkKeys(byte[] mac) throws Exception {
		byte[] data = workKeyData(PIN, kcv(PIN), mac, kcv(mac));
		return Controler.LoadWorkKey(KEYINDEX.INDEX0, WORKKEYTYPE.DOUBLE, data, data.length);
	}

	/** PIN key, its check value, MAC key, its check value; the keys enciphered under MAIN. */
	private static byte[] workKeyData(byte[] pin, byte[] pinKcv, byte[] mac, byte[] macKcv) throws Exception {
		// Bytes 0-15 hold the PIN key under MAIN and 16-19 its check value; bytes 20-35 hold the
		// MAC key under MAIN and 36-39 its check value.
		byte[] data = new byte[40];
		System.arraycopy(des3(Cipher.ENCRYPT_MODE, MAIN, pin), 0, data, 0, 16);
		System.arraycopy(pinKcv, 0, data, 16, 4);
		System.arraycopy(des3(Cipher.ENCRYPT_MODE, MAIN, mac), 0, data, 20, 16);
		System.arraycopy(macKcv, 0, data, 36, 4);
		return data;
	}

	private String sndata(String random, String pan) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256")
				.digest((StandInReader.get().serial + random + pan).getBytes(StandardCharsets.US_ASCII));
		return hexText(des3(Cipher.ENCRYPT_MODE, keys.kek, Arrays.copyOf(digest, 8)));
	}

	/** 1496 bytes then their CRC32, big-endian: two pieces. */
	private static byte[] firmware() {
		byte[] image = new byte[1500];
		// A fixed seed gives the same image, and so the same CRC, on every run.
		new Random(7).nextBytes(image);
		CRC32 crc = new CRC32();
		crc.update(image, 0, 1496);
		// The low 32 bits of the CRC32, most significant byte first, by shifts of 24, 16, 8 and 0.
		for (int i = 0; i < 4; i++)
			image[1496 + i] = (byte) (crc.getValue() >> (24 - 8 * i));
		return image;
	}

	private static IUpdatePosProc proc(final byte[] image, final List<Integer> progress) {
		// The stream hands out the image in whatever sizes UpdatePos asks for and returns -1 once
		// it is used up.
		final ByteArrayInputStream in = new ByteArrayInputStream(image);
		return new IUpdatePosProc() {
			public void UpdateProcess(int totalsize, int done) {
				// Every progress call must report the image length as the total.
				assertEquals(image.length, totalsize);
				progress.add(done);
			}

			public int totalsize() {
				return image.length;
			}

			public int read(byte[] buffer, int offset, int maxCount) {
				return in.read(buffer, offset, maxCount);
			}
		};
	}

	/** ANSI X9.9: DES-CBC under the key's left half over zero-filled blocks, the last block. */
	public static byte[] x99(byte[] key, byte[] data) throws Exception {
		Cipher left = Cipher.getInstance("DES/CBC/NoPadding");
		left.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, 8), "DES"),
				new javax.crypto.spec.IvParameterSpec(new byte[8]));
		// Zero-filled up to a multiple of 8: 34 bytes become 40.
		byte[] cbc = left.doFinal(Arrays.copyOf(data, (data.length + 7) / 8 * 8));
		// With a zero IV, the last CBC block is the MAC.
		return Arrays.copyOfRange(cbc, cbc.length - 8, cbc.length);
	}

	/** ANSI X9.19: X9.9, its last block then deciphered under the right half and enciphered under the left. */
	public static byte[] x919(byte[] key, byte[] data) throws Exception {
		byte[] last = x99(key, data);
		Cipher right = Cipher.getInstance("DES/ECB/NoPadding");
		right.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(key, 8, 16), "DES"));
		Cipher again = Cipher.getInstance("DES/ECB/NoPadding");
		again.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, 8), "DES"));
		return again.doFinal(right.doFinal(last));
	}

	/**
	 * The UnionPay ECB MAC as text: the zero-filled blocks XORed, in hex; its first 8 characters
	 * enciphered, XOR its last 8, enciphered again; the first 8 hex characters. An 8-byte key is DES.
	 */
	public static String upay(byte[] key, byte[] data) throws Exception {
		// Folding byte i into position i mod 8 is the same as XORing the zero-filled 8-byte
		// blocks.
		byte[] xor = new byte[8];
		for (int i = 0; i < data.length; i++)
			xor[i % 8] ^= data[i];
		// The 8 bytes become 16 ASCII hex characters, whose two halves are used as two blocks.
		byte[] text = hexText(xor).getBytes(StandardCharsets.US_ASCII);
		// An 8-byte key is doubled so that 3DES with K1 = K2 works as single DES.
		byte[] k = key.length == 8 ? hex(hexText(key) + hexText(key)) : key;
		byte[] e = des3(Cipher.ENCRYPT_MODE, k, Arrays.copyOf(text, 8));
		for (int i = 0; i < 8; i++)
			e[i] ^= text[8 + i];
		// Only the first 8 hex characters, the first 4 bytes of the last block, are kept.
		return hexText(des3(Cipher.ENCRYPT_MODE, k, e)).substring(0, 8);
	}

	public static byte[] kcv(byte[] key) throws Exception {
		return Arrays.copyOf(des3(Cipher.ENCRYPT_MODE, key, new byte[8]), 4);
	}

	/** 3DES (ECB) under a 16-byte key. */
	public static byte[] des3(int mode, byte[] key16, byte[] data) throws Exception {
		// The first 8 bytes are copied to bytes 16-23 as the third key, so 16 bytes become K1 K2
		// K1.
		byte[] k = Arrays.copyOf(key16, 24);
		System.arraycopy(key16, 0, k, 16, 8);
		Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
		c.init(mode, new SecretKeySpec(k, "DESede"));
		return c.doFinal(data);
	}

	static byte[] hex(String s) {
		// Two hex characters per byte; an odd last character is ignored.
		byte[] r = new byte[s.length() / 2];
		for (int i = 0; i < r.length; i++)
			r[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return r;
	}

	static String hexText(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02X", x));
		return s.toString();
	}
}
