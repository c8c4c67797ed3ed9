/*
 * Finds a USB device by vendor and product id and gets the user's permission through a broadcast
 * when the app lacks it. It then opens the device by claiming its first HID-class interface and
 * taking that interface's interrupt IN and OUT endpoints. After the listener hears
 * onUsbHidDeviceConnected, write sends one report and blocks up to a second, and read blocks on a
 * single reused UsbRequest. close releases the request, interface and connection, after which read
 * returns -1. Calls run in the order find, connect, write and read, then close.
 */
package com.dorvafen.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;

import java.nio.ByteBuffer;

/**
 * The reader's HID interface on the USB host: reports go out on its interrupt OUT endpoint and come
 * in on its interrupt IN endpoint.
 */
public class UsbHidDevice {
	/**
	 * Action of the permission broadcast; the intent is limited to this app's package.
	 */
	private static final String ACTION_USB_PERMISSION = "com.dorvafen.usb.USB_PERMISSION";
	private final UsbManager manager;
	private final UsbDevice device;
	/**
	 * Null until open succeeds, and null again after close.
	 */
	private UsbDeviceConnection connection;
	private UsbInterface hidInterface;
	private UsbEndpoint inEndpoint;
	private UsbEndpoint outEndpoint;
	/**
	 * One IN request, initialized once in open and queued again on every read.
	 */
	private UsbRequest request;

	private UsbHidDevice(UsbManager manager, UsbDevice device) {
		this.manager = manager;
		this.device = device;
	}

	/** The first attached device with these ids, or null. */
	public static UsbHidDevice find(Context context, int vendorId, int productId) {
		// Only devices attached at this moment are seen; when several share the ids, the first in
		// the map's iteration order wins.
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		for (UsbDevice device : manager.getDeviceList().values()) {
			if (device.getVendorId() == vendorId && device.getProductId() == productId) {
				return new UsbHidDevice(manager, device);
			}
		}
		return null;
	}

	/**
	 * Opens the device, first asking the user's permission if the app lacks it; the listener hears
	 * the outcome, at once when permission is already held.
	 */
	public void connect(final Context context, final UsbHidDeviceListener listener) {
		// Opens on the caller's thread when permission is held, so the listener may run before
		// connect returns.
		if (manager.hasPermission(device)) {
			open(listener);
			return;
		}
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// Unregisters on the first broadcast, so each receiver handles one answer; another
				// connect registers its own.
				context.unregisterReceiver(this);
				// A missing extra counts as denied.
				if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
					open(listener);
				} else {
					listener.onUsbHidDeviceConnectFailed(UsbHidDevice.this);
				}
			}
		};
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		// The overload that takes export flags exists from API 33; older versions use the
		// two-argument form.
		if (Build.VERSION.SDK_INT >= 33) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
		// Naming the package makes the broadcast explicit, so it reaches only this app.
		Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
		// FLAG_MUTABLE lets the system add EXTRA_PERMISSION_GRANTED to the intent. Request code 0
		// with the same intent means repeated calls share one PendingIntent.
		manager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
	}

	private void open(UsbHidDeviceListener listener) {
		// The loop stops once hidInterface is set, so the first HID-class interface is taken, or
		// one set earlier is kept.
		for (int i = 0; i < device.getInterfaceCount() && hidInterface == null; i++) {
			if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
				hidInterface = device.getInterface(i);
			}
		}
		if (hidInterface != null) {
			for (int i = 0; i < hidInterface.getEndpointCount(); i++) {
				UsbEndpoint endpoint = hidInterface.getEndpoint(i);
				// Only interrupt endpoints count; with several in one direction, the last one seen
				// wins.
				if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_INT) {
					continue;
				}
				if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
					inEndpoint = endpoint;
				} else {
					outEndpoint = endpoint;
				}
			}
		}
		// The device is opened only when both directions were found; otherwise connection stays
		// null and the failure path below runs.
		if (inEndpoint != null && outEndpoint != null) {
			connection = manager.openDevice(device);
		}
		// With force true, claimInterface first detaches a kernel driver bound to the interface.
		// On failure, close releases whatever was opened before the listener hears of it.
		if (connection == null || !connection.claimInterface(hidInterface, true)) {
			close();
			listener.onUsbHidDeviceConnectFailed(this);
			return;
		}
		// The IN request exists only after a successful claim; until then read returns -1.
		request = new UsbRequest();
		request.initialize(connection, inEndpoint);
		listener.onUsbHidDeviceConnected(this);
	}

	/** Sends one output report of len bytes; returns the count sent, or a negative number. */
	public int write(byte[] report, int len) {
		// Blocks for up to 1000 ms; Android's bulkTransfer also serves interrupt endpoints.
		return connection.bulkTransfer(outEndpoint, report, len, 1000);
	}

	/**
	 * Waits for one input report and copies it into report; returns its length, or -1 once the
	 * device is closed or the waiting thread is interrupted.
	 */
	public int read(byte[] report) {
		// Wrapping sets the position to 0, so after the wait the position equals the number of
		// bytes the request filled.
		ByteBuffer buffer = ByteBuffer.wrap(report);
		UsbRequest r = request;
		UsbDeviceConnection c = connection;
		// Only this request is queued, so a failed queue, a null result or any other completed
		// request gives -1.
		if (r == null || c == null || !r.queue(buffer) || c.requestWait() != r) {
			return -1;
		}
		return buffer.position();
	}

	public void close() {
		// The request is closed before the connection it was initialized on.
		if (request != null) {
			request.close();
			request = null;
		}
		if (connection != null) {
			// connection is non-null only when open found hidInterface, so this release always has
			// an interface to name.
			connection.releaseInterface(hidInterface);
			connection.close();
			// Nulling the fields makes close safe to repeat and makes read return -1 from then on.
			connection = null;
		}
	}
}
