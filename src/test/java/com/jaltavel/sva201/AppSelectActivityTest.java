/*
 * Robolectric tests of the screen reached after logging in. Each test logs in through the login
 * activity with the demo account and builds the home activity from the intent that login returns.
 * It then taps buttons or keys and checks which activity intent gets started. The stub servers are
 * started once for the class, because the login and the gateway check talk to them.
 */
package com.jaltavel.sva201;

import static com.almevio.DemoLogin.login;
import static com.almevio.DemoLogin.nextStarted;
import static com.almevio.DemoLogin.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.almevio.deviceList.DeviceList;
import com.jaltanix.vha.R;
import com.syvavio.android.ha.web.WebViewActivity;
import com.syvavio.sat.SatManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppSelectActivityTest {

	/**
	 * Runs once before the class's tests, and each test below logs in against these servers.
	 */
	@BeforeClass
	public static void startServers() {
		stubs.Servers.startAll();
	}

	/**
	 * Builds the login screen, logs in with the demo account and uses the returned intent as the
	 * home activity's launch intent.
	 */
	private static AppSelectActivity home() throws Exception {
		SVA200Activity login = Robolectric.buildActivity(SVA200Activity.class).setup().get();
		Intent intent = login(login, "demo", "demo1234");
		return Robolectric.buildActivity(AppSelectActivity.class, intent).setup().get();
	}

	@Test
	public void buttonsOpenDeviceListAndWebView() throws Exception {
		AppSelectActivity home = home();

		home.findViewById(R.id.goto_sva_button).performClick();
		assertTrue(nextStarted(home, DeviceList.class) != null);

		home.findViewById(R.id.goto_ha_button).performClick();
		Intent web = nextStarted(home, WebViewActivity.class);
		assertTrue(Robolectric.buildActivity(WebViewActivity.class, web).setup().get() != null);
	}

	@Test
	public void logoutAndBackReturnToLogin() throws Exception {
		AppSelectActivity home = home();

		home.findViewById(R.id.logout_button).performClick();
		Intent intent = nextStarted(home, SVA200Activity.class);
		// Logout must clear the stack above the login screen and mark the start as not initial.
		// The default true in getBooleanExtra makes a missing extra fail the check.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertEquals(false, intent.getBooleanExtra("isInitial", true));

		// Back on the home screen must lead to the login screen as well.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(nextStarted(home, SVA200Activity.class) != null);
	}

	@Test
	public void gatewayNotConnectingHidesTheLoadingViewAfterItsWait() throws Exception {
		SVA200Activity login = Robolectric.buildActivity(SVA200Activity.class).setup().get();
		Intent intent = login(login, "demo", "demo1234");
		SatManager.getInstance().disconnectDevice("SVGC-000001"); // its local port stays 0
		AppSelectActivity home = Robolectric.buildActivity(AppSelectActivity.class, intent).setup().get();
		View loading = home.findViewById(R.id.loading_webview);
		// The loading view first has to appear, then disappear once its wait for the gateway ends;
		// the 40 s limit leaves room for that wait.
		waitFor(() -> loading.getVisibility() == View.VISIBLE, 5000);
		waitFor(() -> loading.getVisibility() == View.GONE, 40000);
	}
}
