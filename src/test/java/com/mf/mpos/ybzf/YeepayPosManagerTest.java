/*
 * Runs the manager's jobs against the StandInReader and reads the results from its
 * PosManagerListener. Results come back asynchronously through the main looper, so each test
 * issues a call and then await()s the named callback, which idles the looper and hands back that
 * callback's arguments. setUp clears the private singleton by reflection and resets the reader, so
 * each test starts unconnected with battery level 3. Most tests then begin with connect().
 */
package com.mf.mpos.ybzf;

import static com.mf.mpos.pub.ControlerKeysTest.des3;
import static com.mf.mpos.pub.ControlerKeysTest.kcv;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.dorvafen.j.Transport;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.ControlerKeysTest;
import com.mf.mpos.util.Misc;
import com.yeepay.mpos.money.manager.PosManagerListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;

import standin.ReaderCards;
import standin.StandInReader;

/** YeepayPosManager's jobs as the partner app calls them, against the stand-in reader. */
@RunWith(RobolectricTestRunner.class)
public class YeepayPosManagerTest {
	final StandInReader reader = StandInReader.get();
	/** The listener calls received, as "method" followed by its arguments. */
	final List<Object[]> calls = new CopyOnWriteArrayList<>();
	YeepayPosManager pos;

	@Before
	public void setUp() throws Exception {
		// The singleton field is private, so reflection is used to drop the instance a previous
		// test bound to its own application and listener.
		Field single = YeepayPosManager.class.getDeclaredField("yeepayPosManager");
		single.setAccessible(true);
		single.set(null, null);
		reader.reset();
		// Battery level 3 lets commands run; lowBatteryReachesOnError100 shows that level 1 makes
		// them fail.
		reader.btype = 3;
		BluetoothAdapter.getDefaultAdapter().enable();
		pos = YeepayPosManager.getInstance(RuntimeEnvironment.getApplication());
		pos.setDQSwiperControllerListener((PosManagerListener) Proxy.newProxyInstance(PosManagerListener.class.getClassLoader(),
				new Class<?>[] { PosManagerListener.class }, (p, m, args) -> {
					// The first slot holds the method name and the rest its arguments; a call
					// without arguments gets a one-slot array, since args is then null.
					Object[] call = new Object[args == null ? 1 : args.length + 1];
					call[0] = m.getName();
					if (args != null)
						System.arraycopy(args, 0, call, 1, args.length);
					calls.add(call);
					return null;
				}));
	}

	@After
	public void tearDown() {
		// Restores the static timeout that cancelSwiperEndsTheWaitForACard lowers.
		Transport.timeout = 10000;
		Controler.Destory();
	}

