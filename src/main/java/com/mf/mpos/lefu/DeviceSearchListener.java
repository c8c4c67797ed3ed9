/*
 * Callback pair that reports each device found during a search, then the end of the search.
 */
package com.mf.mpos.lefu;

import com.dorvafen.device.DeviceInfo;

public interface DeviceSearchListener {
	void discoverOneDevice(DeviceInfo deviceInfo);

	void discoverComplete();
}
