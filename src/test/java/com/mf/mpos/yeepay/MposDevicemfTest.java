/*
 * Drives the MposDevice that MposDrivermf hands to its event listener against the StandInReader,
 * covering parameters and the flow number, date, serial, screen and store, card reading with PIN
 * entry and second issuance, and key loading with a MAC check. Listener interfaces are implemented
 * by a dynamic proxy that appends each call to calls, and await polls that list, so callbacks from
 * other threads are matched by method name. setUp closes any open Controler link, resets the
 * reader, connects, and takes the device from the first recorded call before clearing the list;
 * tearDown drops the listener and closes the link again.
 */
package com.mf.mpos.yeepay;

import static com.mf.mpos.pub.ControlerKeysTest.des3;
import static com.mf.mpos.pub.ControlerKeysTest.kcv;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.ControlerKeysTest;
import com.mf.mpos.util.Misc;
import com.mf.yeepay.mpos.support.DeviceParamter;
import com.mf.yeepay.mpos.support.MposCardInfo;
import com.mf.yeepay.mpos.support.MposCardListener;
import com.mf.yeepay.mpos.support.MposDevice;
import com.mf.yeepay.mpos.support.MposDeviceEventListener;
import com.mf.yeepay.mpos.support.MposStore;
import com.mf.yeepay.mpos.support.MposWorkingKeyType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;

import standin.ReaderCards;
import standin.StandInReader;

/** The yeepay device as the app gets it from MposDrivermf.connectionDevice, against the stand-in reader. */
@RunWith(RobolectricTestRunner.class)
public class MposDevicemfTest {
	final StandInReader reader = StandInReader.get();
	/** The listener calls received, as "method" followed by its arguments. */
	final List<Object[]> calls = new CopyOnWriteArrayList<>();
	MposDevice device;

