/*
 * plugIn lists a HID reader on the shadow USB manager, and each initialized request attaches
 * StandInReader to its connection, splitting replies into zero-padded 64-byte reports.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbRequest;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;

/**
 * Stand-in for the card reader's end of a USB HID link. plugIn() lists the reader on the USB host
 * (vendor 5552, product 42240, one HID interface with an interrupt IN and OUT endpoint), permission
 * granted; when the SDK sets up its input request on the opened device, StandInReader answers on
 * that connection: it reads the SDK's 64-byte output reports and sends its replies as 64-byte
 * input reports, zero-padded. Registered for every test in robolectric.properties.
 */
@Implements(UsbRequest.class)
public class UsbLink extends ShadowUsbRequest {
	public static void plugIn() {
		UsbInterface hid = new UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0);
		hid.setEndpoints(new UsbEndpoint[] { new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1) });
		UsbConfiguration config = new UsbConfiguration(1, "reader", 0x80, 50);
		config.setInterfaces(new UsbInterface[] { hid });
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 5552, 42240, 0, 0, 0, "stand-in", "reader", "1.0",
				new UsbConfiguration[] { config }, null, false, false, false, false, false).build(ReflectionHelpers.createNullProxy(IUsbSerialReader.class));
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
	}

	@Implementation
	@Override
	protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
		boolean ok = super.initialize(connection, endpoint);
		ShadowUsbDeviceConnection link = shadowOf(connection);
		StandInReader.get().attach(link.getOutgoingDataStream(), new OutputStream() {
			@Override
			public void write(int b) {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				for (int i = off; i < off + len; i += 64) {
					byte[] report = new byte[64];
					System.arraycopy(b, i, report, 0, Math.min(64, off + len - i));
					link.writeIncomingData(report);
				}
			}
		}, null);
		return ok;
	}
}
