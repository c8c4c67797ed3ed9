/*
 * Plain holder of two fields with no checks; both stay null until set. icData holds raw bytes,
 * unlike model.IcWritebackRequest, which takes its icData as hex text.
 */
package com.dorvafen.device;

/**
 * Arguments for DorvafenSdk.onLineICProcess: the issuer's response data and response code
 * ("00" approved).
 */
public class OnLineICData {
    private byte[] icData;
    private String respCode;

    public byte[] getIcData() {
        return icData;
    }

    public void setIcData(byte[] icData) {
        this.icData = icData;
    }

    public String getRespCode() {
        return respCode;
    }

    public void setRespCode(String respCode) {
        this.respCode = respCode;
    }
}
