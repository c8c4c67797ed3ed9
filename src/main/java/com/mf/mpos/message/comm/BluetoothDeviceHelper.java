/*
 * Wraps one Android GATT client for the device chosen by selectDevice, for use from a thread other
 * than the UI thread. selectDevice must run first, because every call that reaches getDevice2
 * dereferences the stored device. getGatt opens a client lazily when none exists. The request
 * methods and GattCallback share waitResult, waitFuncName and waitLock, so only one request may be
 * pending at a time, and a callback meant for a different request is logged and dropped. byteQueue
 * is only filled here; readers must poll it themselves.
 */
package com.mf.mpos.message.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.mf.mpos.pub.Controler;

import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Turns asynchronous GATT operations into blocking calls. Each operation calls beginWait, issues
 * its request, then polls waitResult until the matching callback, a timeout or
 * Controler.cancelled sets it. Bytes from notifications are appended to byteQueue.
 */
public class BluetoothDeviceHelper {
	private final String LOG_TAG = "BluetoothDeviceHelper";
	private BluetoothDevice device = null;
	private GattCallback gattCallback;
	private BluetoothGatt gatt = null;
	/**
	 * Posts to a HandlerThread that the constructor starts; callers obtain it through
	 * getWorkerHandler.
	 */
	private final Handler workerHandler;
	private Handler mainHandler = null;

	private Context context;

	/**
	 * The context's main looper is kept reachable, and waitForResult later uses it to tell whether
	 * it runs on the UI thread.
	 */
	public BluetoothDeviceHelper(Context context) {
		this.gattCallback = new GattCallback();
		this.device = null;
		this.context = context;
		this.mainHandler = new Handler(context.getMainLooper());

		HandlerThread workerThread = new HandlerThread("BluetoothDeviceHelper");
		workerThread.start();

		Looper workerLooper = workerThread.getLooper();
		this.workerHandler = new Handler(workerLooper);
	}

	/**
	 * Must run before connect, getGatt or any other call that uses getDevice2.
	 */
	public void selectDevice(String macAddr) {
		this.device = getRemoteDevice2(macAddr);
	}

	public Handler getWorkerHandler() {
		return this.workerHandler;
	}

	public BluetoothDevice getDevice2() {
		return this.device;
	}

	/**
	 * Compares address strings with compareTo, which is case-sensitive, so the same address
	 * written in a different letter case does not match.
	 */
	public boolean isSameDevice(BluetoothDevice other) {
		return getDevice2().getAddress().compareTo(other.getAddress()) == 0;
	}

	/**
	 * Asks the system BluetoothManager rather than the flag, so the result can disagree with
	 * isConnected.
	 */
	public int getConnectionState2() {
		BluetoothManager manager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
		// The result is one of the BluetoothProfile STATE_ values.
		int state = manager.getConnectionState(getDevice2(), BluetoothProfile.GATT);
		log("getConnectionState " + state);
		return state;
	}

	/**
	 * Set to true only in connect. Cleared by disconnect, closeGatt and a STATE_DISCONNECTED
	 * callback.
	 */
	boolean connected = false;

	public boolean isConnected() {
		log("isConnected " + this.connected);
		return this.connected;
	}

	/**
	 * Null while waiting. Otherwise it holds a GATT status or newState, or -1 for cancelled, -2
	 * for failed and -3 for timeout. It is volatile so the polling loop sees values written on the
	 * callback thread.
	 */
	volatile Object waitResult = null;

	void setWaitTimeout() {
		synchronized (this.waitLock) {
			this.waitResult = Integer.valueOf(-3);
		}
	}

	void setWaitCancelled() {
		synchronized (this.waitLock) {
			this.waitResult = Integer.valueOf(-1);
		}
	}

	void setWaitFailed() {
		synchronized (this.waitLock) {
			this.waitResult = Integer.valueOf(-2);
		}
	}

