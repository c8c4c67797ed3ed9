/*
 * Holds one process-wide channel and session in static fields. Init picks a transport by mode and
 * hands it to Transport; connectPos opens it and starts a watcher thread. Each command method
 * builds a Request from a command code and fields, sends it, and reads the reply fields in a fixed
 * order. Calls must come in the order Init, connectPos, then commands; Destory ends the link and
 * drops the channel. Reply fields are read only when the result is a success, so a failed exchange
 * leaves the result fields at their defaults.
 */
package com.mf.mpos.pub;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.util.Log;

import com.dorvafen.j.Request;
import com.dorvafen.j.Response;
import com.dorvafen.j.Transport;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mf.mpos.message.comm.AudioCommChannel;
import com.mf.mpos.message.comm.BleCommChannel;
import com.mf.mpos.message.comm.BluetoothCommChannel;
import com.mf.mpos.message.comm.CommChannel;
import com.mf.mpos.message.comm.CommUsbHid;
import com.mf.mpos.pub.CommEnum.COMMRET;
import com.mf.mpos.pub.param.ReadCardParam;
import com.mf.mpos.pub.result.*;
import com.mf.mpos.util.MakeTlv;
import com.mf.mpos.util.Misc;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The reader's API: opens the link chosen in Init, then each call sends one command through the
 * request/reply layer (com.dorvafen.j) and fills its result from the reply.
 */
public class Controler {
	private static final String TAG = "Controler";
	private static final String VERSION = "1.0.0";

	/**
	 * Command codes, one per reader operation, passed to the Request constructor; the reply layout
	 * each one expects is coded in the method that sends it.
	 */
	private static final int CMD_POSINFO = 0x0101;
	private static final int CMD_KSN = 0x0102;
	private static final int CMD_DATETIME = 0x0103;
	private static final int CMD_RESET = 0x0104;
	private static final int CMD_READCARD = 0x8009;
	private static final int CMD_OPENCARD = 0x0201;
	private static final int CMD_READMAG = 0x0202;
	private static final int CMD_STARTEMV = 0x0203;
	private static final int CMD_EMVDATA = 0x0204;
	private static final int CMD_EMVICDATA = 0x0205;
	private static final int CMD_ONLINERSP = 0x0206;
	private static final int CMD_ENDEMV = 0x0207;
	private static final int CMD_INPUTPIN = 0x0208;
	private static final int CMD_MAINKEY = 0x0301;
	private static final int CMD_WORKKEY = 0x0302;
	private static final int CMD_WORKKEY2 = 0x0303;
	private static final int CMD_MAC = 0x0304;
	private static final int CMD_AID = 0x0305;
	private static final int CMD_CAPK = 0x0306;
	private static final int CMD_TUSN = 0x0307;
	private static final int CMD_SETPARAMS = 0x0308;
	private static final int CMD_GETPARAMS = 0x0309;
	private static final int CMD_BITMAP = 0x030A;
	private static final int CMD_UPDATE = 0x030B;

	/** Seconds added to a wait the user decides, for the reply to come back. */
	private static final int USER_MARGIN = 10;

	public interface IControlerListener {
		void device_Plugin(String address);

		void device_Plugout(String address);
	}

	public static Locale locale = Locale.getDefault();
	public static int s_nManufacturerID;
	/**
	 * Told of plug-in right after each successful connectPos, and of plug-out once per session
	 * through linkEnded.
	 */
	public static IControlerListener listener;
	/** Set by CancelComm; ends the exchange (or connect) waiting. The next exchange or connect clears it. */
	public static volatile boolean cancelled;
	public static boolean log;

	/**
	 * The single active transport, also handed to Transport.channel; it is null before Init and
	 * after Destory, and connectPos and disconnectPos check for that.
	 */
	private static CommChannel channel;
	private static String address;
	/**
	 * Token for the current connection: a fresh Object per connectPos, compared by identity. A
	 * watcher thread from an older connection can therefore tell it is stale, and plug-out fires
	 * only once.
	 */
	private static Object session;

