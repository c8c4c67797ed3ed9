/*
 * Holds the outcome of one EMV continuation step. It carries the process result, card number,
 * certificate type and number, cardholder authentication method, offline PIN retry count and
 * bypass flag. Callers fill it through its setters, and nothing here parses or checks the values.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class EmvContinueResult extends CommResult {
	/**
	 * Starts as UNKNOW, so a result never set can be told apart from a real outcome.
	 */
	private CommEnum.EnumEmvProcessResult emvProcessResult = CommEnum.EnumEmvProcessResult.UNKNOW;
	/**
	 * 卡号
	 */
	private String cardNo;
	/**
	 * 证件类型
	 */
	private String certificateType;
	/**
	 * 证件号码
	 */
	private String certificateNo;
	
	/**
	 * 持卡人认证方式
	 */
	private CommEnum.EnumCardHolderAuthentication cardHolderAuthentication;
	
	/**
	 * 离线PIN重试次数
	 */
	private byte offlinePinTimes;
	
	/**
	 * 旁路标志
	 */
	private byte byPass;
	
	
	/**
	 * A plain byte. Its range depends on whoever sets it.
	 */
	public byte getOfflinePinTimes() {
		return offlinePinTimes;
	}
	public void setOfflinePinTimes(byte offlinePinTimes) {
		this.offlinePinTimes = offlinePinTimes;
	}
	public byte getByPass() {
		return byPass;
	}
	public void setByPass(byte byPass) {
		this.byPass = byPass;
	}
	/**
	 * Null until set, because the field has no initializer. The String fields behave the same way.
	 */
	public CommEnum.EnumCardHolderAuthentication getCardHolderAuthentication() {
		return cardHolderAuthentication;
	}
	public void setCardHolderAuthentication(
			CommEnum.EnumCardHolderAuthentication cardHolderAuthentication) {
		this.cardHolderAuthentication = cardHolderAuthentication;
	}
	public CommEnum.EnumEmvProcessResult getEmvProcessResult() {
		return emvProcessResult;
	}
	public void setEmvProcessResult(CommEnum.EnumEmvProcessResult emvProcessResult) {
		this.emvProcessResult = emvProcessResult;
	}
	public String getCardNo() {
		return cardNo;
	}
	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}
	public String getCertificateType() {
		return certificateType;
	}
	public void setCertificateType(String certificateType) {
		this.certificateType = certificateType;
	}
	public String getCertificateNo() {
		return certificateNo;
	}
	public void setCertificateNo(String certificateNo) {
		this.certificateNo = certificateNo;
	}

}
