/*
 * Plain holder for what PosListener.onDeviceInfo delivers. batteryLevel is a float, while
 * onBatteryStatus reports only a boolean, and status is a bare int with no meanings listed.
 * Setters store values unchecked.
 */
package com.dorvafen.model;

public class DeviceInfo {
    private int status;
    private String serialNumber;
    private float batteryLevel;
    private String firmwareVersion;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public float getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(float batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }
}
