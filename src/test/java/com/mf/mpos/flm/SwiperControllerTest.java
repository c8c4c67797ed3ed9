/*
 * Runs the flm SwiperController end to end against StandInReader under Robolectric. A dynamic
 * proxy records every listener call as one line of text, and await idles the main looper until the
 * wanted call appears. setUp clears the controller's static singleton by reflection, so each test
 * starts from a new instance; tearDown releases it and detaches Controler's listener. The tests
 * cover scanning, reconnecting after release, swiped and chip reads with their encrypted payload,
 * and cancel, error and unplug handling.
 */
package com.mf.mpos.flm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.mf.mpos.jf.CMFSwiperControllerTest;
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

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.ReaderCards;
import standin.StandInReader;

/** flm against the stand-in reader: each listener call is kept as "name arg arg ...". */
@RunWith(RobolectricTestRunner.class)
public class SwiperControllerTest {
	static final String PAN = "6222021234567890";
	final StandInReader reader = StandInReader.get();
	/**
	 * Callbacks may add while await iterates and clears, and a copy-on-write list allows that
	 * without ConcurrentModificationException.
	 */
	final List<String> events = new CopyOnWriteArrayList<>();
	final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(CMFSwiperControllerTest.ADDRESS);
	SwiperController flm;
	SwiperControllerListener recorder;

	@Before
	public void setUp() throws Exception {
		reader.reset();
		// api is static, so without resetting it, getControllerInstance would return the previous
		// test's controller.
		Field api = SwiperController.class.getDeclaredField("api");
		api.setAccessible(true);
		api.set(null, null);
		flm = SwiperController.getControllerInstance(RuntimeEnvironment.getApplication());
		recorder = (SwiperControllerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { SwiperControllerListener.class }, (p, m, args) -> {
					StringBuilder s = new StringBuilder(m.getName());
					for (Object a : args == null ? new Object[0] : args)
						s.append(' ').append(a);
					events.add(s.toString());
					return null;
				});
		flm.setSwiperControllerListener(recorder);
	}

	@After
	public void tearDown() {
		flm.releaseDevice();
		Controler.listener = null;
	}

