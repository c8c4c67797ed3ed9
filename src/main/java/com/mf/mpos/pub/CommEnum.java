/*
 * Constants for talking to a payment terminal: result codes and enums that each stand for one
 * protocol field. Most enums keep a fixed numeric code and give it back through toByte() for
 * building outgoing frames. A few turn incoming bytes or strings back into constants
 * (UPDATESTATUS.frombyte, UPDATERESCODE.fromString and the two toEnum methods). They also give
 * display text, and for COMMRET that text depends on the static Controler.locale.
 */
package com.mf.mpos.pub;

import java.util.Locale;

/**
 * 全局枚举管理器
 * 
 */
public class CommEnum {

	public enum CONNECTMODE {
		BLUETOOTH, AUDIO, BLE, HID;
	}

	/**
	 * The status codes run from 0x3030 to 0x3038, with the low byte going up by one for each code.
	 */
	public static final int RESULT_OK = 0x3030;
	public static final int RESULT_CMD_NOT_SUPPORT = 0x3031;
	public static final int RESULT_PARAMS = 0x3032;
	public static final int RESULT_DATALEN = 0x3033;
	public static final int RESULT_FRAME = 0x3034;
	public static final int RESULT_CHECKLRC = 0x3035;
	public static final int RESULT_OTHER_ERRORS = 0x3036;
	public static final int RESULT_TIMEOUT = 0x3037;
	public static final int RESULT_STATUS = 0x3038;

	/**
	 * This has the same value as RESULT_FRAME (0x3034), so a check against either one matches the
	 * same response.
	 */
	public static final int RESULT_PARSE_DATA = 0x3034;

	public enum OPENCARDTYPE {
		/**
		 * The combined types are bitwise ORs of the single readers MAGCARD 1, IC 2 and RFID 4; for
		 * example MAG_RFID is 1|4 = 5 and MAG_IC_RFID is 1|2|4 = 7.
		 */
		MAGCARD(1), IC(2), COMBINED(3), RFID(4), MAG_RFID(5), IC_RFID(6), MAG_IC_RFID(7);

		private int m_type;

		private OPENCARDTYPE(int type) {
			this.m_type = type;
		}

		public byte toByte() {
			return (byte) m_type;
		}
	}

	public enum READCARDTRACK {
		/**
		 * COMBINED is TRACK2|TRACK3 (0x02|0x04 = 0x06), and each _N variant adds bit 0x10 to its
		 * base track, for example TRACK2_N 0x12.
		 */
		TRACK2(0x02), TRACK3(0x04), COMBINED(0x06), TRACK2_N(0x12), TRACK3_N(0x14), COMBINED_N(0x16);

		private int m_track;

		private READCARDTRACK(int track) {
			this.m_track = track;
		}

		public byte toByte() {
			return (byte) m_track;
		}
	}

	public enum PANMASK {
		NOMASK(0), MASK(1);

		private int m_mask;

		private PANMASK(int mask) {
			this.m_mask = mask;
		}

		public byte toByte() {
			return (byte) m_mask;
		}
	}

	public enum MACALG {
		/**
		 * The codes come in three bands: 0x00–0x02, 0x0A–0x0D, and 0x6E–0x71 for the DUCKPT set.
		 * The DUCKPT set repeats the 0x0A band in the same order, offset by 0x64.
		 */
		UCB(0x00),X99(0x01), EBC(0x02),
		
		ENCRYPTION_MAC_UPAY(0x0A),				
		ENCRYPTION_MAC_X99(0x0B),						
		ENCRYPTION_MAC_X919(0x0C),					//X919					
		ENCRYPTION_MAC_XOR(0x0D),						
		
		ENCRYPTION_MAC_UPAY_DUCKPT(0x6E),				
	    ENCRYPTION_MAC_X99_DUCKPT(0x6F),				
	    ENCRYPTION_MAC_X919_DUCKPT(0x70),					//X919					
	    ENCRYPTION_MAC_XOR_DUCKPT(0x71);				
		/**
		 * Narrowed to one byte in toByte(); every code here is at most 0x71, so the byte stays
		 * positive.
		 */
		private int m_macAlg;

		private MACALG(int macAlg) {
			this.m_macAlg = macAlg;
		}

		public byte toByte() {
			return (byte) m_macAlg;
		}
	}

	public enum KEKTYPE {
		SIGNALE(0x01), DOUBLE(0x02);

		private int m_kekType;

		private KEKTYPE(int kektype) {
			this.m_kekType = kektype;
		}

