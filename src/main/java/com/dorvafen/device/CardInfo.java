/*
 * Mutable holder for what a card read produces: card type and number, three track strings, the
 * encrypted PIN, IC data, card serial and validity, a random value and the device SN. The SDK
 * callbacks for PBOC reads and PIN entry hand one of these to onSuccess, and callers read it back
 * through the getters. The class does no checking or conversion of its own.
 */
package com.dorvafen.device;

public class CardInfo {

    /**
     * Status codes kept as public constants: 0 for success, 1 for pending, and negative values for
     * failure (-1) and cancellation (-2).
     */
    public final static int CODE_SUCCESS = 0;
    public final static int CODE_PENDING = 1;
    public final static int CODE_FAILED = -1;
    public final static int CODE_CANCELLED = -2;

    /**
     * Stays 0 until setCardType is called; the class itself gives no meaning to particular values.
     */
    private int cardType; // 卡类型
    private String cardNo; // 卡号
    private String track1; // 1磁道
    private String track2; // 2磁道
    private String track3; // 3磁道
    private String pass; // EncPIN
    private String icData;// icData
    private String cardSerial;
    private String cardValid;
    /**
     * Unlike the other strings, this starts as an empty string rather than null, so getRandom
     * returns "" until setRandom is called.
     */
    private String random=""; //随机数
    private String sn;//设备SN

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getRandom() {
        return random;
    }

    public void setRandom(String random) {
        this.random = random;
    }


    public String getCardValid() {return cardValid;}
    public void setCardValid(String cardValid) {this.cardValid = cardValid;}


    public int getCardType() {
        return cardType;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getTrack1() {
        return track1;
    }

    public void setTrack1(String track1) {
        this.track1 = track1;
    }

    public String getTrack2() {
        return track2;
    }

    public void setTrack2(String track2) {
        this.track2 = track2;
    }

    public String getTrack3() {
        return track3;
    }

    public void setTrack3(String track3) {
        this.track3 = track3;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public String getIcData() {
        return icData;
    }

    public void setIcData(String icData) {
        this.icData = icData;
    }

    public String getCardSerial() {
        return cardSerial;
    }

    public void setCardSerial(String cardSerial) {
        this.cardSerial = cardSerial;
    }

    @Override
    public String toString() {
        // Lists every field except sn. A null string field prints as 'null', so it cannot be told
        // apart from the literal text null.
        return "CardInfo{" +
                "cardType=" + cardType +
                ", cardNo='" + cardNo + '\'' +
                ", track1='" + track1 + '\'' +
                ", track2='" + track2 + '\'' +
                ", track3='" + track3 + '\'' +
                ", pass='" + pass + '\'' +
                ", icData='" + icData + '\'' +
                ", cardSerial='" + cardSerial + '\'' +
                ", cardValid='" + cardValid + '\'' +
                ", random='" + random + '\'' +
                '}';
    }
}
