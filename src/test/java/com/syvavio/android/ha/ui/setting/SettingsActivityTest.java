/*
 * Exercises the settings screen and its account, delete-gateway, contact, version and firmware
 * sub-screens, logging in through the launcher's login activity first when a test needs a server
 * session. Rows are chosen by title id through tap. Sub-screens are checked through their views,
 * the dialogs they raise, the activities they start and the result they finish with. State on the
 * servers and in the singletons outlives a test, so a test that binds a gateway removes it again,
 * and the firmware tests refetch a list another test may have cached. secondRowOnly shrinks a list
 * to one visible row, to test rows shown in reused views.
 */
package com.syvavio.android.ha.ui.setting;

import static com.almevio.DemoLogin.latestDialogMessage;
import static com.almevio.DemoLogin.login;
import static com.almevio.DemoLogin.nextStarted;
import static com.almevio.DemoLogin.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltanix.vha.R;
import com.jaltavel.sva201.SVA200Activity;
import com.syvavio.android.ha.FirmwareManager;
import com.syvavio.android.ha.UserPreferences;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.SatWebClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	/** Logs the account in on the login screen and opens the settings, as the web view does. */
	private static SettingsActivity settings(String user, String pwd) throws Exception {
		// Servers are started on each call, since this class has no class-level setup.
		stubs.Servers.startAll();
		// login returns non-null only when the login went through.
		assertTrue(login(Robolectric.buildActivity(SVA200Activity.class).setup().get(), user, pwd) != null);
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	/** Taps the settings row with this title. */
	private static void tap(SettingsActivity activity, int titleId) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		for (int i = 0; i < list.getCount(); i++)
			if (((SettingConfig) list.getItemAtPosition(i)).titleId == titleId)
				shadowOf(list).performItemClick(i);
		// Runs the work the click posted, such as a fragment change or an activity start, before
		// the caller looks.
		ShadowLooper.idleMainLooper();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static void changePassword(SettingsActivity activity, String password, String confirm) {
		((EditText) activity.findViewById(R.id.passwordEditText)).setText(password);
		((EditText) activity.findViewById(R.id.confirmPasswordEditText)).setText(confirm);
		activity.findViewById(R.id.applyButton).performClick();
		// Idling makes a validation message, or the start of the request, visible to the caller at
		// once.
		ShadowLooper.idleMainLooper();
	}

	private static List<String> rows(ListView list) {
		List<String> uids = new ArrayList<String>();
		// Each adapter item is taken to be a device uid string.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			uids.add((String) list.getAdapter().getItem(i));
		return uids;
	}

	/** Leaves the list room for its first row only, then shows the second row in that row's view, as a scroll does. */
	private static View secondRowOnly(ListView list) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) list.getLayoutParams();
		params.height = list.getChildAt(0).getHeight();
		// A weight of zero keeps the layout from stretching the list past the height set above.
		params.weight = 0;
		list.setLayoutParams(params);
		ShadowLooper.idleMainLooper();
		// A single child shows that only the first row is laid out.
		assertEquals(1, list.getChildCount());
		// Passing the first row's view as the view to reuse makes the adapter rebind it to
		// position 1, as a scrolled list reuses its rows.
		return list.getAdapter().getView(1, list.getChildAt(0), list);
	}

	private static boolean proposed(String uid) throws Exception {
		// The server is asked afresh on each call, so the result follows updates made during the
		// test.
		JSONArray devices = SatWebClient.getInstance().getFirmwareUpdateList();
		for (int i = 0; i < devices.length(); i++)
			if (devices.getJSONObject(i).getString("uid").equals(uid))
				return true;
		return false;
	}

	@Test
	public void accountShowsNameAndEmailChangesPasswordAndLogsOut() throws Exception {
		SettingsActivity activity = settings("hauser", "hauser1234");
		tap(activity, R.string.account);
		View root = activity.getWindow().getDecorView();
		assertEquals("hauser", text(root, R.id.usernameTextView));
		// The name shows at once, but the email arrives from the server later.
		waitFor(() -> "hauser@example.com".equals(text(root, R.id.emailTextView)), 20000);
		activity.findViewById(R.id.logoutButton).performClick();
		assertTrue(activity.isFinishing());
		// Logout finishes with this result code and sets the logout extra to true.
		assertEquals(55688, shadowOf(activity).getResultCode());
		assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("logout.from.account.fragment", false));

		SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		tap(again, R.string.account);
		changePassword(again, "hauser5678", "hauser5678");
		// A valid change ends the same way as logout, finishing with the same code.
		waitFor(again::isFinishing, 20000);
		assertEquals(55688, shadowOf(again).getResultCode());
		assertEquals("hauser5678", UserPreferences.getDefault().get(UserPreferences.Key.PASSWORD));
		// A new session with the new password and a success status from the account call show that
		// the server took the change, not only the stored preference.
		SatManager.getInstance().initSatService("hauser", "hauser5678");
		assertEquals("success", SatWebClient.getInstance().getAccountInfo().getString("status"));

		// back to the list while the change runs: the change still ends in a logout
		SettingsActivity third = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		tap(third, R.string.account);
		((EditText) third.findViewById(R.id.passwordEditText)).setText("hauser9012");
		((EditText) third.findViewById(R.id.confirmPasswordEditText)).setText("hauser9012");
		third.findViewById(R.id.applyButton).performClick();
		// Back is pressed before the request answers, so the fragment is gone when the reply
		// comes.
		third.onBackPressed();
		third.getSupportFragmentManager().executePendingTransactions();
		waitFor(third::isFinishing, 20000);
		assertEquals(55688, shadowOf(third).getResultCode());
		assertEquals("hauser9012", UserPreferences.getDefault().get(UserPreferences.Key.PASSWORD));
	}

	@Test
	public void aRotatedSubScreenKeepsItsTitleAndBackLeadsToTheList() throws Exception {
		// The controller is kept so the activity can be recreated, as on rotation.
		org.robolectric.android.controller.ActivityController<SettingsActivity> controller =
				Robolectric.buildActivity(SettingsActivity.class).setup();
		tap(controller.get(), R.string.contact_us);
		// recreate gives a new activity instance, and later calls must use it rather than the
		// first one.
		SettingsActivity activity = controller.recreate().get();
		ShadowLooper.idleMainLooper();
		assertEquals(activity.getString(R.string.contact_us), activity.getTitle().toString());
		activity.onBackPressed();
		ShadowLooper.idleMainLooper();
		// Back from a sub-screen returns to the list instead of closing the activity.
		assertFalse(activity.isFinishing());
		assertEquals(activity.getString(R.string.action_settings), activity.getTitle().toString());
		tap(activity, R.string.version_info);
		assertTrue(nextStarted(activity, VersionInfoActivity.class) != null);
	}

	@Test
	public void passwordNeedsThePatternAndTheSameConfirmation() throws Exception {
		SettingsActivity activity = settings("demo", "demo1234");
		tap(activity, R.string.account);
		// "abc" fails the password pattern. The second pair passes the pattern but differs in its
		// last character, so the confirmation check rejects it.
		changePassword(activity, "abc", "abc");
		assertEquals(activity.getString(R.string.invalid_password), text(activity.getWindow().getDecorView(), R.id.messageTextView));
		changePassword(activity, "demo5678", "demo5679");
		assertEquals(activity.getString(R.string.unmatch_password), text(activity.getWindow().getDecorView(), R.id.messageTextView));
		assertFalse(activity.isFinishing());
		// Neither attempt changed the stored password.
		assertEquals("demo1234", UserPreferences.getDefault().get(UserPreferences.Key.PASSWORD));
	}

	@Test
	public void deleteGatewayAfterConfirmationRebuildsTheList() throws Exception {
		SettingsActivity activity = settings("demo", "demo1234");
		// Binds a second gateway so the list has two rows; the test expects loadDevices to return
		// 0 once it has reloaded.
		assertTrue(SatWebClient.getInstance().bindCamera("001E8C000022", "AC0000000022"));
		assertEquals(0, SatManager.getInstance().loadDevices("gateway", false));
		tap(activity, R.string.delete_gateway);
		ListView list = (ListView) activity.findViewById(R.id.listview);
		assertEquals(Arrays.asList("SVGC-000001", "SVGC-000002"), rows(list));

		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// With nothing ticked, delete raises no dialog, so the latest dialog is still the one from
		// before.
		activity.findViewById(R.id.delete_button).performClick();
		ShadowLooper.idleMainLooper();
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		((CheckBox) list.getChildAt(1).findViewById(R.id.delete_checkbox)).setChecked(true);
		activity.findViewById(R.id.delete_button).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Delete \"SVGC-000002\"?", latestDialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// The list is rebuilt after the server replies, so the test waits for the view and then
		// checks that the manager's uids agree.
		waitFor(() -> rows((ListView) activity.findViewById(R.id.listview)).equals(Arrays.asList("SVGC-000001")), 30000);
		assertEquals(Arrays.asList("SVGC-000001"), new ArrayList<String>(SatManager.getInstance().getAllUids()));
	}

	@Test
	public void deleteGatewayTakesTheTickedRowWhenRowsAreOffScreen() throws Exception {
		SettingsActivity activity = settings("demo", "demo1234");
		assertTrue(SatWebClient.getInstance().bindCamera("001E8C000022", "AC0000000022"));
		assertEquals(0, SatManager.getInstance().loadDevices("gateway", false));
		tap(activity, R.string.delete_gateway);
		try {
			View row = secondRowOnly((ListView) activity.findViewById(R.id.listview));
			((CheckBox) row.findViewById(R.id.delete_checkbox)).setChecked(true);
			activity.findViewById(R.id.delete_button).performClick();
			ShadowLooper.idleMainLooper();
			assertEquals("Delete \"SVGC-000002\"?", latestDialogMessage());
		} finally {
			// Removes the gateway bound above even when an assertion fails, leaving the seed data
			// for other tests.
			SatWebClient.getInstance().deleteCamera("SVGC-000002");
		}
	}

	@Test
	public void versionInfoOpensFromItsRow() throws Exception {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		tap(activity, R.string.version_info);
		// The started intent is handed to the new activity, as if the system had launched it.
		Intent intent = nextStarted(activity, VersionInfoActivity.class);
		View version = Robolectric.buildActivity(VersionInfoActivity.class, intent).setup().get().getWindow().getDecorView();
		assertEquals("Version 1.0.28", text(version, R.id.version));
		assertEquals("2016.04.20", text(version, R.id.date));
	}

	@Test
	public void contactUsLoadsTheOemPageAndHandsOnPhoneAndMailLinks() throws Exception {
		SettingsActivity activity = settings("demo", "demo1234");
		tap(activity, R.string.contact_us);
		WebView webView = (WebView) activity.findViewById(R.id.webview);
		// Waited for because the page URL is loaded after setup returns.
		waitFor(() -> "http://127.0.0.1:18000/contact_us.php".equals(shadowOf(webView).getLastLoadedUrl()), 20000);

		WebViewClient client = shadowOf(webView).getWebViewClient();
		// false means the web view loads http pages itself.
		assertFalse(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1:18000/contact_us.php"));
		assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+10000000000"));
		// Each getNextStartedActivity call takes the next started intent, so each link is checked
		// against its own intent.
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+10000000000", dial.getDataString());
		assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:support@company.example"));
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertEquals("support@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=x"));
		// The market link is consumed but starts nothing, so no intent is left.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void firmwareUpdateSendsTheCommandToTheGateway() throws Exception {
		SettingsActivity activity = settings("demo", "demo1234");
		// a list another test's settings cached is fetched again
		FirmwareManager.getInstance().updateListWithNotification();
		waitFor(() -> FirmwareManager.getInstance().getAvailableFirmwareList().containsKey("SVGC-000001"), 20000);
		tap(activity, R.string.fireware_update);
		ListView list = (ListView) activity.findViewById(R.id.list);
		// Rows are found by the device name they show, among the rows laid out on screen.
		View gateway = null, camera = null;
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (text(row, R.id.device_name).equals("SVGC-000001"))
				gateway = row;
			if (text(row, R.id.device_name).equals("SVIPC-000001"))
				camera = row;
		}
		assertEquals("Version 5.1.0", text(gateway, R.id.firmware_version));
		assertEquals(activity.getString(R.string.online), text(gateway, R.id.online_statue));
		// the camera is not in the smart-home device list: offline, no update
		assertEquals(activity.getString(R.string.offline), text(camera, R.id.online_statue));
		// The update button is disabled for a device shown as offline.
		assertFalse(camera.findViewById(R.id.update).isEnabled());

		assertTrue(proposed("SVGC-000001"));
		gateway.findViewById(R.id.update).performClick();
		// The installing indicator appears at once on tap, before the server answers.
		assertEquals(View.VISIBLE, gateway.findViewById(R.id.installing).getVisibility());
		// Waits until the server stops proposing an update for the gateway; an error while asking
		// counts as not yet.
		waitFor(() -> {
			try {
				return !proposed("SVGC-000001");
			} catch (Exception e) {
				return false;
			}
		}, 30000);
		activity.findViewById(R.id.update_all).performClick();
		// Tapping update all leaves the settings open.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void aCorruptCachedFirmwareListIsFetchedAgain() throws Exception {
		stubs.Servers.startAll();
		assertTrue(login(Robolectric.buildActivity(SVA200Activity.class).setup().get(), "demo", "demo1234") != null);
		// Empties the in-memory list and overwrites the stored copy, so opening the settings must
		// fetch the list from the server again.
		FirmwareManager.getInstance().getAvailableFirmwareList().clear();
		UserPreferences.getDefault().put(UserPreferences.Key.FIRMWARE_UPDATE_LIST, "");
		Robolectric.buildActivity(SettingsActivity.class).setup();
		waitFor(() -> FirmwareManager.getInstance().getAvailableFirmwareList().containsKey("SVIPC-000001"), 20000);
	}

	@Test
	public void aScrolledFirmwareRowShowsItsOwnDevice() throws Exception {
		SettingsActivity activity = settings("demo", "demo1234");
		FirmwareManager.getInstance().updateListWithNotification();
		// Two entries are needed so that there is a second row to scroll to.
		waitFor(() -> FirmwareManager.getInstance().getAvailableFirmwareList().size() >= 2, 20000);
		tap(activity, R.string.fireware_update);
		ListView list = (ListView) activity.findViewById(R.id.list);
		View row = secondRowOnly(list);
		// The expected uid is the list's own item at position 1, and its version is the proposed
		// field of that entry.
		String uid = (String) list.getItemAtPosition(1);
		assertEquals(uid, text(row, R.id.device_name));
		String version = FirmwareManager.getInstance().getAvailableFirmwareList().get(uid).getString("proposed");
		assertEquals("Version " + version, text(row, R.id.firmware_version));
	}
}
