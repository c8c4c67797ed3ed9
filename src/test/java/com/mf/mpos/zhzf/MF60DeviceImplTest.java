package com.mf.mpos.zhzf;

import static com.mf.mpos.pub.ControlerKeysTest.kcv;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;

import com.dorvafen.device.AidCallback;
import com.dorvafen.device.CardInfo;
import com.dorvafen.device.CloseCallback;
import com.dorvafen.device.ConnectCallback;
import com.dorvafen.device.DeviceInfoCallback;
import com.dorvafen.device.DeviceStatusCallback;
import com.dorvafen.device.DisplayCallback;
import com.dorvafen.device.DisplayLinesParam;
import com.dorvafen.device.FetchDevInfo;
import com.dorvafen.device.InputPinBean;
import com.dorvafen.device.InputPinCallback;
import com.dorvafen.device.MacCallback;
import com.dorvafen.device.OnLineICCallback;
import com.dorvafen.device.OnLineICData;
import com.dorvafen.device.PbocStopCallback;
import com.dorvafen.device.ReadCipherCallback;
import com.dorvafen.device.StartPBOCCallback;
import com.dorvafen.device.WaitingCardCallback;
import com.dorvafen.device.WaitingCardListener;
import com.dorvafen.device.WorkingKeyCallback;
import com.dorvafen.device.WorkingKeyParam;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;

