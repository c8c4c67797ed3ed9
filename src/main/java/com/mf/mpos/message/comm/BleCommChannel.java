/*
 * Carries CommChannel traffic over Bluetooth Low Energy through a BluetoothDeviceHelper, which
 * holds the GATT link and the byteQueue that incoming data lands in. init must run before connect,
 * because it enables the adapter and creates the helper. connect links to an address and picks the
 * first listed service that has both characteristics. It then enables notification or indication
 * on the receiving characteristic, and write sends data to the other one in small chunks.
 * isConnected needs both this class's flag and the helper's own.
 */
package com.mf.mpos.message.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import com.mf.mpos.util.Misc;

import java.util.List;
import java.util.UUID;

public class BleCommChannel implements CommChannel {
	String TAG = "CommBlE";
	private Context context;
	boolean connected = false;
	boolean pending;
	private BluetoothDeviceHelper gattManager;

	private BluetoothAdapter adapter;
	private BluetoothDevice device;
	private BluetoothGatt gatt;
	/**
	 * The three arrays are parallel: the same index gives a service, its notifying characteristic
	 * and its written characteristic. Order is search priority; the first service found with both
	 * characteristics wins.
	 */
	private UUID[] serviceUuids = { 
			toUuid("FFF0"), 
			toUuid("49535343-FE7D-4AE5-8FA9-9FAFD205E455"), 
			toUuid("18F0"), 
			toUuid("FF00"),
			toUuid("0000FFF0-0000-1000-8000-00805F9B34FB"),
	};
	/**
	 * The last service entry is the full form of FFF0, but it pairs that service with FFF4 and
	 * FFF1 rather than FFF1 and FFF2. It is therefore used only when the first entry's
	 * characteristics are absent.
	 */
	private String[] txCharacteristicUuids = { 
			"FFF1",
			"49535343-1E4D-4BD9-BA61-23C647249616",
			"2AF0", 
			"FF01",
			"0000FFF4-0000-1000-8000-00805F9B34FB",
	};
	private String[] rxCharacteristicUuids = { 
			"FFF2",
			"49535343-8841-43F4-A8D4-ECBE34729BB3",
			"2AF1",
			"FF02",
			"0000FFF1-0000-1000-8000-00805F9B34FB",
	};
	private BluetoothGattCharacteristic rxCharacteristic;
	private BluetoothGattCharacteristic txCharacteristic;

	@Override
	public void init(Context context) {
		this.context = context;

		BluetoothManager bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);

		BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

		mBluetoothAdapter.enable();

		gattManager = new BluetoothDeviceHelper(this.context);
	}
    
	@Override
	public void close() {   
		
	}
    
	// Expands a 16-bit short UUID to the full Bluetooth base UUID
	private static UUID toUuid(String shortUuid) {
        // Only four-character strings are expanded, e.g. "FFF1" becomes
        // 0000FFF1-0000-1000-8000-00805F9B34FB; any other string must already be a full UUID, or
        // UUID.fromString throws.
        if (shortUuid.length() == 4) {
        	shortUuid = String.format("0000%s-0000-1000-8000-00805F9B34FB", shortUuid);
        }
        return UUID.fromString(shortUuid);		
	}

	
	@Override
	public boolean isConnected() {
		return this.connected && gattManager.connected;
	}

	@Override
	public boolean connect(String address) {
		if (address == null) return false;
		if (address.length() == 0) return false;

		// Clears the flag and drops any earlier link before selecting the new address, so a failed
		// attempt leaves the channel disconnected.
		connected = false;
		gattManager.disconnect();
		gattManager.selectDevice(address);
		if (gattManager.connect()) {
			// retry 3 times
			for (int ntry = 3; ntry > 0; ntry--) {
				Log.w(TAG, "connect: discoverServices ntry = " + ntry);
				if (gattManager.discoverServices()) break;
			}
		}
		if (gattManager.isConnected()) {
			BluetoothGattService uartsvc = null;
			int idx;

			// After break, idx still holds the matching index for all three arrays, and uartsvc is
			// nulled on each miss so it ends null when nothing matched.
			for (idx = 0; idx < serviceUuids.length; idx++) {
				uartsvc = gattManager.getGatt().getService(serviceUuids[idx]);
				if (uartsvc != null && uartsvc.getCharacteristic(toUuid(txCharacteristicUuids[idx])) != null
						&& uartsvc.getCharacteristic(toUuid(rxCharacteristicUuids[idx])) != null) {
					break;
				}
				uartsvc = null;
			}
			
			if (uartsvc != null) {
				txCharacteristic = uartsvc.getCharacteristic(toUuid(txCharacteristicUuids[idx]));
				rxCharacteristic = uartsvc.getCharacteristic(toUuid(rxCharacteristicUuids[idx]));
				if (txCharacteristic != null && rxCharacteristic != null) {
					// The flag becomes true as soon as both characteristics exist, even when the
					// receiving one supports neither notify nor indicate.
					connected = true;
					Log.w(TAG, "connected");
					Log.w(TAG, "tx.getProperties()=" + txCharacteristic.getProperties());
					if ((txCharacteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
						boolean result = gattManager.setCharacteristicNotification2(txCharacteristic, true);
						Log.w(TAG, "setCharacteristicNotification:  " + result);
						gattManager.readCharacteristic(txCharacteristic);

						// Enable notification and indication
						List<BluetoothGattDescriptor> descriptors = txCharacteristic.getDescriptors();
						// Every descriptor gets the enable value, and notification wins when both
						// properties are set.
						for (BluetoothGattDescriptor descriptor : descriptors) {
							if ((txCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
								descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
							} else if ((txCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
								descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
							}
							result = gattManager.writeDescriptor(descriptor);
							Log.w(TAG, "writeDescriptor :  " + descriptor.getUuid() + " " + result);
						}
					} else {
						Log.w(TAG, "getCharacteristic : tx == null  || rx != null ) ");
					}
				}
			} else {
				Log.w(TAG, "uartsvc == null ");
			}
		}
		return connected;
	}

	@Override
	public void stop() {
		gattManager.disconnect();
		connected = false;
	}

	@Override
	public int write(byte[] data, int offset, int len) {
		// Sends at most 17 bytes per characteristic write, e.g. len 40 goes out as 17, 17 and 6.
		// It stops at the first failed write and returns the bytes sent so far, so the result can
		// be less than len.
		int max = 17;
		int pos = 0;
		int num = 0;
		int count = 0;
		
		while (pos < len) {	
			if ((len - pos) > max) {
				num = max;
			} else {
				num = len - pos;
			}
			rxCharacteristic.setValue(Misc.getByteArray(data, offset + pos, num));
			if (gattManager.writeCharacteristic(rxCharacteristic)) {
				pos += num;
				count = pos;
			} else {
				break;
			}
		}
		
		return count;
	}

	@Override
	public int available() {
		return gattManager.byteQueue.size();
	}

	@Override
	public int read(byte[] buffer, int bufferOffset, int length) {
		int count = 0;
		while (count < length && !gattManager.byteQueue.isEmpty()) {
			// poll returns null if another thread emptied the queue after the isEmpty check, and
			// that ends the read early.
			synchronized (gattManager.byteQueue) {        
				Byte next = gattManager.byteQueue.poll();
				if (next == null) break;
				buffer[count+bufferOffset] = next;
			}
	    	count++;
		}
		return count;
	}

	@Override
	public void clear() {
		gattManager.byteQueue.clear();
	}
}
