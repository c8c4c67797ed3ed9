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
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the card reader's end of a BLE link: every GATT client the SDK opens under
 * Robolectric connects to StandInReader behind a serial service (FFF0). Frames written to its
 * written characteristic (FFF2) go to the reader; its replies come back in pieces of at most 20
 * bytes on its sending characteristic (FFF1, notifying), once a client has enabled that way of
 * sending in the characteristic's configuration descriptor, to every client of the reader's address
 * that did so and is not closed (a client opened with auto-connect comes back with the reader).
 * StandInReader's ble* fields choose the characteristics. Registered for every test in
 * robolectric.properties.
 */
@Implements(BluetoothGatt.class)
public class BleLink extends ShadowBluetoothGatt {
	private static final List<BleLink> links = new CopyOnWriteArrayList<>();
	@RealObject
	BluetoothGatt gatt;
	private BluetoothGattCharacteristic tx, rx;
	private volatile boolean enabled;
	private PipedOutputStream toReader;

	private static UUID uuid(String id) {
		return UUID.fromString("0000" + id + "-0000-1000-8000-00805F9B34FB");
	}

	@Override
	public void setGattCallback(BluetoothGattCallback callback) {
		super.setGattCallback(callback);
		StandInReader reader = StandInReader.get();
		BluetoothGattService service = new BluetoothGattService(uuid("FFF0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		tx = new BluetoothGattCharacteristic(uuid(reader.bleTx), reader.bleTxProperty, 0);
		tx.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
		rx = new BluetoothGattCharacteristic(uuid(reader.bleRx), BluetoothGattCharacteristic.PROPERTY_WRITE,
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
		links.removeIf(BleLink::isClosed);
		links.add(this);
		reader.attach(in, new OutputStream() {
			@Override
			public void write(int b) {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				for (int i = off; i < off + len; i += 20) {
					byte[] value = Arrays.copyOfRange(b, i, Math.min(i + 20, off + len));
					for (BleLink link : links)
						if (link.enabled && !link.isClosed() && address.equals(link.gatt.getDevice().getAddress())) {
							link.tx.setValue(value);
							link.getGattCallback().onCharacteristicChanged(link.gatt, link.tx, value);
						}
				}
			}
		}, () -> notifyDisconnection(address));
		notifyConnection(address);
	}

	@Implementation
	@Override
	protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
		boolean ok = super.writeDescriptor(descriptor);
		if (ok && descriptor.getCharacteristic() == tx)
			enabled = Arrays.equals(descriptor.getValue(), (tx.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
					? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		return ok;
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