	public static void Init(Context context, CommEnum.CONNECTMODE mode, int manufacturerId) {
		// Tears down any earlier channel first, so calling Init twice does not leave the old link
		// open.
		Destory();
		s_nManufacturerID = manufacturerId;
		// Transport gets the context here, but gets the channel only after init has run on it.
		Transport.context = context;
		switch (mode) {
		case AUDIO:
			channel = new AudioCommChannel();
			break;
		case BLE:
			channel = new BleCommChannel();
			break;
		case HID:
			channel = new CommUsbHid();
			break;
		// Any mode not matched above uses BluetoothCommChannel.
		default:
			channel = new BluetoothCommChannel();
		}
		channel.init(context);
		Transport.channel = channel;
	}

	public static void openlog(boolean on) {
		log = on;
	}

	public static String SDKVer() {
		return VERSION;
	}

	public static ConnectPosResult connectPos(String addr) {
		ConnectPosResult ret = new ConnectPosResult();
		if (channel == null) {
			ret.commResult = COMMRET.CONNFAIL;
			return ret;
		}
		// A live session is ended first, so its plug-out is sent before the new plug-in.
		if (session != null)
			disconnectPos();
		// Clears any cancel left from an earlier call so it cannot end this connect;
		// Transport.pending also goes back to 0 before the new link.
		cancelled = false;
		Transport.pending = 0;
		ret.bConnected = channel.connect(addr);
		if (!ret.bConnected) {
			// stop is still called after a failed connect, to release whatever the attempt opened.
			channel.stop();
			ret.commResult = COMMRET.CONNFAIL;
			return ret;
		}
		final Object link = new Object();
		session = link;
		address = addr;
		Thread watch = new Thread(new Runnable() {
			public void run() {
				// Polls until the link drops or session is replaced. If connectPos runs again,
				// session becomes a new object and this loop exits; linkEnded then returns without
				// a plug-out, because link no longer matches.
				while (link == session && channel.isConnected())
					Misc.Sleep(100);
				linkEnded(link);
			}
		}, "mpos-link");
		// A daemon thread, so a watcher that is still polling does not keep the process alive at
		// exit.
		watch.setDaemon(true);
		watch.start();
		if (listener != null)
			listener.device_Plugin(addr);
		return ret;
	}

	/** Tells the listener once that the link of this session ended. */
	private static void linkEnded(Object link) {
		// listener is read before the lock is taken, so the callback below runs without
		// Controler.class held.
		IControlerListener to = listener;
		synchronized (Controler.class) {
			// Whichever of the watcher and disconnectPos gets here first clears session and sends
			// the plug-out. The other finds session changed and returns, so a session ends only
			// once. A null link, as from disconnectPos with no session, sends nothing.
			if (link == null || link != session)
				return;
			session = null;
		}
		if (to != null)
			to.device_Plugout(address);
	}

	public static void disconnectPos() {
		if (channel == null)
			return;
		// The token is captured before stop, so the plug-out is tied to the session that was live,
		// even if the watcher reaches linkEnded first.
		Object link = session;
		channel.stop();
		linkEnded(link);
	}

	public static boolean posConnected() {
		return channel != null && channel.isConnected();
	}

	public static void Destory() {
		// Ending the session first sends any plug-out still due. After the references are nulled,
		// connectPos answers CONNFAIL until Init runs again.
		disconnectPos();
		if (channel != null)
			channel.close();
		channel = null;
		Transport.channel = null;
	}

	public static void stopSearchDev() {
		// Only Bluetooth discovery is cancelled; getDefaultAdapter returns null on a device
		// without Bluetooth.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null)
			adapter.cancelDiscovery();
	}

	public static void CancelComm() {
		cancelled = true;
	}

	public static void ResetPos() {
		// The reply is not examined, so a failed reset goes unreported.
		Transport.send(new Request(CMD_RESET));
	}

