/*
 * Tests the web view that hosts the smart-home page, calling the page's JavaScript bridge from a
 * separate thread and reading the replies the activity loads as javascript: URLs. home logs demo
 * in on the launcher's login activity and taps the smart-home button, and the intent that starts
 * opens the web view. Returning from settings makes the activity report gateway removals,
 * additions and status changes to the page. A logout result closes it, back to the caller or, with
 * no caller, to the main activity's login screen. The last test builds messages directly, to check
 * that quotes in a uid survive.
 */
package com.syvavio.android.ha.web;

import static com.almevio.DemoLogin.latestDialogMessage;
import static com.almevio.DemoLogin.login;
import static com.almevio.DemoLogin.nextStarted;
import static com.almevio.DemoLogin.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import com.jaltanix.vha.R;
import com.jaltavel.sva201.AppSelectActivity;
import com.jaltavel.sva201.SVA200Activity;
import com.syvavio.android.ha.UserPreferences;
import com.syvavio.android.ha.ui.HaMainActivity;
import com.syvavio.android.ha.ui.LoginFragment;
import com.syvavio.android.ha.ui.setting.SettingsActivity;
import com.syvavio.android.ha.ui.wizard.AddCameraActivity;
import com.syvavio.sat.SatDevice;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.SatService;
import com.syvavio.sat.SatWebClient;