	// Records the calling method's name; callbacks only deliver a result whose flag contains it
	void beginWait() {
		synchronized (this.waitLock) {
			this.waitResult = null;
			StackTraceElement[] stack = new Exception().getStackTrace();
			// Frame 1 is the caller of beginWait, such as connect; a caller named waitret is
			// skipped in favour of frame 2. The stored name must appear in a callback's flag
			// string, so renaming a request method stops its callback from matching.
			this.waitFuncName = new Exception().getStackTrace()[1].getMethodName();
			if (this.waitFuncName.compareTo("waitret") == 0)
				this.waitFuncName = stack[2].getMethodName();
			log(this.waitFuncName + " waitret begin");
		}
	}

	String waitFuncName = null;
	/**
	 * Zero-length array used only as a monitor for waitResult and waitFuncName.
	 */
	private byte[] waitLock = new byte[0];

	/**
	 * The match is by substring: the flag "connect|disconnect" accepts a wait begun in either
	 * connect or disconnect. Any other pending name causes the result to be logged and discarded.
	 */
	private void setWaitResult(String flag, int result) {
		synchronized (this.waitLock) {
			log(this.waitFuncName + " setwaitret " + flag + " " + Integer.toString(result));
			if ((this.waitFuncName == null) || (flag.indexOf(this.waitFuncName) == -1)) {
				log("setwaitret2 error !!! newState=" + result + " waitfuncname=" + this.waitFuncName + " flag="
						+ flag);
			} else
				this.waitResult = Integer.valueOf(result);
		}
	}

	boolean isMainThread() {
		return Thread.currentThread().getId() == this.context.getMainLooper().getThread().getId();
	}

	private Object waitDefault() {
		return waitForResult(1000);
	}

	/**
	 * On the main thread this does not block: it stores 0 and returns at once, and 0 equals
	 * GATT_SUCCESS to callers. Elsewhere it polls every 100 ms, so a result is seen up to one
	 * sleep late and the timeout can be overrun by one sleep. Example: with a timeout of 1000 and
	 * no callback, about ten sleeps pass and waitResult becomes -3.
	 */
	private Object waitForResult(int timeout) {
		if (isMainThread()) {
			log(this.waitFuncName + " waitret not end (MainThread!!!)");
			this.waitResult = Integer.valueOf(0);
		} else {
			long base = System.currentTimeMillis();
			while ((System.currentTimeMillis() - base < timeout) && (this.waitResult == null) && (!Controler.cancelled)) {
				sleep(100);
			}
			// A result that has arrived wins even if cancel or timeout also became true.
			if (this.waitResult != null) {
				log(this.waitFuncName + " waitret end " + this.waitResult.toString());
			} else if (Controler.cancelled) {
				log(this.waitFuncName + " waitret end  cancel");
				setWaitCancelled();
			} else {
				log(this.waitFuncName + " waitret end  timeout");
				setWaitTimeout();
			}
		}
		return this.waitResult;
	}

	/**
	 * BluetoothAdapter.getRemoteDevice throws IllegalArgumentException for a malformed address.
	 */
	public BluetoothDevice getRemoteDevice2(String address) {
		BluetoothManager manager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = manager.getAdapter();
		return adapter.getRemoteDevice(address);
	}

	public boolean connect() {
		beginWait();
		// The second argument requests auto-connect. connected is set only if newState 2
		// (STATE_CONNECTED) arrives within 5000 ms. A client left by a failed or dropped link is
		// closed first.
		if (this.gatt != null)
			this.gatt.close();
		this.gatt = getDevice2().connectGatt(this.context, true, this.gattCallback);
		if (this.gatt != null) {
			log("connectGatt " + getDevice2().getAddress());
			// If STATE_DISCONNECTED arrives, the callback sets -2 and then overwrites it with
			// newState 0 because connect is the pending name. The wait ends with 0, and connected
			// stays false.
			Object result = waitForResult(5000);
			if ((result != null) && (((Integer) result).intValue() == BluetoothProfile.STATE_CONNECTED)) {
				this.connected = true;
			}
		}
		return isConnected();
	}

	/**
	 * Acts only while the flag is set. It waits up to 1000 ms for the state callback, then closes
	 * and drops the client whatever the wait returned, so the next getGatt opens a new client.
	 */
	public boolean disconnect() {
		if (this.connected) {
			beginWait();
			getGatt().disconnect();
			log("disconnect " + getGatt().getDevice().getAddress());
			waitForResult(1000);
			getGatt().close();
			this.gatt = null;
			this.connected = false;
		}
		return !isConnected();
	}

