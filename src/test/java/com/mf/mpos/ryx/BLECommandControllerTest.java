/*
 * Checks how BLECommandController reports open, release and link loss against the StandInReader.
 * Each test builds a fresh controller whose listener, made with java.lang.reflect.Proxy, records
 * only the names of the CommunicationListener methods called, in order.
 */
package com.mf.mpos.ryx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.bluetooth.BluetoothAdapter;

import com.mf.mpos.pub.Controler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class BLECommandControllerTest {
	final StandInReader reader = StandInReader.get();
	/**
	 * Copy-on-write because plug-out is reported from another thread while the test reads the
	 * list.
	 */
	final List<String> calls = new CopyOnWriteArrayList<>();
	BLECommandController ctrl;

	@Before
	public void setUp() {
		reader.reset();
		BluetoothAdapter.getDefaultAdapter().enable();
		// Clearing the static ctrl makes GetInstance build a new controller bound to this test's
		// listener instead of returning the previous one.
		BLECommandController.ctrl = null;
		ctrl = BLECommandController.GetInstance(RuntimeEnvironment.getApplication(), (CommunicationListener) Proxy.newProxyInstance(
				CommunicationListener.class.getClassLoader(), new Class<?>[] { CommunicationListener.class }, (p, m, a) -> {
					calls.add(m.getName());
					return null;
				}));
	}

	@After
	public void tearDown() {
		Controler.listener = null;
		Controler.Destory();
	}

	@Test
	public void openReadsKsnAndInfoAndReleaseCloses() {
		reader.ksn = "KSN-RYX-000123";
		reader.serial = "SN-RYX-9";
		// openDevice returns 0 on success, and by the time it returns it has read the KSN and
		// device information into ksnret and posinforet.
		assertEquals(0, ctrl.openDevice("00:11:22:33:44:55"));
		assertEquals("[OnConnectSuccess]", calls.toString());
		assertEquals("KSN-RYX-000123", ctrl.ksnret.sn);
		assertEquals("SN-RYX-9", ctrl.posinforet.sn);
		ctrl.release();
		assertFalse(Controler.posConnected());
	}

	@Test
	public void plugOutIsAConnectError() throws Exception {
		assertEquals(0, ctrl.openDevice("00:11:22:33:44:55"));
		reader.unplug();
		// Polls up to 100 times 20 ms for the plug-out report.
		for (int i = 0; i < 100 && calls.size() < 2; i++)
			Thread.sleep(20);
		assertEquals("[OnConnectSuccess, OnConnectErr]", calls.toString());
	}

	@Test
	public void failedOpenIsAConnectError() {
		// An unusable address gives 1 and a single OnConnectErr, with no OnConnectSuccess before
		// it.
		assertEquals(1, ctrl.openDevice("not an address"));
		assertEquals("[OnConnectErr]", calls.toString());
	}
}
