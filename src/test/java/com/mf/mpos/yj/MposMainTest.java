/*
 * Exercises MposMain against the StandInReader: scanning and bonded devices, connecting and
 * reading device info, finishing init with a terminal number, swiped and chip card reads, the
 * host's answer, and cancel and a corrupted reply. MposListener is a dynamic proxy that turns each
 * call into a string of its name and arguments, and await idles the main looper until an expected
 * string appears, then clears the list. setUp clears MposMain.instance so each test gets a new
 * object bound to its own recorder, and tearDown releases the device.
 */
package com.mf.mpos.yj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.mf.mpos.jf.CMFSwiperControllerTest;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.util.Misc;
import com.mf.mpos.yeepay.DeviceParamterHelper;
import com.mf.yeepay.mpos.support.DeviceParamter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.ReaderCards;
import standin.StandInReader;

/** yj against the stand-in reader: each listener call is kept as "name arg arg ...". */
@RunWith(RobolectricTestRunner.class)
public class MposMainTest {
	final StandInReader reader = StandInReader.get();
	final List<String> events = new CopyOnWriteArrayList<>();
	final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(CMFSwiperControllerTest.ADDRESS);
	MposMain yj;
	MposListener recorder;

	@Before
	public void setUp() {
		reader.reset();
		BluetoothAdapter.getDefaultAdapter().enable();
		MposMain.instance = null;
		recorder = (MposListener) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { MposListener.class }, (p, m, args) -> {
					StringBuilder s = new StringBuilder(m.getName());
					// args is null for a call without arguments, hence the empty array.
					for (Object a : args == null ? new Object[0] : args)
						s.append(' ').append(a);
					events.add(s.toString());
					return null;
				});
		yj = MposMain.getMposMain(RuntimeEnvironment.getApplication(), recorder);
	}

	@After
	public void tearDown() {
		yj.releaseDevice();
	}

	/** Idles the main looper until the condition holds (10 s at most). */
	void await(BooleanSupplier done) throws InterruptedException {
		// Idling on each pass runs whatever was posted to the main looper, which Robolectric does
		// not run by itself; the final assert prints all events if the time ran out.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(events.toString(), done.getAsBoolean());
	}

	/** The listener call of that name once it came; the calls so far are forgotten. */
	String await(String name) throws InterruptedException {
		// Matches by prefix and returns the first match; clearing afterwards means the next await
		// only sees newer events.
		await(() -> events.stream().anyMatch(e -> e.startsWith(name)));
		String e = events.stream().filter(c -> c.startsWith(name)).findFirst().get();
		events.clear();
		return e;
	}

	void connect() throws Exception {
		yj.conectionDevice(device, false);
		// Any event starting with onDevice is taken, and it must be exactly onDeviceConnected.
		assertEquals("onDeviceConnected", await("onDevice"));
		CMFSwiperControllerTest.loadKeys();
	}

	@Test
	public void scanReportsFoundDevicesAndBondedOnesAreListed() throws Exception {
		assertEquals(1, yj.startScanDevice());
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		assertEquals("onFindDevice " + device, await("onFindDevice"));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
		assertEquals(Collections.singleton(device), yj.getBondedDevices());
	}

	@Test
	public void connectReadsTheDeviceAndFinishInitKeepsTheTerminalNumber() throws Exception {
		reader.serial = "SN20261216";
		reader.btype = 3;
		connect();
		Device d = yj.getDeviceInfo();
		// With btype 3 the battery percentage must come out as 60, while uid, version and PSAM
		// number echo the reader's fields.
		assertEquals("SN20261216 " + reader.posVer + " " + reader.psam + " 60", d.uid + " " + d.softVersion + " " + d.psamNo + " " + d.batteryPercentage);
		yj.finishInitDevice("12345678", "", "");
		// The terminal id is waited for rather than read at once, and the same value must then be
		// in the reader's parameter block as read through DeviceParamterHelper.
		await(() -> "12345678".equals(yj.getDeviceInfo().terminalId));
		assertEquals("12345678", new DeviceParamterHelper().getParameter(DeviceParamter.DeviceParamTrmnlNo));
		assertEquals(Controler.SDKVer(), yj.getApiVersion());
		yj.releaseDevice();
		assertFalse(Controler.posConnected());
	}

	@Test
	public void releasedDeviceIsMadeAgainAndConnects() throws Exception {
		yj.releaseDevice();
		yj = MposMain.getMposMain(RuntimeEnvironment.getApplication(), recorder);
		connect();
	}

	@Test
	public void listenerThatCannotTakeAFailedCallsResultLetsTheNextCallRun() throws Exception {
		ApiExecutorService executor = new ApiExecutorService(new Object(), RuntimeEnvironment.getApplication());
		// This target only has an OnReturn(int), which cannot take the null result the next call
		// gets; the executor must still go on and run the second call.
		executor.run(new Object() {
			public void OnReturn(int ret) {
			}
		});
		executor.run((IApiReturn) ret -> events.add("next " + ret));
		assertEquals("next null", await("next"));
	}

	@Test
	public void swipedCardReachesOnGetTrackDataAndItsNumberComesBack() throws Exception {
		connect();
		reader.cards.card = ReaderCards.SWIPE;
		yj.startPOS("60", "20261216093000", 12.5, CommEnum.TRANSTYPE.FUNC_SALE, 30);
		// Token 1 is the card number and token 2 the hex data block.
		String[] d = await("onGetTrackData").split(" ");
		assertEquals("6222021234567890", d[1]);
		// FF00, length, track lengths 0 24 0, 4 random bytes, 18 KSN bytes, 16 PAN characters
		assertEquals("FF00" + String.format("%04X", (d[2].length() - 8) / 2) + "00180004" + "1210", d[2].substring(0, 20));
		// Characters 20 to 67 are the 24 track bytes, which CMFSwiperControllerTest.tracks must
		// turn into text beginning with the PAN.
		assertTrue(CMFSwiperControllerTest.tracks(d[2].substring(20, 68)).startsWith("6222021234567890D28121011234567F"));
		// Characters 68 to 75 are the four random bytes and are left unchecked; 76 to 151 are the
		// 18-byte KSN followed by the hex of the ASCII text 62220212345678902812.
		assertEquals(CMFSwiperControllerTest.ksn() + Misc.hex2asc("62220212345678902812".getBytes()), d[2].substring(76, 152));
		yj.startGetCardNo();
		assertEquals("onBackCardNo 6222021234567890", await("onBackCardNo"));
	}

	@Test
	public void chipCardReachesOnGetTrackDataWithItsIccData() throws Exception {
		connect();
		reader.cards.card = ReaderCards.INSERT;
		yj.startPOS("60", "20261216093000", 12.5, CommEnum.TRANSTYPE.FUNC_SALE, 30);
		String[] d = await("onGetTrackData").split(" ");
		assertEquals("6222021234567890", d[1]);
		// Chip data must be an FC00 block carrying the 9F02 amount and 9F26 cryptogram tags, plus
		// the KSN, PAN, 30 and the hex of the text 01 in a row.
		assertTrue(d[2], d[2].startsWith("FC00") && d[2].contains("9F0206000000000012") && d[2].contains("9F2608")
				&& d[2].contains(CMFSwiperControllerTest.ksn() + "6222021234567890" + "30" + Misc.hex2asc("01".getBytes())));
		// the card keeps its ARQC after EndEmv until the host's answer: an approval reports no error, a decline error 5
		yj.sendPayResult(true, "", Misc.asc2hex("8A023030"));
		yj.startPOS("60", "20261216093000", 12.5, CommEnum.TRANSTYPE.FUNC_SALE, 30);
		// After the approval, the next startPOS must reach onGetTrackData with no EMV error on the
		// way.
		await(() -> events.stream().anyMatch(e -> e.startsWith("onGetTrackData")));
		assertFalse(events.toString(), events.toString().contains("onYJEMVError"));
		yj.sendPayResult(true, "", Misc.asc2hex("8A023035"));
		assertEquals("onYJEMVError 5 REJECT", await("onYJEMVError"));
	}

	@Test
	public void cancelAndLinkErrorReachTheListenerAndTheNextCallAnswers() throws Exception {
		connect();
		// Replies are held 800 ms, so the cancel comes while 0x0201 has reached the reader but is
		// still unanswered; the 900 ms sleep later lets that late reply pass before the next call.
		reader.replyDelay = 800;
		yj.startPOS("60", "20261216093000", 12.5, CommEnum.TRANSTYPE.FUNC_SALE, 30);
		await(() -> reader.received.contains(0x0201));
		yj.cancelWaitForCard();
		assertEquals("onFlotCardCancer", await("onFlotCardCancer"));
		Thread.sleep(900);
		// The next reply is corrupted, so startPOS must report error 1 with the display name of
		// PARSEDATAERR; the swipe after it shows the link still answers.
		reader.corruptNext = true;
		yj.startPOS("60", "20261216093000", 12.5, CommEnum.TRANSTYPE.FUNC_SALE, 30);
		assertEquals("onYJEMVError 1 " + CommEnum.COMMRET.PARSEDATAERR.toDisplayName(), await("onYJEMVError"));
		reader.cards.card = ReaderCards.SWIPE;
		yj.startPOS("60", "20261216093000", 12.5, CommEnum.TRANSTYPE.FUNC_SALE, 30);
		assertEquals("6222021234567890", await("onGetTrackData").split(" ")[1]);
	}
}