		public byte toByte() {
			return (byte) m_kekType;
		}
	}

	public enum MAINKEYENCRYPT {
		/**
		 * Codes 0x00–0x07 follow declaration order, so each constant's code equals its ordinal.
		 */
		KEK(0x00), MAINKEY(0x01), PLAINTEXT(0x02),KEK_SN(0x03),KEK_FIXED(0x04),KEK_DXY_TEST(0x05),KEK_DXY_PRODUCE(0x06), KEK_SM(0x07);

		private int m_encrypt;

		private MAINKEYENCRYPT(int encrypt) {
			this.m_encrypt = encrypt;
		}

		public byte toByte() {
			return (byte) m_encrypt;
		}
	}

	public enum MAINKEYTYPE {
		SIGNALE(0x01), DOUBLE(0x02);

		private int m_mainKeyLen;

		private MAINKEYTYPE(int mainKeyLen) {
			this.m_mainKeyLen = mainKeyLen;
		}

		public byte toByte() {
			return (byte) m_mainKeyLen;
		}
	}

	public enum WORKKEYTYPE {
		/**
		 * SIGNALE and DOUBLE use the same codes 0x01 and 0x02 as KEKTYPE and MAINKEYTYPE; the MAG
		 * variants add 0x03 and 0x04.
		 */
		SIGNALE(0x01), DOUBLE(0x02), DOUBLEMAG(0x03), SIGNALEMAG(0x04);

		private int m_workKeyType;

		private WORKKEYTYPE(int workKeyType) {
			this.m_workKeyType = workKeyType;
		}

		public byte toByte() {
			return (byte) m_workKeyType;
		}
	}

	public enum ICPUBLICKEYACTION {

		/**
		 * ICPUBLICKEYACTION and ICAIDACTION share the same action codes 0x01–0x05.
		 */
		CLEAR(0x01), ADD(0x02), DELETE(0x03), READLIST(0x04), READAPPOINT(0x05);

		private int m_action;

		private ICPUBLICKEYACTION(int action) {
			this.m_action = action;
		}

		public byte toByte() {
			return (byte) m_action;
		}
	}

	public enum ICAIDACTION {
		CLEAR(0x01), ADD(0x02), DELETE(0x03), READLIST(0x04), READAPPOINT(0x05);

		private int m_action;

		private ICAIDACTION(int action) {
			this.m_action = action;
		}

		public byte toByte() {
			return (byte) m_action;
		}
	}

	public enum ECASHPERMIT {
		FORBIT(0), PERMIT(1);

		private int m_permit;

		private ECASHPERMIT(int permit) {
			this.m_permit = permit;
		}

		public byte toByte() {
			return (byte) m_permit;
		}
	}

	public enum EMVEXECTYPE {
		/**
		 * FULL and PART are not consecutive (0x06 and 0x01), so don't derive these codes from
		 * ordinals.
		 */
		FULL(0x06), PART(0x01);

		private int m_type;

		private EMVEXECTYPE(int type) {
			this.m_type = type;
		}

		public byte toByte() {
			return (byte) m_type;
		}
	}

	public enum FORCEONLINE {
		/**
		 * Char literals widen to int, so toByte() sends the digit characters 0x30 and 0x31, not
		 * the raw values 0 and 1.
		 */
		NO('0'), YES('1');

		private int m_force;

		private FORCEONLINE(int force) {
			this.m_force = force;
		}

		public byte toByte() {
			return (byte) m_force;
		}
	}

	public enum POWERACTION {
		POWEROFF(0x01), SUSPEND(0x02);

		private int m_action;

		private POWERACTION(int action) {
			this.m_action = action;
		}

		public byte toByte() {
			return (byte) m_action;
		}
	}

	public enum POSKEYTYPE {
		/**
		 * The codes are 0x00, 0x02 and 0x06 with gaps between them.
		 */
		OK(0x00), TIMEOUT(0x02), CANCEL(0x06);

		private int m_key;

		private POSKEYTYPE(int key) {
			this.m_key = key;
		}

		public byte toByte() {
			return (byte) m_key;
		}

	}

	public enum KEYINDEX {

		/**
		 * Each index code equals the constant's ordinal, from INDEX0 = 0 to INDEX9 = 9.
		 */
		INDEX0(0x00), INDEX1(0x01), INDEX2(0x02), INDEX3(0x03), INDEX4(0x04), INDEX5(0x05), INDEX6(0x06), INDEX7(
				0x07), INDEX8(0x08), INDEX9(0x09);

		private int m_key;

		private KEYINDEX(int key) {
			this.m_key = key;
		}

