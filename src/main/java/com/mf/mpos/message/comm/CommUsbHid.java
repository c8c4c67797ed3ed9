package com.mf.mpos.message.comm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.dorvafen.usb.UsbHidDevice;
import com.dorvafen.usb.UsbHidDeviceListener;
import com.dorvafen.usb.UsbHidReader;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * USB HID channel. The device handle is static and shared by every instance, while connected and
 * helper belong to each instance.
 */
public class CommUsbHid implements CommChannel {
    private final int PACKET_SIZE = 64;
    private final String LOG_TAG = "CommUsbHid";
    private static UsbHidDevice device = null;
    private boolean connected = false;
    private UsbHidReader helper;
    private BroadcastReceiver usbReceiver;
    private Context context;

    @Override
    public void setContext(Context paramContext) {
        this.context = paramContext;
    }

    @Override
    public void reset() {
    }

    @Override
    public boolean isConnected() {
        // Requires both the shared handle and this instance's own successful connect callback.
        if ((device != null) && (this.connected)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean connect(String paramString) {
        if (isConnected()) {
            return true;
        }
        device = null;
        // If find returns null, connect returns the current connected flag unchanged.
        device = UsbHidDevice.find(this.context, 5552, 42240);
        if (device != null) {
            // Device connection is asynchronous. This wait has no timeout and ends only when one
            // of the two callbacks counts down, or on an interrupt, which fails the connect.
            final CountDownLatch localCountDownLatch = new CountDownLatch(1);
            device.connect(this.context, new UsbHidDeviceListener() {
                @Override
                public void onUsbHidDeviceConnected(UsbHidDevice paramAnonymousDevice) {
                    Log.d("CommUsbHid", "onUsbHidDeviceConnected");
                    // Any reader from an earlier connection is stopped first, so that only one
                    // reader fills the receive queue.
                    if (CommUsbHid.this.helper != null) {
                        CommUsbHid.this.helper.stop();
                        CommUsbHid.this.helper = null;
                    }
                    CommUsbHid.this.helper = new UsbHidReader();
                    CommUsbHid.this.helper.start();
                    // Set before countDown, so the waiting thread sees true when it resumes.
                    CommUsbHid.this.connected = true;
                    localCountDownLatch.countDown();
                }

                @Override
                public void onUsbHidDeviceConnectFailed(UsbHidDevice paramAnonymousDevice) {
                    Log.d("CommUsbHid", "onUsbHidDeviceConnectFailed");
                    CommUsbHid.this.connected = false;
                    localCountDownLatch.countDown();
                }
            });
            try {
                localCountDownLatch.await();
            } catch (InterruptedException localInterruptedException) {
                localInterruptedException.printStackTrace();
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return this.connected;
    }

    @Override
    public void close() {
        try {
            // Cleared first, so isConnected reports false even if a later step throws.
            this.connected = false;
            if (this.helper != null) {
                this.helper.stop();
                this.helper = null;
            }

            if (device != null)
                device.close();
            // device is static, so this also closes it for every other instance that shares it.
            device = null;
        } catch (NullPointerException localNullPointerException) {
            localNullPointerException.printStackTrace();
        }
    }

    @Override
    public int write(byte[] paramArrayOfByte, int paramInt1, int paramInt2) {
        if (device != null) {
            // Data is sent in zero-padded 64-byte HID packets
            int i = paramInt2 / 64;
            // Example: a length of 130 gives 2 full packets plus 1 for the 2-byte remainder. That
            // makes 3 packets and 192 bytes, and the last packet carries 62 zero bytes.
            if (paramInt2 % 64 != 0) {
                i++;
            }

            byte[] data = new byte[i * 64];
            Arrays.fill(data, (byte) 0);
            System.arraycopy(paramArrayOfByte, paramInt1, data, 0, paramInt2);
            Log.d("CommUsbHid", "CommUsbHid packetSize:" + i);
            Log.d("CommUsbHid", "CommUsbHid index:" + paramInt1);
            Log.d("CommUsbHid", "CommUsbHid len:" + paramInt2);

            for (int j = 0; j < i; j++) {
                byte[] sendData = Arrays.copyOfRange(data, j * 64, (j + 1) * 64);
                device.write(sendData, 64);
            }
            // Reports paramInt2 whatever each device.write returns. The method returns 0 when
            // there is no device.
            return paramInt2;
        }
        return 0;
    }

    @Override
    public int available() {
        // Counts queued bytes, not packets.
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
    public int read(byte[] paramArrayOfByte, int paramInt1, int paramInt2) {
        if ((device != null) && (this.helper != null)) {
            int i = 0;
            // Stops at paramInt2 bytes or when the queue empties. It never waits, so it can return
            // fewer bytes than asked for, including 0.
            while ((i < paramInt2) && (this.helper.receiveQueue.isEmpty() == false)) {
                synchronized (this.helper.receiveQueue) {
                    paramArrayOfByte[(i + paramInt1)] = this.helper.receiveQueue.poll();
                    i++;
                }
            }
            return i;
        }
        return 0;
    }

    public static UsbHidDevice getDevice() {
        return device;
    }

    private void unregisterUsbReceiver() {
        Log.d("CommUsbHid", "unregisterReceiver");
        if (this.usbReceiver != null) {
            try {
                this.context.unregisterReceiver(this.usbReceiver);
            } catch (Exception localException) {
                Log.e("CommUsbHid", localException.getMessage());
            }
        }
        // Cleared even if unregistering threw, so a second call does nothing.
        this.usbReceiver = null;
    }

    /**
     * Only logs attach and detach events; it changes no connection state.
     */
    protected class USBReceiver extends BroadcastReceiver {
        public void onReceive(Context paramContext, Intent paramIntent) {
            UsbDevice device = (UsbDevice) paramIntent.getParcelableExtra("device");
            switch (paramIntent.getAction()) {
                case "android.hardware.usb.action.USB_DEVICE_ATTACHED": {
                    Log.d("CommUsbHid", "USBReceiver:android.hardware.usb.action.USB_DEVICE_ATTACHED");
                    break;
                }
                case "android.hardware.usb.action.USB_DEVICE_DETACHED": {
                    Log.d("CommUsbHid", "USBReceiver:android.hardware.usb.action.USB_DEVICE_DETACHED");
                }
            }
        }
    }

    private void registerUsbReceiver() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
            filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
            USBReceiver receiver = new USBReceiver();
            // Assigned before registering, so after a failed registration unregisterUsbReceiver
            // still tries this receiver and logs the error.
            this.usbReceiver = receiver;
            this.context.registerReceiver(this.usbReceiver, filter);
        } catch (Exception localException) {
            Log.w("CommUsbHid", localException.getMessage());
        }
    }
}
