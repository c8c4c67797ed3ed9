/*
 * Tests the Api facade against the StandInReader by calling api methods and checking the results
 * against values computed here with the des3 and upay helpers of ControlerKeysTest. The static
 * flag linked keeps one link across the tests. setUp reconnects only when that flag is clear or
 * Controler reports no link, and tearDown destroys the Controler once after the class. The tests
 * share the reader's state, so each one sets the cards, serial or keys it reads.
 */
package com.mf.mpos.kszf;

import static com.mf.mpos.pub.ControlerKeysTest.des3;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.ControlerKeysTest;
import com.mf.mpos.pub.param.ReadCardParam;
import com.mf.mpos.pub.result.ReadCardResult;
import com.mf.mpos.util.Misc;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Cipher;

import standin.ReaderCards;
import standin.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
	static final String MAIN = "0F1E2D3C4B5A69788796A5B4C3D2E1F0", MAC = "2468ACE013579BDF0246813579BDFECA";
	/**
	 * Static so that it outlives each test instance; it is cleared only in tearDown, and a dropped
	 * link is caught through posConnected instead.
	 */
	static boolean linked;
	final StandInReader reader = StandInReader.get();
	Api api;

	/** One link for the class (a connect takes seconds), made through the facade. */
	@Before
	public void setUp() {
		Context ctx = RuntimeEnvironment.getApplication();
		api = Api.getInstance(ctx);
		// The reader is reset only when a new link is made, so a test that disconnects, as
		// afterDisconnectAndDestoryNoMac does, makes the next setUp start from a fresh reader.
		if (!linked || !Controler.posConnected()) {
			reader.reset();
			BluetoothAdapter.getDefaultAdapter().enable();
			api.Init(ctx);
			assertTrue(api.connect("00:11:22:33:44:55"));
			linked = true;
		}
	}

	@AfterClass
	public static void tearDown() {
		Controler.Destory();
		linked = false;
	}

	/**
	 * Check value as hex text: the first 4 bytes of 3DES over eight zero bytes under the key,
	 * whose hex text Misc.asc2hex turns into bytes.
	 */
	static String kcv(String key) throws Exception {
		return Misc.hex2asc(Arrays.copyOf(des3(Cipher.ENCRYPT_MODE, Misc.asc2hex(key), new byte[8]), 4));
	}

	@Test
	public void keysLoadedGiveTheMacOfTheWholeData() throws Exception {
		String encMain = Misc.hex2asc(des3(Cipher.ENCRYPT_MODE, reader.keys.kek, Misc.asc2hex(MAIN)));
		// A zero check value does not match the key, so this load must be refused before the
		// matching one is accepted.
		assertFalse(api.setMainKey(0, encMain, "00000000"));
		assertTrue(api.setMainKey(0, encMain, kcv(MAIN)));
		// The MAC key is enciphered under the clear main key, not the KEK, so it can verify only
		// after the main key at index 0 has loaded.
		String encMac = Misc.hex2asc(des3(Cipher.ENCRYPT_MODE, Misc.asc2hex(MAIN), Misc.asc2hex(MAC)));
		assertFalse(api.setWorkKey(0, 0, "2", encMac, "00000000"));
		assertTrue(api.setWorkKey(0, 0, "2", encMac, kcv(MAC)));
		byte[] data = "0200 6222021234567890 000000001000".getBytes();
		// The expected MAC is upay over all of data, not over its first 5 bytes, even though 5 is
		// passed to calMac.
		assertArrayEquals(ControlerKeysTest.upay(Misc.asc2hex(MAC), data).getBytes(), api.calMac(data, 5));
	}

	@Test
	public void deviceInfoCarriesTheParametersWritten() {
		reader.serial = "KS0001";
		assertTrue(api.updateDeviceInfo("DeviceParamTrmnlNo", "12345678"));
		assertTrue(api.updateDeviceInfo("DeviceParamFlowNo", "000042"));
		HashMap<String, String> info = api.getDeviceInfo();
		assertEquals("KS0001", info.get("sn"));
		assertEquals(reader.posVer, info.get("posVer"));
		assertEquals("12345678", info.get("DeviceParamTrmnlNo"));
		assertEquals("000042", info.get("DeviceParamFlowNo"));
	}

	@Test
	public void readCardGivesTheSwipedCardAndResetFollows() {
		reader.cards.card = ReaderCards.SWIPE;
		reader.cards.track2 = "6228480123456789=30121010000000";
		ReadCardParam p = new ReadCardParam();
		p.setCardmode((byte) 0x07);
		p.setAmount(1000);
		p.setCardTimeout((byte) 30);
		ReadCardResult r = api.readCard(p);
		assertEquals(1, r.cardType);
		assertEquals("6228480123456789", r.pan);
		api.resset();
		// The last entry the reader logged after resset must be 0x0104.
		assertEquals(Integer.valueOf(0x0104), reader.received.get(reader.received.size() - 1));
	}

	@Test
	public void afterDisconnectAndDestoryNoMac() {
		assertTrue(api.disconnect());
		assertFalse(Controler.posConnected());
		// With no link calMac returns null instead of throwing. The reconnect before Destory shows
		// that Destory alone drops the link.
		assertNull(api.calMac(new byte[8], 8));
		assertTrue(api.connect("00:11:22:33:44:55"));
		api.Destory();
		assertFalse(Controler.posConnected());
		assertNull(api.calMac(new byte[8], 8));
	}
}