	public static ReadPosInfoResult ReadPosInfo2() {
		ReadPosInfoResult ret = new ReadPosInfoResult();
		Response r = Transport.send(new Request(CMD_POSINFO));
		ret.commResult = r.result();
		// The reply holds, in order: serial, a status byte, a type byte, firmware version, data
		// version and model. Each next call consumes one field, so the reads must stay in this
		// order.
		if (ret.isSucc()) {
			ret.sn = text(r.nextVarBytes());
			byte status = r.nextByte();
			// A status byte that matches no value leaves initStatus at its default.
			for (CommEnum.POSSTATUS s : CommEnum.POSSTATUS.values())
				if (s.toByte() == status)
					ret.initStatus = s;
			ret.btype = r.nextByte();
			ret.posVer = text(r.nextVarBytes());
			ret.dataVer = text(r.nextVarBytes());
			ret.model = text(r.nextVarBytes());
		}
		return ret;
	}

	public static GetCSwiperKsnResult GetCSwiperKsn() {
		GetCSwiperKsnResult ret = new GetCSwiperKsnResult();
		Response r = Transport.send(new Request(CMD_KSN));
		ret.commResult = r.result();
		if (ret.isSucc()) {
			ret.sn = text(r.nextVarBytes());
			ret.padid = text(r.nextVarBytes());
		}
		return ret;
	}

	public static GetDateTimeResult GetDatetime() {
		GetDateTimeResult ret = new GetDateTimeResult();
		Response r = Transport.send(new Request(CMD_DATETIME));
		ret.commResult = r.result();
		if (ret.isSucc())
			ret.datetime = r.nextString(14);
		return ret;
	}

	/** The default EMV tags asked for at the end of a card read. */
	public static List<byte[]> GetTags(CommEnum.TRANSTYPE type) {
		// Twenty tags, the same list whatever the type. Arrays.asList returns a fixed-size list,
		// so callers must copy it before adding to it.
		return Arrays.asList(EmvTagDef.EMV_TAG_9F26_IC_AC, EmvTagDef.EMV_TAG_9F27_IC_CID, EmvTagDef.EMV_TAG_9F10_IC_ISSAPPDATA,
				EmvTagDef.EMV_TAG_9F37_TM_UNPNUM, EmvTagDef.EMV_TAG_9F36_IC_ATC, EmvTagDef.EMV_TAG_95_TM_TVR,
				EmvTagDef.EMV_TAG_9A_TM_TRANSDATE, EmvTagDef.EMV_TAG_9C_TM_TRANSTYPE, EmvTagDef.EMV_TAG_9F02_TM_AUTHAMNTN,
				EmvTagDef.EMV_TAG_5F2A_TM_CURCODE, EmvTagDef.EMV_TAG_82_IC_AIP, EmvTagDef.EMV_TAG_9F1A_TM_CNTRYCODE,
				EmvTagDef.EMV_TAG_9F03_TM_OTHERAMNTN, EmvTagDef.EMV_TAG_9F33_TM_CAP, EmvTagDef.EMV_TAG_9F34_TM_CVMRESULT,
				EmvTagDef.EMV_TAG_9F35_TM_TERMTYPE, EmvTagDef.EMV_TAG_9F1E_TM_IFDSN, EmvTagDef.EMV_TAG_84_IC_DFNAME,
				EmvTagDef.EMV_TAG_9F09_TM_APPVERNO, EmvTagDef.EMV_TAG_9F41_TM_TRSEQCNTR);
	}

	public static ReadCardResult ReadCard(ReadCardParam param) {
		Request req = new Request(CMD_READCARD);
		param.setMessageSend(req);
		// Masking with 0xFF treats each timeout as unsigned, 0 to 255. For example, card 60 and
		// PIN 30 give 60 + 30 + 10 = 100 seconds, passed as 100000 ms.
		int wait = (param.getCardTimeout() & 0xFF) + (param.getPinTimeout() & 0xFF) + USER_MARGIN;
		ReadCardResult ret = new ReadCardResult();
		ret.loadFromMessageRecv(Transport.send(req, wait * 1000, param.getOnSteplistener()));
		return ret;
	}

