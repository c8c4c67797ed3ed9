/*
 * Maps each SDK transaction kind to the one-byte EMV transaction type the reader's kernel takes.
 * The method is a pure switch that keeps no state, so it is the single place where a TRANSTYPE
 * constant gets its byte.
 */
package com.mf.mpos.pub;

public class UpayPub {

	/**
	 * EMV transaction type (tag 9C) for a transaction: 0x00 goods and services, 0x03 pre-authorisation,
	 * 0x20 refund or void, 0x31 balance inquiry, 0x60/0x62/0x63 PBOC electronic cash load to a bound
	 * account, to an unbound account and in cash.
	 */
	public static byte get_emv_trans_type(CommEnum.TRANSTYPE transType) {
		// Many constants share a byte because only the kind of money movement counts here. Every
		// balance query is 0x31, and every void or refund, on any channel, is 0x20.
		switch (transType) {
		case FUNC_BALANCE:
		case FUNC_ALLIANCE_BALANCE:
		case FUNC_EC_BALANCE:
		case FUNC_PHONE_BALANCE:
			return 0x31;
		case FUNC_PREAUTH:
		case FUNC_ADDTO_PREAUTH:
		case FUNC_PHONE_PREAUTH:
		case FUNC_ORDER_PREAUTH:
			return 0x03;
		case FUNC_REFUND:
		case FUNC_VOID_SALE:
		case FUNC_VOID_AUTHSALE:
		case FUNC_VOID_AUTHSETTLE:
		case FUNC_VOID_PREAUTH:
		case FUNC_VOID_REFUND:
		case FUNC_VOID_INSTALMENT:
		case FUNC_VOID_BONUS_IIS_SALE:
		case FUNC_VOID_BONUS_ALLIANCE:
		case FUNC_ALLIANCE_REFUND:
		case FUNC_EC_VOID_LOAD_CASH:
		case FUNC_EC_REFUND:
		case FUNC_VOID_APPOINTMENT_SALE:
		case FUNC_VOID_PHONE_SALE:
		case FUNC_REFUND_PHONE_SALE:
		case FUNC_VOID_PHONE_PREAUTH:
		case FUNC_VOID_PHONE_AUTHSALE:
		case FUNC_VOID_ORDER_SALE:
		case FUNC_VOID_ORDER_PREAUTH:
		case FUNC_VOID_ORDER_AUTHSALE:
		case FUNC_ORDER_REFUND:
		case FUNC_EMV_REFUND:
			return 0x20;
		case FUNC_EP_LOAD:
		case FUNC_EC_LOAD:
			return 0x60;
		case FUNC_NOT_BIND_EP_LOAD:
		case FUNC_EC_NOT_BIND_IN:
			return 0x62;
		case FUNC_CASH_EP_LOAD:
		case FUNC_EC_LOAD_CASH:
		case FUNC_MAG_LOAD_CASH:
			return 0x63;
		// Sales, cash withdrawals and any constant not listed fall through to 0x00, so a new
		// TRANSTYPE counts as a purchase until it is added above. A null transType throws
		// NullPointerException at the switch.
		default:
			return 0x00;
		}
	}
}