		public byte toByte() {
			return (byte) m_key;
		}

	}

	public enum UPDATEERRORCODE {
		CANCEL, // 用户取消更新
		FILENOTFOUND,// 文件未找到
		OTHERERROR // 其它错误
	}

	/**
	 * Wire codes are ordinal + 1, so BEGIN is 1, UPDATEING is 2 and END is 3; reordering or
	 * inserting constants changes what goes on the wire.
	 */
	public enum UPDATESTATUS {
		BEGIN, // 准备更新
		UPDATEING,// 数据发送中
		END; // 更新完成

		public static UPDATESTATUS frombyte(byte b) {
			// Inverse of toByte(): byte 1 gives index 0, which is BEGIN. A byte of 0 or above 3
			// gives an index outside values() and throws ArrayIndexOutOfBoundsException.
			return values()[b - 1];
		}

		public byte toByte() {
			return (byte) (this.ordinal() + 1);
		}

		public String toDisplayName() {
			switch (this) {
			case END:
				return "Completed";
			case UPDATEING:
				return "Upgrading";
			case BEGIN:
				return "Ready to upgrade";
			// The cases cover every constant; the default just gives the switch a return on every
			// path.
			default:
				return "";
			}
		}
	}

	public enum UPDATERESCODE {
		SUCC, ERRPOR_PARAM, ERROR_CMD, ERROR_STATUS;
		/**
		 * Only "00", "01" and "02" map to their own constants; any other string, such as "03",
		 * becomes ERROR_STATUS. A null argument throws NullPointerException at equals.
		 */
		public static UPDATERESCODE fromString(String str) {
			if (str.equals("00")) {
				return SUCC;
			} else if (str.equals("01")) {
				return ERRPOR_PARAM;
			} else if (str.equals("02")) {
				return ERROR_CMD;
			} else {
				return ERROR_STATUS;
			}
		}

		public String toDisplayName() {
			switch (this) {
			case SUCC:
				return "Success";
			case ERRPOR_PARAM:
				return "Parameter error";
			case ERROR_CMD:
				return "Command failed";
			case ERROR_STATUS:
				return "Illegal command sequence";
			default:
				return "";
			}
		}
	}

	public enum SWIPECARDTYPE {
		/**
		 * Codes skip 0x07–0x09 and 0x0B, so values are not contiguous and can't be used as array
		 * indexes.
		 */
		USERCACEL((byte)0x00),// 取消
		MAGCARD((byte)0x01),// 磁卡交易
		ICCARD((byte)0x02),// IC交易
		RFID((byte)0x03),// 非接触卡
		FORCEIC((byte)0x04),// 强制刷IC卡
		TIMEOVER((byte)0x05),// 超时
		CHECKERR((byte)0x06),// 检测到错误
		LRC_ERR((byte)0x0A),// LRC校验错误
		PARITY_ERR((byte)0x0C),// 奇偶校验错误
		;
		private byte value;

		 SWIPECARDTYPE(byte value) {
			this.value = value;
		}

		public byte toByte() {
			return value;
		}

		public String toDisplayName() {
			if (this == USERCACEL)
				return "User Cancel";
			else if (this == MAGCARD)
				return "Magnetic stripe cards";
			else if (this == ICCARD)
				return "IC Card";
			else if (this == RFID)
				return "RIID Card";
			else if (this == FORCEIC)
				return "Mandatory use of IC cards";
			else if (this == TIMEOVER)
				return "Timeout";
			else if (this == CHECKERR)
				return "Check error";
			// LRC_ERR and PARITY_ERR have no text of their own and reach this fallback, which
			// returns the constant's name.
			return this.name();
		}
	}

	public enum POSSTATUS {
		WORKKEYLOAD(0x00), // 工作秘钥已下载
		MAINKEYLOAD(0x01), // 主密钥已下载
		KEKLOAD(0x02), // kek已下载
		/**
		 * Narrowed in toByte(), 0xFF becomes the signed byte -1.
		 */
		DEFAULT(0xFF); // 备用设备,出厂初始状态

		private int m_status;

		private POSSTATUS(int status) {
			this.m_status = status;
		}

		public byte toByte() {
			return (byte) m_status;
		}
	}

	public enum EMVDEALONLINERSP {
		SUCC(0x01), 
		GAC2_AAC(0x02), 
		GOTOONLINE(0x03), 
		REJECT(0x04), 
		/**
		 * GOTOSTRIPE (0xFE) and FAIL (0xFF) become the negative bytes -2 and -1 after the cast in
		 * toByte().
		 */
		GOTOSTRIPE(0xFE), 
		FAIL(0xFF);

