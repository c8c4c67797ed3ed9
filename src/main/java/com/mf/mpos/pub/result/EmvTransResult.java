/*
 * Holds an EMV transaction outcome with the card number, an application list string and a result
 * enum. The enum maps codes 0x01 to 0x04 to its constants.
 */
package com.mf.mpos.pub.result;

public class EmvTransResult extends CommResult {

	/**
	 * 卡号
	 */
	private String cardNo;
	/*
	 * 01 成功 02 失败 03 卡锁 04 应用锁
	 */
	private EnumTransResult emvTransResult;

	private String aidList;

	public enum EnumTransResult {
		SUCCESS((byte) 0x01), FAIL((byte) 0x02), CARD_LOCK((byte) 0x03), APP_LOCK(
				(byte) 0x04);
		private byte value;

		EnumTransResult(byte value) {
			this.value = value;
		}

		public byte toByte() {
			return value;
		}

		/**
		 * Codes 1 to 4 map to their constants. Any other byte, such as 0x05, yields SUCCESS,
		 * because that is the starting value.
		 */
		public static EnumTransResult toEnum(byte value) {
			EnumTransResult enumEmvProcessResult = EnumTransResult.SUCCESS;
			switch (value) {
			case 0x01:
				enumEmvProcessResult = EnumTransResult.SUCCESS;
				break;
			case 0x02:
				enumEmvProcessResult = EnumTransResult.FAIL;
				break;
			case 0x03:
				enumEmvProcessResult = EnumTransResult.CARD_LOCK;
				break;
			case 0x04:
				enumEmvProcessResult = EnumTransResult.APP_LOCK;
				break;
			}
			return enumEmvProcessResult;
		}
	}

	public String getCardNo() {
		return cardNo;
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	/**
	 * Null until setEmvTransResult is called.
	 */
	public EnumTransResult getEmvTransResult() {
		return emvTransResult;
	}

	public void setEmvTransResult(EnumTransResult emvTransResult) {
		this.emvTransResult = emvTransResult;
	}

	public String getAidList() {
		return aidList;
	}

	public void setAidList(String aidList) {
		this.aidList = aidList;
	}

}