	public static OpenCardReaderResult OpenCardReader(String title, long amount, int timeout,
			CommEnum.OPENCARDTYPE type, String extra) {
		Request req = new Request(CMD_OPENCARD);
		req.putVar(title);
		// An amount of 0 is sent as an empty string rather than "0".
		req.putVar(amount == 0 ? "" : String.valueOf(amount));
		req.put((byte) timeout);
		req.put(type.toByte());
		req.putVar(extra);
		// The reader gets timeout as one byte, but the host's wait uses the full int plus the
		// margin: 60 gives (60 + 10) * 1000 = 70000 ms.
		Response r = Transport.send(req, (timeout + USER_MARGIN) * 1000, null);
		OpenCardReaderResult ret = new OpenCardReaderResult();
		ret.commResult = r.result();
		if (ret.isSucc()) {
			ret.cardType = OpenCardReaderResult.toEnum(r.nextByte());
			ret.cardMode = r.nextByte();
			ret.cardData = r.nextVarBytes();
			ret.ats = r.nextVarBytes();
		}
		return ret;
	}

	public static ReadMagcardResult ReadMagcard(CommEnum.READCARDTRACK track, CommEnum.PANMASK mask) {
		Request req = new Request(CMD_READMAG);
		req.put(track.toByte());
		req.put(mask.toByte());
		Response r = Transport.send(req);
		ReadMagcardResult ret = new ReadMagcardResult();
		ret.commResult = r.result();
		// panMask is set even on failure, so the caller can see which mask was requested.
		ret.panMask = mask;
		if (ret.isSucc()) {
			// A first byte of 0 means the read succeeded; the track fields follow in this fixed
			// order.
			ret.readResult = r.nextByte() == 0;
			ret.sPan = text(r.nextVarBytes());
			ret.sExpData = text(r.nextVarBytes());
			ret.serviceCode = r.nextVarBytes();
			ret.sTrack2 = text(r.nextVarBytes());
			ret.sTrack3 = text(r.nextVarBytes());
			ret.track2Len = ret.sTrack2.length();
			ret.track3Len = ret.sTrack3.length();
			ret.randomdata = r.nextVarBytes();
		}
		return ret;
	}

	public static StartEmvResult StartEmv(long amount, long otherAmount, CommEnum.TRANSTYPE type,
			CommEnum.ECASHPERMIT ecash, CommEnum.EMVEXECTYPE exec, CommEnum.FORCEONLINE online) {
		Request req = new Request(CMD_STARTEMV);
		// Each amount is formed by bcdAmount into six bytes.
		req.putFixed(bcdAmount(amount), 6);
		req.putFixed(bcdAmount(otherAmount), 6);
		req.put(UpayPub.get_emv_trans_type(type));
		req.put(ecash.toByte());
		req.put(exec.toByte());
		req.put(online.toByte());
		Response r = Transport.send(req);
		StartEmvResult ret = new StartEmvResult();
		ret.commResult = r.result();
		if (ret.isSucc())
			ret.execResult = CommEnum.STARTEMVRESULT.values()[r.nextByte()];
		return ret;
	}

	public static GetEmvDataResult GetEmvData(CommEnum.TRANSTYPE type, boolean encrypt) {
		// Uses GetTags' default list; type is passed along, but GetTags returns the same tags for
		// every type.
		return GetEmvData(GetTags(type), encrypt);
	}

	public static GetEmvDataResult GetEmvData(List<byte[]> tags) {
		return GetEmvData(tags, false);
	}

	/** The IC card's values of the tags asked for, as TLV; encrypt asks for the sensitive ones enciphered. */
	public static GetEmvDataResult GetEmvData(List<byte[]> tags, boolean encrypt) {
		Request req = new Request(CMD_EMVDATA);
		// A flag byte comes first, then each tag's raw bytes back to back, with no count or
		// separator.
		req.put((byte) (encrypt ? 1 : 0));
		for (byte[] tag : tags)
			req.put(tag);
		Response r = Transport.send(req);
		GetEmvDataResult ret = new GetEmvDataResult();
		ret.commResult = r.result();
		if (ret.isSucc()) {
			ret.tlvData = r.nextVarBytes();
			ret.nDatalen = ret.tlvData.length;
			ret.randomdata = r.nextVarBytes();
		}
		return ret;
	}

