/*
 * Checks the BLE, USB HID and audio links by connecting to the StandInReader, reading its serial
 * and disconnecting, twice on one Controler.Init. setUp resets the reader and tearDown destroys
 * the Controler after every test, so each test starts with no link. BLE connects run on a worker
 * thread under a time limit. The plug-out case waits for a listener callback that arrives on
 * another thread.
 */
package com.mf.mpos.message.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.mf.mpos.pub.CommEnum.CONNECTMODE;
import com.mf.mpos.pub.Controler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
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

	/** Connects and reads the serial number, then disconnects: twice on one Init. */
	String connectAndRead(CONNECTMODE mode, String address) {
		// A null mode keeps the current Init, which shows that a link can be made again without
		// initialising.
		if (mode != null)
			Controler.Init(app, mode, 0);
		String sn = "";
		for (int i = 0; i < 2; i++) {
			// A failed connect appends the text "null", so the joined result shows which pass
			// failed. A link that works appends the serial from ReadPosInfo2.
			sn += Controler.connectPos(address).bConnected ? Controler.ReadPosInfo2().sn : null;
			Controler.disconnectPos();
			assertFalse(Controler.posConnected());
		}
		return sn;
	}

	/** connectAndRead over BLE: BluetoothDeviceHelper does not wait on the main thread, so the app connects from a worker. */
	String overBle(CONNECTMODE mode) throws Exception {
		// FutureTask hands any assertion failure or exception on the worker back through get, so
		// it fails the test. The 60-second limit ends a connect that hangs.
		FutureTask<String> task = new FutureTask<>(() -> connectAndRead(mode, "00:11:22:33:44:55"));
		new Thread(task).start();
		return task.get(60, TimeUnit.SECONDS);
	}

	@Test
	public void ble() throws Exception {
		reader.serial = "SNBLE0042";
		assertEquals("SNBLE0042SNBLE0042", overBle(CONNECTMODE.BLE));

		// the reader switched off is a plug-out
		List<String> out = new CopyOnWriteArrayList<>();
		// Set before the connect so that the plug-out during this link reaches it.
		Controler.listener = new Controler.IControlerListener() {
			public void device_Plugin(String address) {
			}

			public void device_Plugout(String address) {
				out.add(address);
			}
		};
		FutureTask<Boolean> connect = new FutureTask<>(() -> Controler.connectPos("00:11:22:33:44:55").bConnected);
		new Thread(connect).start();
		assertTrue(connect.get(30, TimeUnit.SECONDS));
		reader.unplug();
		// Polls at most 50 times at 50 ms, 2.5 seconds in all, for the callback, which comes from
		// another thread; hence the CopyOnWriteArrayList.
		for (int i = 0; i < 50 && out.isEmpty(); i++)
			Thread.sleep(50);
		// Cleared before the asserts, so a failing one leaves no static listener for later tests.
		Controler.listener = null;
		assertEquals("[00:11:22:33:44:55]", out.toString());
		assertFalse(Controler.posConnected());
		// switched on again, it is read over a new connect
		assertEquals("SNBLE0042SNBLE0042", overBle(null));
	}

	@Test
	public void bleCharacteristics() throws Exception {
		// FFF0 sending on FFF4 and written on FFF1, then sending on FFF1 by indication
		reader.bleTx = "FFF4";
		reader.bleRx = "FFF1";
		assertEquals(reader.serial + reader.serial, overBle(CONNECTMODE.BLE));
		reader.bleTx = "FFF1";
		reader.bleRx = "FFF2";
		// Second pass: the reader sends on FFF1 by indication and is written on FFF2.
		reader.bleTxProperty = BluetoothGattCharacteristic.PROPERTY_INDICATE;
		assertEquals(reader.serial + reader.serial, overBle(null));
	}

	@Test
	public void usbHid() {
		reader.serial = "SNHID0043";
		UsbLink.plugIn();
		assertEquals("SNHID0043SNHID0043", connectAndRead(CONNECTMODE.HID, ""));
		// another channel, not connected itself, while the first holds the reader
		assertTrue(Controler.connectPos("").bConnected);
		CommUsbHid other = new CommUsbHid();
		other.clear();
		// The sum is 0 when the unconnected channel has nothing available and reads nothing into
		// the buffer.
		assertEquals(0, other.available() + other.read(new byte[8], 0, 8));
	}

	@Test
	public void audio() {
		reader.serial = "SNAUD0044";
		String address = "sendleading=300;sendleading2=100;nMaxVolume=80";
		Controler.Init(app, CONNECTMODE.AUDIO, 0);
		// nothing in the jack: the connect fails, and one after the plug-in works on the same Init
		assertFalse(Controler.connectPos(address).bConnected);
		// The headset flag and the plug broadcast are both set up. Idling the main looper then
		// delivers the broadcast, since the receivers run there.
		app.getSystemService(AudioManager.class).setWiredHeadsetOn(true);
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("SNAUD0044SNAUD0044", connectAndRead(null, address));
		// a frame of over 1455 bytes: a QR code of 128 pixels square
		assertTrue(Controler.connectPos(address).bConnected);
		byte[] qr = Controler.createQRcodeImage(128, "https://pay.example/order/0044");
		assertTrue(Controler.ShowBitMap(128, 30, qr).isSucc());
		// The reader must hold the exact bytes of the image that was sent.
		assertArrayEquals(qr, reader.keys.bitmap);
	}
}
