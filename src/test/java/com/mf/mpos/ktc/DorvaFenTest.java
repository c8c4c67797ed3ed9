/*
 * Exercises the IApi that DorvaFen.getInstance returns, over a Bluetooth link made directly
 * through Controler. Every call returns a map whose respCode must be "000000" and whose respData
 * map holds named string results. The helpers data and ret unpack that map, and in "return" "0"
 * means accepted and "1" refused. The link is made once and reused until posConnected reports it
 * gone. The KEK is saved again before every test, so the checks that encipher under KEK start from
 * the same key.
 */
package com.mf.mpos.ktc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.util.Misc;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import standin.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class DorvaFenTest {
	static final String KEK = "00112233445566778899AABBCCDDEEFF";
	/**
	 * Static so that it outlives each test instance; tearDown clears it, and
	 * linkFailureGivesRespCode999999 drops the link so the next setUp reconnects.
	 */
	static boolean linked;
	IApi api;

	/** One link for the class (a connect takes seconds), made as the app makes it. */
	@Before
	public void setUp() {
		if (!linked || !Controler.posConnected()) {
			StandInReader.get().reset();
			BluetoothAdapter.getDefaultAdapter().enable();
			Controler.Init(RuntimeEnvironment.getApplication(), CommEnum.CONNECTMODE.BLUETOOTH, 0);
			Controler.connectPos("00:11:22:33:44:55");
			linked = true;
		}
		api = DorvaFen.getInstance(RuntimeEnvironment.getApplication());
		// Saved before every test, so KEK is always the key on the reader when the tests below
		// encipher values with it.
		assertEquals("0", ret(api.ktcSave1kRawKek(KEK)));
	}

	@AfterClass
	public static void tearDown() {
		Controler.Destory();
		linked = false;
	}

	@SuppressWarnings("unchecked")
	static String data(Map<String, Object> r, String name) {
		// Checked before the cast, so a call that failed stops the test here; respData is expected
		// to map strings to strings.
		assertEquals("000000", r.get("respCode"));
		return ((Map<String, String>) r.get("respData")).get(name);
	}

	static String ret(Map<String, Object> r) {
		return data(r, "return");
	}

	static byte[] crypt(String alg, int mode, String key, byte[] v) throws Exception {
		byte[] k = Misc.asc2hex(key);
		// For DESede the 16-byte key becomes K1 K2 K1: the hex text doubled gives 32 bytes, cut to
		// 24. AES uses the 16 bytes as they are.
		if (alg.equals("DESede"))
			k = Arrays.copyOf(Misc.asc2hex(key + key), 24);
		Cipher c = Cipher.getInstance(alg + "/ECB/NoPadding");
		c.init(mode, new SecretKeySpec(k, alg));
		return c.doFinal(v);
	}

	static String sha(String hex) throws Exception {
		return Misc.hex2asc(MessageDigest.getInstance("SHA-256").digest(Misc.asc2hex(hex)));
	}

	@Test
	public void savedValuesAreReadBack() {
		assertEquals(KEK, data(api.ktcRead1kRawKek(), "ucpDestKek"));
		// A KEK of 2 bytes is refused with "1"; the KEK saved in setUp stays.
		assertEquals("1", ret(api.ktcSave1kRawKek("0011")));
		assertEquals("0", ret(api.ktcSave1kRawAppHash("A1B2C3")));
		assertEquals("A1B2C3", data(api.ktcRead1kRawAppHash(), "ucpDestAhsData"));
		assertEquals("0", ret(api.ktcSave1kRawFutureKey("01AABBCC")));
		assertEquals("0", ret(api.ktcSave1kRawFutureKey("02DDEEFF00")));
		// The future keys come back by their order of saving, first at 1 and second at 2; nothing
		// is saved at 9, so that read gives "1".
		assertEquals("01AABBCC", data(api.ktcRead1kRawFutureKey(1), "ucpDestFk"));
		assertEquals("02DDEEFF00", data(api.ktcRead1kRawFutureKey(2), "ucpDestFk"));
		assertEquals("1", ret(api.ktcRead1kRawFutureKey(9)));
	}

	@Test
	public void publicKeyIsSavedVersionedAndRenewed() {
		assertEquals("0", ret(api.ktcSave1kRawPublicKey("C0FFEE")));
		Map<String, Object> read = api.ktcRead1kRawPublicKey();
		assertEquals("C0FFEE", data(read, "ucpDestPk"));
		// The version is the first byte of ucpDestPv read as hex, for example "05..." gives 5.
		// Only that byte is compared.
		int version = Integer.parseInt(data(read, "ucpDestPv").substring(0, 2), 16);
		assertEquals("0", ret(api.ktcGetPublicKeyVersion()));
		// ktcTest6 accepts only the key now saved. ktcTest7 refuses a wrong current key and, with
		// the right one, puts ABCDEF in its place and raises the version by one, as the read below
		// checks.
		assertEquals("0", ret(api.ktcTest6("C0FFEE")));
		assertEquals("1", ret(api.ktcTest6("BADBAD")));
		assertEquals("0", ret(api.ktcTest9("C0FFEE", "ABCDEF")));
		assertEquals("1", ret(api.ktcTest7("BADBAD", "ABCDEF")));
		assertEquals("0", ret(api.ktcTest7("C0FFEE", "ABCDEF")));
		read = api.ktcRead1kRawPublicKey();
		assertEquals("ABCDEF", data(read, "ucpDestPk"));
		assertEquals(version + 1, Integer.parseInt(data(read, "ucpDestPv").substring(0, 2), 16));
	}

	@Test
	public void hashesOfTheDataGiven() throws Exception {
		// The digest is taken over the bytes the hex stands for, not over the hex text, so sha
		// decodes it first.
		assertEquals(sha("48656C6C6F"), data(api.ktcSHA256Encrpyt("48656C6C6F"), "sha256"));
		assertEquals("0", ret(api.ktcMakeFileHash("0102030405")));
		// Empty data is refused, while 6000 bytes, given as 12000 hex characters, are accepted.
		assertEquals("1", ret(api.ktcMakeFileHash("")));
		assertEquals("0", ret(api.ktcMakeFileHash("41".repeat(6000))));
	}

	@Test
	public void keyCallsCheckTheirInputAgainstTheKek() throws Exception {
		// KEK check value: the first 4 bytes of 3DES over eight zero bytes under KEK.
		String kcv = Misc.hex2asc(Arrays.copyOf(crypt("DESede", Cipher.ENCRYPT_MODE, KEK, new byte[8]), 4));
		assertEquals("0", ret(api.ktcCrossCertification(kcv)));
		assertEquals("1", ret(api.ktcCrossCertification("00000000")));
		assertEquals("0", ret(api.ktcTest5()));

		String rnd = "0F0E0D0C0B0A09080706050403020100";
		// The random number is enciphered with AES under the same 16-byte KEK. Passing the clear
		// number as the cipher text is refused below.
		String aes = Misc.hex2asc(crypt("AES", Cipher.ENCRYPT_MODE, KEK, Misc.asc2hex(rnd)));
		assertEquals("0", ret(api.ktcEncryptTransmitRandomNo(aes, rnd)));
		assertEquals("1", ret(api.ktcEncryptTransmitRandomNo(rnd, rnd)));

		String ksn = "FFFF9876543210E00001", ipek = "6AC292FAA1315B4D858AB3A3D7D5933A";
		// The 10-byte KSN is zero-filled to 16 bytes, two DES blocks, before it is enciphered.
		String encKsn = Misc.hex2asc(crypt("DESede", Cipher.ENCRYPT_MODE, KEK, Arrays.copyOf(Misc.asc2hex(ksn), 16)));
		Map<String, Object> v = api.ktcKeyVerification(encKsn, ksn, ipek);
		assertEquals("0", ret(v));
		assertEquals(sha(ipek), data(v, "ucpDestHash"));
		assertEquals(ksn, data(v, "ucpDestKsn"));
		assertEquals("10000000", data(v, "ucpDestIpekLen"));
		// The IPEK comes back enciphered under the KEK, and deciphering it must give the IPEK that
		// went in. A KSN passed in clear in place of its cipher text is refused.
		assertEquals(ipek, Misc.hex2asc(crypt("DESede", Cipher.DECRYPT_MODE, KEK, Misc.asc2hex(data(v, "ucpDestIpekData")))));
		assertEquals("1", ret(api.ktcKeyVerification(ksn, ksn, ipek)));
	}

	@Test
	public void initKeyEnciphersCardInfo() throws Exception {
		String key = "0123456789ABCDEFFEDCBA9876543210";
		byte[] kcv = Arrays.copyOf(crypt("DESede", Cipher.ENCRYPT_MODE, key, new byte[8]), 4);
		// hd is the key under the KEK (32 hex characters) followed by its 4-byte check value (8
		// hex characters). The first load keeps the key but swaps in a zero check value, so it is
		// refused.
		String hd = Misc.hex2asc(crypt("DESede", Cipher.ENCRYPT_MODE, KEK, Misc.asc2hex(key))) + Misc.hex2asc(kcv);
		assertEquals("1", ret(api.ktcLoadInitKey(hd.substring(0, 32) + "00000000", "01")));
		assertEquals("0", ret(api.ktcLoadInitKey(hd, "01")));
		Map<String, Object> r = api.ktcEncryptCardInfo("KSN1", "6222021234567890");
		// The card info comes back under the loaded init key, not the KEK. The 16 ASCII PAN
		// characters fill two DES blocks exactly, so no padding is stripped.
		byte[] clear = crypt("DESede", Cipher.DECRYPT_MODE, key, Misc.asc2hex(data(r, "ucpDestCardInfo")));
		assertEquals("6222021234567890", new String(clear));
		// An empty KSN is refused.
		assertEquals("1", ret(api.ktcEncryptCardInfo("", "6222021234567890")));

		assertEquals("0", ret(api.ktcSave1kRawPublicKey("C0FFEE")));
		assertEquals("0", ret(api.ktcCheckKeyIntegrity()));
		// Only the reader's own serial passes the renew check; any other string gives "1".
		assertEquals("0", ret(api.ktcCheckRenewKey(StandInReader.get().serial)));
		assertEquals("1", ret(api.ktcCheckRenewKey("OTHER")));
	}

	@Test
	public void test8GivesAKeyUnderThePinKey() throws Exception {
		String pinKey = "FEDCBA98765432100123456789ABCDEF";
		String encKey = Misc.hex2asc(crypt("DESede", Cipher.ENCRYPT_MODE, KEK, Misc.asc2hex(pinKey)));
		// The PIN block is enciphered under the clear PIN key. Giving the enciphered key itself as
		// the block is refused below.
		String encPin = Misc.hex2asc(crypt("DESede", Cipher.ENCRYPT_MODE, pinKey, Misc.asc2hex("041234FFFFFFFFFF")));
		Map<String, Object> r = api.ktcTest8(encKey, encPin);
		assertEquals("0", ret(r));
		// RandomKey is 16 bytes, given as 32 hex characters.
		assertEquals(32, data(r, "RandomKey").length());
		assertEquals("1", ret(api.ktcTest8(encKey, encKey)));
	}

	@Test
	public void linkFailureGivesRespCode999999() {
		// Dropping the link makes the next setUp reconnect. Meanwhile the call still returns a
		// map, with respCode 999999 and the name of the link error as respDesc.
		Controler.disconnectPos();
		Map<String, Object> r = api.ktcRead1kRawKek();
		assertEquals("999999", r.get("respCode"));
		assertEquals("CONNDISCONNECT", r.get("respDesc"));
	}
}
