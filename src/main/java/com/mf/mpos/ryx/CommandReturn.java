/*
 * Plain data holder for card-read output: card number, KSN, track data, PSAM values, card serial
 * and type, expiry date and EMV data, all as public fields with no behaviour.
 */
package com.mf.mpos.ryx;

/**
 * 刷卡结果返回类
 */
public class CommandReturn {
    public byte bReturn;
    public byte[] Return_CardNo;
    public String Return_Ksn;
    public byte[] Return_PSAMNo;
    public byte Return_Version;
    public byte[] Return_Track2;
    public byte[] Return_Track3;
    public byte[] Return_PSAMPIN;
    public byte[] Return_PSAMMAC;
    public byte[] Return_PSAMRandom;

    public byte[] CardSerial;
    public int CardType;
    public byte[] cardexpiryDate;
    public byte[] EmvDataInfo;
}
