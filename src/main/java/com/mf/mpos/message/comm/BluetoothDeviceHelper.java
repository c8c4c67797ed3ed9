package com.mf.mpos.message.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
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
	private final Handler workerHandler;
	private Handler mainHandler = null;

	private Context context;

	public BluetoothDeviceHelper(Context context) {
		this.gattCallback = new GattCallback();
		this.device = null;
		this.context = context;
		this.mainHandler = new Handler(context.getMainLooper());

		// A separate looper thread, exposed through getWorkerHandler. Blocking calls must run off
		// the main thread, because on the main thread waitForResult returns 0 at once.
		HandlerThread workerThread = new HandlerThread("BluetoothDeviceHelper");
		workerThread.start();

		Looper workerLooper = workerThread.getLooper();
		Handler threadHandler = new Handler(workerLooper);
		this.workerHandler = threadHandler;
	}

	public void selectDevice(String macAddr) {
		this.device = getRemoteDevice2(macAddr);
	}

	public Handler getWorkerHandler() {
		return this.workerHandler;
	}

	public BluetoothDevice getDevice2() {
		return this.device;
	}

	public boolean isSameDevice(BluetoothDevice paramBluetoothDevice) {
		// Compares addresses only, and requires selectDevice to have been called first.
		return getDevice2().getAddress().compareTo(paramBluetoothDevice.getAddress()) == 0;
	}

	public int getConnectionState2() {
		BluetoothManager localBluetoothManager = (BluetoothManager) this.context.getSystemService("bluetooth");
		// 7 selects the GATT profile; the result is one of the BluetoothProfile STATE_ values.
		int i = localBluetoothManager.getConnectionState(getDevice2(), 7);
		log("getConnectionState " + i);
		return i;
	}

	boolean connected = false;

	public boolean isConnected() {
		log("isConnected " + this.connected);
		return this.connected;
	}

	volatile Object waitResult = null;

	/**
	 * Sentinel results are -3 for timeout, -1 for cancelled and -2 for failed. Callers that test
	 * for 0 or 2 treat all of them as failure.
	 */
	void setWaitTimeout() {
		synchronized (this.waitLock) {
			this.waitResult = Integer.valueOf(-3);
			return;
		}
	}

	void setWaitCancelled() {
		synchronized (this.waitLock) {
			this.waitResult = Integer.valueOf(-1);
			return;
		}
	}

	void setWaitFailed() {
		synchronized (this.waitLock) {
			this.waitResult = Integer.valueOf(-2);
			return;
		}
	}

	// Records the calling method's name; callbacks only deliver a result whose flag contains it
	void beginWait() {
		synchronized (this.waitLock) {
			// Cleared so that a result left over from an earlier operation cannot end this wait.
			this.waitResult = null;
			// Frame 1 is the method that called beginWait. If that method is named waitret, frame
			// 2 is recorded instead.
			StackTraceElement localStackTraceElement[] = new Exception().getStackTrace();
			this.waitFuncName = new Exception().getStackTrace()[1].getMethodName();
			if (this.waitFuncName.compareTo("waitret") == 0)
				this.waitFuncName = localStackTraceElement[2].getMethodName();
			log(this.waitFuncName + " waitret begin");
			return;
		}
	}

	String waitFuncName = null;
	private byte[] waitLock = new byte[0];

	private void setWaitResult(String paramString, int paramInt) {
		synchronized (this.waitLock) {
			log(this.waitFuncName + " setwaitret " + paramString + " " + Integer.toString(paramInt));
			// The flag is matched by substring. For example, waitFuncName "disconnect" or
			// "connect" both match "connect|disconnect". A callback for any other operation is
			// only logged.
			if ((this.waitFuncName == null) || (paramString.indexOf(this.waitFuncName) == -1)) {
				log("setwaitret2 error !!! newState=" + paramInt + " waitfuncname=" + this.waitFuncName + " flag="
						+ paramString);
			} else
				this.waitResult = Integer.valueOf(paramInt);
			return;
		}
	}

	boolean isMainThread() {
		return Thread.currentThread().getId() == this.context.getMainLooper().getThread().getId();
	}

	private Object waitDefault() {
		return waitForResult(1000);
	}

	private Object waitForResult(int timeout) {
		if (isMainThread()) {
			log(this.waitFuncName + " waitret not end (MainThread!!!)");
			// No waiting happens on the main thread. It returns 0, which callers that check status
			// read as success and connect reads as not connected.
			this.waitResult = Integer.valueOf(0);
		} else {
			long base = System.currentTimeMillis();
			// Polls every 100 ms, so a result can be noticed up to about 100 ms late.
			while ((System.currentTimeMillis() - base < timeout) && (this.waitResult == null) && (!Controler.cancelled)) {
				sleep(100);
			}
			if (this.waitResult != null) {
				log(this.waitFuncName + " waitret end " + this.waitResult.toString());
			} else if (Controler.cancelled == true) {
				log(this.waitFuncName + " waitret end  cancel");
				setWaitCancelled();
			} else {
				log(this.waitFuncName + " waitret end  timeout");
				setWaitTimeout();
			}
		}
		return this.waitResult;
	}

	public BluetoothDevice getRemoteDevice2(String paramString) {
		BluetoothManager localBluetoothManager = (BluetoothManager) this.context.getSystemService("bluetooth");
		BluetoothAdapter localBluetoothAdapter = localBluetoothManager.getAdapter();
		BluetoothDevice localBluetoothDevice = localBluetoothAdapter.getRemoteDevice(paramString);
		return localBluetoothDevice;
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
			Object localObject = waitForResult(5000);
			if ((localObject != null) && (((Integer) localObject).intValue() == 2)) {
				this.connected = true;
			}
		}
		return isConnected();
	}

	public boolean disconnect() {
		if (this.connected) {
			beginWait();
			// Waits up to 1 s for the callback, but then closes and clears gatt whatever the
			// outcome.
			getGatt().disconnect();
			log("disconnect " + getGatt().getDevice().getAddress());
			waitForResult(1000);
			getGatt().close();
			this.gatt = null;
			this.connected = false;
		}
		return !isConnected();
	}

	public boolean discoverServices() {
		beginWait();
		boolean bool = getGatt().discoverServices();
		if (bool) {
			Object localObject = waitForResult(5000);
			// Status 0 is success; timeout and cancel give negative values and so give false.
			bool = ((Integer)localObject).intValue() == 0;
		}
		log("discoverServices " + bool);
		return bool;
	}

	public BluetoothGattService getService2(UUID paramUUID) {
		BluetoothGattService localBluetoothGattService = getGatt().getService(paramUUID);
		// Makes up to three more lookups and rediscovers services after each miss. Returns null if
		// all of them fail.
		for (int i = 3; (localBluetoothGattService == null) && (i > 0); i--) {
			localBluetoothGattService = getGatt().getService(paramUUID);
			if (localBluetoothGattService == null) {
				discoverServices();
			}
		}
		log("getService " + paramUUID.toString() + " " + (localBluetoothGattService != null));
		return localBluetoothGattService;
	}

	public void closeGatt() {
		log("close " + getGatt().getDevice().getAddress());
		getGatt().close();
		this.gatt = null;
		this.connected = false;
	}

	public boolean setCharacteristicNotification2(BluetoothGattCharacteristic paramBluetoothGattCharacteristic,
			boolean paramBoolean) {
		// Completes without a callback, so no wait is started.
		boolean bool = getGatt().setCharacteristicNotification(paramBluetoothGattCharacteristic, paramBoolean);
		log("setCharacteristicNotification enable " + paramBoolean + " ret = " + bool);
		return bool;
	}

	public boolean writeDescriptor(BluetoothGattDescriptor paramBluetoothGattDescriptor) {
		beginWait();
		boolean bool = getGatt().writeDescriptor(paramBluetoothGattDescriptor);
		log("writeDescriptor " + bool);
		// Waits for the callback, but the return value only reflects whether the request was
		// accepted.
		if (bool) {
			waitDefault();
		}
		return bool;
	}

	public boolean readDescriptor(BluetoothGattDescriptor paramBluetoothGattDescriptor) {
		beginWait();
		boolean bool = getGatt().readDescriptor(paramBluetoothGattDescriptor);
		log("readDescriptor " + bool);
		if (bool) {
			waitDefault();
		}
		return bool;
	}

	public boolean readRemoteRssi() {
		beginWait();
		boolean bool = getGatt().readRemoteRssi();
		log("readRemoteRssi " + bool);
		if (bool) {
			waitDefault();
		}
		return bool;
	}

	public boolean readCharacteristic(BluetoothGattCharacteristic paramBluetoothGattCharacteristic) {
		beginWait();
		boolean bool = getGatt().readCharacteristic(paramBluetoothGattCharacteristic);
		log("readCharacteristic " + bool);
		if (bool) {
			Object localObject = waitDefault();
			// True only if the callback reports status 0 within 1 s.
			bool = ((Integer) localObject).intValue() == 0;
		}
		return bool;
	}

	public boolean writeCharacteristic(BluetoothGattCharacteristic paramBluetoothGattCharacteristic) {
		beginWait();
		boolean bool = getGatt().writeCharacteristic(paramBluetoothGattCharacteristic);
		log("writeCharacteristic value=" + toHexString(paramBluetoothGattCharacteristic.getValue()) + " ret=" + bool);
		if (bool) {
			Object localObject = waitDefault();
			bool = ((Integer) localObject).intValue() == 0;
		}
		return bool;
	}

	private void sleep(int paramInt) {
		try {
			Thread.sleep(paramInt);
		} catch (InterruptedException localInterruptedException) {
			localInterruptedException.printStackTrace();
		}
	}

	public BluetoothGatt getGatt() {
		// Lazily opens a new GATT with a fresh callback. This neither waits nor sets connected.
		if (this.gatt == null) {
			this.gattCallback = new GattCallback();
			this.gatt = getDevice2().connectGatt(this.context, true, this.gattCallback);
		}
		return this.gatt;
	}

	private void log(String paramString) {
		Log.v("BluetoothDeviceHelper", paramString);
	}

	String toHexString(byte[] paramArrayOfByte, int paramInt1, int paramInt2) {
		StringBuffer localStringBuffer = new StringBuffer();
		localStringBuffer.append("[");
		for (int i = paramInt1; i < paramInt2 - paramInt1; i++) {
			localStringBuffer.append(String.format("%02X", new Object[] { Byte.valueOf(paramArrayOfByte[i]) }));
		}
		localStringBuffer.append("]");
		return localStringBuffer.toString();
	}

	String toHexString(byte[] paramArrayOfByte) {
		if (paramArrayOfByte == null) {
			return "null";
		}
		return toHexString(paramArrayOfByte, 0, paramArrayOfByte.length);
	}

	/**
	 * Bytes from one notification are appended together while holding the queue's lock.
	 */
	public ConcurrentLinkedQueue<Byte> byteQueue = new ConcurrentLinkedQueue<>();

	class GattCallback extends BluetoothGattCallback {
		public GattCallback() {
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt paramBluetoothGatt, int paramInt1, int paramInt2) {
			super.onConnectionStateChange(paramBluetoothGatt, paramInt1, paramInt2);
			BluetoothDeviceHelper.this.log("onConnectionStateChange status=" + paramInt1 + " newState=" + paramInt2);
			switch (paramInt2) {
			case 0:
				BluetoothDeviceHelper.this.log("STATE_DISCONNECTED");
				BluetoothDeviceHelper.this.connected = false;
				break;
			case 1:
				BluetoothDeviceHelper.this.log("STATE_CONNECTING");
				break;
			case 2:
				BluetoothDeviceHelper.this.log("STATE_CONNECTED");
				break;
			case 3:
				BluetoothDeviceHelper.this.log("STATE_DISCONNECTING");
			}

			// A disconnect first stores -2 for whatever operation is waiting. setWaitResult then
			// overwrites it with 0 only when connect or disconnect is waiting, so any other
			// pending wait ends with -2.
			if (paramInt2 == 0) {
				BluetoothDeviceHelper.this.setWaitFailed();
			}
			BluetoothDeviceHelper.this.setWaitResult("connect|disconnect", paramInt2);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt paramBluetoothGatt, int paramInt) {
			super.onServicesDiscovered(paramBluetoothGatt, paramInt);
			BluetoothDeviceHelper.this.log("onServicesDiscovered status=" + paramInt);
			BluetoothDeviceHelper.this.setWaitResult("discoverServices", paramInt);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt paramBluetoothGatt,
				BluetoothGattCharacteristic paramBluetoothGattCharacteristic, int paramInt) {
			super.onCharacteristicRead(paramBluetoothGatt, paramBluetoothGattCharacteristic, paramInt);
			BluetoothDeviceHelper.this.log("onCharacteristicRead status = " + paramInt);
			if (paramInt == 0) {
				BluetoothDeviceHelper.this.log(BluetoothDeviceHelper.this
						.toHexString(paramBluetoothGattCharacteristic.getValue()));
			}
			BluetoothDeviceHelper.this.setWaitResult("readCharacteristic", paramInt);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt paramBluetoothGatt,
				BluetoothGattCharacteristic paramBluetoothGattCharacteristic, int paramInt) {
			super.onCharacteristicWrite(paramBluetoothGatt, paramBluetoothGattCharacteristic, paramInt);
			BluetoothDeviceHelper.this.log("onCharacteristicWrite status=" + paramInt);
			BluetoothDeviceHelper.this.setWaitResult("writeCharacteristic", paramInt);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt paramBluetoothGatt,
				BluetoothGattCharacteristic paramBluetoothGattCharacteristic) {
			super.onCharacteristicChanged(paramBluetoothGatt, paramBluetoothGattCharacteristic);
			BluetoothDeviceHelper.this.log("onCharacteristicChanged:"
					+ BluetoothDeviceHelper.this.toHexString(paramBluetoothGattCharacteristic.getValue()));

			byte[] data = paramBluetoothGattCharacteristic.getValue();
			synchronized (byteQueue) {
				for (int i = 0; i < data.length; i++) {
					byteQueue.add(data[i]);
				}
			}
			BluetoothDeviceHelper.this
					.log("onCharacteristicChanged: queueData size = " + BluetoothDeviceHelper.this.byteQueue.size());
		}

		@Override
		public void onDescriptorRead(BluetoothGatt paramBluetoothGatt,
				BluetoothGattDescriptor paramBluetoothGattDescriptor, int paramInt) {
			super.onDescriptorRead(paramBluetoothGatt, paramBluetoothGattDescriptor, paramInt);
			BluetoothDeviceHelper.this.log("onDescriptorRead status=" + paramInt + ":");
			if (paramInt == 0) {
				BluetoothDeviceHelper.this.log(BluetoothDeviceHelper.this.toHexString(
						paramBluetoothGattDescriptor.getValue()));
			}
			BluetoothDeviceHelper.this.setWaitResult("readDescriptor", paramInt);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt paramBluetoothGatt,
				BluetoothGattDescriptor paramBluetoothGattDescriptor, int paramInt) {
			super.onDescriptorWrite(paramBluetoothGatt, paramBluetoothGattDescriptor, paramInt);
			BluetoothDeviceHelper.this.log("onDescriptorWrite status=" + paramInt);
			if (paramInt == 0) {
				BluetoothDeviceHelper.this.log(BluetoothDeviceHelper.this
						.toHexString(paramBluetoothGattDescriptor.getValue()));
			}
			BluetoothDeviceHelper.this.setWaitResult("writeDescriptor", paramInt);
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt paramBluetoothGatt, int paramInt) {
			super.onReliableWriteCompleted(paramBluetoothGatt, paramInt);
			BluetoothDeviceHelper.this.log("onReliableWriteCompleted status=" + paramInt);
			BluetoothDeviceHelper.this.setWaitResult("executeReliableWrite", paramInt);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt paramBluetoothGatt, int paramInt1, int paramInt2) {
			super.onReadRemoteRssi(paramBluetoothGatt, paramInt1, paramInt2);
			BluetoothDeviceHelper.this.log("onReadRemoteRssi rssi=" + paramInt1 + " status=" + paramInt2);
			// Only the status ends the wait; the RSSI value itself is not stored.
			BluetoothDeviceHelper.this.setWaitResult("readRemoteRssi", paramInt2);
		}
	}
}
