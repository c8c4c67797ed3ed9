/*
 * Plain holder for what one readCard gives to PosListener.onCardRead: the card number, track and
 * chip data, a PIN block and several further strings. Every field is text except the int cardType.
 * Setters store values as given, with no format or length checks. Fields a read did not fill stay
 * null, and an unset cardType reads as 0, the value the class comment gives for magnetic. Unlike
 * bean.CardInfo, it also holds track1, the PIN block and the tusn, snData, random and tusnType
 * strings, and it names the expiry expiryDate.
 */
package com.dorvafen.model;

/**
 * Card read by MFPosManager.readCard. cardType: 0 magnetic, 1 IC, 2 contactless.
 */
public class CardInfo {
    private String pan;
    /**
     * An int rather than an enum, so any number can be stored; readers compare it with the values
     * in the class comment.
     */
    private int cardType;
    private String track1;
    private String track2;
    private String track3;
    private String expiryDate;
    private String pinBlock;
    private String panSequenceNumber;
    /**
     * Hex-style text here, as in IcWritebackRequest, whereas OnLineICData holds its icData as
     * bytes.
     */
    private String icData;
    private String tusn;
    private String snData;
    private String random;
    private String tusnType;

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public int getCardType() {
        return cardType;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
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

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getPinBlock() {
        return pinBlock;
    }

    public void setPinBlock(String pinBlock) {
        this.pinBlock = pinBlock;
    }

    public String getPanSequenceNumber() {
        return panSequenceNumber;
    }

    public void setPanSequenceNumber(String panSequenceNumber) {
        this.panSequenceNumber = panSequenceNumber;
    }

    public String getIcData() {
        return icData;
    }

    public void setIcData(String icData) {
        this.icData = icData;
    }

    public String getTusn() {
        return tusn;
    }

    public void setTusn(String tusn) {
        this.tusn = tusn;
    }

    public String getSnData() {
        return snData;
    }

    public void setSnData(String snData) {
        this.snData = snData;
    }

    public String getRandom() {
        return random;
    }

    public void setRandom(String random) {
        this.random = random;
    }

    public String getTusnType() {
        return tusnType;
    }

    public void setTusnType(String tusnType) {
        this.tusnType = tusnType;
    }
}
