/*
 * Logs in through GetDeviceList and through the SAT client, SatManager, against the servers
 * started by stubs.Servers under Robolectric, once with a refused password and once with an
 * accepted one. setUp starts the servers and builds SVA200Activity. It then hands that activity's
 * application context to ConfigLoader, StorageCenter and ServiceLoader before ServiceLoader loads.
 * Both tests read the static DeviceListStructure.deviceList that login fills, and the SatManager
 * singleton, which later tests share.
 */
package com.almevio.deviceList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jaltavel.sva201.SVA200Activity;
import com.syvavio.android.ha.ServiceLoader;
import com.syvavio.android.ha.StorageCenter;
import com.syvavio.android.ha.ConfigLoader;
import com.syvavio.sat.SatManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.ArrayList;

/** Logging in to the SAT server stand-in: the camera list (GetDeviceList) and the SAT client (SatManager). */
@RunWith(RobolectricTestRunner.class)
public class GetDeviceListTest {
	/**
	 * The login screen built in setUp; each test passes it to GetDeviceList as the activity.
	 */
	private SVA200Activity activity;

	@Before
	public void setUp() throws Exception {
		// The servers start before the activity is built, so anything reached during the
		// activity's setup finds them already listening.
		stubs.Servers.startAll();
		activity = Robolectric.buildActivity(SVA200Activity.class).setup().get();
		Context context = activity.getApplicationContext();
		ConfigLoader.setContext(context);
		// Called only for its side effect once the context is set; the returned instance is not
		// kept.
		ConfigLoader.getInstance();
		StorageCenter.setContext(context);
		ServiceLoader.setContext(context);
		// load comes last, after every loader has been given its context.
		ServiceLoader.getInstance().load();
	}

	@Test
	public void wrongPasswordIsRefused() {
		GetDeviceList.RequestResult result = new GetDeviceList(activity, "demo", "wrong99", null, true, SVA200Activity.satLogin).login();

		assertEquals(GetDeviceList.RequestResult.USER_PWD_ERROR, result);
		// A refused login leaves the shared device list with no rows at all.
		assertTrue(DeviceListStructure.deviceList.isEmpty());
		SatManager.getInstance().initSatService("demo", "wrong99");
		// Given the same wrong password, the SAT client's loadDevices returns a nonzero code,
		// where the accepted login below returns 0.
		assertNotEquals(0, SatManager.getInstance().loadDevices("gateway", false));
	}

	@Test
	public void loginListsDevicesAfterTheAddRow() {
		GetDeviceList.RequestResult result = new GetDeviceList(activity, "demo", "demo1234", null, true, SVA200Activity.satLogin).login();

		assertEquals(GetDeviceList.RequestResult.SUCCESS, result);
		assertEquals(SVA200Activity.satLogin, SVA200Activity.loginType);
		// Index 0 is always the add-camera row with an empty uid, so real devices start at index 1
		// and index 4 is the fourth camera.
		DeviceStructure add = DeviceListStructure.deviceList.get(0);
		// assertSame requires the row to hold the DeviceList.ADD_CAMERA object itself, not merely
		// an equal string.
		assertSame(DeviceList.ADD_CAMERA, add.deviceName);
		assertEquals("", add.deviceUid);
		DeviceStructure first = DeviceListStructure.deviceList.get(1);
		assertEquals("SVIPC-000001", first.deviceUid);
		assertEquals("Living Room", first.deviceName);
		assertEquals("/live3.sdp", first.rtspUrlLow);
		assertEquals(1, first.deviceOnline);
		assertEquals(0, DeviceListStructure.deviceList.get(4).deviceOnline);

		SatManager satManager = SatManager.getInstance();
		satManager.initSatService("demo", "demo1234");
		assertEquals(0, satManager.loadDevices("gateway", false));
		// The gateway account holds exactly one gateway, so the uid set copied into a list equals
		// a one-element list.
		assertEquals(Arrays.asList("SVGC-000001"), new ArrayList<String>(satManager.getAllUids()));
		satManager.startP2pService(null);
		// Once P2P is started, the gateway's WBGW service has a local port assigned, expected to
		// be 18151.
		assertEquals(18151, satManager.getSatDevice("SVGC-000001").getSatService("WBGW").localPort);
		// Called last because SatManager is a singleton that later tests reuse.
		satManager.destroySatService();
	}
}
