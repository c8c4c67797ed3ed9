/*
 * Carries the card reader outcome: the card type, mode byte, card data and ATS bytes. The static
 * toEnum maps the device's status byte to a SWIPECARDTYPE.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class OpenCardReaderResult extends CommResult {

	public CommEnum.SWIPECARDTYPE cardType;
	public byte cardMode;
	public byte[] cardData;
	public byte[] ats;

	/**
	 * Codes 0 to 6, 10 and 12 have constants. Any other byte, for example 7, returns null, so
	 * callers must handle null.
	 */
	public static CommEnum.SWIPECARDTYPE toEnum(byte b) {
		switch (b) {
		case 0:
			return CommEnum.SWIPECARDTYPE.USERCACEL;

		case 1:
			return CommEnum.SWIPECARDTYPE.MAGCARD;
		case 2:
			return CommEnum.SWIPECARDTYPE.ICCARD;
		case 3:
			return CommEnum.SWIPECARDTYPE.RFID;
		case 4:
			return CommEnum.SWIPECARDTYPE.FORCEIC;
		case 5:
			return CommEnum.SWIPECARDTYPE.TIMEOVER;
		case 6:
			return CommEnum.SWIPECARDTYPE.CHECKERR;
		case 10:
			return CommEnum.SWIPECARDTYPE.LRC_ERR;
		case 12:
			return CommEnum.SWIPECARDTYPE.PARITY_ERR;

		}
		return null;
	}

}