	/** The listener call of that name once it came (the main looper idled, 10 s at most); the calls so far are forgotten. */
	String await(String name) throws InterruptedException {
		// The main looper is idled every round so that callbacks posted to it run. A match clears
		// all events, so a later await never sees calls recorded before this one.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			for (String e : events)
				if (e.startsWith(name)) {
					events.clear();
					return e;
				}
			Thread.sleep(10);
		}
		throw new AssertionError(name + " not in " + events);
	}

	void connect() throws Exception {
		flm.conectDevice(device);
		// startsWith("onDevice") would also match a disconnect; the equality check makes that case
		// fail the test.
		assertEquals("onDeviceConnected", await("onDevice"));
		// Keys are loaded after connecting because the track encryption and MAC asserted later
		// depend on them.
		CMFSwiperControllerTest.loadKeys();
	}

	@Test
	public void scanReportsFoundDevicesThenItsTimeout() throws Exception {
		flm.startScanDevice(5);
		// The ACTION_FOUND broadcast carries the device that startScanDevice should report.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		assertEquals("onFindDevices [" + device + "]", await("onFindDevices"));
		// Advancing the looper clock by the 5 seconds given to startScanDevice makes the scan time
		// out without waiting in real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("onDeviceScanTimeout", await("onDeviceScanTimeout"));
	}

	@Test
	public void controllerReleasedIsMadeAgainAndConnects() throws Exception {
		// Asking again after a release must build a working controller; the recorder is set on the
		// new instance.
		flm.releaseDevice();
		flm = SwiperController.getControllerInstance(RuntimeEnvironment.getApplication());
		flm.setSwiperControllerListener(recorder);
		connect();
	}

	@Test
	public void swipedCardReachesOnGetTrackDataAndItsNumberComesBack() throws Exception {
		// btype is set before connecting, and the device info must then report a battery of 100.
		reader.btype = 4;
		connect();
		Device d = flm.getDeviceInfo();
		assertEquals(reader.ksn + " " + reader.psam + " " + reader.posVer + " 100", d.terminalId + " " + d.psamNo + " " + d.softVersion + " " + d.batteryPercentage);
		reader.cards.card = ReaderCards.SWIPE;
		// The order text ORDER0001 returns later as hex at the end of the MAC input.
		flm.startPOS("ORDER0001", "000123", 1250, CommEnum.TRANSTYPE.FUNC_SALE, 30);
		String[] t = await("onGetTrackData").split(" ");
		assertEquals(PAN, t[1]);
		// t[2] must start with A2 and hold the serial as 01, a three-digit length and the serial:
		// a 10-character serial appears as 01010 followed by it.
		assertTrue(t[2], t[2].startsWith("A2") && t[2].contains(String.format("01%03d%s", reader.serial.length(), reader.serial)));
		// FB00, length, ft 0, track 2 at 24 bytes, offset 0 (no track 3), lengths; tracks, random, KSN, PAN, 0C, PIN block, random, expiry, MAC, MAC random
		Matcher m = Pattern.compile(String.format("FB00%04X001800040A10", (t[3].length() - 8) / 2) + "([0-9A-F]{48})([0-9A-F]{8})" + reader.ksn
				+ Misc.hex2asc(PAN.getBytes()) + "0C([0-9A-F]{16})\\2" + Misc.hex2asc("2812".getBytes()) + "([0-9A-F]{16})[0-9A-F]{16}").matcher(t[3]);
		assertTrue(t[3], m.matches());
		// Group 1, decrypted with the track key, must begin with the card's track 2 text.
		assertTrue(CMFSwiperControllerTest.tracks(m.group(1)).startsWith("6222021234567890D28121011234567F"));
		// The MAC input joins the encrypted tracks, random, PIN block, random again, KSN and the
		// order number in hex. x99 over it under MAC must equal group 4.
		byte[] macData = Misc.asc2hex(m.group(1) + m.group(2) + m.group(3) + m.group(2) + reader.ksn + Misc.hex2asc("ORDER0001".getBytes()));
		assertEquals(Misc.hex2asc(ControlerKeysTest.x99(CMFSwiperControllerTest.MAC, macData)), m.group(4));
		flm.startGetCardNo();
		assertEquals("onBackCardNo " + PAN, await("onBackCardNo"));
		// getApiVersion must report the same version string as Controler.SDKVer.
		assertEquals(Controler.SDKVer(), flm.getApiVersion());
	}

	@Test
	public void chipCardReachesOnGetTrackDataWithItsIccData() throws Exception {
		connect();
		reader.cards.card = ReaderCards.INSERT;
		flm.startPOS("ORDER0001", "000123", 1250, CommEnum.TRANSTYPE.FUNC_SALE, 30);
		String[] t = await("onGetTrackData").split(" ");
		assertEquals(PAN, t[1]);
		// The chip path sends the FA00 form, and its ICC data must carry amount tag 9F02 with
		// 1250, cryptogram tag 9F26 and the KSN.
		assertTrue(t[3], t[3].startsWith("FA00") && t[3].contains("9F0206000000001250") && t[3].contains("9F2608") && t[3].contains(reader.ksn));
	}

	@Test
	public void cancelReaderErrorAndPlugOutReachTheListenerAndTheNextCallAnswers() throws Exception {
		connect();
		// The 800 ms reply delay holds the reader mid-command; the loop waits until it has
		// received command 0x8009, so the cancel arrives during the card wait.
		reader.replyDelay = 800;
		flm.startGetCardNo();
		while (!reader.received.contains(0x8009))
			Thread.sleep(5);
		flm.cancelWaitForCard();
		assertEquals("onSwipeCardCancel", await("onSwipeCardCancel"));
		// Sleeping past the delay lets the cancelled command's late reply come in before the next
		// call.
		Thread.sleep(900);
		reader.cards.card = ReaderCards.NONE;
		flm.startGetCardNo();
		// With no card, the reader's error reaches the listener as onYJEMVError with code -1 and
		// the text Timeout.
		assertEquals("onYJEMVError -1 Timeout", await("onYJEMVError"));
		reader.cards.card = ReaderCards.SWIPE;
		flm.startGetCardNo();
		assertEquals("onBackCardNo " + PAN, await("onBackCardNo"));
		// Unplugging must reach the listener as onDeviceDisConnected.
		reader.unplug();
		assertEquals("onDeviceDisConnected", await("onDeviceDisConnected"));
	}
}
