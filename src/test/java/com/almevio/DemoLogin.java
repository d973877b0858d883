package com.almevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.almevio.deviceList.DeviceList;
import com.almevio.deviceList.GetDeviceList;
import com.almevio.p2pData.P2pManager;
import com.jaltavel.sva201.SVA200Activity;
import com.syvavio.sat.SatManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.function.BooleanSupplier;

/** Test setup: the stand-ins running and demo/demo1234 logged in the way the login screen does it. */
public class DemoLogin {
	public static void login() {
		stubs.Servers.startAll();
		// the launcher reads the license (SAT server, OEM id) and becomes the app context
		Robolectric.buildActivity(SVA200Activity.class).setup();

		Context app = RuntimeEnvironment.getApplication();
		SVA200Activity.userName = "demo";
		SVA200Activity.pwd = "demo1234";
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		assertEquals(GetDeviceList.RequestResult.SUCCESS,
				new GetDeviceList(app, "demo", "demo1234", wifi, true, SVA200Activity.satLogin).login());

		// the home-automation login: SAT service with the account's gateways, connections started
		SatManager.setLicensePath(new File(app.getFilesDir(), "license").getAbsolutePath());
		SatManager satManager = SatManager.getInstance();
		satManager.start();
		satManager.initSatService("demo", "demo1234");
		assertEquals(0, satManager.loadDevices("gateway", false));
		satManager.startP2pService(new File(app.getFilesDir(), "p2p_config_cache.cfg").getAbsolutePath());
	}

	/** Stops the P2P manager a device list left running. */
	public static void stopP2p() throws InterruptedException {
		P2pManager.isP2PReset = false;
		P2pManager manager = DeviceList.p2pManager;
		DeviceList.p2pManager = null;
		if (manager != null) {
			manager.stopThread();
			manager.join(5000);
		}
	}

	/** Runs the main looper until the condition holds. */
	public static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}
}
