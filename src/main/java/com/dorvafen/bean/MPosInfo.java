/*
 * Plain holder for the four text fields that MPosInfoCallback.onSuccess delivers. The setters
 * store whatever they are given, so each getter returns null until its setter has run.
 */
package com.dorvafen.bean;

public class MPosInfo {
    private String version;
    private String serialNo;
    private String deviceNo;
    private String model;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getDeviceNo() {
        return deviceNo;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }
}
