package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for the card reader's end of a BLE link: every GATT client the SDK opens under
 * Robolectric connects to StandInReader behind a serial service (FFF0). Frames written to FFF2 go
 * to the reader; its replies come back as notifications of at most 20 bytes on FFF1. Registered
 * for every test in robolectric.properties.
 */
@Implements(BluetoothGatt.class)
public class BleLink extends ShadowBluetoothGatt {
	@RealObject
	BluetoothGatt gatt;
	private BluetoothGattCharacteristic rx;
	private PipedOutputStream toReader;

	private static UUID uuid(String id) {
		return UUID.fromString("0000" + id + "-0000-1000-8000-00805F9B34FB");
	}

	@Override
	public void setGattCallback(BluetoothGattCallback callback) {
		super.setGattCallback(callback);
		BluetoothGattService service = new BluetoothGattService(uuid("FFF0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(uuid("FFF1"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		tx.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
		rx = new BluetoothGattCharacteristic(uuid("FFF2"), BluetoothGattCharacteristic.PROPERTY_WRITE,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		service.addCharacteristic(tx);
		service.addCharacteristic(rx);
		addDiscoverableService(service);
		allowCharacteristicNotification(tx);
		PipedInputStream in = new PipedInputStream(4096);
		try {
			toReader = new PipedOutputStream(in);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		String address = gatt.getDevice().getAddress();
		StandInReader.get().attach(in, new OutputStream() {
			@Override
			public void write(int b) {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				for (int i = off; i < off + len; i += 20) {
					byte[] value = Arrays.copyOfRange(b, i, Math.min(i + 20, off + len));
					tx.setValue(value);
					getGattCallback().onCharacteristicChanged(gatt, tx, value);
				}
			}
		}, () -> notifyDisconnection(address));
		notifyConnection(address);
	}

	@Implementation
	@Override
	protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		boolean ok = super.writeCharacteristic(characteristic);
		if (ok && characteristic == rx) {
			try {
				toReader.write(characteristic.getValue());
			} catch (IOException e) {
				return false;
			}
		}
		return ok;
	}
}
