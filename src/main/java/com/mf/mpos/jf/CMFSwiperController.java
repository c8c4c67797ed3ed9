/*
 * Adapts the Controler reader API and raw Transport command frames into callbacks on a
 * CMFSwiperStateChangedListener. The constructor installs plug and unplug handlers on the static
 * Controler.listener. A connect call then stores the device info in result, and setAmount stores
 * the transaction fields. startCSwiper uses that stored version to pick one of two card-reading
 * flows, and each flow ends in onDecodeCompleted or onError. For IC cards, sendOnlineProcessResult
 * later hands the host's reply to Controler.EmvDealOnlineRsp and reports the outcome through
 * onICResponse.
 */
package com.mf.mpos.jf;

import static com.mf.mpos.pub.EmvTagDef.*;

import android.content.Context;
import android.util.Log;

import com.mf.mpos.pub.CommEnum.COMMRET;
import com.mf.mpos.pub.CommEnum.ECASHPERMIT;
import com.mf.mpos.pub.CommEnum.EMVDEALONLINERSP;
import com.mf.mpos.pub.CommEnum.EMVEXECTYPE;
import com.mf.mpos.pub.CommEnum.FORCEONLINE;
import com.mf.mpos.pub.CommEnum.MACALG;
import com.mf.mpos.pub.CommEnum.OPENCARDTYPE;
import com.mf.mpos.pub.CommEnum.STARTEMVRESULT;
import com.mf.mpos.pub.CommEnum.SWIPECARDTYPE;
import com.mf.mpos.pub.CommEnum.TRANSTYPE;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.Controler.IControlerListener;
import com.mf.mpos.pub.param.ReadCardParam;
import com.mf.mpos.pub.result.CalMacResult;
import com.mf.mpos.pub.result.EmvDealOnlineRspResult;
import com.mf.mpos.pub.result.OpenCardReaderResult;
import com.mf.mpos.pub.result.ReadCardResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;
import com.mf.mpos.pub.result.StartEmvResult;
import com.mf.mpos.util.Misc;
import com.dorvafen.j.Request;
import com.dorvafen.j.Response;
import com.dorvafen.j.Transport;

import java.util.ArrayList;
import java.util.List;

public class CMFSwiperController {

	private String TAG = "CMFSwiperController";
	private Context cxt;
	private long amount;
	private String amountDescribe;
	private String currencyCode;
	private TRANSTYPE transactionType;
	private CMFSwiperStateChangedListener listener;
	/**
	 * Device info from ReadPosInfo2, assigned only when connectBluetoothDevice finds the device
	 * connected; a failed connect leaves any earlier value in place.
	 */
	ReadPosInfoResult result;

	public CMFSwiperController(Context context, CMFSwiperStateChangedListener listener) {
		this.listener = listener;
		this.cxt = context;

		IControlerListener iControlerListener = new IControlerListener() {

			@Override
			public void device_Plugout(String address) {
				Log.i(TAG, "listener device_Plugout " + address);
				CMFSwiperController.this.listener.onDeviceUnplugged();
			}

			@Override
			public void device_Plugin(String address) {
				Log.i(TAG, "listener device_Plugin " + address);
				CMFSwiperController.this.listener.onDevicePlugged();
			}

		};
		// Controler.listener is static, so this replaces any earlier handler and only the most
		// recently constructed controller receives plug events.
		Controler.listener = iControlerListener;
		
	}

	public void restartCSwiper() {
		Controler.ResetPos();
	}

	public void stopCSwiper() {
		Controler.CancelComm();
	}

	/**
	 * Sends command 0x8007 and joins a 20-character and a 16-character string into a 36-character
	 * KSN, the same length the swipe flows read. Success goes to onGetKsnCompleted; a
	 * communication error goes to onError with code 1 and the method returns an empty string.
	 */
	public String getCSwiperKsn() {
		String ksn = "";
		Request request = new Request(0x8007);
		Response response = Transport.send(request);
		COMMRET apduret = response.result();
		if (apduret == COMMRET.NOERROR) {
			ksn = response.nextString(20) + response.nextString(16);
			listener.onGetKsnCompleted(ksn);
		} else {
			listener.onError(1, apduret.toDisplayName());
		}
		return ksn;
	}

