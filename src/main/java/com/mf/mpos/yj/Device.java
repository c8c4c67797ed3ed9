/*
 * Plain holder of device identity, version, battery and screen values, with no behaviour.
 */
package com.mf.mpos.yj;

public class Device {
	public String uid;
	public String hardVersion;
	public String softVersion;
	public String terminalId;
	public String psamNo;
	public int batteryPercentage;
	public String batteryLevel;
	public String screenLight;
}