	/**
	 * Returns true only if onServicesDiscovered reports GATT_SUCCESS within 5000 ms. A timeout
	 * gives -3 and false, and a refused request returns false without waiting.
	 */
	public boolean discoverServices() {
		beginWait();
		boolean ok = getGatt().discoverServices();
		if (ok) {
			Object result = waitForResult(5000);
			ok = ((Integer) result).intValue() == BluetoothGatt.GATT_SUCCESS;
		}
		log("discoverServices " + ok);
		return ok;
	}

	/**
	 * Checks the cached services once, then loops with i = 3, 2, 1 while the service is missing,
	 * looking it up and running discovery after each miss. Example: a service that never appears
	 * costs four lookups and three discoveries, up to about 15 s of waiting.
	 */
	public BluetoothGattService getService2(UUID uuid) {
		BluetoothGattService service = getGatt().getService(uuid);
		for (int i = 3; (service == null) && (i > 0); i--) {
			service = getGatt().getService(uuid);
			if (service == null) {
				discoverServices();
			}
		}
		log("getService " + uuid.toString() + " " + (service != null));
		return service;
	}

	/**
	 * Closes at once without waiting for a state callback, unlike disconnect.
	 */
	public void closeGatt() {
		log("close " + getGatt().getDevice().getAddress());
		getGatt().close();
		this.gatt = null;
		this.connected = false;
	}

	/**
	 * Purely local: no callback follows, so it skips the wait. Remote notifications are normally
	 * enabled by also writing the client configuration descriptor through writeDescriptor.
	 */
	public boolean setCharacteristicNotification2(BluetoothGattCharacteristic characteristic,
			boolean enable) {
		boolean ok = getGatt().setCharacteristicNotification(characteristic, enable);
		log("setCharacteristicNotification enable " + enable + " ret = " + ok);
		return ok;
	}

