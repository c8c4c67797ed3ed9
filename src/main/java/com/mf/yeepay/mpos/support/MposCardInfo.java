/*
 * Mutable holder for one card read through the MPOS reader: raw track bytes, the encrypted PIN, an
 * IC-card flag and EMV values read from a chip card, plus account number, sequence number and
 * expiry date. MposCardListener hands instances of it to readCardSuccess, inputPinSuccess and
 * emvSecondIssuanceSuccess. Byte arrays are stored and returned by reference, so changing a
 * returned array changes this object's data.
 */
package com.mf.yeepay.mpos.support;

public class MposCardInfo {

	private byte[] track1Data; // 1 磁道数据
	private byte[] track2Data; // 2 磁道数据
	private byte[] track3Data; // 3 磁道数据
	private byte[] encrypPin; // 被加密的 PIN 数据
	/**
	 * Stays false until setICCard(true) is called. The chip fields below stay null unless a setter
	 * fills them.
	 */
	private boolean isICCard;  //是否为IC卡

	private byte[] icTC;  //IC 卡交易证书数据
	private byte[] icATC;  //终端交易计数器 9F36
	private byte[] icTVR;  //终端验证结果 95
	private byte[] icAID;  //应用id
	private byte[] icTSI;  //交易状态信息
	private String icAPPLAB;  //应用标签 50
	private String icAPPNM;   //应用首选名称 9F12
	
	/**
	 * MPosCardReader.emvSecondIssuance takes a byte array of this kind as its ic55Data argument.
	 */
	private byte[] icTag55Data; //IC 卡相关数据，用于二次认证等场合使用
	
	//客户卡号
	private String account; 
	
	private String icCardSeqNumber; //IC 卡序列号
	private String icCardExpDate; //IC 卡失效时间

	public byte[] getTrack1Data() {
		return track1Data;
	}

	public void setTrack1Data(byte[] track1Data) {
		this.track1Data = track1Data;
	}

	public byte[] getTrack2Data() {
		return track2Data;
	}

	public void setTrack2Data(byte[] track2Data) {
		this.track2Data = track2Data;
	}

	public byte[] getTrack3Data() {
		return track3Data;
	}

	public void setTrack3Data(byte[] track3Data) {
		this.track3Data = track3Data;
	}

	public boolean isICCard() {
		return isICCard;
	}

	/**
	 * The setter name drops the "is" prefix so that it pairs with isICCard() under the bean
	 * convention for boolean properties.
	 */
	public void setICCard(boolean isICCard) {
		this.isICCard = isICCard;
	}

	public byte[] getIcTC() {
		return icTC;
	}

	public void setIcTC(byte[] icTC) {
		this.icTC = icTC;
	}

	public byte[] getIcATC() {
		return icATC;
	}

	public void setIcATC(byte[] icATC) {
		this.icATC = icATC;
	}

	public byte[] getIcTVR() {
		return icTVR;
	}

	public void setIcTVR(byte[] icTVR) {
		this.icTVR = icTVR;
	}

	public byte[] getIcAID() {
		return icAID;
	}

	public void setIcAID(byte[] icAID) {
		this.icAID = icAID;
	}

	public byte[] getIcTSI() {
		return icTSI;
	}

	public void setIcTSI(byte[] icTSI) {
		this.icTSI = icTSI;
	}

	public String getIcAPPLAB() {
		return icAPPLAB;
	}

	public void setIcAPPLAB(String icAPPLAB) {
		this.icAPPLAB = icAPPLAB;
	}

	public String getIcAPPNM() {
		return icAPPNM;
	}

	public void setIcAPPNM(String icAPPNM) {
		this.icAPPNM = icAPPNM;
	}

	public byte[] getIcTag55Data() {
		return icTag55Data;
	}

	public void setIcTag55Data(byte[] icTag55Data) {
		this.icTag55Data = icTag55Data;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getIcCardSeqNumber() {
		return icCardSeqNumber;
	}

	public void setIcCardSeqNumber(String icCardSeqNumber) {
		this.icCardSeqNumber = icCardSeqNumber;
	}

	public String getIcCardExpDate() {
		return icCardExpDate;
	}

	public void setIcCardExpDate(String icCardExpDate) {
		this.icCardExpDate = icCardExpDate;
	}

	/**
	 * Returns the stored array itself, like the other byte-array getters, so any change made
	 * through it shows up in this object.
	 */
	public byte[] getEncrypPin() {
		return encrypPin;
	}

	public void setEncrypPin(byte[] encrypPin) {
		this.encrypPin = encrypPin;
	}
}
