/*
 * Checks that DeviceParamterHelper writes device parameters into the connected reader's block so
 * each reads back under its own key, that a partial update leaves the other fields as they were,
 * and that a dropped link gives an error code and null values instead of an exception. Each test
 * uses the one helper field and needs setUp to have opened the shared Controler link first.
 */
package com.mf.mpos.yeepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.ControlerTest;
import com.mf.yeepay.mpos.support.DeviceParamter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The parameter block on the stand-in reader, written and read by offset through DeviceParamterHelper. */
@RunWith(RobolectricTestRunner.class)
public class ControlerKeysParamBlockTest {
	final DeviceParamterHelper helper = new DeviceParamterHelper();

	@Before
	public void setUp() {
		// The Controler link is static and shared between tests, so it is opened only when no
		// earlier test left it open.
		if (!Controler.posConnected())
			ControlerTest.connect();
	}

	@Test
	public void parameterWrittenAtItsOffsetIsReadBack() {
		assertTrue(helper.addParameter(DeviceParamter.DeviceParamMerchNo, "898110054110001"));
		assertTrue(helper.addParameter(DeviceParamter.DeviceParamDebitTotalAmount, "123456"));
		assertEquals("898110054110001", helper.getParameter(DeviceParamter.DeviceParamMerchNo));
		assertEquals("123456", helper.getParameter(DeviceParamter.DeviceParamDebitTotalAmount));
	}

	@Test
	public void addParametersChangesOnlyTheFieldsGiven() {
		helper.addParameter(DeviceParamter.DeviceParamTrmnlNo, "12345678");
		Map<DeviceParamter, String> change = new HashMap<>();
		change.put(DeviceParamter.DeviceParamBatchNo, "000042");
		change.put(DeviceParamter.DeviceParamPosSN, "SN-0001");
		// Zero from addParameters means every given field was written; the lost-link test below
		// expects -1 instead.
		assertEquals(0, helper.addParameters(change));
		// The field written before the batch update must still read back unchanged next to the two
		// new ones.
		Map<DeviceParamter, String> read = helper.getParameters(Arrays.asList(DeviceParamter.DeviceParamTrmnlNo,
				DeviceParamter.DeviceParamBatchNo, DeviceParamter.DeviceParamPosSN));
		assertEquals("12345678", read.get(DeviceParamter.DeviceParamTrmnlNo));
		assertEquals("000042", read.get(DeviceParamter.DeviceParamBatchNo));
		assertEquals("SN-0001", read.get(DeviceParamter.DeviceParamPosSN));
	}

	@Test
	public void blockReadsOverALostLinkFailWithoutACrash() {
		Controler.listener = null;
		Controler.disconnectPos();
		// Once the link is down, the write must return -1 and the read must give a map holding
		// null for the field, with neither call throwing.
		assertEquals(-1, helper.addParameters(Collections.singletonMap(DeviceParamter.DeviceParamBatchNo, "000042")));
		assertNull(helper.getParameters(Arrays.asList(DeviceParamter.DeviceParamBatchNo)).get(DeviceParamter.DeviceParamBatchNo));
	}
}