	/**
	 * Waits up to 1000 ms, but the result is not checked, so true only means the request was
	 * accepted.
	 */
	public boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
		beginWait();
		boolean ok = getGatt().writeDescriptor(descriptor);
		log("writeDescriptor " + ok);
		if (ok) {
			waitDefault();
		}
		return ok;
	}

	/**
	 * Same pattern as writeDescriptor. The value read is only logged by onDescriptorRead, and the
	 * wait result is not checked.
	 */
	public boolean readDescriptor(BluetoothGattDescriptor descriptor) {
		beginWait();
		boolean ok = getGatt().readDescriptor(descriptor);
		log("readDescriptor " + ok);
		if (ok) {
			waitDefault();
		}
		return ok;
	}

	/**
	 * The RSSI is only logged by onReadRemoteRssi and never returned; the result is ignored as in
	 * writeDescriptor.
	 */
	public boolean readRemoteRssi() {
		beginWait();
		boolean ok = getGatt().readRemoteRssi();
		log("readRemoteRssi " + ok);
		if (ok) {
			waitDefault();
		}
		return ok;
	}

	/**
	 * Returns true only if the request was accepted and onCharacteristicRead reported GATT_SUCCESS
	 * within 1000 ms. The value read stays on the characteristic for the caller to fetch.
	 */
	public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
		beginWait();
		boolean ok = getGatt().readCharacteristic(characteristic);
		log("readCharacteristic " + ok);
		if (ok) {
			Object result = waitDefault();
			ok = ((Integer) result).intValue() == BluetoothGatt.GATT_SUCCESS;
		}
		return ok;
	}

	/**
	 * Sends the value already stored on the characteristic. It returns true only after a matching
	 * GATT_SUCCESS within 1000 ms; a timeout or cancel gives -3 or -1 and false.
	 */
	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		beginWait();
		boolean ok = getGatt().writeCharacteristic(characteristic);
		log("writeCharacteristic value=" + toHexString(characteristic.getValue()) + " ret=" + ok);
		if (ok) {
			Object result = waitDefault();
			ok = ((Integer) result).intValue() == BluetoothGatt.GATT_SUCCESS;
		}
		return ok;
	}

	/**
	 * An interrupt ends this sleep early and is swallowed, so the polling loop just runs its next
	 * pass.
	 */
	private void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens an auto-connect client with a fresh callback, but neither waits for the connection nor
	 * sets connected.
	 */
	public BluetoothGatt getGatt() {
		if (this.gatt == null) {
			this.gattCallback = new GattCallback();
			this.gatt = getDevice2().connectGatt(this.context, true, this.gattCallback);
		}
		return this.gatt;
	}

	private void log(String message) {
		Log.v(LOG_TAG, message);
	}

	/**
	 * Formats each byte as two uppercase hex digits inside brackets. Example: bytes 0x0A and 0xFF
	 * with offset 0 give [0AFF].
	 */
	String toHexString(byte[] bytes, int offset, int length) {
		StringBuffer hex = new StringBuffer();
		hex.append("[");
		for (int i = offset; i < length - offset; i++) {
			hex.append(String.format("%02X", bytes[i]));
		}
		hex.append("]");
		return hex.toString();
	}

	/**
	 * A null array yields the text null instead of throwing.
	 */
	String toHexString(byte[] bytes) {
		if (bytes == null) {
			return "null";
		}
		return toHexString(bytes, 0, bytes.length);
	}

	/**
	 * Filled in arrival order by onCharacteristicChanged. Those adds happen under the queue's own
	 * monitor, so one notification's bytes stay contiguous for readers that take the same lock.
	 */
	public ConcurrentLinkedQueue<Byte> byteQueue = new ConcurrentLinkedQueue<>();

	/**
	 * Each completion is passed to setWaitResult with a flag that names the request methods it may
	 * end. Notifications go to byteQueue instead.
	 */
	class GattCallback extends BluetoothGattCallback {
		public GattCallback() {
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			super.onConnectionStateChange(gatt, status, newState);
			log("onConnectionStateChange status=" + status + " newState=" + newState);
			switch (newState) {
			case BluetoothProfile.STATE_DISCONNECTED:
				log("STATE_DISCONNECTED");
				connected = false;
				break;
			case BluetoothProfile.STATE_CONNECTING:
				log("STATE_CONNECTING");
				break;
			case BluetoothProfile.STATE_CONNECTED:
				log("STATE_CONNECTED");
				break;
			case BluetoothProfile.STATE_DISCONNECTING:
				log("STATE_DISCONNECTING");
			}

			// Loss of the link marks any pending wait as failed. A pending connect or disconnect
			// then has -2 overwritten with 0 below, but a pending writeCharacteristic keeps -2 and
			// returns false.
			if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				setWaitFailed();
			}
			setWaitResult("connect|disconnect", newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			super.onServicesDiscovered(gatt, status);
			log("onServicesDiscovered status=" + status);
			setWaitResult("discoverServices", status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicRead(gatt, characteristic, status);
			log("onCharacteristicRead status = " + status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				log(toHexString(characteristic.getValue()));
			}
			setWaitResult("readCharacteristic", status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);
			log("onCharacteristicWrite status=" + status);
			setWaitResult("writeCharacteristic", status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			super.onCharacteristicChanged(gatt, characteristic);
			log("onCharacteristicChanged:" + toHexString(characteristic.getValue()));

			byte[] data = characteristic.getValue();
			synchronized (byteQueue) {
				for (int i = 0; i < data.length; i++) {
					byteQueue.add(data[i]);
				}
			}
			log("onCharacteristicChanged: queueData size = " + byteQueue.size());
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorRead(gatt, descriptor, status);
			log("onDescriptorRead status=" + status + ":");
			if (status == BluetoothGatt.GATT_SUCCESS) {
				log(toHexString(descriptor.getValue()));
			}
			setWaitResult("readDescriptor", status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorWrite(gatt, descriptor, status);
			log("onDescriptorWrite status=" + status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				log(toHexString(descriptor.getValue()));
			}
			setWaitResult("writeDescriptor", status);
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			super.onReliableWriteCompleted(gatt, status);
			log("onReliableWriteCompleted status=" + status);
			setWaitResult("executeReliableWrite", status);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			super.onReadRemoteRssi(gatt, rssi, status);
			log("onReadRemoteRssi rssi=" + rssi + " status=" + status);
			setWaitResult("readRemoteRssi", status);
		}
	}
}
