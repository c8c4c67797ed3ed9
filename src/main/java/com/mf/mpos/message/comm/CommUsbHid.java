/*
 * Implements the CommChannel byte stream over a USB HID device. connect finds a device by two
 * fixed ids and blocks until the asynchronous connect reports back. It then starts a UsbHidReader
 * whose receiveQueue feeds available, read and clearBuffer, while write splits output into padded
 * 64-byte packets. The device handle is static and shared by every instance, but the connected
 * flag and the reader belong to each instance. The USB broadcast receiver only logs attach and
 * detach actions.
 */
package com.mf.mpos.message.comm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.dorvafen.usb.UsbHidDevice;
import com.dorvafen.usb.UsbHidDeviceListener;
import com.dorvafen.usb.UsbHidReader;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

public class CommUsbHid implements CommChannel {
    /**
     * Fixed HID packet size; every write is rounded up to a multiple of it.
     */
    private final int PACKET_SIZE = 64;
    private final String LOG_TAG = "CommUsbHid";
    /**
     * Static, so close on one instance clears the handle for every other instance too.
     */
    private static UsbHidDevice device = null;
    private boolean connected = false;
    /**
     * Background reader created on a successful connect. Its receiveQueue is the only source for
     * available, read and clearBuffer.
     */
    private UsbHidReader helper;
    private BroadcastReceiver usbReceiver;
    private Context context;

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void reset() {
    }

    /**
     * Needs both the shared handle and this instance's flag, so it turns false once any instance
     * closes the device.
     */
    @Override
    public boolean isConnected() {
        if ((device != null) && (this.connected)) {
            return true;
        }
        return false;
    }

    /**
     * Returns true at once when already connected. If find returns null, it returns the current
     * flag without waiting.
     */
    @Override
    public boolean connect(String address) {
        if (isConnected()) {
            return true;
        }
        device = null;
        device = UsbHidDevice.find(this.context, 5552, 42240);
        if (device != null) {
            // Device connection is asynchronous. This wait has no timeout and ends only when one
            // of the two callbacks counts down, or on an interrupt, which fails the connect.
            final CountDownLatch latch = new CountDownLatch(1);
            device.connect(this.context, new UsbHidDeviceListener() {
                @Override
                public void onUsbHidDeviceConnected(UsbHidDevice hidDevice) {
                    Log.d("CommUsbHid", "onUsbHidDeviceConnected");
                    // A reader left from an earlier connection is stopped before the new one
                    // starts, so this instance holds at most one reader.
                    if (CommUsbHid.this.helper != null) {
                        CommUsbHid.this.helper.stop();
                        CommUsbHid.this.helper = null;
                    }
                    CommUsbHid.this.helper = new UsbHidReader();
                    CommUsbHid.this.helper.start();
                    // The flag is set before countDown, and the latch makes it visible to the
                    // thread waiting in await.
                    CommUsbHid.this.connected = true;
                    latch.countDown();
                }

                @Override
                public void onUsbHidDeviceConnectFailed(UsbHidDevice hidDevice) {
                    Log.d("CommUsbHid", "onUsbHidDeviceConnectFailed");
                    CommUsbHid.this.connected = false;
                    latch.countDown();
                }
            });
            try {
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return this.connected;
    }

    /**
     * The flag is cleared first, so isConnected turns false before the reader and the device are
     * released. A NullPointerException during teardown is caught and printed.
     */
    @Override
    public void close() {
        try {
            this.connected = false;
            if (this.helper != null) {
                this.helper.stop();
                this.helper = null;
            }

            if (device != null)
                device.close();
            device = null;
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int write(byte[] buffer, int offset, int length) {
        if (device != null) {
            // Data is sent in zero-padded 64-byte HID packets
            int packets = length / PACKET_SIZE;
            // Rounds up: length 100 gives 100/64 = 1 plus one for the remainder 36, so 2 packets
            // and 128 bytes, the last 28 of them zero. Length 0 gives 0 packets and writes
            // nothing.
            if (length % PACKET_SIZE != 0) {
                packets++;
            }

            byte[] data = new byte[packets * PACKET_SIZE];
            Arrays.fill(data, (byte) 0);
            // Throws IndexOutOfBoundsException when offset plus length runs past the end of
            // buffer.
            System.arraycopy(buffer, offset, data, 0, length);
            Log.d("CommUsbHid", "CommUsbHid packetSize:" + packets);
            Log.d("CommUsbHid", "CommUsbHid index:" + offset);
            Log.d("CommUsbHid", "CommUsbHid len:" + length);

            for (int j = 0; j < packets; j++) {
                byte[] sendData = Arrays.copyOfRange(data, j * PACKET_SIZE, (j + 1) * PACKET_SIZE);
                // Each packet is a fresh 64-byte copy passed with size PACKET_SIZE.
                device.write(sendData, PACKET_SIZE);
            }
            // Reports length whatever each device.write returns. The method returns 0 when
            // there is no device.
            return length;
        }
        return 0;
    }

    @Override
    public int available() {
        // Counts bytes the reader has queued; 0 before connect or after close.
        if (this.helper != null) {
            return this.helper.receiveQueue.size();
        }
        return 0;
    }

    @Override
    public void clearBuffer() {
        if (this.helper != null)
            this.helper.receiveQueue.clear();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) {
        if ((device != null) && (this.helper != null)) {
            int i = 0;
            // Stops at length bytes or when the queue empties. It never waits, so it can return
            // fewer bytes than asked for, including 0.
            while ((i < length) && !this.helper.receiveQueue.isEmpty()) {
                // Takes one byte per lock of the queue's monitor and unboxes it into buffer at
                // offset + i.
                synchronized (this.helper.receiveQueue) {
                    buffer[(i + offset)] = this.helper.receiveQueue.poll();
                    i++;
                }
            }
            return i;
        }
        return 0;
    }

    /**
     * Gives static access to the shared handle, which is null before connect and after close.
     */
    public static UsbHidDevice getDevice() {
        return device;
    }

    /**
     * Any exception from unregisterReceiver, such as for a receiver that is not registered, is
     * logged, and the field is cleared either way.
     */
    private void unregisterUsbReceiver() {
        Log.d("CommUsbHid", "unregisterReceiver");
        if (this.usbReceiver != null) {
            try {
                this.context.unregisterReceiver(this.usbReceiver);
            } catch (Exception e) {
                Log.e("CommUsbHid", e.getMessage());
            }
        }
        this.usbReceiver = null;
    }

    /**
     * Logs attach and detach broadcasts only; it changes no connection state.
     */
    protected class USBReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            switch (intent.getAction()) {
                case UsbManager.ACTION_USB_DEVICE_ATTACHED: {
                    Log.d("CommUsbHid", "USBReceiver:android.hardware.usb.action.USB_DEVICE_ATTACHED");
                    break;
                }
                case UsbManager.ACTION_USB_DEVICE_DETACHED: {
                    Log.d("CommUsbHid", "USBReceiver:android.hardware.usb.action.USB_DEVICE_DETACHED");
                }
            }
        }
    }

    /**
     * The receiver is stored before registration so unregisterUsbReceiver can find it. A failed
     * registration is only logged as a warning and leaves the field set.
     */
    private void registerUsbReceiver() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            USBReceiver receiver = new USBReceiver();
            this.usbReceiver = receiver;
            this.context.registerReceiver(this.usbReceiver, filter);
        } catch (Exception e) {
            Log.w("CommUsbHid", e.getMessage());
        }
    }
}