	/**
	 * Long.parseLong runs before any assignment, so a non-numeric amount throws
	 * NumberFormatException and leaves all four fields at their previous values.
	 */
	public void setAmount(String amount, String amountDescribe,
			String currencyCode, TRANSTYPE transactionType) {
		this.amount = Long.parseLong(amount);
		this.amountDescribe = amountDescribe;
		this.currencyCode = currencyCode;
		this.transactionType = transactionType;
	}

	public void startCSwiper(int timeout, byte[] lsh, byte[] fillGrid,
			int merchantID) {
		Misc.traceHex(TAG, "startCSwiper", lsh);
		// Requires a prior successful connectBluetoothDevice or connectCSwiper, which store the pos info read here.
		// Readers whose version starts with "M60M-READER" use ReadCard; all others use the
		// open-card command flow.
		if (!result.posVer.startsWith("M60M-READER")) {
			startCSwiper_shoushua(timeout, lsh, fillGrid, merchantID);
		} else {
			startCSwiper_mpos(timeout, lsh, fillGrid, merchantID);
		}
	}

	/**
	 * Builds the EMV tag list that ReadCard returns in icData for the ReadCard flow; entries are
	 * EmvTagDef constants, passed to setTags in this order.
	 */
	private List<byte[]> gettags() {

		List<byte[]> tags = new ArrayList<byte[]>();
		tags.add(EMV_TAG_9F06_TM_AID);
		tags.add(EMV_TAG_9F26_IC_AC);
		tags.add(EMV_TAG_9F27_IC_CID);
		tags.add(EMV_TAG_9F10_IC_ISSAPPDATA);
		tags.add(EMV_TAG_9F37_TM_UNPNUM);
		tags.add(EMV_TAG_9F36_IC_ATC);
		tags.add(EMV_TAG_95_TM_TVR);
		tags.add(EMV_TAG_9A_TM_TRANSDATE);
		tags.add(EMV_TAG_9C_TM_TRANSTYPE);
		tags.add(EMV_TAG_9F02_TM_AUTHAMNTN);
		tags.add(EMV_TAG_5F2A_TM_CURCODE);
		tags.add(EMV_TAG_82_IC_AIP);
		tags.add(EMV_TAG_9F1A_TM_CNTRYCODE);
		tags.add(EMV_TAG_9F03_TM_OTHERAMNTN);
		tags.add(EMV_TAG_9F33_TM_CAP);
		tags.add(EMV_TAG_9F74_IC_EC_IAC);
		tags.add(EMV_TAG_9F34_TM_CVMRESULT);
		tags.add(EMV_TAG_9F35_TM_TERMTYPE);
		tags.add(EMV_TAG_9F1E_TM_IFDSN);
		tags.add(EMV_TAG_84_IC_DFNAME);
		tags.add(EMV_TAG_9F09_TM_APPVERNO);
		tags.add(EMV_TAG_9F41_TM_TRSEQCNTR);
		tags.add(EMV_TAG_9F63_TM_BIN);
		tags.add(EMV_TAG_5F34_IC_PANSN);
		tags.add(EMV_TAG_5A_IC_PAN);
		tags.add(EMV_TAG_57_IC_TRACK2EQUDATA);
		tags.add(EMV_TAG_5F24_IC_APPEXPIREDATE);
		tags.add(EMV_TAG_9F21_TM_TRANSTIME);
		tags.add(EMV_TAG_9F40_TM_CAP_AD);
		tags.add(EMV_TAG_9B_TM_TSI);
		tags.add(EMV_TAG_9F12_IC_APNAME);
		tags.add(EMV_TAG_50_IC_APPLABEL);
		tags.add(EMV_TAG_9F39_TM_POSENTMODE);
		return tags;
	}

