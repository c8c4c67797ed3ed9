package com.mf.mpos.message.comm;

import android.content.Context;

/**
 * One link to the reader (Bluetooth, BLE, USB HID or audio). Controler opens it with init then
 * connect, and the request/reply layer moves frames through write, available and read.
 * CommUsbHid names three of the calls setContext, reset and clearBuffer; init, stop and clear
 * reach those by default.
 */
public interface CommChannel {
	default void init(Context context) {
		setContext(context);
	}

	default void setContext(Context context) {
	}

	boolean isConnected();

	boolean connect(String address);

	void close();

	default void stop() {
		reset();
	}

	default void reset() {
	}

	int write(byte[] data, int offset, int count);

	int available();

	int read(byte[] buffer, int offset, int length);

	default void clear() {
		clearBuffer();
	}

	default void clearBuffer() {
	}
}
