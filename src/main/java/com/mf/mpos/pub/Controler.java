package com.mf.mpos.pub;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.util.Log;

import com.dorvafen.j.b;
import com.dorvafen.j.d;
import com.dorvafen.j.e;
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
	public static IControlerListener listener;
	/** Set by CancelComm; ends the exchange (or connect) waiting. The next exchange or connect clears it. */
	public static volatile boolean cancelled;
	public static boolean log;

	private static CommChannel channel;
	private static String address;
	private static Object session;

	public static void Init(Context context, CommEnum.CONNECTMODE mode, int manufacturerId) {
		Destory();
		s_nManufacturerID = manufacturerId;
		b.i = context;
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
		default:
			channel = new BluetoothCommChannel();
		}
		channel.init(context);
		b.channel = channel;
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
		if (session != null)
			disconnectPos();
		cancelled = false;
		b.pending = 0;
		ret.bConnected = channel.connect(addr);
		if (!ret.bConnected) {
			channel.stop();
			ret.commResult = COMMRET.CONNFAIL;
			return ret;
		}
		final Object link = new Object();
		session = link;
		address = addr;
		Thread watch = new Thread(new Runnable() {
			public void run() {
				while (link == session && channel.isConnected())
					Misc.Sleep(100);
				linkEnded(link);
			}
		}, "mpos-link");
		watch.setDaemon(true);
		watch.start();
		if (listener != null)
			listener.device_Plugin(addr);
		return ret;
	}

	/** Tells the listener once that the link of this session ended. */
	private static void linkEnded(Object link) {
		IControlerListener to = listener;
		synchronized (Controler.class) {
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
		Object link = session;
		channel.stop();
		linkEnded(link);
	}

	public static boolean posConnected() {
		return channel != null && channel.isConnected();
	}

	public static void Destory() {
		disconnectPos();
		if (channel != null)
			channel.close();
		channel = null;
		b.channel = null;
	}

	public static void stopSearchDev() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null)
			adapter.cancelDiscovery();
	}

	public static void CancelComm() {
		cancelled = true;
	}

	public static void ResetPos() {
		b.a(new e(CMD_RESET));
	}

	public static ReadPosInfoResult ReadPosInfo2() {
		ReadPosInfoResult ret = new ReadPosInfoResult();
		d r = b.a(new e(CMD_POSINFO));
		ret.commResult = r.c();
		if (ret.isSucc()) {
			ret.sn = text(r.f());
			byte status = r.e();
			for (CommEnum.POSSTATUS s : CommEnum.POSSTATUS.values())
				if (s.toByte() == status)
					ret.initStatus = s;
			ret.btype = r.e();
			ret.posVer = text(r.f());
			ret.dataVer = text(r.f());
			ret.model = text(r.f());
		}
		return ret;
	}

	public static GetCSwiperKsnResult GetCSwiperKsn() {
		GetCSwiperKsnResult ret = new GetCSwiperKsnResult();
		d r = b.a(new e(CMD_KSN));
		ret.commResult = r.c();
		if (ret.isSucc()) {
			ret.sn = text(r.f());
			ret.padid = text(r.f());
		}
		return ret;
	}

	public static GetDateTimeResult GetDatetime() {
		GetDateTimeResult ret = new GetDateTimeResult();
		d r = b.a(new e(CMD_DATETIME));
		ret.commResult = r.c();
		if (ret.isSucc())
			ret.datetime = r.b(14);
		return ret;
	}

	/** The default EMV tags asked for at the end of a card read. */
	public static List<byte[]> GetTags(CommEnum.TRANSTYPE type) {
		return Arrays.asList(EmvTagDef.EMV_TAG_9F26_IC_AC, EmvTagDef.EMV_TAG_9F27_IC_CID, EmvTagDef.EMV_TAG_9F10_IC_ISSAPPDATA,
				EmvTagDef.EMV_TAG_9F37_TM_UNPNUM, EmvTagDef.EMV_TAG_9F36_IC_ATC, EmvTagDef.EMV_TAG_95_TM_TVR,
				EmvTagDef.EMV_TAG_9A_TM_TRANSDATE, EmvTagDef.EMV_TAG_9C_TM_TRANSTYPE, EmvTagDef.EMV_TAG_9F02_TM_AUTHAMNTN,
				EmvTagDef.EMV_TAG_5F2A_TM_CURCODE, EmvTagDef.EMV_TAG_82_IC_AIP, EmvTagDef.EMV_TAG_9F1A_TM_CNTRYCODE,
				EmvTagDef.EMV_TAG_9F03_TM_OTHERAMNTN, EmvTagDef.EMV_TAG_9F33_TM_CAP, EmvTagDef.EMV_TAG_9F34_TM_CVMRESULT,
				EmvTagDef.EMV_TAG_9F35_TM_TERMTYPE, EmvTagDef.EMV_TAG_9F1E_TM_IFDSN, EmvTagDef.EMV_TAG_84_IC_DFNAME,
				EmvTagDef.EMV_TAG_9F09_TM_APPVERNO, EmvTagDef.EMV_TAG_9F41_TM_TRSEQCNTR);
	}

	public static ReadCardResult ReadCard(ReadCardParam param) {
		e req = new e(CMD_READCARD);
		param.setMessageSend(req);
		int wait = (param.getCardTimeout() & 0xFF) + (param.getPinTimeout() & 0xFF) + USER_MARGIN;
		ReadCardResult ret = new ReadCardResult();
		ret.loadFromMessageRecv(b.a(req, wait * 1000, param.getOnSteplistener()));
		return ret;
	}

	public static OpenCardReaderResult OpenCardReader(String title, long amount, int timeout,
			CommEnum.OPENCARDTYPE type, String extra) {
		e req = new e(CMD_OPENCARD);
		req.b(title);
		req.b(amount == 0 ? "" : String.valueOf(amount));
		req.a((byte) timeout);
		req.a(type.toByte());
		req.b(extra);
		d r = b.a(req, (timeout + USER_MARGIN) * 1000, null);
		OpenCardReaderResult ret = new OpenCardReaderResult();
		ret.commResult = r.c();
		if (ret.isSucc()) {
			ret.cardType = OpenCardReaderResult.toEnum(r.e());
			ret.cardMode = r.e();
			ret.cardData = r.f();
			ret.ats = r.f();
		}
		return ret;
	}

	public static ReadMagcardResult ReadMagcard(CommEnum.READCARDTRACK track, CommEnum.PANMASK mask) {
		e req = new e(CMD_READMAG);
		req.a(track.toByte());
		req.a(mask.toByte());
		d r = b.a(req);
		ReadMagcardResult ret = new ReadMagcardResult();
		ret.commResult = r.c();
		ret.panMask = mask;
		if (ret.isSucc()) {
			ret.readResult = r.e() == 0;
			ret.sPan = text(r.f());
			ret.sExpData = text(r.f());
			ret.serviceCode = r.f();
			ret.sTrack2 = text(r.f());
			ret.sTrack3 = text(r.f());
			ret.track2Len = ret.sTrack2.length();
			ret.track3Len = ret.sTrack3.length();
			ret.randomdata = r.f();
		}
		return ret;
	}

	public static StartEmvResult StartEmv(long amount, long otherAmount, CommEnum.TRANSTYPE type,
			CommEnum.ECASHPERMIT ecash, CommEnum.EMVEXECTYPE exec, CommEnum.FORCEONLINE online) {
		e req = new e(CMD_STARTEMV);
		req.b(bcdAmount(amount), 6);
		req.b(bcdAmount(otherAmount), 6);
		req.a(UpayPub.get_emv_trans_type(type));
		req.a(ecash.toByte());
		req.a(exec.toByte());
		req.a(online.toByte());
		d r = b.a(req);
		StartEmvResult ret = new StartEmvResult();
		ret.commResult = r.c();
		if (ret.isSucc())
			ret.execResult = CommEnum.STARTEMVRESULT.values()[r.e()];
		return ret;
	}

	public static GetEmvDataResult GetEmvData(CommEnum.TRANSTYPE type, boolean encrypt) {
		return GetEmvData(GetTags(type), encrypt);
	}

	public static GetEmvDataResult GetEmvData(List<byte[]> tags) {
		return GetEmvData(tags, false);
	}

	/** The IC card's values of the tags asked for, as TLV; encrypt asks for the sensitive ones enciphered. */
	public static GetEmvDataResult GetEmvData(List<byte[]> tags, boolean encrypt) {
		e req = new e(CMD_EMVDATA);
		req.a((byte) (encrypt ? 1 : 0));
		for (byte[] tag : tags)
			req.a(tag);
		d r = b.a(req);
		GetEmvDataResult ret = new GetEmvDataResult();
		ret.commResult = r.c();
		if (ret.isSucc()) {
			ret.tlvData = r.f();
			ret.nDatalen = ret.tlvData.length;
			ret.randomdata = r.f();
		}
		return ret;
	}

	public static GetEmvICDataResult GetEmvICData() {
		d r = b.a(new e(CMD_EMVICDATA));
		GetEmvICDataResult ret = new GetEmvICDataResult();
		ret.commResult = r.c();
		if (ret.isSucc()) {
			ret.PANSN_5F34 = r.f();
			ret.PAN_5A = r.f();
			ret.TRACK2EQUDATA_57 = r.f();
			ret.APPEXPIREDATE_5F24 = r.f();
			ret.random = r.f();
		}
		return ret;
	}

	/** Hands the host's answer (approved or not, and its TLV: 8A, 91, scripts) to the card. */
	public static EmvDealOnlineRspResult EmvDealOnlineRsp(boolean approved, byte[] tlv, int len) {
		e req = new e(CMD_ONLINERSP);
		req.a((byte) (approved ? 1 : 0));
		req.b(tlv == null ? new byte[0] : Arrays.copyOf(tlv, len));
		d r = b.a(req);
		EmvDealOnlineRspResult ret = new EmvDealOnlineRspResult();
		ret.commResult = r.c();
		if (ret.isSucc()) {
			byte res = r.e();
			ret.authResult = CommEnum.EMVDEALONLINERSP.FAIL;
			for (CommEnum.EMVDEALONLINERSP v : CommEnum.EMVDEALONLINERSP.values())
				if (v.toByte() == res)
					ret.authResult = v;
		}
		return ret;
	}

	public static void EndEmv() {
		b.a(new e(CMD_ENDEMV));
	}

	public static InputPinResult InputPin(byte maxLen, byte timeout, String pan) {
		e req = new e(CMD_INPUTPIN);
		req.a(maxLen);
		req.a(timeout);
		req.b(pan);
		d r = b.a(req, ((timeout & 0xFF) + USER_MARGIN) * 1000, null);
		InputPinResult ret = new InputPinResult();
		ret.commResult = r.c();
		if (ret.isSucc()) {
			byte key = r.e();
			for (CommEnum.POSKEYTYPE k : CommEnum.POSKEYTYPE.values())
				if (k.toByte() == key)
					ret.keyType = k;
			ret.pwdLen = r.e();
			ret.pinBlock = r.f();
			ret.pinKsn = r.f();
		}
		return ret;
	}

	/** The expiry date read, or else the four digits (YYMM) after track 2's separator. */
	public static String Track2Expiredate(String expData, String track2) {
		if (expData != null && expData.length() > 0)
			return expData;
		if (track2 == null)
			return "";
		int sep = track2.indexOf('=');
		if (sep < 0)
			sep = track2.toUpperCase().indexOf('D');
		return sep >= 0 && track2.length() >= sep + 5 ? track2.substring(sep + 1, sep + 5) : "";
	}

	public static LoadMainKeyResult LoadMainKey(CommEnum.MAINKEYENCRYPT encrypt, CommEnum.KEYINDEX index,
			CommEnum.MAINKEYTYPE type, byte[] key, byte[] key2, byte[] checkValue) {
		e req = new e(CMD_MAINKEY);
		req.a(encrypt.toByte());
		req.a(index.toByte());
		req.a(type.toByte());
		req.b(key);
		req.b(key2);
		req.b(checkValue);
		d r = b.a(req);
		LoadMainKeyResult ret = new LoadMainKeyResult();
		ret.commResult = r.c();
		if (ret.isSucc()) {
			ret.loadResult = r.e() == 0;
			ret.checkvalue = r.f();
		}
		return ret;
	}

	/**
	 * data, as the callers build it: the PIN key, the MAC key and, for DOUBLEMAG/SIGNALEMAG, the
	 * track key, each enciphered under the main key of index (16 bytes, 8 for SIGNALE/SIGNALEMAG)
	 * and followed by its 4-byte check value.
	 */
	public static LoadWorkKeyResult LoadWorkKey(CommEnum.KEYINDEX index, CommEnum.WORKKEYTYPE type, byte[] data, int len) {
		e req = new e(CMD_WORKKEY);
		req.a(index.toByte());
		req.a(type.toByte());
		req.b(Arrays.copyOf(data, len));
		return workKeyResult(b.a(req));
	}

	/** One working key, keyNo 1 PIN, 2 MAC, 3 track; key2 is its second half when given apart. */
	public static LoadWorkKeyResult LoadWorkKey2(CommEnum.KEYINDEX index, CommEnum.WORKKEYTYPE type, byte keyNo,
			byte[] key, byte[] key2, byte[] checkValue) {
		e req = new e(CMD_WORKKEY2);
		req.a(index.toByte());
		req.a(type.toByte());
		req.a(keyNo);
		req.b(key);
		req.b(key2);
		req.b(checkValue);
		return workKeyResult(b.a(req));
	}

	private static LoadWorkKeyResult workKeyResult(d r) {
		LoadWorkKeyResult ret = new LoadWorkKeyResult();
		ret.commResult = r.c();
		ret.loadResult = ret.isSucc() && r.e() == 0;
		return ret;
	}

	public static CalMacResult CalMac(CommEnum.MACALG alg, byte[] data, int len) {
		e req = new e(CMD_MAC);
		req.a(alg.toByte());
		req.b(Arrays.copyOf(data, len));
		d r = b.a(req);
		CalMacResult ret = new CalMacResult();
		ret.commResult = r.c();
		if (ret.isSucc()) {
			ret.macvalue = r.f();
			ret.macrandom = r.f();
		}
		return ret;
	}

	/** The AID list on the reader: data is one AID's parameters (TLV) to add or delete. */
	public static ICAidManageResult ICAidManage(CommEnum.ICAIDACTION action, byte[] data) {
		e req = new e(CMD_AID);
		req.a(action.toByte());
		req.b(data);
		d r = b.a(req);
		ICAidManageResult ret = new ICAidManageResult();
		ret.commResult = r.c();
		if (ret.isSucc())
			ret.data = r.f();
		return ret;
	}

	/** The CA public keys on the reader, as ICAidManage does for AIDs. */
	public static ICPublicKeyManageResult ICPublicKeyManage(CommEnum.ICPUBLICKEYACTION action, byte[] data) {
		e req = new e(CMD_CAPK);
		req.a(action.toByte());
		req.b(data);
		d r = b.a(req);
		ICPublicKeyManageResult ret = new ICPublicKeyManageResult();
		ret.commResult = r.c();
		if (ret.isSucc())
			ret.data = r.f();
		return ret;
	}

	public static GetTusnInfoResult GetTusnInfo(String pan) {
		e req = new e(CMD_TUSN);
		req.b(pan);
		GetTusnInfoResult ret = new GetTusnInfoResult();
		ret.loadFromMessageRecv(b.a(req));
		return ret;
	}

	/** Field 59's terminal information: TLV A2 holding the TUSN (01), random (02) and SN data (03). */
	public static String Get59dataPI(String pan) {
		GetTusnInfoResult tusn = GetTusnInfo(pan);
		if (!tusn.isSucc())
			return null;
		return MakeTlv.addTlv("A2", MakeTlv.addTlv("01", tusn.tusn, 3) + MakeTlv.addTlv("02", tusn.random, 3)
				+ MakeTlv.addTlv("03", tusn.sndata, 3), 3);
	}

	/** Keeps the transaction-info text on the reader. */
	public static SetDeviceParamsResult SetDeviceParams(String params) {
		e req = new e(CMD_SETPARAMS);
		req.b(params);
		d r = b.a(req);
		SetDeviceParamsResult ret = new SetDeviceParamsResult();
		ret.commResult = r.c();
		ret.bsucc = ret.isSucc() && r.e() == 0;
		return ret;
	}

	public static GetDeviceParamsResult GetDeviceParams() {
		d r = b.a(new e(CMD_GETPARAMS));
		GetDeviceParamsResult ret = new GetDeviceParamsResult();
		ret.commResult = r.c();
		if (ret.isSucc()) {
			ret.bsucc = r.e() == 0;
			ret.params = text(r.f());
		}
		return ret;
	}

	/** Shows a one-bit-a-pixel bitmap (rows of width pixels, eight to a byte) for some seconds. */
	public static CommResult ShowBitMap(int width, int seconds, byte[] bitmap) {
		e req = new e(CMD_BITMAP);
		req.a((short) width);
		req.a((byte) seconds);
		req.b(bitmap);
		CommResult ret = new CommResult();
		ret.commResult = b.a(req).c();
		return ret;
	}

	/** A QR code of text scaled to width pixels square, packed as ShowBitMap shows it. */
	public static byte[] createQRcodeImage(int width, String text) {
		try {
			BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, width);
			int row = (width + 7) / 8;
			byte[] bits = new byte[row * width];
			for (int y = 0; y < width; y++)
				for (int x = 0; x < width; x++)
					if (m.get(x, y))
						bits[y * row + x / 8] |= 0x80 >> (x % 8);
			return bits;
		} catch (Exception ex) {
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
		try {
			int total = proc.totalsize();
			byte[] piece = new byte[1024];
			e req = new e(CMD_UPDATE);
			req.a(CommEnum.UPDATESTATUS.BEGIN.toByte());
			req.a(total);
			d r = updateStep(ret, req);
			for (int sent = 0; updating(ret) && sent < total;) {
				int n = proc.read(piece, 0, Math.min(piece.length, total - sent));
				if (n <= 0)
					break;
				req = new e(CMD_UPDATE);
				req.a(CommEnum.UPDATESTATUS.UPDATEING.toByte());
				req.a(sent);
				req.b(Arrays.copyOf(piece, n));
				r = updateStep(ret, req);
				sent += n;
				proc.UpdateProcess(total, sent);
			}
			if (updating(ret)) {
				req = new e(CMD_UPDATE);
				req.a(CommEnum.UPDATESTATUS.END.toByte());
				r = updateStep(ret, req);
				ret.bUpdateSucc = updating(ret) && r.e() == 0;
			}
		} catch (java.io.IOException ex) {
			ret.commResult = COMMRET.OTHERERR;
		}
		return ret;
	}

	private static d updateStep(UpdatePosResult ret, e req) {
		d r = b.a(req);
		ret.commResult = r.c();
		if (ret.isSucc()) {
			ret.resstatus = CommEnum.UPDATESTATUS.frombyte(r.e());
			ret.rescode = CommEnum.UPDATERESCODE.fromString(r.b(2));
		}
		return r;
	}

	private static boolean updating(UpdatePosResult ret) {
		return ret.isSucc() && ret.rescode == CommEnum.UPDATERESCODE.SUCC;
	}

	static byte[] bcdAmount(long amount) {
		return Misc.asc2hex(Misc.fillstr(String.valueOf(amount), "0", 12, 0), 0, 12, 0);
	}

	static String text(byte[] data) {
		return Misc.BytesToStr(data);
	}

	private static final int CMD_SETDATETIME = 0x0401;
	private static final int CMD_SHOWTEXT = 0x0402;
	private static final int CMD_CLEARSCREEN = 0x0403;
	private static final int CMD_STOREADD = 0x0404;
	private static final int CMD_STOREGET = 0x0405;
	private static final int CMD_STOREREMOVE = 0x0406;

	/** Sets the reader's clock, datetime as yyyyMMddHHmmss. */
	public static CommResult SetDatetime(String datetime) {
		e req = new e(CMD_SETDATETIME);
		req.b(datetime);
		CommResult ret = new CommResult();
		ret.commResult = b.a(req).c();
		return ret;
	}

	/** Shows text (GBK) on one line of the reader's screen. */
	public static CommResult ShowText(int line, String text) {
		e req = new e(CMD_SHOWTEXT);
		req.a((byte) line);
		req.b(Misc.StrToBytes(text));
		CommResult ret = new CommResult();
		ret.commResult = b.a(req).c();
		return ret;
	}

	public static CommResult ClearScreen() {
		CommResult ret = new CommResult();
		ret.commResult = b.a(new e(CMD_CLEARSCREEN)).c();
		return ret;
	}

	/** Keeps value on the reader under type and index, in place of what was kept there. */
	public static CommResult StoreAdd(int type, int index, byte[] value) {
		e req = new e(CMD_STOREADD);
		req.a(type);
		req.a(index);
		req.b(value);
		CommResult ret = new CommResult();
		ret.commResult = b.a(req).c();
		return ret;
	}

	/** The value kept under type and index, or null when there is none. */
	public static byte[] StoreGet(int type, int index) {
		e req = new e(CMD_STOREGET);
		req.a(type);
		req.a(index);
		d r = b.a(req);
		return r.c() == COMMRET.NOERROR ? r.f() : null;
	}

	/** Removes the value kept under type and index; false when there was none. */
	public static boolean StoreRemove(int type, int index) {
		e req = new e(CMD_STOREREMOVE);
		req.a(type);
		req.a(index);
		return b.a(req).c() == COMMRET.NOERROR;
	}
}
