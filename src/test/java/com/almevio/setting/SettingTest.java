/*
 * Tests the Setting screen and the screens its rows open, after a real login on SVA200Activity
 * against the servers from stubs.Servers. openSetting logs in, builds DeviceList, finds the
 * Setting button among the views attached to its window, and builds Setting from the intent the
 * tap starts. openRow does the same for a list row. Results of background work are awaited with
 * DemoLogin.waitFor and read from the latest dialog. tapOk idles the main looper after pressing
 * the positive button so that queued work runs. Some tests change static fields: tearDown resets
 * SatSetting.isSuccess, and the OEM id is restored in a finally block.
 */
package com.almevio.setting;

import static com.almevio.DemoLogin.latestDialogMessage;
import static com.almevio.DemoLogin.nextStarted;
import static com.almevio.DemoLogin.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.almevio.DemoLogin;
import com.almevio.deviceList.DeviceList;
import com.almevio.openId.GoogleOpenId;
import com.almevio.socket.MySocket;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.jaltanix.vha.R;
import com.jaltavel.sva201.SVA200Activity;
import com.syvavio.sat.SatWebClient;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The settings screens, reached from the device list's Setting button. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	/**
	 * Stays null in tests that never open the device list; tearDown checks for that.
	 */
	private ActivityController<DeviceList> deviceList;

	@After
	public void tearDown() throws InterruptedException {
		if (deviceList != null)
			deviceList.pause().stop().destroy();
		DemoLogin.stopP2p();
		SatSetting.isSuccess = false; // the login screen would read it in later tests
	}

	/** Logs the account in on the login screen, opens the device list and taps its Setting button. */
	private Setting openSetting(String user, String pwd) throws Exception {
		login(user, pwd);
		deviceList = Robolectric.buildActivity(DeviceList.class).setup();
		// Searches every view attached to the DeviceList window and clicks the Setting button in
		// each one that holds it.
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(deviceList.get().getWindowManager())).getViews())
			if (view.findViewById(R.id.buttonSetting) != null)
				view.findViewById(R.id.buttonSetting).performClick();
		// The tap only records the started intent; Setting is built from it by hand.
		Intent intent = shadowOf(deviceList.get()).getNextStartedActivity();
		return Robolectric.buildActivity(Setting.class, intent).setup().get();
	}

	private static void login(String user, String pwd) throws Exception {
		// External storage is marked mounted before login, since the app reads it during startup.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		stubs.Servers.startAll();
		SVA200Activity login = Robolectric.buildActivity(SVA200Activity.class).setup().get();
		// DemoLogin.login returns null when the login is refused, so this assertion fails at once.
		assertNotNull(DemoLogin.login(login, user, pwd));
	}

	/** Taps the row and builds the activity it starts. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T openRow(Setting setting, int row, Class<T> cls) {
		shadowOf(setting.getListView()).performItemClick(row);
		Intent intent = shadowOf(setting).getNextStartedActivity();
		// The row must start exactly the expected class before that activity is built.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static String rowText(ListView list, int row, int id) {
		// getView builds a fresh row from the adapter's current data, so badges and labels reflect
		// the latest state.
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}

	private static void tapOk() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the button posted to the main thread, so its effects can be asserted right
		// away.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void rowsOpenTheirScreensAndContactMail() throws Exception {
		Setting setting = openSetting("settings", "settings1234");
		ListView list = setting.getListView();
		// The expected row order; the indices used below (0 to 5) depend on it.
		int[] names = {R.string.satAccountSetting, R.string.googleAccountSetting, R.string.noticeSetting,
				R.string.versionInfo, R.string.contactUs, R.string.support};
		assertEquals(names.length, list.getAdapter().getCount());
		for (int i = 0; i < names.length; i++)
			assertEquals(setting.getString(names[i]), rowText(list, i, R.id.itemName));

		shadowOf(list).performItemClick(0);
		assertEquals(SatSetting.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
		shadowOf(list).performItemClick(1);
		assertEquals(GoogleInfo.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
		shadowOf(list).performItemClick(2);
		assertEquals(NotificationSetting.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
		VersionInfo version = openRow(setting, 3, VersionInfo.class);
		assertEquals("Version 1.0.28", ((TextView) version.findViewById(R.id.textViewVersion)).getText().toString());
		shadowOf(list).performItemClick(4);
		Intent mail = shadowOf(setting).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		shadowOf(list).performItemClick(5);
		assertEquals(Feedback.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void firmwareCountInstallAndFinish() throws Exception {
		InfoSystem.infoSystemTime = 0L; // no query within the last day
		// Cleared so a list left by another test cannot satisfy the count below.
		FirmwareUpdate.devices = null;
		Setting setting = openSetting("settings", "settings1234");
		ListView list = setting.getListView();
		// Row 3 shows how many devices have an update waiting, expected to be 2.
		waitFor(() -> "2".equals(rowText(list, 3, R.id.updateNumber)), 15000);
		assertEquals(View.VISIBLE, list.getAdapter().getView(3, null, list).findViewById(R.id.updateNumber).getVisibility());
		// Row 2 keeps its badge hidden, which shows the count is tied to its own row.
		assertEquals(View.INVISIBLE, list.getAdapter().getView(2, null, list).findViewById(R.id.updateNumber).getVisibility());

		// A push carrying cmd FWUP makes Setting start FirmwareUpdate directly.
		Setting fromPush = Robolectric.buildActivity(Setting.class, new Intent().putExtra("cmd", "FWUP")).setup().get();
		Intent intent = nextStarted(fromPush, FirmwareUpdate.class);
		ActivityController<FirmwareUpdate> controller = Robolectric.buildActivity(FirmwareUpdate.class, intent).setup();
		FirmwareUpdate update = controller.get();
		ListView devices = update.getListView();
		// Waits until both devices are listed and the second one shows as online.
		waitFor(() -> devices.getAdapter() != null && devices.getAdapter().getCount() == 2
				&& update.getString(R.string.p2pOnline).equals(rowText(devices, 1, R.id.online)), 15000);
		assertEquals("Side Gate", rowText(devices, 1, R.id.name));
		assertEquals("1.1.0", rowText(devices, 1, R.id.version));
		View row = devices.getAdapter().getView(1, null, devices);
		// After the tap, the row's button reads fwBtnInstall.
		row.findViewById(R.id.button).performClick();
		assertEquals(update.getString(R.string.fwBtnInstall), ((TextView) row.findViewById(R.id.button)).getText().toString());

		// Polls the camera on port 18203 until its status reports the installed version 1.1.0.
		MySocket camera = new MySocket("127.0.0.1", 18203);
		waitFor(() -> camera.sendMsg("status", 1).contains("\"version\":\"1.1.0\""), 20000);
		camera.close();
		// The update finished: the installed camera leaves the list, Driveway still waits for its update.
		DemoLogin.push(update.getPackageName(), "settings", "FWFN", "Side Gate", "SVIPC-000008", "001E8C000008", "Update finished");
		// Once the FWFN push arrives, only Driveway is left in the list.
		waitFor(() -> devices.getAdapter().getCount() == 1 && "Driveway".equals(rowText(devices, 0, R.id.name)), 20000);
		controller.pause().stop().destroy();
	}

	@Test
	public void updateResultClearsOnlyADeviceNowOnTheProposedVersion() throws Exception {
		login("settings", "settings1234"); // the server has Driveway on 1.0.0
		// Proposed 1.1.0 differs from the installed 1.0.0, so one entry stays; proposed 1.0.0
		// matches, so the list is emptied to 0.
		for (String proposed : new String[] {"1.1.0", "1.0.0"}) {
			FirmwareUpdate.devices = new JSONArray().put(new JSONObject().put("mac_addr", "001E8C000007").put("proposed", proposed));
			// run is called on the test thread, so the list is updated before the assertion.
			new InfoSystem.CheckUpdateResult(RuntimeEnvironment.getApplication(), "001E8C000007").run();
			// The proposed version serves as the failure message, naming the pass that broke.
			assertEquals(proposed, proposed.equals("1.0.0") ? 0 : 1, FirmwareUpdate.devices.length());
		}
	}

	@Test
	public void passwordChangeLogsOutAndNewPasswordLogsIn() throws Exception {
		// A separate account, so changing its password leaves the settings account intact for
		// other tests.
		SatSetting sat = openRow(openSetting("newpass", "newpass1234"), 0, SatSetting.class);
		assertEquals("newpass", ((EditText) sat.findViewById(R.id.editTextUser)).getText().toString());
		((EditText) sat.findViewById(R.id.editTextPassword)).setText("changed_99");
		((EditText) sat.findViewById(R.id.editTextConfirm)).setText("changed_99");
		sat.findViewById(R.id.buttonApply).performClick();
		waitFor(() -> sat.getString(R.string.passwordChanged).equals(latestDialogMessage()), 20000);
		tapOk();
		// After the confirmation, the screen sends the user back to the login screen.
		assertNotNull(nextStarted(sat, SVA200Activity.class));

		SVA200Activity login = Robolectric.buildActivity(SVA200Activity.class).setup().get();
		// The new password must now log in.
		assertNotNull(DemoLogin.login(login, "newpass", "changed_99"));
	}

	@Test
	public void mismatchOrBadPatternShowsPasswordNotMatch() {
		SatSetting sat = Robolectric.buildActivity(SatSetting.class).setup().get();
		// A confirmation one character off, a 3-character password, and one containing a space;
		// each must give passwordNotMatch.
		String[][] cases = {{"abcd1234", "abcd1235"}, {"abc", "abc"}, {"abcd 1234", "abcd 1234"}};
		for (String[] c : cases) {
			// Reset so the dialog read below belongs to this case.
			ShadowAlertDialog.reset();
			((EditText) sat.findViewById(R.id.editTextPassword)).setText(c[0]);
			((EditText) sat.findViewById(R.id.editTextConfirm)).setText(c[1]);
			sat.findViewById(R.id.buttonApply).performClick();
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // past the double-tap guard
			// The password being tried is the failure message.
			assertEquals(c[0], sat.getString(R.string.passwordNotMatch), latestDialogMessage());
		}
	}

	@Test
	public void unlinkGoogleEndsGoogleSignIn() throws Exception {
		Setting setting = openSetting("settings", "settings1234");
		// as a Google sign-in leaves them
		SVA200Activity.loginType = SVA200Activity.googleLogin;
		// These static fields stand for the account that the Google sign-in linked.
		GoogleOpenId.account = "settings";
		GoogleOpenId.password = "settings1234";
		GoogleOpenId.email = "settings@example.com";
		// Sending the token first links the Google account on the server; the unlink is then
		// checked against the same token.
		String token = GoogleAuthUtil.getToken(setting, GoogleOpenId.email, "oauth2:openid email");
		assertEquals("success", SatWebClient.getInstance().sendGoogleAccessToken(token).getString("status"));

		// With a Google login, row 0 opens UnlinkGoogle rather than SatSetting.
		UnlinkGoogle unlink = openRow(setting, 0, UnlinkGoogle.class);
		assertEquals("settings@example.com", ((EditText) unlink.findViewById(R.id.editTextAccount)).getText().toString());
		unlink.findViewById(R.id.buttonUnlink).performClick();
		// Unlinking asks for confirmation before anything is sent.
		assertEquals(unlink.getString(R.string.askUnlinkGoogle), latestDialogMessage());
		tapOk();
		waitFor(() -> unlink.getString(R.string.success).equals(latestDialogMessage()), 20000);
		tapOk();
		assertNotNull(nextStarted(unlink, SVA200Activity.class));
		// Once unlinked, the same token is refused.
		assertEquals("fail", SatWebClient.getInstance().sendGoogleAccessToken(token).getString("status"));
	}

	@Test
	public void notificationsOffAndOnKeepThePreference() throws Exception {
		Setting setting = openSetting("settings", "settings1234");
		// The first pass turns off a box that starts checked; the second turns it back on.
		for (boolean on : new boolean[] {false, true}) {
			NotificationSetting screen = openRow(setting, 2, NotificationSetting.class);
			CheckBox box = (CheckBox) screen.findViewById(R.id.checkBoxNotification);
			assertEquals(!on, box.isChecked());
			box.setChecked(on);
			screen.findViewById(R.id.buttonApply).performClick();
			assertTrue(screen.isFinishing());
			// The default is the opposite of the expected value, so the check fails if nothing was
			// stored.
			assertEquals(on, setting.getSharedPreferences("MyPrefsFile", 0).getBoolean(NotificationSetting.PREF_NOTIFICATION, !on));
			// unregistering stops the push service, registering resumes it
			waitFor(() -> JPushInterface.isPushStopped(setting) != on, 20000);
		}
	}

	@Test
	public void feedbackSendsTextAndLogsInOnePost() throws Exception {
		Feedback feedback = openRow(openSetting("settings", "settings1234"), 5, Feedback.class);
		EditText text = (EditText) feedback.findViewById(R.id.editTextFeedback);
		// The text box comes prefilled with this header, which the user writes beneath.
		assertEquals("Feedback on VHA:\n", text.getText().toString());
		text.setText("The porch camera\nis blurry");
		// Counts earlier reports, so only the one this tap sends is inspected.
		int before = stubs.SatServer.feedbackReceived().size();
		feedback.findViewById(R.id.buttonFeedback).performClick();
		waitFor(() -> feedback.getString(R.string.success).equals(latestDialogMessage()), 20000);

		assertEquals(before + 1, stubs.SatServer.feedbackReceived().size());
		Map<String, String> sent = stubs.SatServer.feedbackReceived().get(before);
		// Newlines are sent as <br>, and more text, the log, follows the user's message.
		assertTrue(sent.get("message"), sent.get("message").startsWith("The porch camera<br>is blurry<br>"));
		assertEquals("settings", sent.get("name"));
		// At least one attachment is sent, and its count equals the _files field.
		assertTrue(Integer.parseInt(sent.get("n_attachments")) > 0);
		assertEquals(sent.get("n_attachments"), sent.get("_files"));
		tapOk();
		// After a successful send, OK closes the feedback screen.
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void feedbackRefusedShowsFeedbackFail() throws Exception {
		Feedback feedback = openRow(openSetting("settings", "settings1234"), 5, Feedback.class);
		String oemId = SVA200Activity.oemId;
		SVA200Activity.oemId = "X00"; // the server knows no such OEM
		try {
			feedback.findViewById(R.id.buttonFeedback).performClick();
			waitFor(() -> feedback.getString(R.string.feedbackFail).equals(latestDialogMessage()), 20000);
		} finally {
			// Restored even if the wait fails, since later tests need the real OEM id.
			SVA200Activity.oemId = oemId;
		}
		tapOk();
		// After a failure the screen stays open, so the user can send again.
		assertFalse(feedback.isFinishing());

		// sent again, as the dialog invites: the report goes once
		int before = stubs.SatServer.feedbackReceived().size();
		// Lets one second pass on the main looper, as in the password test, before the second tap.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		feedback.findViewById(R.id.buttonFeedback).performClick();
		waitFor(() -> feedback.getString(R.string.success).equals(latestDialogMessage()), 20000);
		String message = stubs.SatServer.feedbackReceived().get(before).get("message");
		// With a limit of -1, split keeps trailing parts, so the number of parts minus one counts
		// the occurrences of end of log. Exactly 1 means the retry did not attach the log twice.
		assertEquals(1, message.split("end of log", -1).length - 1);
	}
}
