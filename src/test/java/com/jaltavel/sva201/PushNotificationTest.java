/*
 * Robolectric tests of push messages: registration at login, how each kind of push becomes a
 * notification, and where a tap on one leads. Pushes enter in one of three ways: through the demo
 * helper with the app's package as category, straight into a new receiver, or, for the smart-home
 * package, through the intent service the helper starts. Notifications are read back from the
 * shadow notification manager by id, and their content intents are built into activities. The
 * receiver's static id list is emptied before each test, and the tests rely on that when they look
 * up ids 0, 1, 2 and so on in push order.
 */
package com.jaltavel.sva201;

import static com.almevio.DemoLogin.latestDialogMessage;
import static com.almevio.DemoLogin.nextStarted;
import static com.almevio.DemoLogin.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.TextView;

import com.almevio.DemoLogin;
import com.almevio.deviceList.DeviceList;
import com.almevio.notification.NotificationProcess;
import com.almevio.notification.NotificationRegister;
import com.almevio.setting.FirmwareUpdate;
import com.almevio.setting.Setting;
import com.jaltanix.vha.R;
import com.syvavio.android.ha.UserPreferences;
import com.syvavio.android.ha.notification.GcmIntentService;
import com.syvavio.android.ha.ui.HaMainActivity;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import stubs.SatServer;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
	/**
	 * The notification manager obtained here is the one whose shadow records every posted
	 * notification.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@BeforeClass
	public static void startServers() {
		stubs.Servers.startAll();
	}

	/** Each test's notifications start from id 0, as in a new process. */
	@Before
	public void newProcess() {
		C2DMMessageReceiver.notificationIds.clear();
	}

	/**
	 * Sends a push for the demo user under the given category. The five-argument form below uses
	 * the app's own package, so only the smart-home tests name a category.
	 */
	private void push(String category, String cmd, String name, String uid, String mac, String msg) {
		DemoLogin.push(category, "demo", cmd, name, uid, mac, msg);
	}

	private void push(String cmd, String name, String uid, String mac, String msg) {
		push(app.getPackageName(), cmd, name, uid, mac, msg);
	}

	/** The text the camera part's notification with this id shows. */
	private String shown(int id) {
		Notification notification = shadowOf(notifications).getNotification(id);
		// The notification uses a custom layout: the remote view is inflated against the app and
		// the text of its content view is read.
		return ((TextView) notification.contentView.apply(app, null).findViewById(R.id.content)).getText().toString();
	}

	/** Taps the notification: the activity its intent opens. */
	private Activity tap(int id) {
		// The saved intent of the content PendingIntent is what a tap would fire. It is built into
		// the notification handler, which then decides where to go.
		Intent intent = shadowOf(shadowOf(notifications).getNotification(id).contentIntent).getSavedIntent();
		return Robolectric.buildActivity(NotificationProcess.class, intent).setup().get();
	}

	private static boolean registered(String did, String type) {
		// A registration counts only when the stub server holds one for this device and type and
		// it belongs to demo; null means none.
		JSONObject registration = SatServer.pushRegistration(did, type);
		return registration != null && "demo".equals(registration.optString("username"));
	}

	@Test
	public void loginRegistersForPushesAndSettingTurnsThemOffAndOn() throws Exception {
		// A device fresh to the server: its own id, and the smart-home part not registered yet.
		String did = "0f1e2d3c4b5a6978";
		// The device id is set to the value the registrations are later looked up by.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, did);
		UserPreferences.setContext(app);
		DemoLogin.login();
		// Both channels have to be registered before the test goes on, for up to 30 s.
		waitFor(() -> registered(did, "jpush") && registered(did, "gcm"), 30000);
		assertEquals(JPushInterface.getRegistrationID(app), SatServer.pushRegistration(did, "jpush").getString("rid"));

		// Creating the unregister object is all it takes to start the unregistration; the test
		// then only waits for the effect.
		new NotificationUnregister(did);
		waitFor(() -> JPushInterface.isPushStopped(app), 20000);
		// Once pushes are stopped, the gcm registration must also be gone from the server.
		assertNull(SatServer.pushRegistration(did, "gcm"));

		// Registering again must restart pushes and put the registration back.
		new NotificationRegister(app).register();
		waitFor(() -> registered(did, "jpush") && !JPushInterface.isPushStopped(app), 30000);
	}

	@Test
	public void eachPushShowsItsNotificationAndTapRoutesIt() throws Exception {
		DemoLogin.login();
		push("DVEV", "Living Room", "SVIPC-000001", "001E8C000001", "Motion detected");
		// The text joins the device name and the message: Living Room and Motion detected give
		// Event from Living Room. Motion detected.
		assertEquals("Event from Living Room. Motion detected", shown(0));
		// A camera event tap leads to the device list, flagged as coming from a notification and
		// carrying the camera's uid.
		Intent liveView = nextStarted(tap(0), DeviceList.class);
		assertTrue(liveView.getBooleanExtra("isNotification", false));
		assertEquals("SVIPC-000001", liveView.getStringExtra("deviceUid"));

		push("DOOR", "Backyard", "SVIPC-000004", "001E8C000004", "Door bell");
		assertEquals("Event from Backyard. Door bell", shown(1));
		tap(1);
		// For this camera the tap ends in the offline message instead of opening a view.
		assertEquals(app.getString(R.string.deviceOffline), latestDialogMessage());

		push("DVEV", "Old camera", "SVIPC-999999", "001E8C999999", "Motion detected");
		tap(2);
		// A uid that matches none of the account's devices gives the no-match message.
		assertEquals(app.getString(R.string.deviceNotMatch), latestDialogMessage());

		push("INUP", "Garage", "SVIPC-000003", "001E8C000003", "1.2.0");
		// A firmware push shows a fixed text rather than its message, and its tap opens settings
		// with the command FWUP.
		assertEquals(app.getString(R.string.newFirmware), shown(3));
		assertEquals("FWUP", nextStarted(tap(3), Setting.class).getStringExtra("cmd"));

		// A service message has no device, so only its text is shown, and the tap repeats that
		// text in a dialog.
		push("SMSG", null, null, "", "Service tonight");
		assertEquals("Service tonight", shown(4));
		tap(4);
		assertEquals("Service tonight", latestDialogMessage());

		// An update finished: the check finds the new firmware and drops the device from the update list.
		FirmwareUpdate.devices = new JSONArray("[{\"mac_addr\":\"001E8C000002\",\"proposed\":\"2.0.0\"}]");
		push("FWFN", "Fisheye", "SVIPC-000002", "001E8C000002", "Update finished");
		// The firmware check runs in the background, so the test polls until the list is empty.
		waitFor(() -> FirmwareUpdate.devices.length() == 0, 20000);
	}

	/** Delivers a push to a receiver of its own, as the system does for each broadcast. */
	private void receive(String cmd, String name, String mac) {
		// Each call uses a fresh receiver, so the ids and the per-device notifications have to
		// live in state shared across instances, such as the static id list.
		new C2DMMessageReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("cmd", cmd)
				.putExtra("devicename", name).putExtra("devicemac", mac).putExtra("user", "demo").putExtra("msg", "Motion"));
	}

	@Test
	public void eachDeviceKeepsItsNotificationAndMessagesWithoutMacShow() {
		receive("DVEV", "Living Room", "001E8C000001");
		receive("DVEV", "Garage", "001E8C000003");
		// A push with no name and no mac must still post a notification.
		receive("SMSG", null, null);
		assertEquals("Event from Living Room. Motion", shown(0));
		// The Living Room tap intent must still be live after the two later pushes.
		assertFalse(shadowOf(shadowOf(notifications).getNotification(0).contentIntent).isCanceled());
		assertEquals("Event from Garage. Motion", shown(1));
		assertEquals("Motion", shown(2));
	}

	@Test
	public void tapWhenLoggedOutOpensLoginAndGatewayEventOpensApp() throws Exception {
		// Clearing the login type puts the app in the logged-out state that the tap checks.
		SVA200Activity.loginType = null;
		push("DVEV", "Living Room", "SVIPC-000001", "001E8C000001", "Motion detected");
		Intent login = nextStarted(tap(0), SVA200Activity.class);
		assertTrue(login.getBooleanExtra("isNotification", false));
		assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// Starting the login screen from that intent shows a dialog naming the device.
		Robolectric.buildActivity(SVA200Activity.class, login).setup();
		assertEquals("An event came from Living Room. Log in to see it.", latestDialogMessage());

		// With a login type set, a gateway event's tap still starts the login activity.
		SVA200Activity.loginType = SVA200Activity.satLogin;
		push("DVEV", "Gateway", "SVGC-000001", "001E8C000021", "Alarm");
		assertTrue(nextStarted(tap(1), SVA200Activity.class) != null);
	}

	@Test
	public void smartHomePushOpensHaMainActivity() {
		push("com.syvavio.android.ha", "DVEV", "Gateway", "SVGC-000001", "001E8C000021", "Alarm");
		// The smart-home push only starts the intent service. The test runs that intent by hand,
		// because Robolectric does not run started services.
		Intent work = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(GcmIntentService.class, work).create().handleIntent();

		Notification notification = shadowOf(notifications).getNotification(0);
		assertEquals("Event from Gateway", notification.extras.getString(Notification.EXTRA_TEXT));
		// The content intent carries a back stack, and the last intent in it is the screen a tap
		// shows.
		Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
		Intent open = stack[stack.length - 1];
		assertEquals(HaMainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("SVGC-000001", open.getStringExtra("MainActivity.Args.Uid"));
	}

	@Test
	public void smartHomePushesOfSeveralDevicesKeepTheirOwnNotificationAndTap() {
		// Each push handled by a service instance of its own, as when the service stopped in between.
		String[][] pushes = { { "DVEV", "Gateway", "SVGC-000001", "001E8C000021" }, { "DVEV", "Hall", "SVGC-000002", "001E8C000022" },
				{ "INUP", "Porch", "SVIPC-000006", "001E8C000006" } };
		// Each push is handled by a new service instance, so the notifications must not depend on
		// state kept inside one instance.
		for (String[] p : pushes) {
			push("com.syvavio.android.ha", p[0], p[1], p[2], p[3], "5.1.0");
			Robolectric.buildIntentService(GcmIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
		}
		List<Notification> shown = shadowOf(notifications).getAllNotifications();
		// Three pushes must give three notifications, so none replaces another, even though two
		// are events of the same kind.
		assertEquals(3, shown.size());
		// The tap intents are keyed by notification text, so nothing depends on the order in which
		// getAllNotifications returns them.
		java.util.Map<String, Intent> taps = new java.util.HashMap<String, Intent>();
		for (Notification notification : shown) {
			Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
			taps.put(notification.extras.getString(Notification.EXTRA_TEXT), stack[stack.length - 1]);
		}
		assertEquals("SVGC-000001", taps.get("Event from Gateway").getStringExtra("MainActivity.Args.Uid"));
		assertEquals("SVGC-000002", taps.get("Event from Hall").getStringExtra("MainActivity.Args.Uid"));
		// The upgrade push has its own text and puts the uid under the firmware-update key instead
		// of the main one.
		assertEquals("SVIPC-000006", taps.get("Check me! Check me! Porch need to upgrade!")
				.getStringExtra("NavigationActivity.Args.FirmwareUpdate.Uid"));
	}

	@Test
	public void heartbeatBroadcastsEveryMinute() {
		final List<String> actions = new ArrayList<String>();
		final List<Long> times = new ArrayList<Long>();
		// The anonymous subclass diverts broadcasts into lists through its application context,
		// and the fourth broadcast throws to break out of the service's loop.
		NotifyIntentService service = new NotifyIntentService() {
			@Override
			public Context getApplicationContext() {
				return new ContextWrapper(app) {
					@Override
					public void sendBroadcast(Intent intent) {
						actions.add(intent.getAction());
						// The uptime at each broadcast measures the waits the service makes under
						// Robolectric's clock.
						times.add(SystemClock.uptimeMillis());
						if (actions.size() == 4)
							throw new AssertionError("enough"); // the service never stops by itself
					}
				};
			}
		};
		try {
			// A null intent is passed, and the loop runs until the fourth broadcast throws.
			service.onHandleIntent(null);
		} catch (AssertionError enough) {
		}
		assertEquals("com.google.android.intent.action.GTALK_HEARTBEAT", actions.get(2));
		assertEquals("com.google.android.intent.action.MCS_HEARTBEAT", actions.get(3));
		// Entries 0 and 2 are one round apart, so their times must differ by one minute: 60 × 1000
		// = 60000 ms.
		assertEquals(60 * 1000L, times.get(2) - times.get(0));
	}
}
