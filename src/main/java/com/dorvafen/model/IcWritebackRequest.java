/*
 * Plain holder passed to PosApi.icCardWriteback. Both fields are strings stored without checks, so
 * nothing here confirms that icData is valid hex.
 */
package com.dorvafen.model;

/**
 * icData is the issuer's response data as hex; responseCode "00" means approved.
 */
public class IcWritebackRequest {
    private String icData;
    private String responseCode;

    public String getIcData() {
        return icData;
    }

    public void setIcData(String icData) {
        this.icData = icData;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }
}