import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
	private static final String GATEWAY = "SVGC-000001";

	@BeforeClass
	public static void startServers() {
		stubs.Servers.startAll();
	}

	/** Logs demo in on the login screen and taps the home screen's smart-home button. */
	private static AppSelectActivity home() throws Exception {
		SVA200Activity login = Robolectric.buildActivity(SVA200Activity.class).setup().get();
		// The intent returned by login is used here to build the home screen.
		AppSelectActivity home = Robolectric.buildActivity(AppSelectActivity.class, login(login, "demo", "demo1234"))
				.setup().get();
		// The click only starts the web view, and callers take that intent with nextStarted.
		home.findViewById(R.id.goto_ha_button).performClick();
		return home;
	}

	private static WebViewActivity open(Intent intent) {
		return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
	}

	private static WebView webView(WebViewActivity activity) {
		return (WebView) activity.findViewById(R.id.webView);
	}

	/** Calls the bridge as the page does, from a thread of its own. */
	private static void fromPage(WebViewActivity activity, java.util.function.Consumer<WebViewJavaScriptInterface> call)
			throws InterruptedException {
		WebViewJavaScriptInterface bridge = (WebViewJavaScriptInterface) shadowOf(webView(activity))
				.getJavascriptInterface("bridge");
		// The call runs on its own thread, off the main one, as the page's calls do. join makes
		// sure the call has returned, though UI work it posted may still be pending.
		Thread thread = new Thread(() -> call.accept(bridge));
		thread.start();
		thread.join();
	}

	private static String waitForMessage(WebViewActivity activity, String start) throws InterruptedException {
		// Replies to the page are loaded into the web view as javascript: URLs, so the last loaded
		// URL is the latest message.
		waitFor(() -> shadowOf(webView(activity)).getLastLoadedUrl().startsWith(start), 20000);
		return shadowOf(webView(activity)).getLastLoadedUrl();
	}

	/** The page opens the settings; returns that request. */
	private static Intent openSettings(WebViewActivity activity) throws InterruptedException {
		fromPage(activity, WebViewJavaScriptInterface::openSetting);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());
		// The activity must start settings for a result with this request code, and tests feed
		// results back through the returned intent.
		assertEquals(5566, started.requestCode);
		return started.intent;
	}

	@Test
	public void smartHomeButtonOpensThePageWithTheGateways() throws Exception {
		WebViewActivity activity = open(nextStarted(home(), WebViewActivity.class));
		assertEquals("file:///android_asset/web/index.html", shadowOf(webView(activity)).getLastLoadedUrl());
		// The \A delimiter makes next() return the whole asset as one token.
		String page = new Scanner(activity.getAssets().open("web/index.html"), "UTF-8").useDelimiter("\\A").next();
		assertTrue(page.contains("bridge.fetchGatewayList();") && page.contains("onRecieveGatewayList: function"));

		fromPage(activity, WebViewJavaScriptInterface::fetchGatewayList);
		String message = waitForMessage(activity, "javascript:platform.onRecieveGatewayList(");
		// The JSON argument lies between the first '(' and the last ')': for
		// javascript:platform.onRecieveGatewayList([...]); that is the [...] part.
		JSONArray gateways = new JSONArray(message.substring(message.indexOf('(') + 1, message.lastIndexOf(')')));
		assertEquals(1, gateways.length());
		JSONObject gateway = gateways.getJSONObject(0);
		assertEquals(GATEWAY, gateway.getString("uid"));
		assertEquals(WebViewActivity.DeviceStatus.p2p_connected.getValue(), gateway.getInt("status"));
		assertEquals("http://127.0.0.1:18151", gateway.getString("apiUrl"));
	}

	@Test
	public void pageButtonsOpenSettingsAndAddCameraShowErrorsAndClose() throws Exception {
		WebViewActivity activity = open(nextStarted(home(), WebViewActivity.class));
		openSettings(activity);
		fromPage(activity, WebViewJavaScriptInterface::openAddGateway);
		assertTrue(nextStarted(activity, AddCameraActivity.class) != null);

		fromPage(activity, bridge -> bridge.showError("Gateway busy"));
		waitFor(() -> "Gateway busy".equals(latestDialogMessage()), 20000);

		// A navigation to the page shows a loading dialog, recognised by its animation view, and
		// finishing the page load hides it.
		fromPage(activity, bridge -> bridge.onBeforeNavigate("file:///android_asset/web/index.html"));
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.loading_animation) != null, 20000);
		Dialog loading = ShadowDialog.getLatestDialog();
		shadowOf(webView(activity)).getWebViewClient().onPageFinished(webView(activity), "file:///android_asset/web/index.html");
		waitFor(() -> !loading.isShowing(), 20000);

		fromPage(activity, WebViewJavaScriptInterface::close);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backFromSettingsTheListChangesReachThePage() throws Exception {
		WebViewActivity activity = open(nextStarted(home(), WebViewActivity.class));
		fromPage(activity, WebViewJavaScriptInterface::fetchGatewayList);
		waitForMessage(activity, "javascript:platform.onRecieveGatewayList(");
		Intent settings = openSettings(activity);

		// Each change is made on the server while settings are open. Returning from settings, even
		// cancelled, makes the activity send the page what changed, so the same request intent
		// serves all three returns.
		assertTrue(SatWebClient.getInstance().deleteCamera(GATEWAY));
		shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
		waitForMessage(activity, "javascript:platform.onRemoveGateway(\"" + GATEWAY + "\");");

		// This MAC and code bind the seeded gateway again, so it comes back with the same uid.
		assertTrue(SatWebClient.getInstance().bindCamera("001E8C000021", "AC0000000021"));
		shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
		String added = waitForMessage(activity, "javascript:platform.onAddGateway(");
		assertTrue(added.contains("\"uid\":\"" + GATEWAY + "\""));

		// With P2P stopped, the gateway's reported status changes to online.
		SatManager.getInstance().stopP2pService();
		shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
		waitForMessage(activity, "javascript:platform.onChangeGatewayStatus(\"" + GATEWAY + "\","
				+ WebViewActivity.DeviceStatus.online.getValue() + ");");

		// Without a session the list can't be had: the page is told so.
		SatManager.getInstance().destroySatService();
		fromPage(activity, WebViewJavaScriptInterface::fetchGatewayList);
		waitForMessage(activity, "javascript:platform.onRecieveGatewayListTimeout();");
	}

	@Test
	public void logoutFromTheAccountScreenGoesBackToLogin() throws Exception {
		// The extra that the account screen sets when it finishes settings on logout, sent below
		// with the same result code.
		Intent logout = new Intent().putExtra("logout.from.account.fragment", true);

		// Opened from the home screen: "vha.logout" closes it, back to the launcher's login screen.
		AppSelectActivity home = home();
		Intent request = nextStarted(home, WebViewActivity.class);
		WebViewActivity activity = open(request);
		// With a calling activity set, the web view's result goes back to the home screen.
		shadowOf(activity).setCallingActivity(home.getComponentName());
		shadowOf(activity).receiveResult(openSettings(activity), 55688, logout);
		assertTrue(activity.isFinishing());
		// Logout empties the manager's device list.
		assertTrue(SatManager.getInstance().getAllUids().isEmpty());
		Intent result = shadowOf(activity).getResultIntent();
		assertTrue(result.getBooleanExtra("vha.logout", false));
		// Passing the result to home checks that the home screen closes itself on it.
		shadowOf(home).receiveResult(request, shadowOf(activity).getResultCode(), result);
		assertTrue(home.isFinishing());

		// Opened with no caller (from HaMainActivity): HaMainActivity's login screen, not the cover.
		assertNotNull(UserPreferences.getDefault().get(UserPreferences.Key.USERNAME));
		WebViewActivity alone = open(new Intent());
		shadowOf(alone).receiveResult(openSettings(alone), 55688, logout);
		assertTrue(alone.isFinishing());
		Intent next = nextStarted(alone, HaMainActivity.class);
		HaMainActivity main = Robolectric.buildActivity(HaMainActivity.class, next).setup().get();
		main.getSupportFragmentManager().executePendingTransactions();
		// The main activity started on logout shows login and stays open.
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragmentHolder) instanceof LoginFragment);
		assertFalse(main.isFinishing());
	}

	@Test
	public void aUidWithQuotesReachesThePageAsOneString() throws Exception {
		String uid = "Hall \"2\"";
		JSONObject entry = new JSONObject().put("uid", uid).put("is_signal_online", 1);
		// The other keys the device entry is built from get blank values, since only uid and the
		// online flag matter here.
		for (String key : new String[] { "service_type", "device_type", "features", "default_id", "default_pw", "manufacturer", "model", "mac_address" })
			entry.put(key, "");
		SatService service = new SatService(new SatDevice(entry), new JSONObject().put("purpose", "WBGW"), false);
		WebViewMessageBuilder builder = new WebViewMessageBuilder();
		for (String message : new String[] { builder.composeDeletedDevice(service),
				builder.composeDeviceP2pStatusChange(service, WebViewActivity.DeviceStatus.online) }) {
			// Wrapping the arguments in brackets parses them as a JSON array, and the first
			// element must come back as the whole uid, quotes included.
			JSONArray arguments = new JSONArray("[" + message.substring(message.indexOf('(') + 1, message.lastIndexOf(')')) + "]");
			assertEquals(uid, arguments.getString(0));
		}
	}
}