		private int m_result;

		private EMVDEALONLINERSP(int result) {
			this.m_result = result;
		}

		public byte toByte() {
			return (byte) m_result;
		}
	}

	/**
	 * There are no explicit codes; callers can only tell these apart by constant or ordinal.
	 */
	public enum COMMRET {
		NOERROR, 
		CMDNOTSUPPORT, 
		PARAMSERR, 
		DATALENERR, 
		PARSEDATAERR, 
		LRCDATAERR, 
		OTHERERR, 
		TIMEOUT, 
		STATUS, 
		CONNFAIL, 
		CONNDISCONNECT,
		CANCEL,
		;

		public String toDisplayName() {
			// Controler.locale must be non-null, since equals is called on it. Under English the
			// bare constant name is returned.
			if (Controler.locale.equals(Locale.ENGLISH)) {
				return this.name();
			}
			// Outside English, five constants get readable phrases; the rest fall through to their
			// names.
			if (this == CANCEL)
				return "Canceled";
			else if (this == CMDNOTSUPPORT)
				return "Command is not supported";
			else if (this == CONNDISCONNECT)
				return "Device is not connected";
			else if (this == CONNFAIL)
				return "Connection failed";
			else if (this == TIMEOUT)
				return "Receive timeout";
			return this.name();
		}
	}

	public enum STARTEMVRESULT {
		/**
		 * Carries no numeric code, unlike EnumEmvProcessResult.
		 */
		SUCC, ACCEPT, REJECT, ONLINE, FAIL, FALLBACK;
	}

	public enum TRANSTYPE {// 交易类型
		FUNC_BALANCE,
		FUNC_SALE,
		FUNC_PREAUTH,
		FUNC_AUTHSALE,
		FUNC_AUTHSALEOFF,
		FUNC_AUTHSETTLE,
		FUNC_ADDTO_PREAUTH,
		FUNC_REFUND,
		FUNC_VOID_SALE,
		FUNC_VOID_AUTHSALE,
		FUNC_VOID_AUTHSETTLE,
		FUNC_VOID_PREAUTH,
		FUNC_VOID_REFUND,
		FUNC_OFFLINE,
		FUNC_ADJUST,
		FUNC_EP_LOAD,// 现金圈存（绑定/未绑定）
		FUNC_EP_PURCHASE,// 电子现金消费
		FUNC_CASH_EP_LOAD,// 现金圈存
		FUNC_NOT_BIND_EP_LOAD,// 未绑定现金圈存
		FUNC_INSTALMENT,// 分期付款
		FUNC_VOID_INSTALMENT,// 撤销分期付款
		FUNC_BONUS_IIS_SALE,// 积分银行发卡行
		FUNC_VOID_BONUS_IIS_SALE,// 积分银行撤销消费
		FUNC_BONUS_ALLIANCE,// 行业联盟积分
		FUNC_VOID_BONUS_ALLIANCE,// 行业联盟积分撤销
		FUNC_ALLIANCE_BALANCE,// 行业联盟积分查询
		FUNC_ALLIANCE_REFUND,// 行业联盟积分退货
		FUNC_INTEGRALSIGNIN,// 免签消费积分
		FUNC_QPBOC,// 小额免密码消费
		FUNC_EC_PURCHASE, // 电子现金消费
		FUNC_EC_LOAD, // 电子现金圈存(绑定)
		FUNC_EC_LOAD_CASH,// 电子现金圈存(现金)
		FUNC_EC_NOT_BIND_OUT,// 电子现金圈提(未绑定)
		FUNC_EC_NOT_BIND_IN,// 电子现金圈存(未绑定)
		FUNC_EC_VOID_LOAD_CASH,// 撤销电子现金圈存（现金）
		FUNC_EC_REFUND,// 电子现金消费退货
		FUNC_EC_BALANCE,// 电子现金余额查询
		FUNC_APPOINTMENT_SALE, //预约消费
		FUNC_VOID_APPOINTMENT_SALE,//撤销预约消费
		FUNC_MAG_LOAD_CASH, //圈存现金入账
		FUNC_MAG_LOAD_ACCOUNT, //圈存 入银行账户
		FUNC_PHONE_SALE, //手机销售
		FUNC_VOID_PHONE_SALE, //撤销手机销售事务
		FUNC_REFUND_PHONE_SALE, //退货手机销售事务
		FUNC_PHONE_PREAUTH, //手机预授权事务
		FUNC_VOID_PHONE_PREAUTH, //撤销预授权事务
		FUNC_PHONE_AUTHSALE, //预授权完成事务
		FUNC_PHONE_AUTHSALEOFF, //预约完成离线发送事务
		FUNC_VOID_PHONE_AUTHSALE, //撤销预授权完成事务
		FUNC_PHONE_BALANCE, //余额查询事务
		FUNC_ORDER_SALE, //手机订购事务
		FUNC_VOID_ORDER_SALE, //撤销手机订购事务
		FUNC_ORDER_PREAUTH, //手机订购预授权事务
		FUNC_VOID_ORDER_PREAUTH, //手机撤销订购预授权事务
		FUNC_ORDER_AUTHSALE, //手机订购预授权完成
		FUNC_VOID_ORDER_AUTHSALE, // 订购预授权完成撤销
		FUNC_ORDER_AUTHSALEOFF, //手机完成离线发送事务
		FUNC_ORDER_REFUND, //手机预约产品退货事务
		FUNC_EMV_SCRIPE,// emv批量上送事务
		FUNC_EMV_REFUND,// 退货emv批量上送事务
		FUNC_PBOC_LOG, //读取pboc公共日志
		FUNC_LOAD_LOG, //读取pboc圈存日志
		FUNC_REVERSAL,// 冲正
		FUNC_TC,// 脱机TC交易上送
		FUNC_SETTLE,// 结算
		/**
		 * Its ordinal equals the number of transaction types above it, so new types must be added
		 * before this constant to keep that true.
		 */
		COUNTTRANSTYPECOUNT
	}

