/*
 * Runs MFPosManager against the StandInReader through its listener callbacks: connection and
 * device info, Bluetooth scanning, RSA transport of the session key, master and working keys with
 * a MAC, swiped and chip reads with write-back, keypad PIN and amount, cancel, firmware update, a
 * QR code on the screen, and AID, RID and transaction data. Each PosListener call is recorded by a
 * proxy under a name prefix, and await idles the main looper until one arrives. setUp clears the
 * static MFPosManager.pos, builds a fresh manager and connects it, so every test starts connected;
 * tearDown drops Controler's listener and closes the link. The static helpers build the requests
 * and do the 3DES, check-value and hex work the expectations are computed from.
 */
package com.mf.mpos.zfzf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.dorvafen.api.PosListener;
import com.dorvafen.model.CardInfo;
import com.dorvafen.model.DeviceInfo;
import com.dorvafen.model.IcWritebackRequest;
import com.dorvafen.model.KeyboardInputRequest;
import com.dorvafen.model.ReadCardRequest;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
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

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

import javax.crypto.Cipher;

import standin.ReaderCards;
import standin.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class MFPosManagerTest {
	static final String ADDRESS = "00:11:22:33:44:55";
	final StandInReader reader = StandInReader.get();
	/** Every listener call: its name, then its arguments. */
	final List<Object[]> calls = new CopyOnWriteArrayList<>();
	MFPosManager pos;

	@Before
	public void setUp() {
		reader.reset();
		BluetoothAdapter.getDefaultAdapter().enable();
		// pos is static, so it is cleared to keep a manager and listener from an earlier test out
		// of this one.
		MFPosManager.pos = null;
		pos = MFPosManager.sharedInstance(RuntimeEnvironment.getApplication(), listener(""));
		pos.connectBluetoothDevice(ADDRESS);
		assertTrue(pos.isConnected());
	}

	/** A listener whose calls are kept under prefix + their name. */
	PosListener listener(String prefix) {
		return (PosListener) Proxy.newProxyInstance(PosListener.class.getClassLoader(),
				new Class<?>[] { PosListener.class }, (p, m, a) -> {
					Object[] call = new Object[a == null ? 1 : a.length + 1];
					// The prefix tells apart calls from two listeners, as in the switched-off
					// test.
					call[0] = prefix + m.getName();
					if (a != null)
						System.arraycopy(a, 0, call, 1, a.length);
					calls.add(call);
					return null;
				});
	}

	@After
	public void tearDown() {
		Controler.listener = null;
		Controler.Destory();
	}

	/** The arguments of the last call named name, waiting for it a few seconds. */
	Object[] await(String name) throws InterruptedException {
		// Scans newest first so a repeated callback yields its latest arguments; polls every 20 ms
		// for up to 5 s, idling the main looper each time.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			for (int i = calls.size() - 1; i >= 0; i--)
				if (calls.get(i)[0].equals(name))
					return Arrays.copyOfRange(calls.get(i), 1, calls.get(i).length);
		}
		throw new AssertionError(name + " not called; calls: " + names());
	}

	List<String> names() {
		List<String> n = new java.util.ArrayList<>();
		for (Object[] c : calls)
			n.add((String) c[0]);
		return n;
	}

	void assertError(int code, String message) throws InterruptedException {
		// Code and message are compared together; clearing afterwards keeps this error from
		// matching the next assertError.
		assertEquals(Arrays.asList(code, message), Arrays.asList(await("onError")));
		calls.clear();
	}

	@Test
	public void connectsAndReadsDeviceInfoAndBattery() throws Exception {
		assertEquals("[onConnected]", names().toString());
		assertTrue(pos.isConnected());
		reader.serial = "SN-ZF-0042";
		reader.btype = 3;
		pos.getDeviceInfo();
		DeviceInfo info = (DeviceInfo) await("onDeviceInfo")[0];
		assertEquals("SN-ZF-0042", info.getSerialNumber());
		assertEquals(reader.posVer, info.getFirmwareVersion());
		// The battery level is the reader's btype as a float, 3 here.
		assertEquals(3f, info.getBatteryLevel(), 0);
		pos.getCurrentBatteryStatus();
		assertEquals(true, await("onBatteryStatus")[0]);
		pos.disconnectDevice();
		await("onDisconnected");
		assertFalse(pos.isConnected());
		pos.connectBluetoothDevice("not an address");
		// A malformed address gives error 2 instead of an exception.
		assertError(2, "Connected device error");
	}

	@Test
	public void readerSwitchedOffReachesOnDisconnectedOfTheListenerGivenLast() throws Exception {
		// A second sharedInstance call with a new listener redirects callbacks, so the unplug
		// reaches only later.onDisconnected and the first listener gets nothing.
		MFPosManager.sharedInstance(RuntimeEnvironment.getApplication(), listener("later."));
		reader.unplug();
		await("later.onDisconnected");
		assertFalse(names().contains("onDisconnected"));
		assertFalse(pos.isConnected());
	}

	@Test
	public void scanReportsFoundDevicesAndStopsAtTheLimit() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		pos.scanBlueDevice(2);
		assertTrue(adapter.isDiscovering());
		BluetoothDevice found = adapter.getRemoteDevice("66:55:44:33:22:11");
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		assertEquals(found, await("onDeviceFound")[0]);
		// After 2 s of main-looper time, matching the 2 passed to scanBlueDevice, discovery must
		// have stopped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(adapter.isDiscovering());
	}

	@Test
	public void transportSessionKeyDecryptsWithTheCallersPrivateKey() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		KeyPair pair = gen.generateKeyPair();
		// The public modulus goes as 256 hex digits, zero-padded, which is exactly 128 bytes for a
		// 1024-bit key.
		pos.getTransportSessionKey(String.format("%0256X", ((RSAPublicKey) pair.getPublic()).getModulus()));
		String key = (String) await("onTransportSessionKey")[0];
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
		// The answer is the RSA-enciphered session key in its first 256 hex digits, then the first
		// 4 bytes of the session key enciphering eight zero bytes, in hex.
		byte[] session = rsa.doFinal(Misc.asc2hex(key.substring(0, 256)));
		assertArrayEquals(reader.zfzf.sessionKey, session);
		assertEquals(Misc.hex2asc(Arrays.copyOf(des3(session, new byte[8]), 4)), key.substring(256));
	}

	@Test
	public void keysLoadedGiveTheSameMacAsOurs() throws Exception {
		byte[] main = Misc.asc2hex("11223344556677888877665544332211");
		// Four zero bytes as the check value must be refused with error 7.
		pos.updateMasterKey(hex(des3(reader.keys.kek, main)) + "00000000");
		assertError(7, "Update master key error");
		pos.updateMasterKey(hex(des3(reader.keys.kek, main)) + kcv(main));
		await("onMasterKeyUpdated");
		// PIN key (16 bytes) and MAC key (8 bytes) enciphered under the main key, each with its check value
		byte[] pin = Misc.asc2hex("0123456789ABCDEF0123456789ABCDEF");
		byte[] mac = Misc.asc2hex("1A2B3C4D5E6F7081");
		// The PIN key's check value uses the key itself, the 8-byte MAC key's uses the key
		// repeated to 16 bytes.
		pos.updateWorkingKey(hex(des3(main, pin)) + kcv(pin) + hex(des3(main, mac)) + kcv(cat(mac, mac)));
		await("onWorkingKeyUpdated");
		String data = "6222021234567890000000012345";
		pos.calculateMac(data);
		// calculateMac takes hex text; the expected answer is the hex of the bytes of upay's
		// string for the clear MAC key.
		assertEquals(hex(ControlerKeysTest.upay(mac, Misc.asc2hex(data)).getBytes()), await("onMacCalculated")[0]);
	}

	@Test
	public void swipedCardReachesCardInfoAndCardNumber() throws Exception {
		reader.cards.card = ReaderCards.SWIPE;
		reader.cards.track2 = "6222601234567890123=30121011234567";
		pos.readCard(readCard(0, "2500"));
		CardInfo card = (CardInfo) await("onCardRead")[0];
		assertEquals("6222601234567890123", card.getPan());
		assertEquals(0, card.getCardType());
		// The expiry is the four digits right after = in track 2.
		assertEquals("3012", card.getExpiryDate());
		assertEquals(reader.serial, card.getTusn());
		assertNotNull(card.getTrack2());
		pos.getCardNumber(0);
		assertEquals("6222601234567890123", await("onCardNumber")[0]);
	}

	@Test
	public void cancelledOrTimedOutReadGivesItsError() throws Exception {
		reader.cards.card = ReaderCards.CANCEL;
		pos.readCard(readCard(1, "0"));
		// A cancelled read gives error 13; with no card the read runs out with error 11, and
		// neither reaches onCardRead.
		assertError(13, "Cancel card reading");
		reader.cards.card = ReaderCards.NONE;
		pos.readCard(readCard(0, "100"));
		assertError(11, "Card timeout");
		assertFalse(names().contains("onCardRead"));
	}

	@Test
	public void insertedCardIsWrittenBackWithTheIssuersAnswer() throws Exception {
		reader.cards.card = ReaderCards.INSERT;
		pos.readCard(readCard(0, "4321"));
		CardInfo card = (CardInfo) await("onCardRead")[0];
		assertEquals(1, card.getCardType());
		assertEquals(reader.cards.pan, card.getPan());
		// The amount 4321 must appear under tag 9F02, padded to twelve digits.
		assertTrue(card.getIcData(), card.getIcData().contains("9F0206000000004321"));
		pos.icCardWriteback(writeback("8A023035", "05"));
		assertError(16, "Write back IC card information error");
		// the decline ended that transaction: the approval goes to the next card read
		pos.readCard(readCard(0, "4321"));
		await("onCardRead");
		pos.icCardWriteback(writeback("8A023030", "00"));
		assertEquals(true, await("onIcCardWriteback")[0]);
	}

	@Test
	public void keypadGivesPinBlockAndAmount() throws Exception {
		String pan = "6222021234567890";
		reader.cards.pin = "2468";
		pos.getInputInfoFromKB(keyboard(1, pan));
		byte[] block = Misc.asc2hex("042468FFFFFFFFFF");
		// PAN field for 6222021234567890: four zeros, then the 12 digits before the check digit.
		byte[] panField = Misc.asc2hex("0000202123456789");
		for (int i = 0; i < 8; i++)
			block[i] ^= panField[i];
		// The keypad answer is that format 0 block enciphered with reader.cards.pinKey, in hex.
		assertEquals(hex(des3(reader.cards.pinKey, block)), await("onKeyboardInput")[0]);
		calls.clear();
		reader.zfzf.amount = "98765";
		pos.getInputInfoFromKB(keyboard(0, null));
		// The amount comes back padded with leading zeros to 12 digits.
		assertEquals("000000098765", await("onKeyboardInput")[0]);
		calls.clear();
		reader.zfzf.amountEnd = CommEnum.POSKEYTYPE.CANCEL;
		pos.getInputInfoFromKB(keyboard(0, null));
		// Cancel and timeout at the amount prompt and a PIN timeout all use code 14 and differ
		// only in their message.
		assertError(14, "Cancel entry amount");
		reader.zfzf.amountEnd = CommEnum.POSKEYTYPE.TIMEOUT;
		pos.getInputInfoFromKB(keyboard(0, null));
		assertError(14, "Entering amount timed out");
		reader.cards.pinEnd = CommEnum.POSKEYTYPE.TIMEOUT;
		pos.getInputInfoFromKB(keyboard(1, pan));
		assertError(14, "Enter password timeout");
		assertFalse(names().contains("onKeyboardInput"));
	}

	@Test
	public void cancelTradeEndsTheWaitingRead() throws Exception {
		calls.clear();
		reader.cards.card = ReaderCards.SWIPE;
		// Replies are held 4 s, so the read is still waiting when the loop, at most 3 s, sees
		// 0x8009 reach the reader and cancelTrade runs.
		reader.replyDelay = 4000;
		Thread read = new Thread(() -> pos.readCard(readCard(0, "100")));
		read.start();
		for (int i = 0; i < 300 && !reader.received.contains(0x8009); i++)
			Thread.sleep(10);
		pos.cancelTrade();
		read.join(3000);
		assertFalse(read.isAlive());
		assertTrue(names().contains("onTradeCancelled"));
		// The read cut off this way gives onTradeCancelled and then error 11 with Swipe error.
		assertError(11, "Swipe error");
	}

	@Test
	public void firmwareProgressReachesOneThenUpdated() throws Exception {
		pos.updateFirmware("/no/such/firmware.bin");
		assertError(19, "File failed to open:/no/such/firmware.bin");
		byte[] image = new byte[3000];
		new java.util.Random(7).nextBytes(image);
		CRC32 crc = new CRC32();
		crc.update(image);
		File file = File.createTempFile("firmware", ".bin");
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(image);
			long v = crc.getValue();
			// The image is followed by its CRC32 as four bytes, most significant first; four zero
			// bytes there instead give Check error.
			out.write(new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v });
		}
		pos.updateFirmware(file.getPath());
		await("onFirmwareUpdated");
		// Since await returns the latest call, the last progress value before onFirmwareUpdated
		// must be exactly 1.
		assertEquals(1f, (Float) await("onFirmwareUpdateProgress")[0], 0);
		calls.clear();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(image);
			out.write(new byte[4]);
		}
		pos.updateFirmware(file.getPath());
		assertError(19, "Check error");
	}

	@Test
	public void qrCodeShownDecodesToTheText() throws Exception {
		String text = "https://pay.example/o/20261216-0042";
		pos.generateQRCode(30, text);
		await("onQRCodeGenerated");
		byte[] bits = reader.keys.bitmap;
		// The bitmap is 1 bit a pixel with rows padded to whole bytes, so width 100 gives (100 +
		// 7) / 8 = 13 bytes a row, and the height is the byte count divided by that.
		int width = reader.keys.bitmapWidth, row = (width + 7) / 8, height = bits.length / row;
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				pixels[y * width + x] = (bits[y * row + x / 8] & (0x80 >> (x % 8))) != 0 ? 0xFF000000 : 0xFFFFFFFF;
		BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
		// PURE_BARCODE tells the zxing decoder the image holds only the code, unrotated.
		assertEquals(text, new QRCodeReader().decode(image, Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText());
	}

	@Test
	public void tablesAndTransactionInfoAreKeptOnTheReader() throws Exception {
		String aid = "9F0608A000000333010101DF0101009F08020020";
		pos.addAid(aid);
		await("onAidAdded");
		// The AID is read back from the reader through ICAidManage with READAPPOINT and must match
		// exactly.
		assertEquals(aid, Misc.hex2asc(Controler.ICAidManage(CommEnum.ICAIDACTION.READAPPOINT, Misc.asc2hex(aid)).data));
		pos.addRid("9F0605A0000003339F220101DF0281010A");
		await("onRidAdded");
		pos.setTransactionInfo("{\"type\":\"sale\",\"no\":42}");
		await("onTransactionInfoSet");
		pos.getTransactionInfo();
		assertEquals("{\"type\":\"sale\",\"no\":42}", await("onTransactionInfo")[0]);
	}

	/**
	 * Builds a read request with the given type and amount and a fixed timeout of 30.
	 */
	static ReadCardRequest readCard(int type, String amount) {
		ReadCardRequest req = new ReadCardRequest();
		req.setTransactionType(type);
		req.setTimeout(30);
		req.setAmount(amount);
		return req;
	}

	/**
	 * Type 1 asks for a PIN with the PAN as option; type 0 asks for an amount, with null.
	 */
	static KeyboardInputRequest keyboard(int type, String option) {
		KeyboardInputRequest req = new KeyboardInputRequest();
		req.setInputType(type);
		req.setTimeout(30);
		req.setPinInputOption(option);
		return req;
	}

	static IcWritebackRequest writeback(String icData, String code) {
		IcWritebackRequest req = new IcWritebackRequest();
		req.setIcData(icData);
		req.setResponseCode(code);
		return req;
	}

	static byte[] des3(byte[] key, byte[] data) throws Exception {
		return ControlerKeysTest.des3(Cipher.ENCRYPT_MODE, key, data);
	}

	/**
	 * The check value is the first 4 bytes of the key enciphering eight zero bytes, as 8 hex
	 * digits.
	 */
	static String kcv(byte[] key) throws Exception {
		return hex(Arrays.copyOf(des3(key, new byte[8]), 4));
	}

	static byte[] cat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	static String hex(byte[] b) {
		return Misc.hex2asc(b);
	}
}
