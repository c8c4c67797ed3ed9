package com.mf.yeepay.mpos.support;

/**
 * 创建MPOS设备实例
 */
public interface MposDriver {

	/**
	 * 初始化驱动
	 */
	boolean initDriver();
	
	/**
	 * 使用音频口连接设备
	 */
	void connectionDeviceByAudio(MposDeviceEventListener listener);
	
	
	/**
	 * 使用蓝牙或者串口连接设备
	 */
	void connectionDevice(String name,MposDeviceEventListener listener);
	
	
	/**
	 * 获取当前MPOS
	 */
	MposDevice getCurrentDevice();
}
