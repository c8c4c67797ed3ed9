/*
 * Adapts the Controler command set to the MposDevice interface. Each method is a synchronous call
 * into the static Controler, so all instances share one reader link and one set of key slots.
 * Parameters go through a DeviceParamterHelper. The LCD and the store are anonymous adapters over
 * Controler calls. The card reader runs a background thread that reads a card, then a PIN, and
 * reports each step to an MposCardListener. The card info from readCard stays in the reader object
 * and is reused by emvSecondIssuance, so a second issuance applies to the last card read on this
 * device.
 */
package com.mf.mpos.yeepay;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.EmvTagDef;
import com.mf.mpos.pub.param.ReadCardParam;
import com.mf.mpos.pub.result.EmvDealOnlineRspResult;
import com.mf.mpos.pub.result.GetEmvDataResult;
import com.mf.mpos.pub.result.GetDateTimeResult;
import com.mf.mpos.pub.result.InputPinResult;
import com.mf.mpos.pub.result.LoadMainKeyResult;
import com.mf.mpos.pub.result.ReadCardResult;
import com.mf.mpos.util.Misc;
import com.mf.yeepay.mpos.support.DeviceParamter;
import com.mf.yeepay.mpos.support.MPosCardReader;
import com.mf.yeepay.mpos.support.MposCardInfo;
import com.mf.yeepay.mpos.support.MposCardListener;
import com.mf.yeepay.mpos.support.MposDevice;
import com.mf.yeepay.mpos.support.MposLCD;
import com.mf.yeepay.mpos.support.MposPrinter;
import com.mf.yeepay.mpos.support.MposStore;
import com.mf.yeepay.mpos.support.MposWorkingKeyType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The reader connected through MposDrivermf, over the static Controler. Parameters live in the
 * device's parameter block (DeviceParamterHelper). Main keys come enciphered under the KEK with
 * their 4-byte check value after them; the PIN and track working keys go under the main key of
 * index 0, the MAC working key under that of index 1.
 */
public class MposDevicemf implements MposDevice {
	/**
	 * Slot 0 serves PIN and track working keys and slot 1 the MAC key. Both loadMasterKey forms
	 * write both slots, so every working key type has a main key.
	 */
	private static final CommEnum.KEYINDEX PIN_INDEX = CommEnum.KEYINDEX.INDEX0;
	private static final CommEnum.KEYINDEX MAC_INDEX = CommEnum.KEYINDEX.INDEX1;
	/** The screen line the card reader's prompts are shown on. */
	private static final int MSG_LINE = 2;

	private String name;
	/**
	 * All parameter calls go through this helper, including the read-then-write in
	 * getIncreaseFlowNo.
	 */
	private DeviceParamterHelper helper = new DeviceParamterHelper();

	public MposDevicemf(String name) {
		this.name = name;
	}

	@Override
	public Date getDeviceDate() {
		// A failed exchange or text that does not parse both give null rather than an exception.
		GetDateTimeResult res = Controler.GetDatetime();
		try {
			// With no time zone set, SimpleDateFormat reads the device time in the phone's default
			// zone.
			return res.isSucc() ? new SimpleDateFormat("yyyyMMddHHmmss").parse(res.datetime) : null;
		} catch (ParseException e) {
			return null;
		}
	}

	@Override
	public void setDeviceDate(Date date) {
		// Uses the same pattern that getDeviceDate parses.
		Controler.SetDatetime(new SimpleDateFormat("yyyyMMddHHmmss").format(date));
	}

	@Override
	public String getDeviceSn() {
		// The serial number is read from the device on every call; nothing is cached here.
		return Controler.ReadPosInfo2().sn;
	}

	/** Ends what this device is waiting for; the link stays, as the driver destroys the old device after a new connect. */
	@Override
	public void destory() {
		Controler.CancelComm();
	}

	@Override
	public void disconnect() {
		// Drops the link itself, unlike destory, which only cancels the pending exchange.
		Controler.disconnectPos();
	}

