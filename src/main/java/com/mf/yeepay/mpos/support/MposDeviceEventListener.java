/*
 * Connection callbacks: success delivers the device, and fail gives a message.
 */
package com.mf.yeepay.mpos.support;

public interface MposDeviceEventListener {
	/**
	 * 设备连接成功
	 */
	public void success(MposDevice device);

	/**
	 * 设备连接失败
	 */
	public void fail(String msg);

	/**
	 * Reports that the connection has closed.
	 */
	public void closed();
}
