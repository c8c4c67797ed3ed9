/*
 * Lets the code that starts a USB HID connection learn whether the device could be opened.
 */
package com.dorvafen.usb;

/**
 * Result of UsbHidDevice.connect: one of the two calls comes once, after permission and opening.
 */
public interface UsbHidDeviceListener {
	void onUsbHidDeviceConnected(UsbHidDevice device);

	void onUsbHidDeviceConnectFailed(UsbHidDevice device);
}
