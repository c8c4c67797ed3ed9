/*
 * Most calls are abstract. The defaults chain, so an implementation can override either name of a
 * pair. stop falls back to close, while reset and setContext do nothing unless overridden.
 */
package com.mf.mpos.message.comm;

import android.content.Context;

/**
 * One link to the reader (Bluetooth, BLE, USB HID or audio). Controler opens it with init then
 * connect, and the request/reply layer moves frames through write, available and read; stop ends
 * the link (connect may follow), close releases what init took. CommUsbHid names two of the calls
 * setContext and clearBuffer, which init and clear reach by default; its link ends on close.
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
		close();
	}

	default void reset() {
	}

	int write(byte[] data, int offset, int count);

	/**
	 * A count of bytes that can be read now; the Bluetooth channel answers 0 when it is not
	 * connected.
	 */
	int available();

	int read(byte[] buffer, int offset, int length);

	default void clear() {
		clearBuffer();
	}

	default void clearBuffer() {
	}
}
