/*
 * Robolectric tests of the login screen: remembered and automatic login from shared preferences,
 * error dialogs for bad input, and login started from a tapped push. Each test builds a fresh
 * activity. Preferences written under the activity's preference name before setup decide what it
 * shows or does when it starts. The helpers either only tap login or log in fully and return the
 * next started intent.
 */
package com.jaltavel.sva201;

import static com.almevio.DemoLogin.latestDialogMessage;
import static com.almevio.DemoLogin.login;
import static com.almevio.DemoLogin.nextStarted;
import static com.almevio.DemoLogin.tapLogin;
import static com.almevio.DemoLogin.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;

import com.jaltanix.vha.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SVA200ActivityTest {

	@BeforeClass
	public static void startServers() {
		stubs.Servers.startAll();
	}

	@Test
	public void launcherRestoresRememberedAccount() {
		// commit writes synchronously, so the values are in place when setup runs.
		RuntimeEnvironment.getApplication().getSharedPreferences(SVA200Activity.PREFS_NAME, Context.MODE_PRIVATE)
				.edit().putString("username", "alice").putString("password", "secret1").putBoolean("remember", true)
				.commit();

		SVA200Activity activity = Robolectric.buildActivity(SVA200Activity.class).setup().get();

		assertEquals("alice", ((EditText) activity.findViewById(R.id.editName)).getText().toString());
		assertEquals("secret1", ((EditText) activity.findViewById(R.id.editPW)).getText().toString());
		assertTrue(((CheckBox) activity.findViewById(R.id.cbRemember)).isChecked());
		// Remember alone must not switch on automatic login.
		assertEquals(false, ((CheckBox) activity.findViewById(R.id.cbAuto)).isChecked());
	}

	@Test
	public void loginOpensHomeAndAutoLoginIsRestored() throws Exception {
		ActivityController<SVA200Activity> controller = Robolectric.buildActivity(SVA200Activity.class).setup();
		SVA200Activity activity = controller.get();
		((CheckBox) activity.findViewById(R.id.cbAuto)).setChecked(true);

		// Login runs with the auto box ticked, so that choice can be found in the preferences
		// afterwards.
		assertTrue(login(activity, "demo", "demo1234") != null);
		// The preferences are read only after pause, the point at which the screen is left.
		controller.pause();

		SharedPreferences pref = activity.getSharedPreferences(SVA200Activity.PREFS_NAME, Context.MODE_PRIVATE);
		assertEquals("demo", pref.getString("username", null));
		assertTrue(pref.getBoolean("autologin", false));

		// A new login screen with automatic login stored must move on to the home screen without
		// any tap.
		SVA200Activity next = Robolectric.buildActivity(SVA200Activity.class).setup().get();
		assertTrue(nextStarted(next, AppSelectActivity.class) != null);
	}

	@Test
	public void emptyPasswordShowsConfirmAccount() throws Exception {
		SVA200Activity activity = Robolectric.buildActivity(SVA200Activity.class).setup().get();
		// The message is checked straight after the tap, with no wait for a server answer.
		tapLogin(activity, "demo", "");
		assertEquals(activity.getString(R.string.confirmAccount), latestDialogMessage());
	}

	@Test
	public void wrongPasswordShowsLoginFail() throws Exception {
		final SVA200Activity activity = Robolectric.buildActivity(SVA200Activity.class).setup().get();
		tapLogin(activity, "demo", "wrong999");
		// A wrong password needs the server's answer, so the dialog is polled for up to 20 s.
		waitFor(() -> activity.getString(R.string.loginFail).equals(latestDialogMessage()), 20000);
	}

	@Test
	public void nameWithTrailingSpaceLogsIn() throws Exception {
		SVA200Activity activity = Robolectric.buildActivity(SVA200Activity.class).setup().get();
		// A trailing space in the name must not make the login fail.
		assertTrue(login(activity, "demo ", "demo1234") != null);
	}

	/** A tapped push opens the login screen; the remembered account logs in only for its own push. */
	@Test
	public void pushLogsInOnlyItsRememberedAccount() throws Exception {
		// The push names demo as its user and carries the camera's uid.
		Intent push = new Intent(RuntimeEnvironment.getApplication(), SVA200Activity.class).putExtra("isNotification", true)
				.putExtra("user", "demo").putExtra("cmd", "DVEV").putExtra("deviceUid", "SVIPC-000001");
		SharedPreferences pref = RuntimeEnvironment.getApplication().getSharedPreferences(SVA200Activity.PREFS_NAME,
				Context.MODE_PRIVATE);
		pref.edit().putString("username", "guest").putString("password", "guest1234").putBoolean("remember", true).commit();
		// The first start gets a copy, so nothing the activity does to its intent reaches the
		// second start.
		SVA200Activity activity = Robolectric.buildActivity(SVA200Activity.class, new Intent(push)).setup().get();
		// The remembered guest is not the push's user, so the screen shows the mismatch message
		// instead of logging in.
		assertEquals(activity.getString(R.string.accountNotMatch), latestDialogMessage());

		pref.edit().putString("username", "demo").putString("password", "demo1234").commit();
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a7b3c2d4e6f");
		activity = Robolectric.buildActivity(SVA200Activity.class, push).setup().get();
		// With demo remembered, the login goes through and passes the push's device uid on to the
		// home screen.
		assertEquals("SVIPC-000001", nextStarted(activity, AppSelectActivity.class).getStringExtra("deviceUid"));
	}
}
