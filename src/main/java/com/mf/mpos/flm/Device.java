package com.mf.mpos.flm;

/**
 * Only terminalId, psamNo, batteryPercentage and softVersion are filled by getDeviceInfo; the rest
 * stay null.
 */
public class Device {
	public String uid;
	public String terminalId;//*  终端号 
	public String psamNo;//*    PSAM 卡号 
	public String batteryPercentage ;  //电池电量百分比 0-100
	public String batteryLevel ;    //电池电量等级
	public String  softVersion;//*  软件版本号
	public String  hardVersion;// 硬件版本号
	public String  screenLight ;  //屏幕亮度

}