import standin.ReaderCards;
import standin.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class MF60DeviceImplTest {
	static final String ADDRESS = "00:11:22:33:44:55";
	final StandInReader reader = StandInReader.get();
	/** Every callback: "tag.method", then its arguments. */
	final List<Object[]> calls = new CopyOnWriteArrayList<>();
	MF60DeviceImpl dev;

	@Before
	public void setUp() throws Exception {
		reader.reset();
		BluetoothAdapter.getDefaultAdapter().enable();
		Context app = RuntimeEnvironment.getApplication();
		dev = MF60DeviceImpl.getInstance(app);
		dev.initSDK(app);
		dev.connectDevice("MF60", ADDRESS, cb(ConnectCallback.class, "connect"));
		await("connect.onSuccess");
	}

	@After
	public void tearDown() {
		Controler.listener = null;
		dev.destorySDK();
	}

	/** A callback of type that records its calls under tag. */
	<T> T cb(Class<T> type, String tag) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			Object[] call = new Object[a == null ? 1 : a.length + 1];
			call[0] = tag + "." + m.getName();
			if (a != null)
				System.arraycopy(a, 0, call, 1, a.length);
			calls.add(call);
			return null;
		}));
	}

	/** The arguments of the last call named name, idling the main looper until it comes. */
	Object[] await(String name) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			for (int i = calls.size() - 1; i >= 0; i--)
				if (calls.get(i)[0].equals(name))
					return Arrays.copyOfRange(calls.get(i), 1, calls.get(i).length);
		}
		throw new AssertionError(name + " not called; calls: " + names());
	}

	List<String> names() {
		List<String> n = new ArrayList<>();
		for (Object[] c : calls)
			n.add((String) c[0]);
		return n;
	}

	void assertError(String tag, int code, String message) throws InterruptedException {
		assertEquals(Arrays.asList(code, message), Arrays.asList(await(tag + ".onError")));
		calls.clear();
	}

	WaitingCardCallback waiting(int readMode, String amount) {
		WaitingCardCallback w = new WaitingCardCallback();
		w.readMode = readMode;
		w.amount = amount;
		w.timeout = 30;
		return w;
	}

	@Test
	public void connectsAndReadsDeviceInfo() throws Exception {
		dev.setDebug(true);
		assertTrue(Controler.log);
		dev.setDebug(false);
		reader.serial = "SN-ZH-0007";
		dev.getDeviceInfo(cb(DeviceInfoCallback.class, "info"));
		FetchDevInfo info = (FetchDevInfo) await("info.onSuccess")[0];
		assertEquals("SN-ZH-0007", info.ksn);
		assertEquals(reader.posVer, info.hardwareVer);
		assertEquals(ADDRESS, info.mac);
		assertEquals("MF60", info.name);
		dev.connectDevice("MF60", "not an address", cb(ConnectCallback.class, "bad"));
		assertError("bad", 0, "connect error");
	}

	@Test
	public void pinAndMacKeysGoWithTheTrackKeyAndGiveOurMac() throws Exception {
		byte[] main = Misc.asc2hex("11223344556677888877665544332211");
		assertTrue(Controler.LoadMainKey(CommEnum.MAINKEYENCRYPT.PLAINTEXT, CommEnum.KEYINDEX.INDEX0, CommEnum.MAINKEYTYPE.DOUBLE,
				Arrays.copyOf(main, 8), Arrays.copyOfRange(main, 8, 16), kcv(main)).loadResult);
		byte[] mac = Misc.asc2hex("1A2B3C4D5E6F70818192A3B4C5D6E7F8");
		byte[] track = Misc.asc2hex("FEDCBA98765432100123456789ABCDEF");
		dev.updateWorkingKey(key(1, main, Misc.asc2hex("0123456789ABCDEF0123456789ABCDEF")), cb(WorkingKeyCallback.class, "pin"));
		await("pin.onSuccess");
		dev.updateWorkingKey(key(2, main, mac), cb(WorkingKeyCallback.class, "mac"));
		await("mac.onSuccess");
		WorkingKeyParam bad = key(3, main, track);
		bad.keyData[19] ^= 1;
		dev.updateWorkingKey(bad, cb(WorkingKeyCallback.class, "bad"));
		assertError("bad", 0, "updateWorkingKey error");
		dev.updateWorkingKey(key(3, main, track), cb(WorkingKeyCallback.class, "track"));
		await("track.onSuccess");
		String data = "6222021234567890000000012345";
		dev.calculateMac(data, cb(MacCallback.class, "calc"));
		assertArrayEquals(ControlerKeysTest.upay(mac, Misc.asc2hex(data)).getBytes(), (byte[]) await("calc.onSuccess")[0]);
	}

	@Test
	public void workingKeyOverALostLinkReachesOnError() throws Exception {
		Controler.disconnectPos();
		WorkingKeyParam track = new WorkingKeyParam();
		track.keyType = 3;
		track.keyData = new byte[20];
		dev.updateWorkingKey(track, cb(WorkingKeyCallback.class, "lost"));
		assertError("lost", CommEnum.COMMRET.CONNDISCONNECT.ordinal(), "updateWorkingKey error");
	}

	@Test
	public void aidAndRidListsAreReplaced() throws Exception {
		String a1 = "9F0608A000000333010101DF010100", a2 = "9F0608A000000333010102DF010100", a3 = "9F0607A0000000031010DF010100";
		dev.updateAid(new String[] { a1, a2 }, cb(AidCallback.class, "aid"));
		await("aid.onSuccess");
		dev.updateAid(new String[] { a3 }, cb(AidCallback.class, "aid2"));
		await("aid2.onSuccess");
		assertEquals("A0000000031010", Misc.hex2asc(Controler.ICAidManage(CommEnum.ICAIDACTION.READLIST, null).data).substring(6));
		dev.updateRid(new String[] { "9F0605A0000003339F220101DF0281010A" }, cb(AidCallback.class, "rid"));
		await("rid.onSuccess");
	}

	@Test
	public void insertedCardIsReadThroughPbocAndOnline() throws Exception {
		reader.cards.card = ReaderCards.INSERT;
		// a 19-digit PAN and an odd-length track 2 equivalent, both padded with F on the card
		reader.cards.pan = "6214831234567890123";
		reader.cards.track2Eq = "6214831234567890123D2812201123456";
		dev.startWaitingCard(waiting(1, "1234"), cb(WaitingCardListener.class, "wait"));
		assertEquals(0, await("wait.onSuccess")[0]);
		dev.startPBOCReadICData(cb(StartPBOCCallback.class, "pboc"));
		CardInfo card = (CardInfo) await("pboc.onSuccess")[0];
		assertEquals(reader.cards.pan, card.getCardNo());
		assertEquals("01", card.getCardSerial());
		assertEquals(reader.cards.track2Eq, card.getTrack2());
		assertTrue(card.getIcData(), card.getIcData().contains("9F0206000000001234"));
		OnLineICData online = new OnLineICData();
		online.setIcData(Misc.asc2hex("8A023030"));
		online.setRespCode("00");
		dev.onLineICProcess(online, cb(OnLineICCallback.class, "online"));
		await("online.onSuccess");
		dev.displayLines(new DisplayLinesParam(), cb(DisplayCallback.class, "show"));
		await("show.onSuccess");
		dev.pbocStop(cb(PbocStopCallback.class, "stop"));
		await("stop.onSuccess");
		dev.startPBOCReadICData(cb(StartPBOCCallback.class, "again"));
		assertError("again", -1, "startPBOCReadICData error");
	}

	@Test
	public void swipedCardGivesTracksAndPinBlock() throws Exception {
		reader.cards.card = ReaderCards.SWIPE;
		dev.startWaitingCard(waiting(1, "500"), cb(WaitingCardListener.class, "wait"));
		assertEquals(1, await("wait.onSuccess")[0]);
		dev.startPBOCReadCipherData(cb(ReadCipherCallback.class, "read"));
		CardInfo card = (CardInfo) await("read.onSuccess")[0];
		assertEquals("6222021234567890", card.getCardNo());
		assertEquals(reader.cards.track2, card.getTrack2());
		reader.cards.pin = "1357";
		// a PIN wait over 127 s
		dev.inputPin(new InputPinBean(200, "6222021234567890", "500"), cb(InputPinCallback.class, "pin"));
		byte[] block = Misc.asc2hex("041357FFFFFFFFFF");
		byte[] panField = Misc.asc2hex("0000202123456789");
		for (int i = 0; i < 8; i++)
			block[i] ^= panField[i];
		assertEquals(Misc.hex2asc(des3(reader.cards.pinKey, block)), ((CardInfo) await("pin.onSuccess")[0]).getPass());
		reader.cards.pinEnd = CommEnum.POSKEYTYPE.CANCEL;
		dev.inputPin(new InputPinBean(30, "6222021234567890", "500"), cb(InputPinCallback.class, "cancel"));
		assertError("cancel", -1, "inputPin error");
		// a chip card's stripe asks for the chip: a card type the caller is not given
		reader.cards.track2 = "6222021234567890=28122011234567";
		dev.startWaitingCard(waiting(1, "500"), cb(WaitingCardListener.class, "chip"));
		assertError("chip", -2, "cardType error");
	}

	@Test
	public void interruptEndsTheWaitForACardAndResetsTheReader() throws Exception {
		reader.cards.card = ReaderCards.INSERT;
		reader.replyDelay = 4000;
		dev.startWaitingCard(waiting(2, "100"), cb(WaitingCardListener.class, "wait"));
		for (int i = 0; i < 300 && !reader.received.contains(0x0201); i++)
			Thread.sleep(10);
		dev.interruptCMD();
		assertError("wait", -1, "startWaitingCard error");
		for (int i = 0; i < 800 && !reader.received.contains(0x0104); i++)
			Thread.sleep(10);
		assertTrue(reader.received.contains(0x0104));
	}

	@Test
	public void plugOutReachesOnDisconnectedButOurOwnCloseDoesNot() throws Exception {
		dev.deviceStatusObserver(cb(DeviceStatusCallback.class, "status"));
		dev.closeDevice(cb(CloseCallback.class, "close"));
		await("close.onSuccess");
		assertFalse(Controler.posConnected());
		dev.connectDevice("MF60", ADDRESS, cb(ConnectCallback.class, "again"));
		await("again.onSuccess");
		reader.unplug();
		await("status.onDisconnected");
		assertEquals(1, names().stream().filter("status.onDisconnected"::equals).count());
	}

	static WorkingKeyParam key(int type, byte[] main, byte[] key) throws Exception {
		WorkingKeyParam p = new WorkingKeyParam();
		p.keyType = type;
		p.keyData = Arrays.copyOf(des3(main, key), 20);
		System.arraycopy(kcv(key), 0, p.keyData, 16, 4);
		return p;
	}

	static byte[] des3(byte[] key, byte[] data) throws Exception {
		return ControlerKeysTest.des3(Cipher.ENCRYPT_MODE, key, data);
	}
}
