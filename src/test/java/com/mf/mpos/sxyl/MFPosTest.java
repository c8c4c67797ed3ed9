/*
 * Drives MFPos, a callback-style facade over Controler, against the StandInReader. One link is
 * made per class and kept between tests, so reader state a test changes stays changed unless that
 * test puts it back. Each call gets a Got, which keeps the last value handed to any of its
 * callbacks. got() returns that value right after the call, which relies on MFPos invoking the
 * callback before the call returns.
 */
package com.mf.mpos.sxyl;

import static com.mf.mpos.pub.ControlerKeysTest.des3;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;

import com.dorvafen.bean.CardInfo;
import com.dorvafen.bean.MPosInfo;
import com.dorvafen.callback.CancelCallback;
import com.dorvafen.callback.CardInfoCallback;
import com.dorvafen.callback.ConnectCallback;
import com.dorvafen.callback.DateTimeCallback;
import com.dorvafen.callback.DisconnectCallback;
import com.dorvafen.callback.ElectricityCallback;
import com.dorvafen.callback.LoadAWorkKeyCallback;
import com.dorvafen.callback.MPosInfoCallback;
import com.dorvafen.callback.PinblockCallback;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.util.Misc;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import javax.crypto.Cipher;

import standin.ReaderCards;
import standin.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class MFPosTest {
	/**
	 * Static so it survives across test instances; it is cleared in the class teardown.
	 */
	static boolean linked;
	final StandInReader reader = StandInReader.get();
	MFPos pos;

	/** What a callback got: "ok", the value, or the error code. */
	static class Got implements ConnectCallback, DisconnectCallback, CancelCallback, LoadAWorkKeyCallback, MPosInfoCallback,
			ElectricityCallback, DateTimeCallback, CardInfoCallback, PinblockCallback {
		/**
		 * An error stores only the int code, so tests tell success from failure by the value's
		 * type.
		 */
		Object v;

		public void onSuccess() {
			v = "ok";
		}

		public void onSuccess(MPosInfo info) {
			v = info;
		}

		public void onSuccess(byte electricity) {
			v = electricity;
		}

		public void onSuccess(String text) {
			v = text;
		}

		public void onSuccess(CardInfo card) {
			v = card;
		}

		public void onError(int code, String msg) {
			v = code;
		}
	}

	/** One link for the class (a connect takes seconds), made through the facade. */
	@Before
	public void setUp() {
		// Reconnects when no link exists yet or a test dropped it, as linkFailureReachesOnError
		// does; the reset and the null instance give a fresh MFPos bound to the current
		// application.
		if (!linked || !Controler.posConnected()) {
			reader.reset();
			BluetoothAdapter.getDefaultAdapter().enable();
			MFPos.instance = null;
			pos = MFPos.sharedInstance(RuntimeEnvironment.getApplication());
			Got got = new Got();
			pos.connectMPos("00:11:22:33:44:55", got);
			assertEquals("ok", got.v);
			linked = true;
		}
		// Fetched on every test because the pos field belongs to this test instance.
		pos = MFPos.sharedInstance(RuntimeEnvironment.getApplication());
	}

	@AfterClass
	public static void tearDown() {
		Controler.Destory();
		MFPos.instance = null;
		linked = false;
	}

	static Object got(java.util.function.Consumer<Got> call) {
		Got got = new Got();
		call.accept(got);
		return got.v;
	}

	@Test
	public void deviceQueriesAnswerFromTheReader() {
		reader.serial = "SX0001";
		reader.dateTime = "20261216101500";
		assertEquals(0, pos.getMPosStatus());
		MPosInfo info = (MPosInfo) got(g -> pos.getMPosInfo(g));
		assertEquals("SX0001", info.getSerialNo());
		assertEquals("SX0001", info.getDeviceNo());
		assertEquals(reader.posVer, info.getVersion());
		// The battery level is the reader's btype cast to byte.
		assertEquals((byte) reader.btype, got(g -> pos.getMPosElectricity(g)));
		assertEquals("20261216101500", got(g -> pos.getMPosDateTime(g)));
		assertEquals("ok", got(g -> pos.cancelOperate(g)));
	}

	@Test
	public void cardInfoGivesThePresentedCard() {
		reader.cards.card = ReaderCards.INSERT;
		// An inserted card gives the reader's PAN and card type 1, a swiped one gives the PAN
		// before '=' in track 2 and type 0, and a cancelled read reaches onError with 1.
		CardInfo card = (CardInfo) got(g -> pos.getCardInfo(0, (byte) 1, 0x07, 1, 1000, 30, g));
		assertEquals(reader.cards.pan, card.getPan());
		assertEquals(1, card.getCardType());
		reader.cards.card = ReaderCards.SWIPE;
		reader.cards.track2 = "6228480123456789=30121010000000";
		card = (CardInfo) got(g -> pos.getCardInfo(0, (byte) 1, 0x07, 1, 1000, 30, g));
		assertEquals("6228480123456789", card.getPan());
		assertEquals(0, card.getCardType());
		reader.cards.card = ReaderCards.CANCEL;
		assertEquals(1, got(g -> pos.getCardInfo(0, (byte) 1, 0x07, 1, 1000, 30, g)));
	}

	@Test
	public void pinBlockIsUnderTheWorkKeyLoaded() throws Exception {
		byte[] main = Misc.asc2hex("0F1E2D3C4B5A69788796A5B4C3D2E1F0"), pin = Misc.asc2hex("1122334455667788AABBCCDDEEFF0011");
		// The key check value is the first four bytes of the main key encrypting eight zero bytes.
		byte[] kcv = Arrays.copyOf(des3(Cipher.ENCRYPT_MODE, main, new byte[8]), 4);
		// The main key is loaded in plain text at index 0, as two 8-byte halves followed by its
		// check value.
		Controler.LoadMainKey(CommEnum.MAINKEYENCRYPT.PLAINTEXT, CommEnum.KEYINDEX.INDEX0, CommEnum.MAINKEYTYPE.DOUBLE,
				Arrays.copyOf(main, 8), Arrays.copyOfRange(main, 8, 16), kcv);
		// pinmac is the PIN key encrypted under the main key, 32 hex digits, followed by the PIN
		// key's own check value, 8 hex digits.
		String pinmac = Misc.hex2asc(des3(Cipher.ENCRYPT_MODE, main, pin))
				+ Misc.hex2asc(Arrays.copyOf(des3(Cipher.ENCRYPT_MODE, pin, new byte[8]), 4));
		assertEquals("ok", got(g -> pos.loadAWorkKey(1, 2, pinmac, g)));
		reader.cards.pin = "123456";
		String block = (String) got(g -> pos.getPinblock(0, 4, 100, 30, 0, "6222021234567890", g));
		// Decrypting with the clear PIN key and XORing with the PAN field leaves the ISO format 0
		// PIN field. For PAN 6222021234567890 the PAN field is 0000 plus the twelve digits before
		// the check digit, 202123456789. The six-digit entry yields length 4 and digits 1234,
		// padded with F.
		byte[] clear = des3(Cipher.DECRYPT_MODE, pin, Misc.asc2hex(block));
		byte[] panField = Misc.asc2hex("0000202123456789");
		for (int i = 0; i < 8; i++)
			clear[i] ^= panField[i];
		assertEquals("041234FFFFFFFFFF", Misc.hex2asc(clear));
		reader.cards.pinEnd = CommEnum.POSKEYTYPE.CANCEL;
		assertEquals(1, got(g -> pos.getPinblock(0, 4, 100, 30, 0, "6222021234567890", g)));
		// Restored because the reader is not reset between tests while the link lasts.
		reader.cards.pinEnd = CommEnum.POSKEYTYPE.OK;
	}

	@Test
	public void linkFailureReachesOnError() {
		// After disconnect, status reports 1 and each operation reports its own code through
		// onError, while connecting with an empty address gives 1001; the next setUp finds no link
		// and reconnects.
		assertEquals("ok", got(g -> pos.disconnectMPos(g)));
		assertEquals(1, pos.getMPosStatus());
		assertEquals(2001, got(g -> pos.getMPosInfo(g)));
		assertEquals(2010, got(g -> pos.getMPosDateTime(g)));
		assertEquals(2005, got(g -> pos.getCardInfo(0, (byte) 1, 0x07, 1, 1000, 30, g)));
		assertEquals(2006, got(g -> pos.getPinblock(0, 4, 100, 30, 0, "6222021234567890", g)));
		assertEquals(1001, got(g -> pos.connectMPos("", g)));
	}
}