	/**
	 * Blocks in Controler.ReadCard, which reports progress through onStep: step 1 calls
	 * onWaitingForCardSwipe, step 2 calls onDetectIcc, and other steps are ignored. On success it
	 * maps the reader's fields, computes a MAC and calls onDecodeCompleted.
	 */
	public void startCSwiper_mpos(int timeout, byte[] lsh, byte[] fillGrid,
			int merchantID) {
		ReadCardParam param = new ReadCardParam();
		param.setAmount(amount);
		param.setTransName(amountDescribe);
		param.setTransType(transactionType);
		param.setPinInput((byte) 0x01);
		param.setOnSteplistener(new ReadCardParam.onStepListener() {
			@Override
			public void onStep(byte step) {
				switch (step) {
				case 0x01:
					listener.onWaitingForCardSwipe();
					break;
				case 0x02:
					listener.onDetectIcc();
					break;
				}
			}
		});
		param.setTags(gettags());
		param.setLsh(new String(lsh));
		ReadCardResult result = Controler.ReadCard(param);
		if (result.isSucc()) {
			String keyh = "0";
			String ksn = "", encTrack2 = "", randomNumber = "",
					pinBlock = "", cardType = "", macData = "", IccData = "", PANSequnecNum = "";
				boolean IccReversed = false;
				
				ksn = result.ksn;
				encTrack2 = result.track2;
				// Track 2 length is reported as 24 whenever track2Len is positive, whatever its
				// actual value.
				int encTrack2Length = result.track2Len > 0 ? 24 : 0;
				int encTrack3Length = result.track3Len;
				// Treats the first 48 hex characters (24 bytes) as track 2 and the remainder as
				// track 3, e.g. a 112-character encTrack2 gives (112 - 48) / 2 = 32.
				if (encTrack3Length > 0) {
					encTrack3Length = (encTrack2.length() - 48) / 2;
				}
				randomNumber = result.randomdata;
				// Reader type 1 maps to "0", 2 to "1", 3 to "3", and any other value stays "0"; a
				// fallback read overrides all of these with "2".
				cardType = "0";
				if (result.cardType == 1)
					cardType = "0";
				else if (result.cardType == 2)
					cardType = "1";
				else if (result.cardType == 3)
					cardType = "3";

				if (result.fallback) {
					cardType = "2";
				}
				String pan = result.pan;
				String extime = result.expData;
				String serviceCode = result.serviceCode;
				new String(fillGrid);
				// The MAC input is encTrack2, randomNumber, ksn and the hex form of fillGrid,
				// converted back to bytes and run through X99. macData is the MAC value followed
				// by the MAC random.
				String createMacStr = encTrack2 + randomNumber + ksn
						+ Misc.hex2asc(fillGrid);
				byte[] bytemac = Misc.asc2hex(createMacStr, createMacStr
						.length(), 0);
				CalMacResult calMacResult = Controler.CalMac(MACALG.ENCRYPTION_MAC_X99,
						bytemac, bytemac.length);
				macData = new String(calMacResult.macvalue)
						+ new String(calMacResult.macrandom);
				IccData = result.icData;
				// Any card type other than 1 is flagged as IC.
				IccReversed = result.cardType != 1;
				// When no PIN block was returned, the 24-F placeholder replaces the whole
				// concatenation, including the "null" text that a null pinblock would produce.
				pinBlock = result.pinblock + randomNumber + "FF" + param.getLsh();
				if (result.pinblock == null || result.pinblock.length() == 0)
					pinBlock = "FFFFFFFFFFFFFFFFFFFFFFFF";
				PANSequnecNum = result.pansn;
				// Arguments are positional. Here cardType, macData, IccData and pinBlock fill the
				// slots the listener names posID, orderID, pin and iccCardData, and track 1 length
				// is always 0.
				listener.onDecodeCompleted(keyh, ksn, encTrack2, 0, encTrack2Length, encTrack3Length,
						randomNumber, pan, extime, "", cardType,
						macData, IccData, IccReversed, pinBlock, PANSequnecNum);

			} else {
				listener.onError(1, result.commResult.toDisplayName());
			}
	}

