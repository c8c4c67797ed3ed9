/*
 * Adapts the Controler connection layer to the MposDriver interface. Each connect call
 * re-initialises Controler in one mode and tries to connect. On success it destroys the previous
 * device, wraps the new connection in an MposDevicemf and passes it to the listener's success; on
 * failure it calls fail and leaves the old device in place. The constructor installs a handler on
 * the static Controler.listener that forwards plug-out events to the listener of the most recent
 * connect call. The static test method connects to a fixed Bluetooth address with a listener that
 * carries helpers for reading and writing device parameters and logging card data.
 */
package com.mf.mpos.yeepay;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.util.Misc;
import com.mf.yeepay.mpos.support.DeviceParamter;
import com.mf.yeepay.mpos.support.MposCardInfo;
import com.mf.yeepay.mpos.support.MposCardListener;
import com.mf.yeepay.mpos.support.MposDevice;
import com.mf.yeepay.mpos.support.MposDeviceEventListener;
import com.mf.yeepay.mpos.support.MposDriver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MposDrivermf implements MposDriver {
	/**
	 * Log tag used by the test listener and its card listener.
	 */
	private static String TAG = MposDrivermf.class.getSimpleName();

	/**
	 * Device from the last successful connect; null until one succeeds, and kept unchanged when a
	 * later connect fails.
	 */
	private MposDevice current = null;
	/**
	 * Set before the connection attempt, so it is replaced even when that attempt fails; plug-out
	 * events then go to the failed call's listener.
	 */
	private MposDeviceEventListener currentlistener;
	/**
	 * Passed to Controler.Init on every connect call.
	 */
	private Context cxt;
	private Handler mHandler = null;

	@Override
	public void connectionDevice(String bluetoothid,
			MposDeviceEventListener listener) {
		// Init runs on every call, so the connection mode is re-selected each time, even when a
		// previous connection used another mode.
		Controler.Init(cxt, CommEnum.CONNECTMODE.BLUETOOTH, 0);
		currentlistener = listener;

		// The old device is destroyed only after the new connection succeeds, so a failed attempt
		// leaves getCurrentDevice returning the earlier device.
		if (Controler.connectPos(bluetoothid).bConnected) {
			if (current != null) {
				current.destory();
			}
			// The device name comes from the system Bluetooth adapter, looked up by the same
			// address that was used to connect.
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(bluetoothid); // 获得远程蓝牙设备
			String name = device.getName();
			current = new MposDevicemf(name);
			listener.success(current);
		} else {
			listener.fail("Connection failed");
		}
	}

	@SuppressLint("HandlerLeak")
	@Override
	public void connectionDeviceByAudio(MposDeviceEventListener listener) {
		// Despite the method's name, this connects in BLE mode and passes an empty address to
		// connectPos.
		Controler.Init(cxt, CommEnum.CONNECTMODE.BLE, 0);
		currentlistener = listener;

		if (Controler.connectPos("").bConnected) {
			if (current != null) {
				current.destory();
			}

			// With no address to look up, the device gets an empty name.
			current = new MposDevicemf("");
			listener.success(current);
		} else {
			listener.fail("Connection failed");

		}
	}

	/**
	 * Returns null before any successful connect.
	 */
	@Override
	public MposDevice getCurrentDevice() {
		return current;
	}

	/**
	 * initDriver runs before the listener is installed; Controler.listener is a static field, so
	 * building another driver replaces this instance's handler.
	 */
	public MposDrivermf(Context context) {
		cxt = context;
		this.initDriver();
		Controler.listener = new Controler.IControlerListener() {
			@Override
			public void device_Plugout(String address) {
				// Goes to the listener of the most recent connection call; until one has been
				// made there is no one to tell.
				if (currentlistener != null)
					currentlistener.closed();
			}

			@Override
			public void device_Plugin(String address) {
			}
		};
	}

	/**
	 * Does no work and always reports success.
	 */
	@Override
	public boolean initDriver() {

		return true;
	}

	static public void test(Context context) {
		// connectionDevice is called directly on the calling thread, so success or fail is called
		// before it returns.
		MposDrivermf md = new MposDrivermf(context);
		md.connectionDevice("88:1B:99:03:1C:BF", new MposDeviceEventListener() {

			@Override
			public void success(MposDevice device) {

			}

			@Override
			public void fail(String msg) {

			}

			// Requests 24 parameter keys in a single getParameters call, logs each returned entry
			// as "name : value" and returns the map unchanged.
			Map<DeviceParamter, String> readall(MposDevice device) {
				List<DeviceParamter> lr = new ArrayList<DeviceParamter>();
				lr.add(DeviceParamter.DeviceParamTrmnlNo);
				lr.add(DeviceParamter.DeviceParamMerchNo);
				lr.add(DeviceParamter.DeviceParamBatchNo);
				lr.add(DeviceParamter.DeviceParamFlowNo);
				lr.add(DeviceParamter.DeviceParamSignFlag);
				lr.add(DeviceParamter.DeviceParamSettleFlag);
				lr.add(DeviceParamter.DeviceParamParamterVersion);
				lr.add(DeviceParamter.DeviceParamParamterTaskId);
				lr.add(DeviceParamter.DeviceParamSoftVersion);
				lr.add(DeviceParamter.DeviceParamSoftTaskId);
				lr.add(DeviceParamter.DeviceParamMerchNm);
				lr.add(DeviceParamter.DeviceParamDebitTotalAmount);
				lr.add(DeviceParamter.DeviceParamDebitTotalCount);
				lr.add(DeviceParamter.DeviceParamCreditTotalAmount);
				lr.add(DeviceParamter.DeviceParamCreditTotalCount);
				lr.add(DeviceParamter.DeviceParamSignedDate);
				lr.add(DeviceParamter.DeviceParamLastOrderPrintStatus);
				lr.add(DeviceParamter.DeviceParamMerchCode);
				lr.add(DeviceParamter.DeviceParamUpadteUrl);
				lr.add(DeviceParamter.DeviceParamUnconfirmRecord);
				lr.add(DeviceParamter.DeviceParamTmsFlag);
				lr.add(DeviceParamter.DeviceParamPosYear);
				lr.add(DeviceParamter.DeviceParamPosDate);
				lr.add(DeviceParamter.DeviceParamPosSN);

				Map<DeviceParamter, String> rs = device.getParameters(lr);
				Set<Map.Entry<DeviceParamter, String>> set = rs.entrySet();
				for (Map.Entry<DeviceParamter, String> e : set) {
					Log.d(TAG, e.getKey().name() + " : " + e.getValue());
				}
				return rs;
			}

			// Writes fixed values for the same 24 keys into the caller's map, overwriting any
			// existing entries, then sends the whole map with one addParameters call.
			void writeall(MposDevice device, Map<DeviceParamter, String> dps) {
				dps.put(DeviceParamter.DeviceParamTrmnlNo, "12345678");
				dps.put(DeviceParamter.DeviceParamMerchNo, "12345中文678");
				dps.put(DeviceParamter.DeviceParamBatchNo, "654321");
				dps.put(DeviceParamter.DeviceParamFlowNo, "1234567");
				dps.put(DeviceParamter.DeviceParamSignFlag, "1");
				dps.put(DeviceParamter.DeviceParamSettleFlag, "2");
				dps.put(DeviceParamter.DeviceParamParamterVersion, "ParamterVersion");
				dps.put(DeviceParamter.DeviceParamParamterTaskId, "6666");
				dps.put(DeviceParamter.DeviceParamSoftVersion, "111");
				dps.put(DeviceParamter.DeviceParamSoftTaskId, "2222");
				dps.put(DeviceParamter.DeviceParamMerchNm,
						"60的方式的发送到发送到发送到分手费");
				dps.put(DeviceParamter.DeviceParamDebitTotalAmount,
						"11111");
				dps.put(DeviceParamter.DeviceParamDebitTotalCount,
						"22222");
				dps.put(DeviceParamter.DeviceParamCreditTotalAmount,
						"33333");
				dps.put(DeviceParamter.DeviceParamCreditTotalCount,
						"44444");
				dps.put(DeviceParamter.DeviceParamSignedDate,
						"20150302012014");
				dps.put(DeviceParamter.DeviceParamLastOrderPrintStatus, "3");
				dps.put(DeviceParamter.DeviceParamMerchCode, "01234567890");
				dps.put(DeviceParamter.DeviceParamUpadteUrl,
						"DeviceParamUpadteUrl");
				dps.put(DeviceParamter.DeviceParamUnconfirmRecord,
						"55555");
				dps.put(DeviceParamter.DeviceParamTmsFlag, "4");
				dps.put(DeviceParamter.DeviceParamPosYear, "2015");
				dps.put(DeviceParamter.DeviceParamPosDate,
						"20151126093121");
				dps.put(DeviceParamter.DeviceParamPosSN,
						"DeviceParamPosSN");
				device.addParameters(dps);
			}

			// Logs the card details reported on a successful read; byte fields go through
			// Misc.hex2asc and track data through Misc.BytesToStr before logging.
			MposCardListener carlistener = new MposCardListener() {

				@Override
				public void cancelReadCard() {

				}

				@Override
				public void readCardSuccess(MposCardInfo cardinfo) {
					Log.v(TAG, "readCardSuccess");
					Log.v(TAG, "isICCard:" + cardinfo.isICCard());

					Log.v(TAG, "getAccount:" + cardinfo.getAccount());
					Log.v(TAG, "getIcTag55Data:" + Misc.hex2asc(cardinfo.getIcTag55Data()));
					Log.v(TAG, "getTrack1Data:" + Misc.BytesToStr(cardinfo.getTrack1Data()));
					Log.v(TAG, "getTrack2Data:" + Misc.BytesToStr(cardinfo.getTrack2Data()));
					Log.v(TAG, "getTrack3Data:" + Misc.BytesToStr(cardinfo.getTrack3Data()));
					Log.v(TAG, "getIcAID:" + Misc.hex2asc(cardinfo.getIcAID()));
					Log.v(TAG, "getIcAPPNM:" + cardinfo.getIcAPPNM());
					Log.v(TAG, "getAccount:" + cardinfo.getAccount());
					Log.v(TAG, "getIcAID:" + Misc.hex2asc(cardinfo.getIcAID()));
					Log.v(TAG, "getIcAPPLAB:" + cardinfo.getIcAPPLAB());
					Log.v(TAG, "getIcAPPNM:" + cardinfo.getIcAPPNM());
					Log.v(TAG, "getIcATC:" + Misc.hex2asc(cardinfo.getIcATC()));
					Log.v(TAG, "getIcCardExpDate:" + cardinfo.getIcCardExpDate());
					Log.v(TAG, "getIcCardSeqNumber:" + cardinfo.getIcCardSeqNumber());
					Log.v(TAG, "getIcTVR:" + Misc.hex2asc(cardinfo.getIcTVR()));
					Log.v(TAG, "getIcTSI:" + Misc.hex2asc(cardinfo.getIcTSI()));
					Log.v(TAG, "getIcTC:" + Misc.hex2asc(cardinfo.getIcTC()));

				}

				@Override
				public void notifyPinInput() {

				}

				@Override
				public void notifyReadCard() {

				}

				@Override
				public void inputPinSuccess(MposCardInfo cardinfo) {

				}

				@Override
				public void failReadCard() {

				}

				@Override
				public void emvSecondIssuanceSuccess(MposCardInfo cardinfo) {

				}

				@Override
				public void cancelPinInput() {

				}
			};

			@Override
			public void closed() {
				Log.v(TAG, "MposDeviceEventListener closed");
			}
		});
	}
}
