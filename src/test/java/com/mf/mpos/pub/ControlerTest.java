/*
 * Exercises Controler, the static entry point to the card reader, against the StandInReader
 * singleton over a Robolectric Bluetooth link. Every test starts from connect(), which resets the
 * reader and opens the link. Every test ends in tearDown, which closes the link and restores the
 * static Transport.timeout that some tests shorten. The reader's public fields, such as serial,
 * ksn, replyDelay and corruptNext, are set before a call to shape its reply. The plug-in and
 * plug-out callbacks are gathered in events so the tests can check how often each one fires.
 */
package com.mf.mpos.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import com.dorvafen.j.Request;
import com.dorvafen.j.Response;
import com.dorvafen.j.Transport;
import com.mf.mpos.pub.CommEnum.COMMRET;
import com.mf.mpos.pub.result.GetDateTimeResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class ControlerTest {
	public static final String ADDRESS = "00:11:22:33:44:55";
	final StandInReader reader = StandInReader.get();
	final List<String> events = new ArrayList<>();

	/** Init and connect over Bluetooth to the stand-in reader, as an app does. */
	public static void connect() {
		// The reader is a shared singleton, so values left in its fields by an earlier test are
		// cleared before the link is made.
		StandInReader.get().reset();
		BluetoothAdapter.getDefaultAdapter().enable();
		Controler.Init(RuntimeEnvironment.getApplication(), CommEnum.CONNECTMODE.BLUETOOTH, 0);
		// BaseSwiperTest also uses connect() as its setup, so a failed link stops those tests here
		// at once.
		assertTrue(Controler.connectPos(ADDRESS).bConnected);
	}

	@Before
	public void setUp() {
		// The listener is installed before connect(), so the plug-in of this test's own link is
		// the first entry in events; set afterwards, readsDeviceInformation would find the list
		// empty.
		Controler.listener = new Controler.IControlerListener() {
			public void device_Plugin(String address) {
				events.add("in " + address);
			}

			public void device_Plugout(String address) {
				events.add("out " + address);
			}
		};
		connect();
	}

	@After
	public void tearDown() {
		// listener and Transport.timeout are static, so both are put back here or they would carry
		// into the next test; timeout returns to 10000 ms after tests that lower it.
		Controler.listener = null;
		Controler.Destory();
		Transport.timeout = 10000;
	}

	@Test
	public void readsDeviceInformation() {
		reader.serial = "SN20261216";
		reader.ksn = "KSN0123456789";
		reader.dateTime = "20261216093000";
		ReadPosInfoResult info = Controler.ReadPosInfo2();
		assertTrue(info.isSucc());
		assertEquals("SN20261216", info.sn);
		assertEquals(CommEnum.POSSTATUS.DEFAULT, info.initStatus);
		assertEquals(reader.posVer, info.posVer);
		assertEquals("KSN0123456789", Controler.GetCSwiperKsn().sn);
		GetDateTimeResult date = Controler.GetDatetime();
		assertEquals("20261216093000", date.datetime);
		// Only the plug-in from setUp is recorded, since reading information raises no link event.
		assertEquals("[in " + ADDRESS + "]", events.toString());
	}

	@Test
	public void disconnectReportsPlugOutOnce() {
		Controler.disconnectPos();
		assertFalse(Controler.posConnected());
		assertEquals(COMMRET.CONNDISCONNECT, Controler.ReadPosInfo2().commResult);
		// A second disconnect on a closed link adds no second "out" entry, as the list check below
		// proves.
		Controler.disconnectPos();
		assertEquals("[in " + ADDRESS + ", out " + ADDRESS + "]", events.toString());
	}

	@Test
	public void readerSwitchedOffReportsPlugOut() throws Exception {
		reader.unplug();
		// Plug-out is noticed asynchronously, so this polls up to 50 times 50 ms, 2.5 s in all,
		// for the second event.
		for (int i = 0; i < 50 && events.size() < 2; i++)
			Thread.sleep(50);
		assertEquals("out " + ADDRESS, events.get(events.size() - 1));
		assertFalse(Controler.posConnected());
	}

	@Test
	public void callBeforeInitGivesNoLink() {
		Controler.Destory();
		// After Destory, calls return CONNDISCONNECT rather than throwing, even with no Init
		// behind them.
		Controler.disconnectPos();
		assertEquals(COMMRET.CONNDISCONNECT, Controler.GetDatetime().commResult);
	}

	@Test
	public void lateReplyTimesOutAndNextExchangeStillWorks() {
		Transport.timeout = 300;
		reader.replyDelay = 1000;
		// With 300 ms allowed and the reply held back 1000 ms, the exchange gives up. The late
		// date reply then arrives while ReadPosInfo2 waits, and the "AFTER" check shows it is not
		// taken as that call's answer; replyDelay stays 1000, well inside the restored 10000 ms.
		assertEquals(COMMRET.TIMEOUT, Controler.GetDatetime().commResult);
		Transport.timeout = 10000;
		reader.serial = "AFTER";
		assertEquals("AFTER", Controler.ReadPosInfo2().sn);
	}

	@Test
	public void cancelFromAnotherThreadEndsTheWait() throws Exception {
		reader.replyDelay = 3000;
		new Thread(() -> {
			// CancelComm runs 200 ms into a 3000 ms reply delay, and the elapsed-time check below,
			// under 2500 ms, shows the wait ends without that reply.
			com.mf.mpos.util.Misc.Sleep(200);
			Controler.CancelComm();
		}).start();
		long start = System.currentTimeMillis();
		assertEquals(COMMRET.CANCEL, Controler.GetDatetime().commResult);
		assertTrue(System.currentTimeMillis() - start < 2500);
		// the cancelled call's reply, when it comes, does not answer the next one
		reader.dateTime = "20261216120000";
		assertEquals("20261216120000", Controler.GetDatetime().datetime);
	}

	@Test
	public void corruptedReplyIsRefused() {
		// corruptNext spoils only the next reply, which gives PARSEDATAERR with no field filled,
		// so sn stays null.
		reader.corruptNext = true;
		ReadPosInfoResult info = Controler.ReadPosInfo2();
		assertEquals(COMMRET.PARSEDATAERR, info.commResult);
		assertEquals(null, info.sn);
	}

	@Test
	public void unknownCommandIsNotSupported() {
		// Transport.send is called directly with a command code the reader does not handle,
		// bypassing Controler.
		Response reply = Transport.send(new Request(0x7E7E));
		assertEquals(COMMRET.CMDNOTSUPPORT, reply.result());
	}

	@Test
	public void track2GivesTheExpiryWhenNoneWasRead() {
		// With an empty first argument the four digits after '=' in the track 2 text, 2812, are
		// returned; a non-empty one, 2601, is returned as given.
		assertEquals("2812", Controler.Track2Expiredate("", "6222021234567890=28121011234"));
		assertEquals("2601", Controler.Track2Expiredate("2601", "6222021234567890=28121011234"));
	}
}