	public static GetEmvICDataResult GetEmvICData() {
		Response r = Transport.send(new Request(CMD_EMVICDATA));
		GetEmvICDataResult ret = new GetEmvICDataResult();
		ret.commResult = r.result();
		if (ret.isSucc()) {
			ret.PANSN_5F34 = r.nextVarBytes();
			ret.PAN_5A = r.nextVarBytes();
			ret.TRACK2EQUDATA_57 = r.nextVarBytes();
			ret.APPEXPIREDATE_5F24 = r.nextVarBytes();
			ret.random = r.nextVarBytes();
		}
		return ret;
	}

	/** Hands the host's answer (approved or not, and its TLV: 8A, 91, scripts) to the card. */
	public static EmvDealOnlineRspResult EmvDealOnlineRsp(boolean approved, byte[] tlv, int len) {
		Request req = new Request(CMD_ONLINERSP);
		req.put((byte) (approved ? 1 : 0));
		// A null tlv sends an empty field. Otherwise only the first len bytes go out, and
		// Arrays.copyOf pads with zeros if len exceeds the array.
		req.putVar(tlv == null ? new byte[0] : Arrays.copyOf(tlv, len));
		Response r = Transport.send(req);
		EmvDealOnlineRspResult ret = new EmvDealOnlineRspResult();
		ret.commResult = r.result();
		if (ret.isSucc()) {
			byte res = r.nextByte();
			// FAIL is the fallback when the byte matches no known value.
			ret.authResult = CommEnum.EMVDEALONLINERSP.FAIL;
			for (CommEnum.EMVDEALONLINERSP v : CommEnum.EMVDEALONLINERSP.values())
				if (v.toByte() == res)
					ret.authResult = v;
		}
		return ret;
	}

	public static void EndEmv() {
		Transport.send(new Request(CMD_ENDEMV));
	}

	public static InputPinResult InputPin(byte maxLen, byte timeout, String pan) {
		Request req = new Request(CMD_INPUTPIN);
		req.put(maxLen);
		req.put(timeout);
		req.putVar(pan);
		// timeout & 0xFF reads the byte as unsigned: (byte) 200 gives (200 + 10) * 1000 = 210000
		// ms, not a negative wait.
		Response r = Transport.send(req, ((timeout & 0xFF) + USER_MARGIN) * 1000, null);
		InputPinResult ret = new InputPinResult();
		ret.commResult = r.result();
		if (ret.isSucc()) {
			byte key = r.nextByte();
			for (CommEnum.POSKEYTYPE k : CommEnum.POSKEYTYPE.values())
				if (k.toByte() == key)
					ret.keyType = k;
			ret.pwdLen = r.nextByte();
			ret.pinBlock = r.nextVarBytes();
			ret.pinKsn = r.nextVarBytes();
		}
		return ret;
	}

	/** The expiry date read, or else the four digits (YYMM) after track 2's separator. */
	public static String Track2Expiredate(String expData, String track2) {
		if (expData != null && expData.length() > 0)
			return expData;
		if (track2 == null)
			return "";
		// For track2 "1234=2512101", sep is 4 and the result is the four characters after it,
		// "2512".
		int sep = track2.indexOf('=');
		if (sep < 0)
			sep = track2.toUpperCase().indexOf('D');
		// Four characters must follow the separator: "1234=25" has length 7, less than 4 + 5 = 9,
		// so "" comes back.
		return sep >= 0 && track2.length() >= sep + 5 ? track2.substring(sep + 1, sep + 5) : "";
	}

	public static LoadMainKeyResult LoadMainKey(CommEnum.MAINKEYENCRYPT encrypt, CommEnum.KEYINDEX index,
			CommEnum.MAINKEYTYPE type, byte[] key, byte[] key2, byte[] checkValue) {
		Request req = new Request(CMD_MAINKEY);
		req.put(encrypt.toByte());
		req.put(index.toByte());
		req.put(type.toByte());
		req.putVar(key);
		req.putVar(key2);
		req.putVar(checkValue);
		Response r = Transport.send(req);
		LoadMainKeyResult ret = new LoadMainKeyResult();
		ret.commResult = r.result();
		if (ret.isSucc()) {
			// A status byte of 0 means the key loaded; the reader's check value follows it.
			ret.loadResult = r.nextByte() == 0;
			ret.checkvalue = r.nextVarBytes();
		}
		return ret;
	}