	/** Idles the main looper until the listener hears method; its arguments. */
	Object[] await(String method) throws InterruptedException {
		// Polls for up to 20 s, idling the main looper each round so posted callbacks run.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Object[] call : calls)
				if (call[0].equals(method)) {
					// The match is removed so a second await for the same method returns the next
					// call, not this one; the list is copy-on-write, so removing while iterating
					// its snapshot is allowed.
					calls.remove(call);
					return call;
				}
		}
		throw new AssertionError(method + " not called");
	}

	void connect() throws InterruptedException {
		pos.connectDevice("00:11:22:33:44:55", 10000);
		await("onDeviceConnected");
		assertTrue(pos.isConnected());
	}

	@Test
	public void connectsReportsDeviceInfoAndBatteryAndDisconnects() throws Exception {
		connect();
		pos.getDeviceInfo();
		Map<?, ?> info = (Map<?, ?>) await("onReturnDeviceInfo")[1];
		// TERMINALSN is the reader's serial behind a fixed prefix; no keys are loaded yet, so
		// ISTMK and ISTWK are both 00.
		assertEquals("00003103" + reader.serial, info.get("TERMINALSN"));
		assertEquals(reader.posVer, info.get("FWVERSION"));
		assertEquals("00/00", info.get("ISTMK") + "/" + info.get("ISTWK"));
		pos.getBatteryState();
		// The expected value is Constants.convertBattery applied to the level 3 set in setUp.
		assertEquals(Constants.convertBattery((byte) 3), await("onBatteryElectricity")[1]);
		pos.disconnectDevice();
		await("onDeviceDisconnected");
		assertFalse(pos.isConnected());
	}

	@Test
	public void deviceInfoReadFailureReachesOnError() throws Exception {
		connect();
		reader.corruptNext = true;
		pos.getDeviceInfo();
		// A spoiled reply to the device-info read reaches onError with 999.
		assertEquals(999, await("onError")[1]);
	}

	@Test
	public void twoCommandsInARowEachReportTheirOwnError() throws Exception {
		connect();
		pos.updateMainKey(9, "00");
		pos.getEncryptionData();
		// The two commands are issued back to back, and their errors arrive in call order: 107
		// from updateMainKey, then 108 from getEncryptionData.
		Thread.sleep(500);
		assertEquals(107, await("onError")[1]);
		assertEquals(108, await("onError")[1]);
	}

	@Test
	public void swipedCardThenPinEncryptionDataQrCodeAndHome() throws Exception {
		connect();
		reader.cards.card = ReaderCards.SWIPE;
		reader.cards.pin = "1357";
		pos.startSwiper(0, "1500", 30, "000001");
		// A swiped card is reported as 2 to onDetectedCard and as CARDTYPE "2" in the card map.
		assertEquals(2, await("onDetectedCard")[1]);
		Map<?, ?> card = (Map<?, ?>) await("onReturnCardInfo")[1];
		assertEquals("2", card.get("CARDTYPE"));
		assertEquals("6222021234567890", card.get("CARDNUMBER"));
		assertEquals("2812", card.get("EXPIRED"));

		pos.getPinBlock(1, 30);
		// The block decrypts under the reader's PIN key, and XOR with the PAN field leaves the
		// format 0 PIN field for 1357.
		byte[] clear = des3(Cipher.DECRYPT_MODE, reader.cards.pinKey, Misc.asc2hex((String) await("onEncryptPin")[1]));
		byte[] panField = Misc.asc2hex("0000202123456789");
		for (int i = 0; i < 8; i++)
			clear[i] ^= panField[i];
		assertEquals("041357FFFFFFFFFF", Misc.hex2asc(clear));

		pos.getEncryptionData();
		Object[] enc = await("onEncryptionData");
		// Arguments 1, 2 and 5 of onEncryptionData are checked: "03", the serial and the firmware
		// version.
		assertEquals(Arrays.asList("03", reader.serial), Arrays.asList(enc[1], enc[2]));
		assertEquals(reader.posVer, enc[5]);

		pos.getShowQRCode("https://example.com/pay?id=42", 10);
		assertEquals(true, await("onDevQrcode")[1]);
		// Showing a code leaves its bitmap on the reader, while empty text reports false.
		assertNotNull(reader.keys.bitmap);
		pos.getShowQRCode("", 10);
		assertEquals(false, await("onDevQrcode")[1]);
		pos.getBackHome();
		assertEquals(true, await("onBackMposHome")[1]);
	}

	@Test
	public void keysLoadAndMacIsTheReadersAndAWrongLengthKeyIsRefused() throws Exception {
		connect();
		byte[] main = Misc.asc2hex("0F1E2D3C4B5A69788796A5B4C3D2E1F0");
		byte[] key = Misc.asc2hex("2468ACE013579BDF0246813579BDFECA");
		// The main key is sent encrypted under the reader's kek, followed by its check value.
		pos.updateMainKey(1, Misc.hex2asc(des3(Cipher.ENCRYPT_MODE, reader.keys.kek, main)) + Misc.hex2asc(kcv(main)));
		assertEquals(true, await("onUpdateMasterKey")[1]);
		String work = Misc.hex2asc(des3(Cipher.ENCRYPT_MODE, main, key)) + Misc.hex2asc(kcv(key));
		// The same encrypted work key and check value fill the first and third arguments, and the
		// second is left empty.
		pos.updateWorkingKey(work, "", work);
		assertEquals(true, await("onUpdateWorkingKey")[1]);
		pos.getDeviceInfo();
		Map<?, ?> info = (Map<?, ?>) await("onReturnDeviceInfo")[1];
		assertEquals("01/01", info.get("ISTMK") + "/" + info.get("ISTWK"));
		pos.calcMac("3031323334353637");
		// The MAC must equal ControlerKeysTest.upay over the same eight bytes under the clear work
		// key, which shows the reader used the key just loaded.
		assertEquals(ControlerKeysTest.upay(key, "01234567".getBytes()), await("onPinMac")[1]);

		// Sixteen hex digits are shorter than an encrypted key plus check value, 40 digits above,
		// and give onError 107.
		pos.updateMainKey(1, "0123456789ABCDEF");
		assertEquals(107, await("onError")[1]);
	}

	@Test
	public void cancelSwiperEndsTheWaitForACard() throws Exception {
		connect();
		// the reader lags 6 s: the battery check and reset time out after 1 s each, the card read waits
		Transport.timeout = 1000;
		reader.replyDelay = 6000;
		// startSwiper blocks while the reader lags, so it runs on its own thread and the test
		// keeps the main looper moving through await.
		new Thread(() -> pos.startSwiper(0, "100", 30, "000002")).start();
		await("onWaitingForCardSwipe");
		Thread.sleep(500);
		// Cancelling 500 ms after the waiting prompt ends the card wait with onPressCancelKey.
		pos.cancelSwiper();
		await("onPressCancelKey");
		// the reset and the card read that came while the reader lagged are both answered, so the next call gets its own reply
		while (!reader.received.contains(0x0104))
			Thread.sleep(10);
		// A short pause lets the last lagging reply arrive; level 4 then differs from the 3 a
		// stale battery reply would carry.
		Thread.sleep(100);
		reader.btype = 4;
		pos.getBatteryState();
		assertEquals(Constants.convertBattery((byte) 4), await("onBatteryElectricity")[1]);
	}

	@Test
	public void lowBatteryReachesOnError100() throws Exception {
		connect();
		reader.btype = 1;
		pos.getBackHome();
		// At level 1 getBackHome reports onError 100 instead of onBackMposHome.
		assertEquals(100, await("onError")[1]);
	}

	@Test
	public void scanDeliversTheDevicesFoundWithTheNamesAsked() throws Exception {
		// The 3000 passed here matches the looper time advanced below, after which the device list
		// is delivered and discovery has stopped.
		pos.startScan(new String[] { "MPOS-A", "MPOS-B" }, 3000);
		// Three finds are broadcast: a listed name, an unlisted one and the first device again;
		// only one device is expected back, so both the duplicate and the unlisted name are
		// dropped.
		for (String found : new String[] { "AA:00:00:00:00:01/MPOS-A", "AA:00:00:00:00:02/PHONE", "AA:00:00:00:00:01/MPOS-A" }) {
			BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(found.substring(0, 17));
			shadowOf(device).setName(found.substring(18));
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		}
		// Advancing the main looper clock by 3000 ms ends the scan.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		List<?> devices = (List<?>) await("onDeviceListRefresh")[1];
		assertEquals(1, devices.size());
		assertEquals("AA:00:00:00:00:01", ((BluetoothDevice) devices.get(0)).getAddress());
		assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
	}
}
