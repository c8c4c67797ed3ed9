/*
 * Collapses the reader's communication status and the card-type outcome into one result code for
 * SwiperInfo. COMMRET maps each communication status: CANCEL becomes USERCACEL, TIMEOUT becomes
 * COMMTIMEOUT, and any unlisted status becomes OTHERERR. SWIPECARDTYPE then overrides that code
 * for card-level outcomes, and toDisplayName gives English text for the result.
 */
package com.mf.mpos.pub.swiper;

import com.mf.mpos.pub.CommEnum;

public enum Error {
	/** 完成 */
	NOERROR,
	/** 取消 */
	USERCACEL,
	/** 强制IC **/
	FORCEIC,
	/** 超时 */
	TIMEOVER,
	/**交易失败*/
	FAIL,
	/** 其他返回错误，需要查看日志了解具体细节 */
	OTHERERR,
    /** 连接失败 */
    CONNFAIL,
    /** 连接异常断开 */
    CONNDISCONNECT,
    /** 通讯超时 */
    COMMTIMEOUT;
	
	public static Error COMMRET(CommEnum.COMMRET ret) {
		switch (ret) {
		case NOERROR:
			return NOERROR;
		case CONNFAIL:
			return CONNFAIL;
		case CONNDISCONNECT:
			return CONNDISCONNECT;
		case CANCEL:
			return USERCACEL;
		case TIMEOUT:
			return COMMTIMEOUT;
		default:
			return OTHERERR;
		}
	}

	/**
	 * Keeps cur unless the card type is USERCACEL, FORCEIC or TIMEOVER. A timeout while waiting
	 * for a card therefore reads TIMEOVER, distinct from the link's COMMTIMEOUT.
	 */
	public static Error SWIPECARDTYPE(Error cur, CommEnum.SWIPECARDTYPE cardType) {
		switch (cardType) {
		case USERCACEL:
			return USERCACEL;
		case FORCEIC:
			return FORCEIC;
		case TIMEOVER:
			return TIMEOVER;
		default:
			return cur;
		}
	}

	public String toDisplayName() {
		if(this==NOERROR) { return "success"; }
		if(this==USERCACEL) { return "User Cancel"; }
		if(this==FORCEIC) { return "Mandatory IC card"; }
		if(this==TIMEOVER) { return "Timeout with card"; }
        if(this==FAIL) { return "transaction failed";}
        if(this==CONNFAIL) { return "Device connection failed";}
        if(this==CONNDISCONNECT) { return "Device is not connected";}
        if(this==COMMTIMEOUT) { return "Communication timeout";}
		// OTHERERR has no text here, so it shows its constant name.
		return name();
	} // 返回结果描述

}
