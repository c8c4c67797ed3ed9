/*
 * Runs CMFSwiperController over Controler and StandInReader under Robolectric. Each state-listener
 * call is recorded twice at the same index: as a text line in events and as its raw arguments in
 * calls. The static helpers ksn, loadKeys and tracks, with ADDRESS and MAC, are shared with the
 * flm test. Each test inits Controler for Bluetooth, and connect loads keys and clears the log, so
 * assertions see only the transaction's calls. The tests cover plug events, USB connection,
 * swiped, chip and firmware-specific reads with their MAC checks, online results, and recovery
 * from cancel and errors.
 */
package com.mf.mpos.jf;

import static com.mf.mpos.pub.ControlerKeysTest.des3;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.ControlerKeysTest;
import com.mf.mpos.util.Misc;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.crypto.Cipher;

import standin.ReaderCards;
import standin.StandInReader;
import standin.UsbLink;

/** jf against the stand-in reader: each listener call is kept as "name arg arg ...". */
@RunWith(RobolectricTestRunner.class)
public class CMFSwiperControllerTest {
	public static final String ADDRESS = "00:11:22:33:44:55";
	/**
	 * MAIN is loaded in plain as the main key, and MAC is enciphered under it to serve as every
	 * working key.
	 */
	static final byte[] MAIN = Misc.asc2hex("0F1E2D3C4B5A69788796A5B4C3D2E1F0");
	public static final byte[] MAC = Misc.asc2hex("2468ACE013579BDF0246813579BDFECA");
	/**
	 * LSH is the value given to startCSwiper that ends the PIN data of one firmware; FILL is the 8
	 * bytes that close every MAC input.
	 */
	static final byte[] LSH = "000123".getBytes(), FILL = { 1, 2, 3, 4, 5, 6, 7, 8 };
	final StandInReader reader = StandInReader.get();
	final List<String> events = new CopyOnWriteArrayList<>();
	/**
	 * last relies on calls holding each call's raw arguments at the same index as its line in
	 * events.
	 */
	final List<Object[]> calls = new CopyOnWriteArrayList<>();
	CMFSwiperController jf;