	/**
	 * data, as the callers build it: the PIN key, the MAC key and, for DOUBLEMAG/SIGNALEMAG, the
	 * track key, each enciphered under the main key of index (16 bytes, 8 for SIGNALE/SIGNALEMAG)
	 * and followed by its 4-byte check value.
	 */
	public static LoadWorkKeyResult LoadWorkKey(CommEnum.KEYINDEX index, CommEnum.WORKKEYTYPE type, byte[] data, int len) {
		Request req = new Request(CMD_WORKKEY);
		req.put(index.toByte());
		req.put(type.toByte());
		// Only the first len bytes of data are sent.
		req.putVar(Arrays.copyOf(data, len));
		return workKeyResult(Transport.send(req));
	}

	/** One working key, keyNo 1 PIN, 2 MAC, 3 track; key2 is its second half when given apart. */
	public static LoadWorkKeyResult LoadWorkKey2(CommEnum.KEYINDEX index, CommEnum.WORKKEYTYPE type, byte keyNo,
			byte[] key, byte[] key2, byte[] checkValue) {
		Request req = new Request(CMD_WORKKEY2);
		req.put(index.toByte());
		req.put(type.toByte());
		req.put(keyNo);
		req.putVar(key);
		req.putVar(key2);
		req.putVar(checkValue);
		return workKeyResult(Transport.send(req));
	}

	private static LoadWorkKeyResult workKeyResult(Response r) {
		LoadWorkKeyResult ret = new LoadWorkKeyResult();
		ret.commResult = r.result();
		// The && keeps the status byte from being read when the exchange failed, and loadResult is
		// then false.
		ret.loadResult = ret.isSucc() && r.nextByte() == 0;
		return ret;
	}

	public static CalMacResult CalMac(CommEnum.MACALG alg, byte[] data, int len) {
		Request req = new Request(CMD_MAC);
		req.put(alg.toByte());
		req.putVar(Arrays.copyOf(data, len));
		Response r = Transport.send(req);
		CalMacResult ret = new CalMacResult();
		ret.commResult = r.result();
		if (ret.isSucc()) {
			ret.macvalue = r.nextVarBytes();
			ret.macrandom = r.nextVarBytes();
		}
		return ret;
	}

	/** The AID list on the reader: data is one AID's parameters (TLV) to add or delete. */
	public static ICAidManageResult ICAidManage(CommEnum.ICAIDACTION action, byte[] data) {
		Request req = new Request(CMD_AID);
		req.put(action.toByte());
		req.putVar(data);
		Response r = Transport.send(req);
		ICAidManageResult ret = new ICAidManageResult();
		ret.commResult = r.result();
		if (ret.isSucc())
			ret.data = r.nextVarBytes();
		return ret;
	}

	/** The CA public keys on the reader, as ICAidManage does for AIDs. */
	public static ICPublicKeyManageResult ICPublicKeyManage(CommEnum.ICPUBLICKEYACTION action, byte[] data) {
		Request req = new Request(CMD_CAPK);
		req.put(action.toByte());
		req.putVar(data);
		Response r = Transport.send(req);
		ICPublicKeyManageResult ret = new ICPublicKeyManageResult();
		ret.commResult = r.result();
		if (ret.isSucc())
			ret.data = r.nextVarBytes();
		return ret;
	}

	public static GetTusnInfoResult GetTusnInfo(String pan) {
		Request req = new Request(CMD_TUSN);
		req.putVar(pan);
		GetTusnInfoResult ret = new GetTusnInfoResult();
		ret.loadFromMessageRecv(Transport.send(req));
		return ret;
	}

