package com.mf.mpos.message.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.media.AudioManager;

import com.mf.mpos.pub.CommEnum.CONNECTMODE;
import com.mf.mpos.pub.Controler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import standin.StandInReader;
import standin.UsbLink;

/** Each link besides Bluetooth classic carries the frames to the stand-in reader and ends on a disconnect. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {
	final StandInReader reader = StandInReader.get();
	final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		reader.reset();
	}

	@After
	public void tearDown() {
		Controler.Destory();
	}

	/** Connects and reads the serial number, then disconnects. */
	String connectAndRead(CONNECTMODE mode, String address) {
		Controler.Init(app, mode, 0);
		String sn = Controler.connectPos(address).bConnected ? Controler.ReadPosInfo2().sn : null;
		Controler.disconnectPos();
		assertFalse(Controler.posConnected());
		return sn;
	}

	@Test
	public void ble() throws Exception {
		reader.serial = "SNBLE0042";
		// BluetoothDeviceHelper does not wait on the main thread, so the app connects from a worker
		FutureTask<String> task = new FutureTask<>(() -> connectAndRead(CONNECTMODE.BLE, "00:11:22:33:44:55"));
		new Thread(task).start();
		assertEquals("SNBLE0042", task.get(30, TimeUnit.SECONDS));
	}

	@Test
	public void usbHid() {
		reader.serial = "SNHID0043";
		UsbLink.plugIn();
		assertEquals("SNHID0043", connectAndRead(CONNECTMODE.HID, ""));
	}

	@Test
	public void audio() {
		reader.serial = "SNAUD0044";
		app.getSystemService(AudioManager.class).setWiredHeadsetOn(true);
		assertEquals("SNAUD0044", connectAndRead(CONNECTMODE.AUDIO, "sendleading=300;sendleading2=100;nMaxVolume=80"));
	}
}
