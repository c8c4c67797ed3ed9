/*
 * Checks that DeviceInfo equality ignores letter case in the MAC address, so a reader found twice
 * with differently cased addresses counts once.
 */
package com.dorvafen.device;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

public class DeviceInfoTest {
	@Test
	public void oneReaderFoundTwiceCountsOnce() {
		DeviceInfo found = new DeviceInfo();
		found.setMacAddress("aa:bb:cc:dd:ee:ff");
		DeviceInfo again = new DeviceInfo();
		again.setMacAddress("AA:BB:CC:DD:EE:FF");
		// A HashSet size of 1 needs equals and hashCode to agree across the case difference.
		assertEquals(1, new HashSet<DeviceInfo>(Arrays.asList(found, again)).size());
	}
}
