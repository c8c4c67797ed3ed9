/*
 * Implements CommChannel over a Bluetooth socket. connect resolves the address through the default
 * adapter, and the socket's two streams then carry writes and reads. Any I/O failure closes the
 * socket, so isConnected turns false and callers get -1 or 0 instead of an exception.
 */
package com.mf.mpos.message.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bluetooth classic (RFCOMM) link, opened through BluetoothSocketConnector. Reads ask the socket's
 * stream what is available before reading, so they never block.
 */
public class BluetoothCommChannel implements CommChannel {
	private static final String TAG = "CommBluetooth";
	private BluetoothSocket socket;
	private InputStream in;
	private OutputStream out;

	@Override
	public boolean isConnected() {
		return socket != null && socket.isConnected();
	}

	@Override
	public boolean connect(String address) {
		// Closing first drops any earlier socket, so a repeated connect does not keep the old one
		// open.
		close();
		try {
			BluetoothSocket s = BluetoothSocketConnector.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
			if (s == null)
				return false;
			in = s.getInputStream();
			out = s.getOutputStream();
			// socket is assigned only after both streams are obtained, so isConnected stays false
			// if getting a stream throws.
			socket = s;
			return true;
		} catch (Exception e) {
			Log.e(TAG, "connect " + address, e);
			return false;
		}
	}

	@Override
	public void close() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			Log.e(TAG, "close", e);
		}
		// Cleared even when close throws, so isConnected reports false afterwards.
		socket = null;
	}

	@Override
	public int write(byte[] data, int offset, int count) {
		try {
			out.write(data, offset, count);
			out.flush();
			return count;
		} catch (IOException e) {
			Log.e(TAG, "write", e);
			close();
			return -1;
		}
	}

	@Override
	public int available() {
		try {
			return isConnected() ? in.available() : 0;
		} catch (IOException e) {
			close();
			return 0;
		}
	}

	@Override
	public int read(byte[] buffer, int offset, int length) {
		try {
			return in.read(buffer, offset, length);
		} catch (IOException e) {
			close();
			return -1;
		}
	}

	@Override
	public void clear() {
		byte[] drop = new byte[256];
		// Drains in 256-byte pieces until nothing is available. A read error closes the socket,
		// and available then returns 0, which ends the loop.
		while (available() > 0)
			read(drop, 0, drop.length);
	}
}
