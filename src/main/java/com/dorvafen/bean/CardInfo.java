/*
 * Holds one card read as plain strings plus an int cardType, with one getter and setter per field
 * and no checks. Every string starts as null. cardType starts at 0, which the class comment lists
 * as magnetic, so a card whose type was never set reads as magnetic.
 */
package com.dorvafen.bean;

/**
 * Card read by MFPos.getCardInfo. cardType: 0 magnetic, 1 IC, 2 contactless.
 */
public class CardInfo {
    private String pan;
    private String track2;
    private String track3;
    /**
     * Text here, whereas device.OnLineICData holds its icData as a byte array.
     */
    private String icData;
    private String expDate;
    private String panSn;
    private int cardType;

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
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

    public String getIcData() {
        return icData;
    }

    public void setIcData(String icData) {
        this.icData = icData;
    }

    public String getExpDate() {
        return expDate;
    }

    public void setExpDate(String expDate) {
        this.expDate = expDate;
    }

    public String getPanSn() {
        return panSn;
    }

    public void setPanSn(String panSn) {
        this.panSn = panSn;
    }

    public int getCardType() {
        return cardType;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }
}