	@Before
	public void setUp() {
		reader.reset();
		// The adapter is enabled before Controler.Init picks the Bluetooth connect mode.
		BluetoothAdapter.getDefaultAdapter().enable();
		Controler.Init(RuntimeEnvironment.getApplication(), CommEnum.CONNECTMODE.BLUETOOTH, 0);
		jf = new CMFSwiperController(RuntimeEnvironment.getApplication(), (CMFSwiperStateChangedListener) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { CMFSwiperStateChangedListener.class }, (p, m, args) -> {
					StringBuilder s = new StringBuilder(m.getName());
					for (Object a : args == null ? new Object[0] : args)
						s.append(' ').append(a);
					events.add(s.toString());
					calls.add(args == null ? new Object[0] : args);
					return null;
				}));
	}

	@After
	public void tearDown() {
		Controler.listener = null;
		// Controler is static, so its listener is detached and it is destroyed after every test,
		// before the next setUp inits it again.
		Controler.Destory();
	}

	/** The 36-character KSN the stand-in holds: its KSN, then its PSAM number in hex. */
	public static String ksn() {
		// The text length is the KSN's plus twice the PSAM's: a 20-character KSN and an
		// 8-character PSAM would give 20 + 16 = 36.
		return StandInReader.get().ksn + Misc.hex2asc(StandInReader.get().psam.getBytes());
	}

	/** Loads a main key in plain and PIN, MAC and track keys (all three the MAC key) under it, as a key download does. */
	public static void loadKeys() throws Exception {
		byte[] work = new byte[60];
		// work is three 20-byte blocks. Each is MAC enciphered under MAIN, then the first 4 bytes
		// of MAC encrypting 8 zero bytes as its check value. The two copies make all three working
		// keys the same.
		System.arraycopy(des3(Cipher.ENCRYPT_MODE, MAIN, MAC), 0, work, 0, 16);
		System.arraycopy(des3(Cipher.ENCRYPT_MODE, MAC, new byte[8]), 0, work, 16, 4);
		System.arraycopy(work, 0, work, 20, 20);
		System.arraycopy(work, 0, work, 40, 20);
		// The main key goes into slot 0 in plain as two 8-byte halves. Its check value is the
		// first 4 bytes of MAIN encrypting 8 zero bytes.
		assertTrue(Controler.LoadMainKey(CommEnum.MAINKEYENCRYPT.PLAINTEXT, CommEnum.KEYINDEX.INDEX0, CommEnum.MAINKEYTYPE.DOUBLE,
				Arrays.copyOf(MAIN, 8), Arrays.copyOfRange(MAIN, 8, 16), Arrays.copyOf(des3(Cipher.ENCRYPT_MODE, MAIN, new byte[8]), 4)).loadResult);
		// The whole 60-byte block goes to slot 0 in one call as DOUBLEMAG.
		assertTrue(Controler.LoadWorkKey(CommEnum.KEYINDEX.INDEX0, CommEnum.WORKKEYTYPE.DOUBLEMAG, work, work.length).loadResult);
	}

	/** The tracks the stand-in sent (hex) in clear, under its track key. */
	public static String tracks(String enc) throws Exception {
		return Misc.hex2asc(des3(Cipher.DECRYPT_MODE, StandInReader.get().cards.trackKey, Misc.asc2hex(enc)));
	}

	/** The arguments of the last call of that name, as text. */
	List<String> last(String name) {
		// The search runs from the end, so the latest call of that name wins. With no such call it
		// returns null, and the caller's get then throws.
		for (int i = events.size() - 1; i >= 0; i--)
			if (events.get(i).split(" ")[0].equals(name))
				return Arrays.stream(calls.get(i)).map(String::valueOf).collect(Collectors.toList());
		return null;
	}

	/** Connects, loads the keys and forgets the plug-in. */
	void connect() throws Exception {
		assertTrue(jf.connectBluetoothDevice(0, ADDRESS));
		loadKeys();
		// The plug and KSN events from connecting are cleared, so tests can index events from the
		// transaction's first call.
		events.clear();
		calls.clear();
	}

	@Test
	public void connectGivesKsnAndPlugEvents() throws Exception {
		assertTrue(jf.connectBluetoothDevice(0, ADDRESS));
		assertTrue(jf.isDevicePresent());
		assertEquals(ksn(), jf.getCSwiperKsn());
		// The KSN callback must be the last event after connecting.
		assertEquals("onGetKsnCompleted " + ksn(), events.get(events.size() - 1));
		jf.disconnectBT();
		assertFalse(jf.isDevicePresent());
		// After disconnectBT the KSN reads as an empty string, and the last event is onError with
		// code 1 and the CONNDISCONNECT display name.
		assertEquals("", jf.getCSwiperKsn());
		assertEquals("onError 1 " + CommEnum.COMMRET.CONNDISCONNECT.toDisplayName(), events.get(events.size() - 1));
		assertTrue(jf.connectBluetoothDevice(0, ADDRESS));
		reader.unplug();
		// Waits up to 50 × 50 ms = 2.5 s for the unplug to be noticed, then 200 ms more so its
		// event is recorded before the plug events are compared.
		for (int i = 0; i < 50 && jf.isDevicePresent(); i++)
			Thread.sleep(50);
		Thread.sleep(200);
		jf.releaseCSwiper();
		assertEquals("[onDevicePlugged, onDeviceUnplugged, onDevicePlugged, onDeviceUnplugged]",
				events.stream().filter(e -> e.startsWith("onDevice")).collect(Collectors.toList()).toString());
	}

	@Test
	public void connectCSwiperOverUsbThenReadsACard() throws Exception {
		// Re-inits Controler for HID after setUp's Bluetooth init; UsbLink.plugIn makes the USB
		// device present before connectCSwiper.
		Controler.Init(RuntimeEnvironment.getApplication(), CommEnum.CONNECTMODE.HID, 0);
		UsbLink.plugIn();
		assertTrue(jf.connectCSwiper());
		loadKeys();
		reader.cards.card = ReaderCards.SWIPE;
		jf.setAmount("1250", "SALE", "156", CommEnum.TRANSTYPE.FUNC_SALE);
		// last is read right after this call, so startCSwiper must return only after
		// onDecodeCompleted.
		jf.startCSwiper(30, LSH, FILL, 0);
		assertEquals("6222021234567890", last("onDecodeCompleted").get(7));
	}

	@Test
	public void swipedCardReachesOnDecodeCompleted() throws Exception {
		connect();
		reader.cards.card = ReaderCards.SWIPE;
		jf.setAmount("1250", "SALE", "156", CommEnum.TRANSTYPE.FUNC_SALE);
		jf.startCSwiper(30, LSH, FILL, 0);
		List<String> d = last("onDecodeCompleted");
		assertEquals("onWaitingForCardSwipe", events.get(0));
		// Arguments 0 and 1 are a status and the KSN, 2 the encrypted tracks, 3 to 5 three numbers
		// of the track layout, and 6 a value the MAC input reuses. 7 to 10 are PAN, expiry, an
		// empty field and the card kind (0 swiped, 1 chip).
		assertEquals(Arrays.asList("0", ksn()), d.subList(0, 2));
		assertTrue(tracks(d.get(2)).startsWith("6222021234567890D28121011234567F"));
		assertEquals(Arrays.asList("0", "24", "0"), d.subList(3, 6));
		assertEquals(Arrays.asList("6222021234567890", "2812", "", "0"), d.subList(7, 11));
		// The MAC input joins the encrypted tracks, argument 6, the KSN text in hex and FILL.
		// X9.19 over it under MAC must equal argument 11.
		byte[] macData = Misc.asc2hex(d.get(2) + d.get(6) + Misc.hex2asc(ksn().getBytes()) + Misc.hex2asc(FILL));
		assertEquals(Misc.hex2asc(ControlerKeysTest.x919(MAC, macData)), d.get(11));
	}

	@Test
	public void chipCardReachesOnDecodeCompletedWithItsIccData() throws Exception {
		connect();
		reader.cards.card = ReaderCards.INSERT;
		jf.setAmount("1250", "SALE", "156", CommEnum.TRANSTYPE.FUNC_SALE);
		jf.startCSwiper(30, LSH, FILL, 0);
		// A chip read must report waiting, IC detection and decoding, in that order.
		assertEquals("[onWaitingForCardSwipe, onDetectIcc, onDecodingStart]", events.subList(0, 3).toString());
		List<String> d = last("onDecodeCompleted");
		assertTrue(tracks(d.get(2)).startsWith(reader.cards.track2Eq));
		assertEquals(Arrays.asList("6222021234567890", "2812", "", "1"), d.subList(7, 11));
		// The ICC data must hold amount tag 9F02 with 1250, PAN tag 5A with the card number, and
		// cryptogram tag 9F26.
		assertTrue(d.get(12), d.get(12).contains("9F0206000000001250") && d.get(12).contains("5A086222021234567890") && d.get(12).contains("9F2608"));
		assertEquals(Arrays.asList("true", "null", "01"), d.subList(13, 16));
		// the card keeps its ARQC after EndEmv until the host's answer
		jf.sendOnlineProcessResult("8A023030");
		assertEquals("onICResponse 0 null null", events.get(events.size() - 1));
		// A fresh startCSwiper opens a new transaction before the second host answer.
		jf.startCSwiper(30, LSH, FILL, 0);
		// 8A023035 carries response code 05 instead of 00, so the answer is a decline and
		// onICResponse reports 1.
		jf.sendOnlineProcessResult("8A023035");
		assertEquals("[onICResponse 1 null null, onError 5 REJECT]", events.subList(events.size() - 2, events.size()).toString());
	}

	@Test
	public void firmwareM60MReaderReadsTheCardWithReadCard() throws Exception {
		// This firmware name is set before connecting. Argument 1 is then the reader's KSN alone,
		// without the PSAM part that ksn() adds.
		reader.posVer = "M60M-READER-2.0";
		connect();
		reader.cards.card = ReaderCards.SWIPE;
		jf.setAmount("1250", "SALE", "156", CommEnum.TRANSTYPE.FUNC_SALE);
		jf.startCSwiper(30, LSH, FILL, 0);
		List<String> d = last("onDecodeCompleted");
		assertEquals("onWaitingForCardSwipe", events.get(0));
		assertEquals(reader.ksn, d.get(1));
		assertTrue(tracks(d.get(2)).startsWith("6222021234567890D28121011234567F"));
		assertEquals(Arrays.asList("6222021234567890", "2812"), d.subList(7, 9));
		assertEquals("0", d.get(10));
		// MAC (X9.9) and its random, then PIN block, random, FF and lsh: all hex
		byte[] macData = Misc.asc2hex(d.get(2) + d.get(6) + reader.ksn + Misc.hex2asc(FILL));
		assertTrue(d.get(11), d.get(11).matches(Misc.hex2asc(ControlerKeysTest.x99(MAC, macData)) + "[0-9A-F]{16}"));
		assertTrue(d.get(14), d.get(14).matches("[0-9A-F]{16}" + d.get(6) + "FF000123") && d.get(6).matches("[0-9A-F]{8}"));
	}

	@Test
	public void cancelAndLinkErrorsReachTheListenerAndTheNextCallAnswers() throws Exception {
		connect();
		jf.setAmount("1250", "SALE", "156", CommEnum.TRANSTYPE.FUNC_SALE);
		// ReaderCards.CANCEL makes the read end with onTradeCancel as the last event.
		reader.cards.card = ReaderCards.CANCEL;
		jf.startCSwiper(30, LSH, FILL, 0);
		assertEquals("onTradeCancel", events.get(events.size() - 1));
		reader.replyDelay = 800;
		new Thread(() -> {
			// The first start already sent one 0x0201, so a count of 2 means the second start's
			// command has arrived. The 800 ms delay keeps that start pending while stopCSwiper
			// runs.
			while (reader.received.stream().filter(c -> c == 0x0201).count() < 2)
				Misc.Sleep(5);
			jf.stopCSwiper();
		}).start();
		jf.startCSwiper(30, LSH, FILL, 0);
		assertEquals("onError 1 " + CommEnum.COMMRET.CANCEL.toDisplayName(), events.get(events.size() - 1));
		// Sleeping past the delay lets the stopped command's late reply land before the next
		// start.
		Thread.sleep(900);
		// corruptNext spoils the next reply, which must surface as PARSEDATAERR.
		reader.corruptNext = true;
		jf.startCSwiper(30, LSH, FILL, 0);
		assertEquals("onError 1 " + CommEnum.COMMRET.PARSEDATAERR.toDisplayName(), events.get(events.size() - 1));
		// restartCSwiper must leave the link usable, shown by reading the full KSN again.
		jf.restartCSwiper();
		assertEquals(ksn(), jf.getCSwiperKsn());
	}
}