	/** Field 59's terminal information: TLV A2 holding the TUSN (01), random (02) and SN data (03). */
	public static String Get59dataPI(String pan) {
		GetTusnInfoResult tusn = GetTusnInfo(pan);
		if (!tusn.isSucc())
			return null;
		// Each value is wrapped with MakeTlv.addTlv under 01, 02 and 03, then the three are
		// concatenated and wrapped under A2. A failed TUSN read gives null, not an empty string.
		return MakeTlv.addTlv("A2", MakeTlv.addTlv("01", tusn.tusn, 3) + MakeTlv.addTlv("02", tusn.random, 3)
				+ MakeTlv.addTlv("03", tusn.sndata, 3), 3);
	}

	/** Keeps the transaction-info text on the reader. */
	public static SetDeviceParamsResult SetDeviceParams(String params) {
		Request req = new Request(CMD_SETPARAMS);
		req.putVar(params);
		Response r = Transport.send(req);
		SetDeviceParamsResult ret = new SetDeviceParamsResult();
		ret.commResult = r.result();
		ret.bsucc = ret.isSucc() && r.nextByte() == 0;
		return ret;
	}

	public static GetDeviceParamsResult GetDeviceParams() {
		Response r = Transport.send(new Request(CMD_GETPARAMS));
		GetDeviceParamsResult ret = new GetDeviceParamsResult();
		ret.commResult = r.result();
		if (ret.isSucc()) {
			ret.bsucc = r.nextByte() == 0;
			ret.params = text(r.nextVarBytes());
		}
		return ret;
	}

	/** Shows a one-bit-a-pixel bitmap (rows of width pixels, eight to a byte) for some seconds. */
	public static CommResult ShowBitMap(int width, int seconds, byte[] bitmap) {
		Request req = new Request(CMD_BITMAP);
		// Width travels as a short and seconds as one byte.
		req.put((short) width);
		req.put((byte) seconds);
		req.putVar(bitmap);
		CommResult ret = new CommResult();
		ret.commResult = Transport.send(req).result();
		return ret;
	}

