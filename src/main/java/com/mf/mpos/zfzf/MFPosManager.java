/*
 * Drives a Bluetooth card terminal through the static Controler API and reports every outcome
 * through a PosListener instead of return values. Each public PosApi method hands the work to a
 * LongTask method, which runs one blocking device exchange and either returns a value or reports a
 * numbered error through onError; the outer method then fires the matching success callback only
 * for a non-null, non-empty or true result. The listener is static and is replaced on each
 * sharedInstance call, so callbacks always go to the most recently supplied listener. readCard
 * caches the card number in span, which getCardNumber later reports, so a card must be read first.
 * A broadcast receiver registered in the constructor forwards discovered Bluetooth devices to the
 * main thread.
 */
package com.mf.mpos.zfzf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.CommEnum.COMMRET;
import com.mf.mpos.pub.CommEnum.EMVDEALONLINERSP;
import com.mf.mpos.pub.CommEnum.ICAIDACTION;
import com.mf.mpos.pub.CommEnum.ICPUBLICKEYACTION;
import com.mf.mpos.pub.CommEnum.MACALG;
import com.mf.mpos.pub.CommEnum.MAINKEYENCRYPT;
import com.mf.mpos.pub.CommEnum.MAINKEYTYPE;
import com.mf.mpos.pub.CommEnum.POSKEYTYPE;
import com.mf.mpos.pub.CommEnum.TRANSTYPE;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.Controler.IControlerListener;
import com.mf.mpos.pub.IUpdatePosProc;
import com.mf.mpos.pub.param.ReadCardParam;
import com.mf.mpos.pub.result.CalMacResult;
import com.mf.mpos.pub.result.EmvDealOnlineRspResult;
import com.mf.mpos.pub.result.GetDeviceParamsResult;
import com.mf.mpos.pub.result.GetTusnInfoResult;
import com.mf.mpos.pub.result.ICAidResult;
import com.mf.mpos.pub.result.ICPublicKeyResult;
import com.mf.mpos.pub.result.InputPinResult;
import com.mf.mpos.pub.result.LoadMainKeyResult;
import com.mf.mpos.pub.result.LoadWorkKeyResult;
import com.mf.mpos.pub.result.ReadCardResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;
import com.mf.mpos.pub.result.SetDeviceParamsResult;
import com.mf.mpos.pub.result.UpdatePosResult;
import com.mf.mpos.util.Misc;
import com.mf.mpos.yj.ApiExecutorService;
import com.dorvafen.api.PosApi;
import com.dorvafen.api.PosListener;
import com.dorvafen.model.CardInfo;
import com.dorvafen.model.DeviceInfo;
import com.dorvafen.model.IcWritebackRequest;
import com.dorvafen.model.KeyboardInputRequest;
import com.dorvafen.model.ReadCardRequest;
import com.dorvafen.protocol.CommandPacket;
import com.dorvafen.protocol.PacketTransport;
import com.dorvafen.protocol.ResponsePacket;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public class MFPosManager implements PosApi{

	/**
	 * Singleton slot filled on the first sharedInstance call; later calls return the same object
	 * built with the first context.
	 */
	public static MFPosManager pos = null;
	public static final String TAG = "MFPosManager";
	private Handler mainhandler = null;
	private BluetoothReceiver br;
	private final Context mcontext;
	/**
	 * Static, so it is shared by every instance; the constructor and each sharedInstance call
	 * overwrite it, and every callback reads it at the moment it fires.
	 */
	private static PosListener mlistener;
	private final ApiExecutorService apr;
	private final LongTask lt;

	/**
	 * Builds the manager only once; on later calls the context argument is ignored and only the
	 * listener is swapped.
	 */
	public static MFPosManager sharedInstance(Context context, PosListener listener)
	{
		if(pos == null)
		{
			pos = new MFPosManager(context,listener);
			
		}
		MFPosManager.mlistener = listener;
		return pos;
	}

	public MFPosManager(final Context context,final PosListener listener) {

		// Controler is initialised in Bluetooth mode before the receiver, handler and listener are
		// set up, so device calls are ready once construction returns.
		Controler.Init(context, CommEnum.CONNECTMODE.BLUETOOTH, 16);
		this.mcontext = context;
		MFPosManager.mlistener = listener;
		registerReceiver();
		// Main-looper handler that runs the onDeviceFound callbacks and the delayed stopScan on
		// the UI thread.
		mainhandler = new Handler(mcontext.getMainLooper());

		apr = new ApiExecutorService(new LongTask(), context);
		apr.handler = mainhandler;
		lt = new LongTask();

		// Plug-out goes to the latest listener, the one set last through sharedInstance.
		Controler.listener = new IControlerListener() {

			@Override
			public void device_Plugout(String address) {
				Log.i(TAG, "listener device_Plugout " + address);
				mlistener.onDisconnected();
			}

			@Override
			public void device_Plugin(String address) {
				Log.i(TAG, "listener device_Plugin " + address);

			}
		};
	}


	/**
	 * Holds the blocking device operations; each returns null, false or "" on failure after
	 * reporting an error code, so the outer methods only need to handle success.
	 */
	private class LongTask {

		/**
		 * Calls onError directly on whatever thread the operation runs on, not through the main
		 * handler.
		 */
		public void postonReceiveErrorCode(int code, String message) {

			mlistener.onError(code, message);
		}

		
		public void connectBluetoothDevice(String address)
		{
			// Discovery is cancelled before connecting.
			stopScan();
			Controler.connectPos(address);
		}

		public void disconnectDevice()
		{
			Controler.disconnectPos();
		}


		public DeviceInfo getDeviceInfo()
		{
			ReadPosInfoResult infores = Controler.ReadPosInfo2();
			if(infores.commResult == CommEnum.COMMRET.NOERROR)
			{
				DeviceInfo ret = new DeviceInfo();
				ret.setStatus(0);
				ret.setSerialNumber(infores.sn);
				// The battery level is the raw btype value widened to float.
				ret.setBatteryLevel((float) infores.btype);
				ret.setFirmwareVersion(infores.posVer);
				return ret;
			}else{
				// A null return makes the outer getDeviceInfo skip onDeviceInfo.
				postonReceiveErrorCode(5, "Error getting device information");
				return null;
			}
		}


		/**
		 * Uses the provider's default "RSA" transformation; any failure is printed and turns into
		 * a null result.
		 */
		public byte[] encryptData(byte[] data, PublicKey key) {
			try {

				Cipher cipher = Cipher.getInstance("RSA");
				cipher.init(Cipher.ENCRYPT_MODE, key);
				return cipher.doFinal(data);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		/**
		 * Builds an RSA public key from a hex modulus and the fixed exponent 0x010001 (65537);
		 * BigInteger reads the hex text as a non-negative number.
		 */
		public PublicKey getPublicKey(String modulus)
				throws NoSuchAlgorithmException, InvalidKeySpecException {

			String PUBLIC_KEY_EXPONENT = "010001";
			BigInteger intPulicKeyModulus = new BigInteger(modulus,
					16);
			BigInteger intPulicKeyExponent = new BigInteger(
					PUBLIC_KEY_EXPONENT, 16);

			RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(
					intPulicKeyModulus, intPulicKeyExponent);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			return keyFactory.generatePublic(publicKeySpec);
		}

		public String getTransportSessionKey(String pubkeyHex)
		{
			try{
				// The hex text is turned into raw bytes before being appended to the command
				// packet.
				byte[] pubkey = Misc.asc2hex(pubkeyHex);
				Misc.traceHex(TAG, "pubkey", pubkey);

				CommandPacket mgreq = new CommandPacket(0x9014);
				mgreq.appendData(pubkey);

				ResponsePacket mgres = PacketTransport.send(mgreq);
				COMMRET comRes = mgres.getCommResult();
				if (comRes == COMMRET.NOERROR) {
					// The 4-byte field is read first but placed last: the returned hex text is the
					// 128-byte block (256 chars) followed by the 4-byte block (8 chars), 264 chars
					// in total.
					byte[] mgdata = mgres.readBytes(4);
					byte[] seckeydata = mgres.readBytes(128);
					return Misc.hex2asc(seckeydata) + Misc.hex2asc(mgdata);
				} else {
					postonReceiveErrorCode(14, comRes.toDisplayName());
				}
			}catch(Exception e)
			{
				postonReceiveErrorCode(6, e.getMessage());
			}
			// An empty string marks failure; the outer method fires onTransportSessionKey only for
			// a non-empty result.
			return "";
		}

		public CardInfo readCard(ReadCardRequest req)
		{

			ReadCardParam par = new ReadCardParam();
			// The card read is started with PIN entry turned off.
			par.setPinInput((byte) 0);
			// Type 0 gives name "consumption" and FUNC_SALE, type 1 gives "Get card number" and
			// FUNC_BALANCE; any other type leaves the name unset and also maps to FUNC_BALANCE.
			if (req.getTransactionType() == 1) {
				par.setTransName("Get card number");
			} else if (req.getTransactionType() == 0) {
				par.setTransName("consumption");
			}

			par.setCardTimeout((byte) req.getTimeout());// 设置读取超时时间
			// A null or non-numeric amount string throws NumberFormatException, which is not
			// caught here or in the outer readCard.
			par.setAmount(Long.parseLong(req.getAmount()));
			par.setAllowfallback(req.getAllowFallback());// 是否允许降级
			par.setTransType((req.getTransactionType() == 0) ? TRANSTYPE.FUNC_SALE : TRANSTYPE.FUNC_BALANCE);

			ReadCardResult res = Controler.ReadCard(par);

			if (res.isSucc()) {

				// Cached for getCardNumber, which reports this value without touching the device.
				span = res.pan;

				CardInfo car = new CardInfo();

				car.setPan(res.pan);
				// Device card types 1, 2 and 3 become 0, 1 and 2; any other value is passed
				// through unchanged.
				if (res.cardType == 1) {
					car.setCardType(0);
				} else if (res.cardType == 2) {
					car.setCardType(1);
				} else if (res.cardType == 3) {
					car.setCardType(2);
				} else {
					car.setCardType(res.cardType);
				}

				car.setTrack1("");

				// Pads an odd-length track with "F" to an even number of hex digits, e.g. 37
				// digits become 38; padding happens only when both the reported length and the
				// string length are odd.
				if (res.track2Len % 2 == 1 && res.track2.length() % 2 == 1) {
					res.track2 = res.track2 + "F";
				}
				if (res.track3Len % 2 == 1 && res.track3.length() % 2 == 1) {
					res.track3 = res.track3 + "F";
				}

				car.setTrack2(res.track2);
				if (res.track3 == null) {
					car.setTrack3("");
				} else {
					car.setTrack3(res.track3);
				}
				car.setExpiryDate(res.expData);

				car.setPinBlock(res.pinblock);
				car.setPanSequenceNumber(res.pansn);
				car.setIcData(res.icData);

				// A second device call fetches TUSN data for the PAN just read; the TUSN type is
				// always set to "03".
				GetTusnInfoResult info = Controler.GetTusnInfo(res.pan);
				car.setTusn(info.tusn);
				car.setSnData(info.sndata);
				car.setRandom(info.random);
				car.setTusnType("03");
			
				return car;

			}
			else{
				// A communication failure reports 11 "Swipe error"; otherwise cardType gives the
				// reason: 0 cancel (13), 5 timeout (11), 6 read failure (11). Any other cardType
				// reports nothing but still returns null.
				if (!res.commResult.equals(COMMRET.NOERROR)) {

					postonReceiveErrorCode(11, "Swipe error");
				} else {

					switch (res.cardType) {

						case 0:
							postonReceiveErrorCode(13, "Cancel card reading");
							break;
						case 5:
							postonReceiveErrorCode(11, "Card timeout");
							break;
						case 6:
							postonReceiveErrorCode(11, "Card reading failed");
							break;
					}

				}
			}
			return null;
		}

		public Boolean addAid(String aid)
		{

			// The hex text AID is converted to bytes and sent as an ADD action; any non-NOERROR
			// result reports code 9 and returns false.
			byte[] icaid = Misc.asc2hex(aid, aid.length(), 0);
			ICAidResult icret = Controler.ICAidManage(ICAIDACTION.ADD, icaid);
			if (icret.commResult.equals(COMMRET.NOERROR)) {
				return true;
			} else {
				postonReceiveErrorCode(9, icret.commResult.toDisplayName());
				return false;
			}
		}

		public Boolean addRid(String rid)
		{
			byte[] icpublickey = Misc.asc2hex(rid, rid.length(), 0);
			ICPublicKeyResult icpubkeyres = Controler.ICPublicKeyManage(
					ICPUBLICKEYACTION.ADD, icpublickey);
			if (icpubkeyres.commResult.equals(COMMRET.NOERROR)) {
				return true;
			} else {
				postonReceiveErrorCode(10, icpubkeyres.commResult.toDisplayName());
				return false;
			}
		}

		public Boolean updateMasterKey(String clearmasterkey)
		{
			// Slices the hex text at offsets 0, 16 and 32 with lengths 16, 16 and 8 into two key
			// halves and a check value, loaded as a double-length key at index 0 under KEK
			// encryption.
			byte[] skey1 = Misc.asc2hex(clearmasterkey, 0, 16, 0);
			byte[] skey2 = Misc.asc2hex(clearmasterkey, 16, 16, 0);
			byte[] skcv = Misc.asc2hex(clearmasterkey, 32, 8, 0);
			LoadMainKeyResult res = Controler.LoadMainKey(
					MAINKEYENCRYPT.KEK,
					CommEnum.KEYINDEX.INDEX0, MAINKEYTYPE.DOUBLE, skey1, skey2,
					skcv);
			if (res.commResult.equals(COMMRET.NOERROR)) {
				// Success needs both a clean exchange and loadResult true; both failure paths
				// report code 7.
				if (res.loadResult) {
					return true;
				}else{
					postonReceiveErrorCode(7, "Update master key error");
				}
			} else {
				postonReceiveErrorCode(7, res.commResult.toDisplayName());
			}
			return false;
		}

		/**
		 * Accepts total lengths 64, 80, 104 and 120: 64 reads pin at 40 and mac at 56; 80 reads
		 * pin at 40, skips to 72 and reads mac there; 104 and 120 add a 40-char mag part at 64 and
		 * 80 respectively. Other lengths leave pinkey and mackey null.
		 */
		public Boolean updateWorkingKey(String clearworkingkey)
		{

			final int klen = clearworkingkey.length();
			int pos=0;
			Log.w(TAG, "updateWorkingKey: klen="+ klen);

			byte[] mainkey = Misc.asc2hex(clearworkingkey, pos, 40, 0);
			pos+=40;

			byte[] pinkey=null;
			byte[] mackey=null;
			byte[] magkey=null;

			if (klen == 64||klen==104)
			{//3des pinkey+mackey
				pinkey = Misc.asc2hex(clearworkingkey, pos, 16, 0);
				pos+=16;
				mackey = Misc.asc2hex(clearworkingkey, pos, 8, 0);
				pos+=8;

			}
			if(klen==80||klen==120)
			{//3des pinkey+mackey+8(0)
				pinkey = Misc.asc2hex(clearworkingkey, pos, 16, 0);
				pos+=32;
				mackey = Misc.asc2hex(clearworkingkey, pos, 8, 0);
				pos+=8;

			}
			if(klen==120||klen==104)
			{//3des pinkey+mackey+(8*n)0+magkey
				magkey = Misc.asc2hex(clearworkingkey, pos, 40, 0);
				pos+=40;
			}
			CommEnum.WORKKEYTYPE type = CommEnum.WORKKEYTYPE.DOUBLE;
			// The buffer is 40 bytes for DOUBLE, or 60 bytes with the type switched to DOUBLEMAG
			// when a mag part was parsed.
			byte[] workinkey = new byte[40];
			if(magkey!=null)
			{
				type  =CommEnum.WORKKEYTYPE.DOUBLEMAG;
				workinkey=new byte[40+20];
			}
			//pin 在前， mac在后
			Misc.memcpy(workinkey, 0, mainkey, 0, 20);
			// Layout after the 20 bytes from the first part: the first 8 pin bytes fill 20–27 and
			// again 28–35, 4 mac bytes fill 36–39, and mag bytes fill 40–59.
			Misc.memcpy(workinkey, 20, pinkey, 0, 8);
			Misc.memcpy(workinkey, 28, pinkey, 0, 8);
			Misc.memcpy(workinkey, 36, mackey, 0, 4);
			if(magkey!=null)
			{
				Misc.memcpy(workinkey, 40, magkey, 0, 20);
			}
			LoadWorkKeyResult res = Controler.LoadWorkKey(
					CommEnum.KEYINDEX.INDEX0,type,
					workinkey, workinkey.length);
			if (res.commResult.equals(COMMRET.NOERROR)) {
				if (res.loadResult) {
					return true;
				}
				else
				{
					postonReceiveErrorCode(8, "Update work key error");
				}
			} else {
				postonReceiveErrorCode(8, res.commResult.toDisplayName());
			}
			return false;
		}

		public Boolean icCardWriteback(IcWritebackRequest req)
		{
			String iscwc = req.getIcData();
			byte[] iscwcb = Misc.asc2hex(iscwc, iscwc.length(), 0);
			// The approval flag passed to the device is true only when the response code is
			// exactly "00"; the hex IC data goes as bytes with its byte length.
			EmvDealOnlineRspResult res = Controler.EmvDealOnlineRsp(req.getResponseCode()
					.equals("00"), iscwcb, iscwcb.length);
			if (res.commResult.equals(COMMRET.NOERROR)) {
				// Success needs both a clean exchange and authResult SUCC; both failure paths
				// report code 16.
				if (res.authResult.equals(EMVDEALONLINERSP.SUCC)) {
					return true;
				} else {
					postonReceiveErrorCode(16, "Write back IC card information error");
				}
			} else {
				postonReceiveErrorCode(16, res.commResult.toDisplayName());
			}
			return false;
		}

		public String calculateMac(String data)
		{
			byte[] rawdata = Misc.asc2hex(data, data.length(), 0);
			// The hex text is converted to bytes and MACed with the ENCRYPTION_MAC_UPAY algorithm;
			// the MAC comes back as hex text, or null after error 18.
			CalMacResult macres = Controler.CalMac(MACALG.ENCRYPTION_MAC_UPAY,
					rawdata, rawdata.length);
			if (macres.commResult.equals(COMMRET.NOERROR)) {
				return Misc.hex2asc(macres.macvalue);
			} else {
				postonReceiveErrorCode(18, macres.commResult.toDisplayName());
			}
			return null;
		}

		public Boolean generateQRCode(int id,String qrcode)
		{
			// The QR image is rendered and sent at a fixed width of 56; the int from the outer
			// generateQRCode is passed through as ShowBitMap's second argument.
			int w =56;
			if(Controler.ShowBitMap(w, id, Controler.createQRcodeImage(w, qrcode)).commResult.equals(COMMRET.NOERROR))
			{
				return true;
			}else{
				postonReceiveErrorCode(20, "Generate QR code failed");
				return false;
			}
		}

		/**
		 * Adapts an InputStream to IUpdatePosProc: UpdatePos asks for the total size, pulls chunks
		 * through read and reports progress back through UpdateProcess.
		 */
		public class UpdatePosProc implements IUpdatePosProc {

			InputStream fs;

			public UpdatePosProc(InputStream fs) {
				this.fs = fs;
			}

			@Override
			public void UpdateProcess(int totalsize, int progress) {

				// Progress is a fraction, not a percentage; e.g. 5120 of 20480 bytes gives 0.25.
				float per = (float) progress / (float) totalsize;
				mlistener.onFirmwareUpdateProgress(per);
			}

			@Override
			public int totalsize() throws IOException {

				// The stream's available() count is used as the full firmware size.
				return fs.available();
			}

			@Override
			public int read(byte[] buffer, int offset, int maxCount) throws IOException {

				return fs.read(buffer, offset, maxCount);
			}

		}

		public Boolean updateFirmware(String filename)
		{
			// If opening fails, fs stays null and code 19 is reported; the available() result here
			// is discarded.
			FileInputStream fs = null;
			try {
				fs = new FileInputStream(filename);
				fs.available();
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (fs == null) {
				postonReceiveErrorCode(19, "File failed to open:" + filename);
				return false;
			} else {
				UpdatePosResult res = Controler.UpdatePos(new UpdatePosProc(fs));
				try {
					// The stream is closed once UpdatePos returns, whatever the result.
					fs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (res.isComplete()) {
					return true;
				}	else{
					postonReceiveErrorCode(19, res.getErrorMsg());
					return false;
				}
			}
		}

		public Boolean getCurrentBatteryStatus()
		{
			ReadPosInfoResult infores = Controler.ReadPosInfo2();
			// Returns true only when btype is above 2, e.g. 3 gives true and 2 gives false; the
			// exchange result is not checked.
			return infores.btype > 2;
		}

		public String getInputInfoFromKB(KeyboardInputRequest req)
		{

			// Input type 1 reads a PIN, type 0 reads an amount; any other type returns "" with no
			// callback.
			if (req.getInputType()== 1) {
				InputPinResult res = Controler.InputPin((byte) 12, (byte) req.getTimeout(), req.getPinInputOption());	

				if (res.keyType == POSKEYTYPE.OK) {

					// An OK key with zero digits entered returns sixteen "F" characters instead of
					// a device PIN block.
					if (res.pwdLen == 0)
					{
						return "FFFFFFFFFFFFFFFF";
					}
					else{
					return Misc.hex2asc(res.pinBlock);
					}
				} else if (res.keyType == POSKEYTYPE.TIMEOUT) {
					postonReceiveErrorCode(14, "Enter password timeout");
				} else if (res.keyType == POSKEYTYPE.CANCEL) {
					postonReceiveErrorCode(14, "Cancel password entry");
				}

			} else if (req.getInputType() == 0) {

				CommandPacket mreq = new CommandPacket(0x800D);
				mreq.appendByte((byte) req.getTimeout());
				mreq.appendString("Please enter the amount");
				// Waits ten seconds longer than the device-side timeout, e.g. a timeout of 30
				// gives 40000 ms.
				ResponsePacket ores = PacketTransport.sendWithTimeout(mreq,
						(req.getTimeout() + 10) * 1000);
				COMMRET comRes = ores.getCommResult();
				if (comRes == COMMRET.NOERROR) {
					// Status 0 is followed by 12 bytes decoded with the platform default charset;
					// 1 and 2 report cancel and timeout; any other status returns "" silently.
					byte mstatu = ores.readByte();

					if (mstatu == 0) {

						byte[] mdata = ores.readBytes(12);
						return new String(mdata);

					} else if (mstatu == 1) {

						postonReceiveErrorCode(14, "Cancel entry amount");

					} else if (mstatu == 2) {
						postonReceiveErrorCode(14, "Entering amount timed out");
					}
				} else {
					postonReceiveErrorCode(14, comRes.toDisplayName());
				}
			}

			return "";
		}

		public Boolean setTransactionInfo(String tranType)
		{
			// Unlike most operations, the success callback is fired here inside LongTask, so the
			// outer setTransactionInfo ignores the return value.
			SetDeviceParamsResult result =Controler.SetDeviceParams(tranType);
			if(result.commResult==COMMRET.NOERROR){
				if (result.bsucc){
					mlistener.onTransactionInfoSet();
					return true;

				}else{
					postonReceiveErrorCode(21, "Error storing transaction data");
				}
			}else{

				postonReceiveErrorCode(21, result.commResult.toDisplayName());
			}
			return false;
		}

		public String getTransactionInfo()
		{
			GetDeviceParamsResult result = Controler.GetDeviceParams();
			if(result.commResult == COMMRET.NOERROR)
			{
				if(result.bsucc)
				{
					// Fires onTransactionInfo here as well as returning the params, so the outer
					// method only triggers the call.
					mlistener.onTransactionInfo(result.params);
					return result.params;
				}
				else
				{
					postonReceiveErrorCode(22, "Error storing transaction data");
				}
			}
			else
			{
				postonReceiveErrorCode(22, result.commResult.toDisplayName());
			}
			return null;
		}


	}


	/**
	 * Starts empty, so getCardNumber before any successful readCard reports "".
	 */
	private String span="";
	private void showmsg(String msg) {


		Log.v("MFPosManager", msg);

	}



	/**
	 * Registered on the application context for ACTION_FOUND and ACL_DISCONNECTED; any failure is
	 * only printed.
	 */
	private void registerReceiver() {
		try {
			br = new BluetoothReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			mcontext.getApplicationContext().registerReceiver(br, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Undoes registerReceiver; an exception, such as the receiver not being registered, is printed
	 * and swallowed.
	 */
	void unregisterReceiver() {
		try {
			mcontext.getApplicationContext().unregisterReceiver(br);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	class BluetoothReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			try {

				// Only discovery results are forwarded, each posted to the main thread as
				// onDeviceFound.
				if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
					final BluetoothDevice btDevice = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					if (btDevice != null) {
						showmsg("Find Bluetooth device " + btDevice.getName()
								+ " " + btDevice.getAddress());
						mainhandler.post(new Runnable() {
							@Override
							public void run() {
								mlistener.onDeviceFound(btDevice);
							}
						});
					}
				}
				else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Enables the adapter if it is off, drops any terminal connection, restarts discovery and
	 * schedules stopScan after timelimit seconds, e.g. 12 gives 12000 ms.
	 */
	@Override
	public void scanBlueDevice(final int timelimit) {


		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (!adapter.isEnabled()) {
			adapter.enable();
		}
		Controler.disconnectPos();
		showmsg("Searching for devices.");
		adapter.cancelDiscovery();
		adapter.startDiscovery();

		mainhandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				stopScan();
			}
		}, timelimit * 1000);

	}



	@Override
	public void stopScan() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		adapter.cancelDiscovery();
	}

	/**
	 * Connection is checked right after connectPos returns: onConnected if the terminal reports
	 * connected, otherwise onError code 2.
	 */
	@Override
	public void connectBluetoothDevice(String address) {

		lt.connectBluetoothDevice(address);

		if (Controler.posConnected()) {

			mlistener.onConnected();

		} else {

			mlistener.onError(2, "Connected device error");
		}

	}

	@Override
	public boolean isConnected() {
		return Controler.posConnected();

	}

	/**
	 * onDisconnected fires whether or not a terminal was connected.
	 */
	@Override
	public void disconnectDevice()
	{
		lt.disconnectDevice();
		mlistener.onDisconnected();
	}

	@Override
	public void getDeviceInfo()
	{
		DeviceInfo res = lt.getDeviceInfo();
		if(res!=null)mlistener.onDeviceInfo(res);
	}


	@Override
	public void getTransportSessionKey(String pubkeyHex)
	{
		String res = lt.getTransportSessionKey(pubkeyHex);
		if(res.length()>0)mlistener.onTransportSessionKey(res);

	}

	@Override
	public void updateMasterKey(String clearmasterkey)
	{
		if(lt.updateMasterKey(clearmasterkey)) mlistener.onMasterKeyUpdated();
	}

	@Override
	public void updateWorkingKey(String clearworkingkey)
	{
		if(lt.updateWorkingKey(clearworkingkey))mlistener.onWorkingKeyUpdated();
	}


	@Override
	public void addAid(String aid)
	{
		if(lt.addAid(aid))mlistener.onAidAdded();
	}
	@Override
	public void addRid(String rid)
	{
		if(lt.addRid(rid))mlistener.onRidAdded();
	}

	/**
	 * The cardtype argument is not used; this reports the PAN cached by the last successful
	 * readCard.
	 */
	@Override
	public void getCardNumber(int cardtype) {

		mlistener.onCardNumber(span);
	}
	@Override
	public void getCurrentBatteryStatus() {
		boolean res = lt.getCurrentBatteryStatus();
		mlistener.onBatteryStatus(res);
	}

	@Override
	public void readCard(ReadCardRequest req) {
		CardInfo res = lt.readCard(req);
		if(res!=null)mlistener.onCardRead(res);
	}

	@Override
	public void getInputInfoFromKB(KeyboardInputRequest req)
	{
		String res = lt.getInputInfoFromKB(req);
		// Both null and empty results suppress the callback, since failed branches return "".
		if(res!=null && res.length()>0)mlistener.onKeyboardInput(res);
	}


	@Override
	public void icCardWriteback(IcWritebackRequest req)
	{
		boolean res = lt.icCardWriteback(req);
		// onIcCardWriteback is only ever called with true; failures arrive as onError code 16.
		if(res)mlistener.onIcCardWriteback(res);
	}


	/**
	 * Cancels the running exchange and then reports onTradeCancelled without checking the result.
	 */
	@Override
	public void cancelTrade() {

		Controler.CancelComm();
		mlistener.onTradeCancelled();
	}

	@Override
	public void calculateMac(String macdata)
	{
		String res = lt.calculateMac(macdata);
		if(res!=null)mlistener.onMacCalculated(res);
	}

	@Override
	public void updateFirmware(String filename)
	{
		if(lt.updateFirmware(filename)) mlistener.onFirmwareUpdated();
	}

	@Override
	public void displayTextOnScreen(int font, String displaytext) {


	}
	@Override
	public void generateQRCode(int delayinseconds,String qrcodestring)
	{
		if(lt.generateQRCode(delayinseconds, qrcodestring))mlistener.onQRCodeGenerated();
	}

	@Override
	public void setTransactionInfo(String transactionInfo)
	{
		lt.setTransactionInfo(transactionInfo);
	}

	@Override
	public void getTransactionInfo()
	{
		lt.getTransactionInfo();
	}

}