	/**
	 * Opens the reader for magnetic or IC cards and branches on which one was presented. A
	 * magnetic swipe is read with command 0x8005. An IC card is read with StartEmv and command
	 * 0x8006. Cancel and timeout get their own callbacks.
	 */
	void startCSwiper_shoushua(int timeout, byte[] lsh, byte[] fillGrid, int merchantID) {
		listener.onWaitingForCardSwipe();
		OpenCardReaderResult openCardRet = Controler.OpenCardReader(" ", amount, merchantID,
				OPENCARDTYPE.COMBINED, "");
		// A communication failure while opening the reader is reported with code 1 and stops the
		// flow before any card handling.
		if (!openCardRet.commResult.equals(COMMRET.NOERROR)) {
			listener.onError(1, openCardRet.commResult.toDisplayName());
			return;
		}

		if (openCardRet.cardType.equals(SWIPECARDTYPE.MAGCARD)) {
			// lsh is added with putVar and fillGrid with put, in that order.
			Request swipeCardBufCmd = new Request(0x8005);
			swipeCardBufCmd.putVar(lsh);
			swipeCardBufCmd.put(fillGrid);

			Response response = Transport.send(swipeCardBufCmd);
			COMMRET apduret = response.result();
			if (apduret == COMMRET.NOERROR) {
				byte result = response.nextByte();
				// A non-zero status byte means the reader could not read the card and is reported
				// with code 2.
				if (result != 0) {
					listener.onError(2, "Card reading failed");
				} else {
					String keyh = "0";
					// Fields must be read in the reply's exact order: 36-character KSN,
					// variable-length track data, three track-length bytes, 4-byte random, PAN,
					// 2-byte expiry, 3 skipped bytes, then the 8-byte MAC.
					String ksn = response.nextString(36);
					String encTrack2 = Misc.hex2asc(response.nextVarBytes());
					byte encTrack1Length = response.nextByte();
					int encTrack2Length = response.nextByte() > 0 ? 24 : 0;
					int encTrack3Length = response.nextByte();
					if (encTrack3Length > 0) {
						encTrack3Length = (encTrack2.length() - 48) / 2;
					}
					String randomNumber = Misc.hex2asc(response.nextBytes(4));
					String pan = Misc.removef(response.nextPan(true));
					String extime = Misc.hex2asc(response.nextBytes(2));
					String serviceCode = "";
					String cardType = "0";
					// skip 3 bytes that are not passed on
					response.nextString(3);
					String recMac = Misc.hex2asc(response.nextBytes(8));
					// The MAC comes from the device reply, and no ICC data, PIN block or sequence
					// number is passed for a magnetic card.
					listener.onDecodeCompleted(keyh, ksn, encTrack2,
							encTrack1Length, encTrack2Length, encTrack3Length, randomNumber,
							pan, extime, serviceCode, cardType, recMac,
							null, false, null, null);
				}
			} else {
				listener.onError(1, apduret.toDisplayName());
			}
		} else if (openCardRet.cardType.equals(SWIPECARDTYPE.ICCARD)) {
			listener.onDetectIcc();
			listener.onDecodingStart();
			// Runs a full EMV process with other amount 0, e-cash forbidden and online forced.
			StartEmvResult startEmvRet = Controler.StartEmv(amount, 0L, transactionType,
					ECASHPERMIT.FORBIT, EMVEXECTYPE.FULL,
					FORCEONLINE.YES);

			// Communication failure is code 1; an EMV REJECT or FAIL result is code 3, with the
			// enum name as the message.
			if (!startEmvRet.commResult.equals(COMMRET.NOERROR)) {
				listener.onError(1, startEmvRet.commResult.toDisplayName());
			}
			else if (startEmvRet.execResult.equals(STARTEMVRESULT.REJECT) || startEmvRet.execResult.equals(STARTEMVRESULT.FAIL))
			{
				listener.onError(3, startEmvRet.execResult.name());
			}
			else
			{
				// Same tags as gettags, except the AID is requested as 4F instead of 9F06, 9F74 is
				// absent, and the order differs.
				List<byte[]> tlvs = new ArrayList<byte[]>();

				tlvs.add(EMV_TAG_9F26_IC_AC);
				tlvs.add(EMV_TAG_9F27_IC_CID);
				tlvs.add(EMV_TAG_9F10_IC_ISSAPPDATA);
				tlvs.add(EMV_TAG_9F37_TM_UNPNUM);
				tlvs.add(EMV_TAG_9F36_IC_ATC);
				tlvs.add(EMV_TAG_95_TM_TVR);
				tlvs.add(EMV_TAG_9A_TM_TRANSDATE);
				tlvs.add(EMV_TAG_9C_TM_TRANSTYPE);
				tlvs.add(EMV_TAG_9F02_TM_AUTHAMNTN);
				tlvs.add(EMV_TAG_5F2A_TM_CURCODE);
				tlvs.add(EMV_TAG_82_IC_AIP);
				tlvs.add(EMV_TAG_9F1A_TM_CNTRYCODE);
				tlvs.add(EMV_TAG_9F03_TM_OTHERAMNTN);

				tlvs.add(EMV_TAG_9F33_TM_CAP);
				tlvs.add(EMV_TAG_9F34_TM_CVMRESULT);
				tlvs.add(EMV_TAG_9F35_TM_TERMTYPE);
				
				tlvs.add(EMV_TAG_84_IC_DFNAME);
				tlvs.add(EMV_TAG_9F09_TM_APPVERNO);
				tlvs.add(EMV_TAG_9F1E_TM_IFDSN);

				tlvs.add(EMV_TAG_9F63_TM_BIN);

				tlvs.add(EMV_TAG_9F41_TM_TRSEQCNTR);
				tlvs.add(EMV_TAG_57_IC_TRACK2EQUDATA);

				tlvs.add(EMV_TAG_4F_IC_AID);
				tlvs.add(EMV_TAG_9F21_TM_TRANSTIME);
				tlvs.add(EMV_TAG_9F39_TM_POSENTMODE);

				tlvs.add(EMV_TAG_9B_TM_TSI);
				tlvs.add(EMV_TAG_9F12_IC_APNAME);
				tlvs.add(EMV_TAG_50_IC_APPLABEL);

				tlvs.add(EMV_TAG_5A_IC_PAN);
				tlvs.add(EMV_TAG_5F34_IC_PANSN);

				tlvs.add(EMV_TAG_5F24_IC_APPEXPIREDATE);
				tlvs.add(EMV_TAG_9F40_TM_CAP_AD);

				// Flattens the tags in two passes: first sum the lengths to size the array, then
				// copy each tag at offset p. For example, a 2-byte tag followed by a 1-byte tag
				// gives 3 bytes, with the second tag at offset 2.
				int len = 0;
				for (byte[] t : tlvs)
					len += t.length;
				byte[] tag = new byte[len];
				int p = 0;
				for (byte[] t : tlvs) {
					System.arraycopy(t, 0, tag, p, t.length);
					p += t.length;
				}

				// Command 0x8006 carries lsh, fillGrid and then the flattened tag bytes.
				Request swipeCardEMVCmd = new Request(0x8006);
				swipeCardEMVCmd.putVar(lsh);
				swipeCardEMVCmd.put(fillGrid);
				swipeCardEMVCmd.put(tag);

				Response response = Transport.send(swipeCardEMVCmd);
				COMMRET apduret = response.result();
				if (apduret == COMMRET.NOERROR) {
					String keyh = "0";
					String ksn = response.nextString(36);
					String encTrack2 = Misc.hex2asc(response.nextVarBytes());
					byte encTrack1Length = response.nextByte();
					int encTrack2Length = response.nextByte() > 0 ? 24 : 0;
					int encTrack3Length = response.nextByte();
					if (encTrack3Length > 0) {
						encTrack3Length = (encTrack2.length() - 48) / 2;
					}
					String randomNumber = Misc.hex2asc(response.nextBytes(4));
					String pan = Misc.removef(response.nextPan(true));
					String extime = Misc.hex2asc(response.nextBytes(2));
					String serviceCode = "";
					String cardType = "1";
					boolean IccReversed = true;
					String IccData;
					String PANSequnecNum;
					// skip 3 bytes that are not passed on
					response.nextString(3);
					String recMac = Misc.hex2asc(response.nextBytes(8));

					// After the MAC, this reply carries two more variable-length fields: the PAN
					// sequence number, then the ICC data, both converted to hex text.
					PANSequnecNum = Misc.hex2asc(response.nextVarBytes());
					IccData = Misc.hex2asc(response.nextVarBytes());

					listener.onDecodeCompleted(keyh, ksn, encTrack2,
							encTrack1Length, encTrack2Length, encTrack3Length,
							randomNumber, pan, extime, serviceCode,
							cardType, recMac, IccData, IccReversed,
							null, PANSequnecNum);
				} else {
					listener.onError(1, apduret.toDisplayName());
				}
			}
			// Runs after every StartEmv outcome in this branch, including errors, so the EMV
			// session is always closed.
			Controler.EndEmv();
		} else if (openCardRet.cardType.equals(SWIPECARDTYPE.USERCACEL)) {
			listener.onTradeCancel();
		} else if (openCardRet.cardType.equals(SWIPECARDTYPE.TIMEOVER)) {
			listener.onTimeout();
		} else
			listener.onError(4, openCardRet.cardType.toDisplayName());
	}

