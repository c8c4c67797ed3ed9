/*
 * Shared constants for a card-reader interface: card type codes, numeric error codes and keys for
 * result maps. It also has a helper that turns a battery status byte into English text.
 */
package com.mf.mpos.ybzf;

public class Constants {
	
	/**
	 * Card types are passed as one-character strings, not ints: contact IC, contactless RF and
	 * magnetic stripe.
	 */
	public static  final String CARD_TYPE_IC = "0";
    public static  final String CARD_TYPE_RF = "1";
    public static  final String CARD_TYPE_MAG = "2";
   
    /**
     * Error codes run from 100 to 112, with 999 as the catch-all.
     */
    public static  final int ERROR_LOW_POWER = 100;//低电压
    public static  final int ERROR_TRANS_STOP_ = 101;//交易中断
    public static  final int ERROR_READ_ERROR = 102;//读卡错误
    public static  final int ERROR_TRANS_REFUSE = 103;//交易不允许
    public static  final int ERROR_CARD_REFUSE = 104;//卡片不允许
    public static  final int ERROR_21 = 105;
    public static  final int ERROR_DEVICE = 106;//读卡器故障
    public static  final int ERROR_PARAM_ERROR = 107;//参数错误,主要是刷卡过程中的参数,如刷卡类型
    public static  final int ERROR_CODE_108 = 108;
    public static  final int ERROR_NO_SWIPE_CARD = 109;// 没刷卡
    public static  final int ERROR_GET_BATTERY = 110;// 获取电量错误
    public static  final int ERROR_DEVICE_DISCONNECT = 111;// 读卡器蓝牙断开
    public static  final int ERROR_DEVICE_POWEROFF = 112;// 读卡器已关机
    public static  final int ERROR_OTHER = 999;//其他错误
    
    
	 /**
	  * Keys for device information entries in a result map; the key strings are upper case even
	  * where the constant name is mixed case.
	  */
	 public static final String MAP_KEY_KSN = "KSN";
	 public static final String MAP_KEY_appVersion = "APPVERSION";
	 public static final String MAP_KEY_fWVersion = "FWVERSION";
	 public static final String MAP_KEY_hardwareVersion = "HARDWAREVERSION";
	 public static final String MAP_KEY_TERMINALSN = "TERMINALSN";
	 public static final String MAP_KEY_ISTMK = "ISTMK";
	 public static final String MAP_KEY_ISTWK = "ISTWK";
	 
	 /**
	  * Keys for the fields of a card read result.
	  */
	 public static final String MAP_KEY_CARDTYPE = "CARDTYPE";
	 public static final String MAP_KEY_CARDNUMBER = "CARDNUMBER";
	 public static final String MAP_KEY_EXPIRED = "EXPIRED";
	 public static final String MAP_KEY_CRDSQN = "CRDSQN";
	 public static final String MAP_KEY_TRACK2 = "TRACK2";
	 public static final String MAP_KEY_TRACK3 = "TRACK3";
	 public static final String MAP_KEY_ICDATA = "ICDATA";
	    
		/**
		 * Codes 0 to 5 have a text. Anything else, including bytes above 127 that arrive negative,
		 * gives "Unknown state", so the method never returns null.
		 */
		public static String convertBattery(byte b) {
			String str = "";
			switch (b) {
			case 0:
				str = "No power off";
				break;
			case 1:
				str = "Low battery (tension is low)";
				break;
			case 2:
				str = "On battery (normal)";
				break;
			case 3:
				str = "High battery (full battery)";
				break;
			case 4:
				str = "Full";
				break;
			case 5:
				str = "Charging";
				break;
			default:
				str = "Unknown state";
				break;
			}

			return str;
		}

}