	@Override
	public String getParameter(DeviceParamter parameter) {
		return helper.getParameter(parameter);
	}

	@Override
	public Map<DeviceParamter, String> getParameters(List<DeviceParamter> parameters) {
		return helper.getParameters(parameters);
	}

	@Override
	public void addParameter(DeviceParamter parameter, String value) {
		helper.addParameter(parameter, value);
	}

	@Override
	public void addParameters(Map<DeviceParamter, String> parameters) {
		helper.addParameters(parameters);
	}

	/** The flow number after the one kept on the device (000001 to 999999, then 000001 again), kept in its place. */
	@Override
	public int getIncreaseFlowNo() {
		// trim plus the empty check make a blank field count as 0, so a fresh device starts at
		// 000001. Text that is not a number throws NumberFormatException.
		String no = helper.getParameter(DeviceParamter.DeviceParamFlowNo).trim();
		// The modulo wraps the count: a stored 000041 gives 42, a stored 999999 gives 0 + 1 = 1,
		// and an empty field gives 1.
		int flow = (no.isEmpty() ? 0 : Integer.parseInt(no)) % 999999 + 1;
		// The new value is written back zero-padded to six digits before it is returned, so the
		// next call continues from it.
		helper.addParameter(DeviceParamter.DeviceParamFlowNo, String.format("%06d", flow));
		return flow;
	}

	@Override
	public MposLCD getLCD() {
		return lcd;
	}

	private MposLCD lcd = new MposLCD() {
		@Override
		public void showMesg(String msg, int line) {
			// ShowText takes the line first, so the arguments are swapped relative to showMesg.
			Controler.ShowText(line, msg);
		}

		@Override
		public void clear() {
			Controler.ClearScreen();
		}
	};

	@Override
	public MPosCardReader getMposCardReader() {
		return cardReader;
	}