	@SuppressWarnings("unchecked")
	<T> T recorder(Class<T> type) {
		// Every interface method records its name and arguments and returns null, so this works
		// only for methods returning void or an object type; a primitive return type would fail on
		// unboxing that null.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, args) -> {
			// The proxy passes args as null for a call with no arguments, so such an entry holds
			// only the name.
			Object[] call = new Object[args == null ? 1 : args.length + 1];
			call[0] = m.getName();
			if (args != null)
				System.arraycopy(args, 0, call, 1, args.length);
			calls.add(call);
			return null;
		});
	}

	Object[] await(String method) throws InterruptedException {
		// Polls every 10 ms for up to 20 s and returns the first recorded call with that name, so
		// a call recorded before the last clear is not waited for again and an earlier match wins
		// over a later one.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10))
			for (Object[] call : calls)
				if (call[0].equals(method))
					return call;
		throw new AssertionError(method + " not called; calls: " + names());
	}

	String names() {
		StringBuilder s = new StringBuilder();
		for (Object[] call : calls)
			s.append(call[0]).append(' ');
		return s.toString().trim();
	}

	@Before
	public void setUp() {
		Controler.Destory(); // a link another class left open would report its plug-out to this driver
		reader.reset();
		BluetoothAdapter.getDefaultAdapter().enable();
		new MposDrivermf(RuntimeEnvironment.getApplication()).connectionDevice("00:11:22:33:44:55",
				recorder(MposDeviceEventListener.class));
		// The first recorded call must be the connection callback, with the MposDevice as its
		// first argument, already there when connectionDevice returns.
		device = (MposDevice) calls.get(0)[1];
		// Clearing here leaves only each test's own callbacks, which names() then lists in order.
		calls.clear();
	}

	@After
	public void tearDown() {
		Controler.listener = null;
		Controler.Destory();
	}

	@Test
	public void parametersAreWrittenAndReadBackAndTheFlowNumberIncreases() {
		Map<DeviceParamter, String> params = new HashMap<>();
		params.put(DeviceParamter.DeviceParamTrmnlNo, "12345678");
		params.put(DeviceParamter.DeviceParamMerchNm, "测试商户");
		params.put(DeviceParamter.DeviceParamDebitTotalAmount, "11111");
		device.addParameters(params);
		// The flow number is stored as 000041; each getIncreaseFlowNo returns the stored value
		// plus one, so two calls give 42 and 43 and the field then reads 000043, zero-padded to
		// six digits.
		device.addParameter(DeviceParamter.DeviceParamFlowNo, "000041");
		assertEquals(params, device.getParameters(Arrays.asList(DeviceParamter.DeviceParamTrmnlNo,
				DeviceParamter.DeviceParamMerchNm, DeviceParamter.DeviceParamDebitTotalAmount)));
		assertEquals(42, device.getIncreaseFlowNo());
		assertEquals(43, device.getIncreaseFlowNo());
		assertEquals("000043", device.getParameter(DeviceParamter.DeviceParamFlowNo));

		device.disconnect();
		assertFalse(device.isAlive());
		// Disconnecting must produce exactly one listener call, closed.
		assertEquals("closed", names());
	}

	@Test
	public void plugOutOnADriverNotYetConnectedIsQuiet() {
		new MposDrivermf(RuntimeEnvironment.getApplication());
		device.disconnect();
		assertFalse(Controler.posConnected());
	}

	@Test
	public void dateSnScreenAndStoreLiveOnTheDevice() {
		Date date = new Date(1781000000000L);
		device.setDeviceDate(date);
		assertEquals(date, device.getDeviceDate());
		assertEquals(reader.serial, device.getDeviceSn());

		device.getLCD().showMesg("请刷卡", 3);
		assertEquals("请刷卡", reader.yeepay.screen.get(3));
		device.getLCD().clear();
		assertTrue(reader.yeepay.screen.isEmpty());

		MposStore store = device.getStore();
		// Entries are keyed by the ordered pair, so (7, 2) finds nothing where (2, 7) holds a
		// value, and a second remove of the same pair returns false.
		store.add(2, 7, new byte[] { 1, 2, 3 });
		assertArrayEquals(new byte[] { 1, 2, 3 }, store.getValue(2, 7));
		assertNull(store.getValue(7, 2));
		assertTrue(store.remove(2, 7));
		assertNull(store.getValue(2, 7));
		assertFalse(store.remove(2, 7));
		assertFalse(device.hasPrinter());
		assertNull(device.getPrinter());
	}

	@Test
	public void readCardGivesThePanThenTheTypedPinAndTheOnlineAnswer() throws Exception {
		reader.cards.card = ReaderCards.INSERT;
		reader.cards.pin = "2468";
		device.getMposCardReader().setReadCardMsg("请插卡");
		device.getMposCardReader().setInputPinMsg("请输入密码");
		device.getMposCardReader().readCard(30, 7, recorder(MposCardListener.class));
		MposCardInfo card = (MposCardInfo) await("readCardSuccess")[1];
		assertEquals(reader.cards.pan, card.getAccount());
		assertTrue(card.isICCard());
		assertEquals(reader.cards.aid, Misc.hex2asc(card.getIcAID()));
		assertEquals(reader.cards.label, card.getIcAPPLAB());
		// Application name, TSI and cryptogram length are checked in one string so a failure shows
		// all three.
		assertEquals(reader.cards.label + " E800 8", card.getIcAPPNM() + " " + Misc.hex2asc(card.getIcTSI()) + " " + card.getIcTC().length);
		await("inputPinSuccess");
		assertEquals("notifyReadCard readCardSuccess notifyPinInput inputPinSuccess", names());
		assertEquals("请输入密码", reader.yeepay.screen.get(2));
		// ISO 9564 format 0: the block deciphered with the PIN key, XOR the PAN's 12 digits
		byte[] clear = des3(Cipher.DECRYPT_MODE, reader.cards.pinKey, card.getEncrypPin());
		// The format 0 PAN field is four zero digits then the 12 PAN digits left of the check
		// digit, for a 16-digit PAN characters 3 to 14.
		byte[] panField = Misc.asc2hex("0000" + reader.cards.pan.substring(3, 15));
		for (int i = 0; i < 8; i++)
			clear[i] ^= panField[i];
		// 04 is the PIN length, then the four typed digits, then F padding to 16 hex digits.
		assertEquals("042468FFFFFFFFFF", Misc.hex2asc(clear));

		// the card's answer to the host's: a new cryptogram (TC) in place of the read's
		byte[] arqc = card.getIcTC();
		// Whatever the host answer holds, the test asks only for an 8-byte cryptogram back that
		// differs from the one read with the card.
		device.getMposCardReader().emvSecondIssuance("100", new byte[] { (byte) 0x91, 2, 1, 2 }, "00".getBytes(), null);
		MposCardInfo done = (MposCardInfo) await("emvSecondIssuanceSuccess")[1];
		assertEquals(8, done.getIcTC().length);
		assertFalse(Arrays.equals(arqc, done.getIcTC()));

		calls.clear();
		reader.cards.card = ReaderCards.CANCEL;
		device.getMposCardReader().readCard(30, 7, recorder(MposCardListener.class));
		await("cancelReadCard");
		// A cancelled read gives notifyReadCard then cancelReadCard, with no PIN step in between.
		assertEquals("notifyReadCard cancelReadCard", names());
	}

	@Test
	public void oneMainKeyServesThePinAndMacWorkingKeys() throws Exception {
		byte[] main = Misc.asc2hex("0F1E2D3C4B5A69788796A5B4C3D2E1F0");
		byte[] mac = Misc.asc2hex("2468ACE013579BDF0246813579BDFECA");
		byte[] enc = des3(Cipher.ENCRYPT_MODE, reader.keys.kek, main);
		// The main key is sent enciphered under reader.keys.kek and followed by its check value; a
		// matching check value makes loadMasterKey return it, and four zero bytes make it return
		// null, as the last line shows.
		assertArrayEquals(kcv(main), device.loadMasterKey(cat(enc, kcv(main))));
		assertTrue(device.loadWorkingKey(MposWorkingKeyType.MAC, des3(Cipher.ENCRYPT_MODE, main, mac), kcv(mac)));
		// Four zero bytes in place of the check value make the working-key load fail.
		assertFalse(device.loadWorkingKey(MposWorkingKeyType.PIN, des3(Cipher.ENCRYPT_MODE, main, mac), new byte[4]));
		byte[] data = "01234567".getBytes();
		// The device MAC must equal the bytes of the string ControlerKeysTest.upay gives for the
		// clear MAC key and the same data.
		assertArrayEquals(ControlerKeysTest.upay(mac, data).getBytes(), device.calMac(data));
		assertNull(device.loadMasterKey(cat(enc, new byte[4])));
	}

	static byte[] cat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
