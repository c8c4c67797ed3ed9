/*
 * Mutable holder pairing a transaction type with a maximum PIN length. The PIN length starts at 6
 * when the no-argument constructor is used, while the type stays null until it is set.
 */
package com.mf.mpos.ryx;

import com.mf.mpos.pub.CommEnum;

public class Transactioninfo {
    private CommEnum.TRANSTYPE transType;
    private byte pinMaxLen = 6;

    public Transactioninfo() {
    }

    public Transactioninfo(CommEnum.TRANSTYPE transType, byte pinMaxLen) {
        this.transType = transType;
        this.pinMaxLen = pinMaxLen;
    }

    public CommEnum.TRANSTYPE getTransType() {
        return transType;
    }

    public void setTransType(CommEnum.TRANSTYPE transType) {
        this.transType = transType;
    }

    public byte getPinMaxLen() {
        return pinMaxLen;
    }

    public void setPinMaxLen(byte pinMaxLen) {
        this.pinMaxLen = pinMaxLen;
    }
}
