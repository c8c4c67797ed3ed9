/*
 * Parses a card-read reply from the device into public fields. loadFromMessageRecv records the
 * communication result and stops unless the reply code is 0x8009 or 0x8019. It then loads the TLV
 * body through the inherited loadFromRecv and reads each field by its Tag byte. For swing-card
 * reads on two manufacturer IDs it zeroes tag 95 inside the IC data, and for plain tracks it cuts
 * tracks 2 and 3 to their stated lengths. The getters, isSucc and toString only read these fields,
 * so they give meaningful values only after loading.
 */
package com.mf.mpos.pub.result;

import android.util.Log;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.EmvTagDef;
import com.mf.mpos.pub.EmvTlvData;
import com.mf.mpos.util.Misc;
import com.dorvafen.j.Response;

import java.util.Locale;

public class ReadCardResult extends CommTLVResult {
	
	private static final String TAG = "ReadCardResult";

	/**
	 * Maps each field to the one-byte tag used in the reply; values are cast to byte, so Max
	 * (0xff) is stored as -1.
	 */
	public enum Tag {
		cardType(0x01),
		pan(0x02),
		expData(0x03),
		serviceCode(0x04),
		track2Len(0x05),
		track3Len(0x06),
		track2(0x07),
		track3(0x08),
		randomdata(0x09),
		plaintlen(0x0a),
		icData(0x0b),
		fallback(0x0c),
		pinLen(0x0d),
		pinblock(0x0e),
		pansn(0x0f),
		ksn(0x10),
		mac(0x11),
		macrandom(0x12),
		encPAN(0x13),
		trackisplain(0x14),
		cardname(0x15),
		fallback_error(0x16),
		pin_ksn(0x17),
		ic_ksn(0x18),
		mag_ksn(0X19),
		mac_ksn(0x1a),
		encryptPan(0x1b),
		signData(0x1c),
		scanCode(0x1d),
		traceNo(0x1e),
		amount(0x1f),
		transType(0x20),
		emvResult(0x21),
		Max(0xff);
		
		byte tag;

		Tag(int value) {
			tag = (byte) value;
		}
		
		public byte toByte(){
			return tag;
		}
		
	}

	public int cardType;// 使用卡类型
	public String pan;// 主账号，
	public String expData;// YYMM, 注意：芯片卡和部分磁条卡读不到这个数，需要插卡密码键盘输入或者拒绝使用次卡
	public String serviceCode;// 服务代码
	public int track2Len;
	public int track3Len;
	public String track2;
	public String track3;
	public String encryptPan; // fallback 时加密的卡号
	public String signData; // 交易签名数据
	
	public String  randomdata;//随机数
	public String  randomDataHex;//随机数
	public int     plaintlen;//明文磁道密码周期的个数，即刷卡使用的卡的个数
	public String  icData;//IC卡数据
	public boolean fallback;//是否FallBack, 默认走IC
	public int     pinLen;//PIN长度
	public String  pinblock;//PIN密文
	public String  ksn;//用户使用的KSN
	public String  mac;//MAC数据
	public String  macrandom;//MAC随机数
	public String  pansn;//IC卡序列号
	


	public boolean trackisplain;// 判断磁条卡卡号是否明文
	public String encPAN; // 磁条卡加密的卡号(分段加密时才有用，其他的都为空)
	public String cardname;// 磁条卡、IC卡卡片名称，未返回的为空

	public int fallback_error;// 降级错误标签

	public String traceNo;//终端流水
	
	public String posInputAmount;//当使用刷卡计费功能，传入的金额。 json格式{"totalfare": 总的费用, "discount": 减免的费用}
	
	public String scanCode;//扫码获取的条码
	
	public String transType;//交易类型
	
	
	public int emvResult; //IC执行结果
	
	public String ic_ksn;
	public String pin_ksn;
	public String mac_ksn;
	public String mag_ksn;
	
	/**
	 * Not set by loadFromMessageRecv, which puts the Tag.amount value into posInputAmount; only
	 * setAmount changes it.
	 */
	private long amount;
	
