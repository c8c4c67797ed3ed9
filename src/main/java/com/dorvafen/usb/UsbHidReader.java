/*
 * Runs a background loop that pulls reports of up to 64 bytes from the open device and queues
 * their bytes in order for a consumer to drain from receiveQueue. start must be called before any
 * bytes arrive. The loop ends when stop clears the running flag, or when a read returns a negative
 * count.
 */
package com.dorvafen.usb;

import com.mf.mpos.message.comm.CommUsbHid;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A thread that reads input reports from the open device (CommUsbHid.getDevice()) and appends every
 * byte of each report to receiveQueue, holding the queue's lock per report.
 */
public class UsbHidReader implements Runnable {
	public ConcurrentLinkedQueue<Byte> receiveQueue = new ConcurrentLinkedQueue<>();
	private volatile boolean running = false;
	private Thread thread;

	public void start() {
		running = true;
		thread = new Thread(this, "UsbHidReader");
		thread.start();
	}

	/** Ends the thread; a read waiting on the device ends when it is closed or interrupted. */
	public void stop() {
		running = false;
		if (thread != null) {
			thread.interrupt();
		}
	}

	@Override
	public void run() {
		// The device is looked up once, when the thread begins; if none is open, the loop never
		// runs and the thread ends at once.
		UsbHidDevice device = CommUsbHid.getDevice();
		byte[] report = new byte[64];
		while (running && device != null) {
			int n = device.read(report);
			if (n < 0) {
				break;
			}
			synchronized (receiveQueue) {
				for (int i = 0; i < n; i++) {
					receiveQueue.add(report[i]);
				}
			}
		}
	}
}
