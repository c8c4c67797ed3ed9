/*
 * Describes a discovered device by name, MAC address, KSN, firmware and an int type. Identity
 * rests on the MAC address alone: equals and hashCode both use it, and both the constructor and
 * setMacAddress upper-case it so that differently cased addresses match.
 */
package com.dorvafen.device;

import java.util.Locale;
import java.util.Objects;

public class DeviceInfo {
    private String name;
    private String macAddress;
    private String ksn;
    private String firmware;
    private int deviceType;

    /**
     * Leaves every field null; two devices with no MAC address compare equal.
     */
    public DeviceInfo(){}

    @Override
    public boolean equals(Object o) {
        // Name, KSN, firmware and type are ignored here, so a MAC set as "aa:bb" on one object and
        // "AA:BB" on another compares equal after upper-casing.
        if(o != null && o instanceof DeviceInfo) {
            return this == o || Objects.equals(macAddress, ((DeviceInfo) o).getMacAddress());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same field that equals compares, so devices that are equal by MAC get the
        // same hash; a null MAC hashes to 0.
        return Objects.hashCode(macAddress);
    }

    /**
     * Package-private, so only code in this package can set name and MAC together.
     */
    DeviceInfo(String name, String macAddress) {
        this.name = name;
        this.macAddress = macAddress;
        if(macAddress != null) {
            // Locale.US keeps the upper-casing independent of the default locale.
            this.macAddress = macAddress.toUpperCase(Locale.US);
        }
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getMacAddress() {
        return macAddress;
    }
    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
        if(this.macAddress != null) {
            this.macAddress = macAddress.toUpperCase(Locale.US);
        }
    }

    public String getKsn() {
        return ksn;
    }
    public void setKsn(String ksn) {
        this.ksn = ksn;
    }
    public String getFirmware() {
        return firmware;
    }
    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    @Override
    public String toString() {
        // Firmware is not included in this text.
        return "DevInfo [name=" + name + ", macAddress=" + macAddress +
                ", ksn=" + ksn + ", type=" + getDeviceType() + "]";
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }
}