	/**
	 * Needs both a NOERROR transfer and card type 1, 2 or 3 (swipe, insert, swing); type 4, a
	 * cancel, a timeout or an error fails even over a good link.
	 */
	@Override
	public boolean isSucc() {
    	return commResult == CommEnum.COMMRET.NOERROR && 
    			(cardType == 1 || 
    			cardType == 2 ||
    			cardType == 3);
	}
	

	public long getAmount() {
		return amount;
	}


	public void setAmount(long amount) {
		this.amount = amount;
	}


	public String getCartTypeName(){
    	// Any locale whose string lacks the China code gets English names; unknown types fall to
    	// the default, e.g. 7 gives "Card Type:7".
    	if(!Controler.locale.toString().contains(Locale.CHINA.toString())){
			switch (cardType) {
			case 0:
				return "Canceled";
			case 1:
				return "Swipe card";
			case 2:
				return "Insert card";
			case 3:
				return "Swing card";
			case 4:
				return "Force IC";
			case 5:
				return "Timeout";
			case 6:
				return "Error";
	
			default:
				return String.format("Card Type:%d",cardType);
			}
    	}else{
			switch (cardType) {
			case 0:
				return "取消";
			case 1:
				return "刷卡";
			case 2:
				return "插卡";
			case 3:
				return "挥卡";
			case 4:
				return "强制IC卡";
			case 5:
				return "超时";
			case 6:
				return "读卡错误";
	
			default:
				return String.format("用卡类型:%d",cardType);
			}
    		
    	}
	}
	
	/**
	 * 获取 有效cartType, 刷卡错误时，实际返回为8
	 */
	public int getCcardTypeCode(){
		// Swaps codes 6 and 8 both ways: 6 returns 8, 8 returns 6, and any other value, such as 2,
		// comes back unchanged.
		if(cardType == 6){
			return 8;
		}else if(cardType == 8){
			return 6;
		}
		return cardType;
	}
	/**
	 * 获取降级失败标志
	 */
	public int getFallback_error() {
		return fallback_error;
	}

	public String getPsamID(){
		// Takes the last 16 characters of the KSN, so a 20-character KSN yields characters 4 to
		// 19; a null KSN or one of 16 or fewer characters gives an empty string.
		if(ksn != null && ksn.length() > 16){
			return ksn.substring(ksn.length()-16);
		}
		return "";
	}

	/**
	 * 按 track2Len 截取 Track2
	 */
	public String getTrack2_byLen(){
		// Unlike the cut in loadFromMessageRecv, this applies whether or not the track is plain;
		// e.g. a 40-character track2 with track2Len 37 returns the first 37, while a null or
		// shorter track comes back as is.
		if(track2 != null && track2.length() > track2Len){
			return track2.substring(0, track2Len);
		}
		return track2;
	}
	public String getTrack3_byLen(){
		if(track3 != null && track3.length() > track3Len){
			return track3.substring(0, track3Len);
		}
		return track3;
	}