	private MPosCardReader cardReader = new MPosCardReader() {
		// Both prompts stay null until they are set, and show() then leaves the screen as it is.
		private String readCardMsg;
		private String inputPinMsg;
		private MposCardListener listener;
		// emvSecondIssuance works on the card of the most recent successful read; before any read
		// this is null.
		private MposCardInfo cardInfo;

		/**
		 * Runs on its own thread: the card (timeout in seconds), then the PIN for its PAN, each
		 * step told to the listener from that thread.
		 */
		@Override
		public void readCard(final long timeout, final int cardMode, final MposCardListener listener) {
			// The thread reports through the final parameter, while emvSecondIssuance later
			// reports through this field.
			this.listener = listener;
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The prompt is shown and the listener told before ReadCard blocks, so the
					// user is prompted while the reader waits.
					show(readCardMsg);
					listener.notifyReadCard();
					ReadCardParam param = new ReadCardParam();
					param.setCardmode((byte) cardMode);
					// Both narrowing casts keep only the low 8 bits. A timeout of 300 becomes 300
					// - 256 = 44, so callers must keep values under 256.
					param.setCardTimeout((byte) timeout);
					param.setTransType(CommEnum.TRANSTYPE.FUNC_SALE);
					// No PIN is taken inside ReadCard; it is asked for separately below, with the
					// PAN read here.
					param.setPinInput((byte) 0);
					// The sale tag list is copied, so adding the AID, label, TSI and
					// application-name tags leaves the list Controler returned unchanged.
					List<byte[]> tags = new ArrayList<byte[]>(Controler.GetTags(CommEnum.TRANSTYPE.FUNC_SALE));
					tags.addAll(Arrays.asList(EmvTagDef.EMV_TAG_4F_IC_AID, EmvTagDef.EMV_TAG_50_IC_APPLABEL,
							EmvTagDef.EMV_TAG_9B_TM_TSI, EmvTagDef.EMV_TAG_9F12_IC_APNAME));
					param.setTags(tags);
					ReadCardResult res = Controler.ReadCard(param);
					// A cancelled exchange, or a clean one that reports card type 0, both go to
					// cancelReadCard. Any other failure goes to failReadCard.
					if (res.commResult == CommEnum.COMMRET.CANCEL || (res.commResult == CommEnum.COMMRET.NOERROR && res.cardType == 0)) {
						listener.cancelReadCard();
						return;
					}
					if (!res.isSucc()) {
						listener.failReadCard();
						return;
					}
					// cardInfo is built and kept before the PIN step, so it holds this card even
					// if PIN entry then fails.
					cardInfo = cardInfo(res);
					listener.readCardSuccess(cardInfo);

					show(inputPinMsg);
					listener.notifyPinInput();
					// The card timeout, narrowed the same way, also bounds PIN entry.
					InputPinResult pin = Controler.InputPin((byte) 12, (byte) timeout, res.pan);
					// A cancelled exchange or the cancel key both give cancelPinInput. Only a
					// clean exchange ended with the OK key attaches the PIN block; any other
					// outcome reports failReadCard.
					if (pin.commResult == CommEnum.COMMRET.CANCEL || pin.keyType == CommEnum.POSKEYTYPE.CANCEL) {
						listener.cancelPinInput();
					} else if (pin.isSucc() && pin.keyType == CommEnum.POSKEYTYPE.OK) {
						cardInfo.setEncrypPin(pin.pinBlock);
						listener.inputPinSuccess(cardInfo);
					} else {
						listener.failReadCard();
					}
				}
			}).start();
		}

		private void show(String msg) {
			if (msg != null)
				Controler.ShowText(MSG_LINE, msg);
		}

		@Override
		public void setReadCardMsg(String infoText) {
			readCardMsg = infoText;
		}

		@Override
		public void setInputPinMsg(String infoText) {
			inputPinMsg = infoText;
		}

		/** Hands the host's answer (approved on response code "00", and its tag 55 data) to the card of the last read. */
		@Override
		public void emvSecondIssuance(String authoriseAmount, byte[] ic55Data, byte[] onlineResult, byte[] unpredictNum) {
			// Tag 8A, the response code with a one-byte length, is put in front of the host's tag
			// 55 data. For onlineResult "00" and 10 bytes of ic55Data this gives 8A 02 30 30 and
			// then those bytes, 14 bytes in all.
			byte[] tlv = new byte[onlineResult.length + 2 + ic55Data.length];
			tlv[0] = (byte) 0x8A;
			tlv[1] = (byte) onlineResult.length;
			System.arraycopy(onlineResult, 0, tlv, 2, onlineResult.length);
			System.arraycopy(ic55Data, 0, tlv, 2 + onlineResult.length, ic55Data.length);
			// Approval is decided by comparing the response code text with "00" in the platform
			// charset. Any other code is passed as a decline, while the same TLV still goes to the
			// card.
			EmvDealOnlineRspResult res = Controler.EmvDealOnlineRsp("00".equals(new String(onlineResult)), tlv, tlv.length);
			// The data is read after the card's answer, so TC, ATC, TVR and TSI come from the
			// second cryptogram. TSI is appended to a copy of the sale tag list.
			List<byte[]> tags = new ArrayList<byte[]>(Controler.GetTags(CommEnum.TRANSTYPE.FUNC_SALE));
			tags.add(EmvTagDef.EMV_TAG_9B_TM_TSI);
			GetEmvDataResult emv = Controler.GetEmvData(tags);
			// EndEmv runs on every path, and only after GetEmvData has read the data.
			Controler.EndEmv();
			// Success needs a clean exchange and the kernel's SUCC together. If only the data read
			// failed, the listener still gets success, with the card info from the read.
			if (res.isSucc() && res.authResult == CommEnum.EMVDEALONLINERSP.SUCC) {
				if (emv.isSucc())
					icData(cardInfo, emv.tlvData);
				listener.emvSecondIssuanceSuccess(cardInfo);
			}
			else
				listener.failReadCard();
		}

		@Override
		public void cancel() {
			Controler.CancelComm();
		}
	};

	/**
	 * Builds MposCardInfo from a ReadCardResult. Every card type other than 1 is flagged as an IC
	 * card.
	 */
	private static MposCardInfo cardInfo(ReadCardResult res) {
		MposCardInfo info = new MposCardInfo();
		info.setAccount(res.pan);
		info.setICCard(res.cardType != 1);
		// Tracks arrive as text and are passed on as their bytes in the platform charset. A
		// missing track stays null.
		info.setTrack2Data(res.track2 == null ? null : res.track2.getBytes());
		info.setTrack3Data(res.track3 == null ? null : res.track3.getBytes());
		info.setIcCardSeqNumber(res.pansn);
		info.setIcCardExpDate(res.expData);
		// icData is hex text, and asc2hex turns it into bytes before the TLV parse. The AID, label
		// and name tags read below are the ones readCard added to its request.
		if (res.icData != null && res.icData.length() > 0) {
			HashMap<String, byte[]> tags = icData(info, Misc.asc2hex(res.icData));
			info.setIcAID(Misc.getMapbytes(tags, EmvTagDef.EMV_TAG_4F_IC_AID));
			byte[] label = Misc.getMapbytes(tags, EmvTagDef.EMV_TAG_50_IC_APPLABEL);
			byte[] appName = Misc.getMapbytes(tags, EmvTagDef.EMV_TAG_9F12_IC_APNAME);
			// Label and application name become Strings in the platform charset; a tag the card
			// did not return gives null.
			info.setIcAPPLAB(label == null ? null : new String(label));
			info.setIcAPPNM(appName == null ? null : new String(appName));
		}
		return info;
	}

	/** The chip's tag 55 data and what changes with each cryptogram: TC, ATC, TVR and TSI. */
	private static HashMap<String, byte[]> icData(MposCardInfo info, byte[] ic) {
		// Parses once and returns the map, so cardInfo can pick more tags from it;
		// emvSecondIssuance ignores the return. setIcTag55Data gets the whole buffer it was given.
		HashMap<String, byte[]> tags = Misc.tlv2Map(ic, ic.length);
		info.setIcTag55Data(ic);
		info.setIcTC(Misc.getMapbytes(tags, EmvTagDef.EMV_TAG_9F26_IC_AC));
		info.setIcATC(Misc.getMapbytes(tags, EmvTagDef.EMV_TAG_9F36_IC_ATC));
		info.setIcTVR(Misc.getMapbytes(tags, EmvTagDef.EMV_TAG_95_TM_TVR));
		info.setIcTSI(Misc.getMapbytes(tags, EmvTagDef.EMV_TAG_9B_TM_TSI));
		return tags;
	}

	/** The reader has a screen and a PIN pad, and no printer. */
	@Override
	public boolean hasPrinter() {
		return false;
	}

	@Override
	public boolean hasLCD() {
		return true;
	}

	@Override
	public boolean hasPinKeyboard() {
		return true;
	}

	@Override
	public MposPrinter getPrinter() {
		// Always null, matching hasPrinter returning false, so callers check hasPrinter first.
		return null;
	}

	@Override
	public MposStore getStore() {
		return store;
	}

	/**
	 * A pass-through to Controler's store calls; type and index reach the device unchanged.
	 */
	private MposStore store = new MposStore() {
		/** The values are kept on the device, which needs nothing prepared. */
		@Override
		public void initStore() {
		}

		@Override
		public void add(int type, int index, byte[] value) {
			Controler.StoreAdd(type, index, value);
		}

		@Override
		public byte[] getValue(int type, int index) {
			return Controler.StoreGet(type, index);
		}

		@Override
		public boolean remove(int type, int index) {
			return Controler.StoreRemove(type, index);
		}
	};

	/**
	 * MAC keys go to slot 1, PIN and track keys to slot 0. An 8-byte key loads as single length
	 * and any other length as double, so a 16-byte TRACK key goes to slot 0 as double with key
	 * number 3. checkValueData is passed through, and only the reader's loadResult is returned.
	 */
	@Override
	public boolean loadWorkingKey(MposWorkingKeyType keyType, byte[] workingKey, byte[] checkValueData) {
		// key number 1 PIN, 2 MAC, 3 track, in MposWorkingKeyType's order
		return Controler.LoadWorkKey2(keyType == MposWorkingKeyType.MAC ? MAC_INDEX : PIN_INDEX,
				workingKey.length == 8 ? CommEnum.WORKKEYTYPE.SIGNALE : CommEnum.WORKKEYTYPE.DOUBLE,
				(byte) (keyType.ordinal() + 1), workingKey, null, checkValueData).loadResult;
	}

	/**
	 * The PIN key goes to slot 0 and the MAC key to slot 1. && stops at the first refusal, so a
	 * refused PIN key leaves slot 1 untouched.
	 */
	@Override
	public boolean loadMasterKey(byte[] pinKey, byte[] macKey) {
		return mainKey(PIN_INDEX, pinKey) != null && mainKey(MAC_INDEX, macKey) != null;
	}

	/** One main key for every working key; returns its check value, or null when the reader refuses it. */
	@Override
	public byte[] loadMasterKey(byte[] keyData) {
		// The same key goes to both slots. The slot 0 check value is returned; the slot 1 one only
		// has to be non-null.
		byte[] checkValue = mainKey(PIN_INDEX, keyData);
		return checkValue != null && mainKey(MAC_INDEX, keyData) != null ? checkValue : null;
	}

	/**
	 * keyData is the enciphered key followed by its 4-byte check value. 20 bytes give a 16-byte
	 * DOUBLE key with check bytes 16 to 19; 12 bytes give an 8-byte SIGNALE key. Fewer than 4
	 * bytes make copyOf throw on a negative length.
	 */
	private static byte[] mainKey(CommEnum.KEYINDEX index, byte[] keyData) {
		int len = keyData.length - 4;
		LoadMainKeyResult res = Controler.LoadMainKey(CommEnum.MAINKEYENCRYPT.KEK, index,
				len == 8 ? CommEnum.MAINKEYTYPE.SIGNALE : CommEnum.MAINKEYTYPE.DOUBLE, Arrays.copyOf(keyData, len), null,
				Arrays.copyOfRange(keyData, len, keyData.length));
		// Only the reader's loadResult decides; a refused key gives null.
		return res.loadResult ? res.checkvalue : null;
	}

	@Override
	public boolean isAlive() {
		// Reports the static link state, so it answers for any MposDevicemf instance, not just
		// this one.
		return Controler.posConnected();
	}

	/** The key goes to the reader as given; publicKeyCheck is not sent. */
	@Override
	public boolean addPulbicKey(byte[] publicKeyCheck, byte[] publicKey) {
		return Controler.ICPublicKeyManage(CommEnum.ICPUBLICKEYACTION.ADD, publicKey).isSucc();
	}

	@Override
	public boolean addICCParameter(byte[] candidateListData) {
		// The ADD and CLEAR calls for AIDs and keys return the exchange outcome only; the result's
		// data field is not looked at.
		return Controler.ICAidManage(CommEnum.ICAIDACTION.ADD, candidateListData).isSucc();
	}

	@Override
	public boolean clearAllCAPublicKey(byte[] vaKeyIndex) {
		return Controler.ICPublicKeyManage(CommEnum.ICPUBLICKEYACTION.CLEAR, vaKeyIndex).isSucc();
	}

	@Override
	public boolean clearAllAID() {
		// Clearing takes no list, so the data argument is null.
		return Controler.ICAidManage(CommEnum.ICAIDACTION.CLEAR, null).isSucc();
	}

	/** The MAC over macSource, or null when the reader gives none. */
	@Override
	public byte[] calMac(byte[] macSource) {
		// The MAC covers the whole macSource, as its full length is passed.
		return Controler.CalMac(CommEnum.MACALG.ENCRYPTION_MAC_UPAY, macSource, macSource.length).macvalue;
	}
}
