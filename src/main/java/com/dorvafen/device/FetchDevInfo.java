package com.dorvafen.device;

/**
 * Filled by DorvafenSdk.getDeviceInfo. Fields are public and mutable, and deviceType is a String
 * here, unlike the int in DeviceInfo.
 */
public class FetchDevInfo {

    public String ksn;//设备SN

    public String name; //设备名称

    public String deviceType; // 设备形态

    public String deviceModel;//设备型号

    public String hardwareVer;//硬件版本

    public String mac;

     @Override
    public String toString() {
        return "FetchDevInfo{" +
                "ksn='" + ksn + '\'' +
                ", name='" + name + '\'' +
                ", deviceType='" + deviceType + '\'' +
                ", deviceModel='" + deviceModel + '\'' +
                ", hardwareVer='" + hardwareVer + '\'' +
                ", mac='" + mac + '\'' +
                '}';
    }
}
