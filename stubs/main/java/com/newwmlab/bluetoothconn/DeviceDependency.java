package com.newwmlab.bluetoothconn;

import android.os.Build;
import android.util.Log;

/**
 * Small replacement of an outside Bluetooth helper library that can't be had: Print() logs the
 * phone's model and Android version before a connect attempt.
 */
public class DeviceDependency {
	public static void Print() {
		Log.d("DeviceDependency", Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
				+ " (SDK " + Build.VERSION.SDK_INT + ")");
	}
}