	public boolean isDevicePresent() {
		return Controler.posConnected();
	}

	/**
	 * The host reply must be a hex string; it is converted to bytes for EmvDealOnlineRsp. An
	 * unsuccessful authorisation triggers both onICResponse(1) and onError with code 5, while a
	 * communication failure triggers only onError with code 1.
	 */
	public void sendOnlineProcessResult(String onlineProcessResult) {
		byte[] bOnlineStr = Misc.asc2hex(onlineProcessResult, onlineProcessResult.length(), 0);
		EmvDealOnlineRspResult emvDealOnlineRspRet = Controler.EmvDealOnlineRsp(
				true, bOnlineStr, bOnlineStr.length);
		if (emvDealOnlineRspRet.commResult.equals(COMMRET.NOERROR)) {
			if (emvDealOnlineRspRet.authResult
					.equals(EMVDEALONLINERSP.SUCC)) {
				listener.onICResponse(0, null, null);
			} else {
				listener.onICResponse(1, null, null);
				listener.onError(5, emvDealOnlineRspRet.authResult.name());
			}
		} else {
			listener.onError(1, emvDealOnlineRspRet.commResult.toDisplayName());
		}
	}

	/**
	 * Connects by name and then checks posConnected. Only a confirmed connection refreshes result,
	 * which startCSwiper reads to choose its flow.
	 */
	public boolean connectBluetoothDevice(int type, String name ) {
		Controler.connectPos(name);
		boolean ret = Controler.posConnected();
		if(ret)
		{
			result = Controler.ReadPosInfo2();
		}
		return ret;
	}

	public void disconnectBT() {
		Controler.disconnectPos();
	}

	public void printData(String bytes) {
	}

	/**
	 * Connects over the link chosen in Init (audio or USB HID) and reads pos info, as
	 * connectBluetoothDevice does.
	 */
	public boolean connectCSwiper() {
		return connectBluetoothDevice(0, "");
	}

	/**
	 * Makes the same call as disconnectBT.
	 */
	public void releaseCSwiper() {
		Controler.disconnectPos();
	}
}