	/** A QR code of text scaled to width pixels square, packed as ShowBitMap shows it. */
	public static byte[] createQRcodeImage(int width, String text) {
		try {
			BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, width);
			// Bytes per row, rounded up: width 100 gives (100 + 7) / 8 = 13 bytes, the last
			// holding 4 pixels and 4 zero bits.
			int row = (width + 7) / 8;
			byte[] bits = new byte[row * width];
			for (int y = 0; y < width; y++)
				for (int x = 0; x < width; x++)
					if (m.get(x, y))
						bits[y * row + x / 8] |= 0x80 >> (x % 8);
			return bits;
		} catch (Exception ex) {
			// Any encode failure is logged and gives null.
			Log.e(TAG, "createQRcodeImage", ex);
			return null;
		}
	}

	/**
	 * Sends the firmware: a begin step with its size, the data in pieces, then the end step, on
	 * which the reader checks what it received.
	 */
	public static UpdatePosResult UpdatePos(IUpdatePosProc proc) {
		UpdatePosResult ret = new UpdatePosResult();
		// Each step overwrites ret's result and code, so ret always describes the last step sent.
		// An IOException from proc anywhere below ends the update with OTHERERR.
		try {
			int total = proc.totalsize();
			byte[] piece = new byte[1024];
			Request req = new Request(CMD_UPDATE);
			req.put(CommEnum.UPDATESTATUS.BEGIN.toByte());
			req.put(total);
			Response r = updateStep(ret, req);
			// Continues while the last step returned SUCC and bytes remain. Pieces are at most
			// 1024 bytes, so a 2500-byte image goes out as 1024, 1024 and 452, each with its start
			// offset in sent.
			for (int sent = 0; updating(ret) && sent < total;) {
				int n = proc.read(piece, 0, Math.min(piece.length, total - sent));
				// A read of 0 or fewer bytes stops the pieces; the end step is still sent if the
				// last step succeeded.
				if (n <= 0)
					break;
				req = new Request(CMD_UPDATE);
				req.put(CommEnum.UPDATESTATUS.UPDATEING.toByte());
				req.put(sent);
				req.putVar(Arrays.copyOf(piece, n));
				r = updateStep(ret, req);
				sent += n;
				// Progress is reported after each piece is accepted, as bytes sent so far against
				// the total.
				proc.UpdateProcess(total, sent);
			}
			if (updating(ret)) {
				req = new Request(CMD_UPDATE);
				req.put(CommEnum.UPDATESTATUS.END.toByte());
				r = updateStep(ret, req);
				// The end reply carries one more byte after the status and code; 0 means the
				// reader accepted the image.
				ret.bUpdateSucc = updating(ret) && r.nextByte() == 0;
			}
		} catch (java.io.IOException ex) {
			ret.commResult = COMMRET.OTHERERR;
		}
		return ret;
	}

	private static Response updateStep(UpdatePosResult ret, Request req) {
		Response r = Transport.send(req);
		ret.commResult = r.result();
		if (ret.isSucc()) {
			// Every update reply starts with a status byte and a two-character result code, read
			// here before any step-specific field.
			ret.resstatus = CommEnum.UPDATESTATUS.frombyte(r.nextByte());
			ret.rescode = CommEnum.UPDATERESCODE.fromString(r.nextString(2));
		}
		return r;
	}

	private static boolean updating(UpdatePosResult ret) {
		// An update goes on only while the exchange worked and the reader's code is SUCC.
		return ret.isSucc() && ret.rescode == CommEnum.UPDATERESCODE.SUCC;
	}

	static byte[] bcdAmount(long amount) {
		// Fills the decimal amount out to 12 characters with '0', then converts them with
		// Misc.asc2hex; StartEmv sends the result as six bytes.
		return Misc.asc2hex(Misc.fillstr(String.valueOf(amount), "0", 12, 0), 0, 12, 0);
	}

	static String text(byte[] data) {
		return Misc.BytesToStr(data);
	}

	/**
	 * Codes for the clock, the screen and the reader's keyed storage.
	 */
	private static final int CMD_SETDATETIME = 0x0401;
	private static final int CMD_SHOWTEXT = 0x0402;
	private static final int CMD_CLEARSCREEN = 0x0403;
	private static final int CMD_STOREADD = 0x0404;
	private static final int CMD_STOREGET = 0x0405;
	private static final int CMD_STOREREMOVE = 0x0406;

	/** Sets the reader's clock, datetime as yyyyMMddHHmmss. */
	public static CommResult SetDatetime(String datetime) {
		Request req = new Request(CMD_SETDATETIME);
		req.putVar(datetime);
		CommResult ret = new CommResult();
		ret.commResult = Transport.send(req).result();
		return ret;
	}

	/** Shows text (GBK) on one line of the reader's screen. */
	public static CommResult ShowText(int line, String text) {
		Request req = new Request(CMD_SHOWTEXT);
		req.put((byte) line);
		req.putVar(Misc.StrToBytes(text));
		CommResult ret = new CommResult();
		ret.commResult = Transport.send(req).result();
		return ret;
	}

	public static CommResult ClearScreen() {
		CommResult ret = new CommResult();
		ret.commResult = Transport.send(new Request(CMD_CLEARSCREEN)).result();
		return ret;
	}

	/** Keeps value on the reader under type and index, in place of what was kept there. */
	public static CommResult StoreAdd(int type, int index, byte[] value) {
		Request req = new Request(CMD_STOREADD);
		// type and index are put as ints; StoreGet and StoreRemove send them the same way to
		// address the same slot.
		req.put(type);
		req.put(index);
		req.putVar(value);
		CommResult ret = new CommResult();
		ret.commResult = Transport.send(req).result();
		return ret;
	}

	/** The value kept under type and index, or null when there is none. */
	public static byte[] StoreGet(int type, int index) {
		Request req = new Request(CMD_STOREGET);
		req.put(type);
		req.put(index);
		Response r = Transport.send(req);
		// Any result other than NOERROR gives null, not only a missing value.
		return r.result() == COMMRET.NOERROR ? r.nextVarBytes() : null;
	}

	/** Removes the value kept under type and index; false when there was none. */
	public static boolean StoreRemove(int type, int index) {
		Request req = new Request(CMD_STOREREMOVE);
		req.put(type);
		req.put(index);
		// A failed exchange also gives false, the same as a missing value.
		return Transport.send(req).result() == COMMRET.NOERROR;
	}
}
