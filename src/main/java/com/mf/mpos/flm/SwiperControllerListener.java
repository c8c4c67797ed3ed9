package com.mf.mpos.flm;

import android.bluetooth.BluetoothDevice;

import java.util.List;

public interface SwiperControllerListener {

	/**
	 * 蓝牙设备获取超时
	 *  Bluetooth devices get timeout
	 */
	void onDeviceScanTimeout();

	/**
	 * 设备连接 回调
	 */
	void onDeviceConnected();
	/**
	 * 设备断开  回调
	 */
	void onDeviceDisConnected();
	/**
	 * 
	 * 蓝牙设备连接超时
	 * Bluetooth device connection timeout
	 */
	void onDeviceConnectTimeout();
	
	/**
	 * 蓝牙设备 回调
	 * @param devices
	 */
	void onFindDevices(List<BluetoothDevice>  devices);
 
	
	/**
	 * EMV错误 回调
	 * @param status 错误码
	 * @param info 出错信息
	 */
	void onYJEMVError(int status,  String info);
	
	/**
	 * encTrack2 receives the Get59dataPI result, and data is the hex packet from ResulttoString,
	 * MAC included.
	 */
	void onGetTrackData(String pan, String encTrack2,  String data);

	void onSwipeCardCancel();


	/**
	 * This is called with the card number only; no packet or MAC is built.
	 */
	void onBackCardNo(String cardNum);

}