	public void loadFromMessageRecv(Response message) {

		commResult = message.result();
        // commResult is kept even for other reply codes, but then no field is read and each field
        // keeps its previous value.
        if (message.code() != 0x8009 && message.code() != 0x8019){
            return;
        }

        loadFromRecv(message);

		cardType = GetInt(Tag.cardType);
		pan = GetString(Tag.pan);
		expData = GetString(Tag.expData);
		serviceCode = GetString(Tag.serviceCode);
		track2Len = GetInt(Tag.track2Len);
		track3Len = GetInt(Tag.track3Len);
		track2 = GetStringHex2Asc(Tag.track2);
		track3 = GetStringHex2Asc(Tag.track3);
		randomdata = GetString(Tag.randomdata);
		// The same tag is read twice, once as a plain string and once hex-encoded.
		randomDataHex = GetStringHex2Asc(Tag.randomdata);
		plaintlen = GetInt(Tag.plaintlen);
		icData = GetStringHex2Asc(Tag.icData);

		// 部分厂商的挥卡数据需将 95(TVR) 清零
		if (cardType == 3
				&& (Controler.s_nManufacturerID == 12 || Controler.s_nManufacturerID == 23)) {
			// Works on the raw icData bytes; each step parses a tag, then its length, leaving pos
			// at the value, and a parse failure stops the walk with icData left as first decoded.
			byte[] data = GetBytes(Tag.icData.toByte());
			EmvTlvData tlvData;
			int pos = 0;
			int parseLen;
			while (pos < data.length) {
				tlvData = new EmvTlvData();
				parseLen = Misc.tlvParseTag(tlvData, data, pos);
				if (parseLen < 0) {
					break;
				}
				pos += parseLen;
				parseLen = Misc.tlvParseData(tlvData, data, pos);
				if (parseLen < 0) {
					break;
				}
				pos += parseLen;
				// Only the first 95 is handled: once found, the walk stops whether or not it was
				// zero, and icData is rebuilt as hex from the changed buffer only when the value
				// had a non-zero byte.
				if (tlvData.isTag(EmvTagDef.EMV_TAG_95_TM_TVR)) {
					byte[] b95 = new byte[tlvData.dataLen];
					if (Misc.memcmp(tlvData.data, b95, b95.length) != 0) {
						// TVR 非全零时清零
						Misc.memcpy(data, pos, b95, 0, b95.length);
						Log.v(TAG, "change 95:");
						Log.v(TAG, icData);
						icData = Misc.hex2asc(data, data.length*2, 0);
						Log.v(TAG, icData);
					}
					break;
				}
				pos += tlvData.dataLen;
			}

		}

		pansn = GetStringHex2Asc(Tag.pansn);
		fallback = GetBoolean(Tag.fallback);
		pinLen = GetInt(Tag.pinLen);
		pinblock = GetStringHex2Asc(Tag.pinblock);
		ksn = GetString(Tag.ksn);
		mac = GetString(Tag.mac);
		macrandom = GetString(Tag.macrandom);
		trackisplain = GetBoolean(Tag.trackisplain);
		cardname = GetString(Tag.cardname);
		encPAN = GetStringHex2Asc(Tag.encPAN);
		fallback_error = GetInt(Tag.fallback_error);

		ic_ksn = GetStringHex2Asc(Tag.ic_ksn);
		pin_ksn = GetStringHex2Asc(Tag.pin_ksn);
		mac_ksn = GetStringHex2Asc(Tag.mac_ksn);
		mag_ksn = GetStringHex2Asc(Tag.mag_ksn);
		encryptPan = GetStringHex2Asc(Tag.encryptPan);
		signData = GetStringHex2Asc(Tag.signData);
		scanCode = GetStringHex2Asc(Tag.scanCode);

		traceNo = GetStringHex2Asc(Tag.traceNo);
		posInputAmount = GetStringHex2Asc(Tag.amount);
		transType = GetStringHex2Asc(Tag.transType);
		
		emvResult = GetInt(Tag.emvResult);

		// Runs after all fields are read so both track lengths are known; encrypted tracks keep
		// their full decoded length.
		if (trackisplain) {//明文磁道按长度截断
			if (track2 != null && track2.length() > track2Len) {
				track2 = track2.substring(0, track2Len);
			}
			if (track3 != null && track3.length() > track3Len) {
				track3 = track3.substring(0, track3Len);
			}
		}

	}

	@Override
	public String toString() {
		return toString(this);
	}

	/**
	 * Lists only the main fields; KSNs, MAC, scan code and the other fields are left out.
	 */
	public static String toString(ReadCardResult result) {
		StringBuilder b = new StringBuilder();
		b.append("Communication results:" + result.commResult.toDisplayName() + "\n");
		b.append("Card type:" + result.cardType + "\n");
		b.append("Explanation by card type:" + result.getCartTypeName() + "\n");
		b.append("Whether FallBack:" + (result.fallback ? "Yes" : "No") + "\n");
		b.append("Main account:" + result.pan + "\n");
		b.append("Card validity:" + result.expData + "\n");
		b.append("Service code:" + result.serviceCode + "\n");
		b.append("Track 2 length:" + result.track2Len + "\n");
		b.append("Track 2 message:" + result.track2 + "\n");
		b.append("Track 3 length:" + result.track3Len + "\n");
		b.append("Track 3 message:" + result.track3 + "\n");
		b.append("Random data:" + result.randomdata + "\n");
		b.append("Card serial No.:" + result.pansn + "\n");
		b.append("IC card data:" + result.icData + "\n");
		b.append("PIN length:" + result.pinLen + "\n");
		b.append("PIN Ciphertext:" + result.pinblock + "\n");
		return b.toString();
	}
}