	public enum POS_SAVE_BITMAP_TYPE {
		RAM(0), ROM(1);
		private int type;

		private POS_SAVE_BITMAP_TYPE(int type) {
			this.type = type;
		}

		/**
		 * Unlike the other enums, this returns an int rather than a byte.
		 */
		public int toInt() {
			return type;
		}
	}

	public enum CARD_HOLDER_VALID_RESULT {
		/**
		 * Codes 0–3 follow declaration order.
		 */
		CANCEL(0), COMPLETE(1), ERROR(2), OFFLINE_AUTH(3);
		private int cardHolderResult;

		private CARD_HOLDER_VALID_RESULT(int cardHolderResult) {
			this.cardHolderResult = cardHolderResult;
		}

		public byte toByte() {
			return (byte) cardHolderResult;
		}
	}

	public static enum EnumCardHolderAuthentication {
		ONLINE_PIN_AUTH((byte) 0x01), 
		OFFLINE_PIN_AUTH((byte) 0x02), 
		CREDENTIAL_AUTH((byte) 0x03), 
		IC_FALL_BACK((byte) 0x04);// 持卡持认证方式

		private byte value;

		private EnumCardHolderAuthentication(byte value) {
			this.value = value;
		}

		public byte toByte() {
			return value;
		}

		/**
		 * Returns null for any byte outside 0x01–0x04, so callers must check the result before
		 * dereferencing it.
		 */
		public static EnumCardHolderAuthentication toEnum(byte value) {
			EnumCardHolderAuthentication result = null;
			switch (value) {
			case (byte) 0x01:
				result = ONLINE_PIN_AUTH;
				break;
			case (byte) 0x02:
				result = OFFLINE_PIN_AUTH;
				break;
			case (byte) 0x03:
				result = CREDENTIAL_AUTH;
				break;
			case (byte) 0x04:
				result = IC_FALL_BACK;
				break;
			}
			return result;
		}
	}

	public static enum EnumEmvProcessResult {
		OFFLINE_ACCEPT((byte) 0x01), 
		ONLINE((byte) 0x02), 
		REJECT((byte) 0x03), 
		FAIL((byte) 0x04),
		UNKNOW((byte) 0x99);

		private byte value;

		private EnumEmvProcessResult(byte value) {
			this.value = value;
		}

		public byte toByte() {
			return value;
		}

		public static EnumEmvProcessResult toEnum(byte value) {
			// Starts as UNKNOW, so an unmatched byte such as 0x05, and also 0x99 itself, which has
			// no case, returns UNKNOW rather than null.
			EnumEmvProcessResult result = UNKNOW;
			switch (value) {
			case (byte) 0x01:
				result = OFFLINE_ACCEPT;
				break;
			case (byte) 0x02:
				result = ONLINE;
				break;
			case (byte) 0x03:
				result = REJECT;
				break;
			case (byte) 0x04:
				result = FAIL;
				break;
			}
			return result;
		}
	}
}
