package com.jaltavel.sva201;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;


import com.jaltanix.vha.R;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SVA200ActivityTest {

	@BeforeClass
	public static void startServers() {
		stubs.Servers.startAll();
	}

	/** Idles the main looper until the condition holds (20 s at most). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 400 && !condition.call(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertTrue(condition.call());
	}

	/** Types the account into the login screen and taps Log in; returns the next started activity (null if none). */
	static Intent login(SVA200Activity activity, String user, String pwd) throws Exception {
		tapLogin(activity, user, pwd);
		return nextStarted(activity, AppSelectActivity.class);
	}

	static void tapLogin(SVA200Activity activity, String user, String pwd) {
		((EditText) activity.findViewById(R.id.editName)).setText(user);
		((EditText) activity.findViewById(R.id.editPW)).setText(pwd);
		activity.findViewById(R.id.buttonLogin).performClick();
	}

	/** Waits for the activity to start the given class (20 s at most) and returns that intent. */
	static Intent nextStarted(final android.app.Activity activity, final Class<?> cls) throws Exception {
		final Intent[] started = new Intent[1];
		for (int i = 0; i < 400 && started[0] == null; i++) {
			ShadowLooper.idleMainLooper();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null && cls.getName().equals(next.getComponent().getClassName()))
				started[0] = next;
			else
				Thread.sleep(50);
		}
		return started[0];
	}

	static String latestDialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	@Test
	public void launcherRestoresRememberedAccount() {
		RuntimeEnvironment.getApplication().getSharedPreferences(SVA200Activity.PREFS_NAME, Context.MODE_PRIVATE)
				.edit().putString("username", "alice").putString("password", "secret1").putBoolean("remember", true)
				.commit();

		SVA200Activity activity = Robolectric.buildActivity(SVA200Activity.class).setup().get();

		assertEquals("alice", ((EditText) activity.findViewById(R.id.editName)).getText().toString());
		assertEquals("secret1", ((EditText) activity.findViewById(R.id.editPW)).getText().toString());
		assertTrue(((CheckBox) activity.findViewById(R.id.cbRemember)).isChecked());
		assertEquals(false, ((CheckBox) activity.findViewById(R.id.cbAuto)).isChecked());
	}

	@Test
	public void loginOpensHomeAndAutoLoginIsRestored() throws Exception {
		ActivityController<SVA200Activity> controller = Robolectric.buildActivity(SVA200Activity.class).setup();
		SVA200Activity activity = controller.get();
		((CheckBox) activity.findViewById(R.id.cbAuto)).setChecked(true);

		assertTrue(login(activity, "demo", "demo1234") != null);
		controller.pause();

		SharedPreferences pref = activity.getSharedPreferences(SVA200Activity.PREFS_NAME, Context.MODE_PRIVATE);
		assertEquals("demo", pref.getString("username", null));
		assertTrue(pref.getBoolean("autologin", false));

		SVA200Activity next = Robolectric.buildActivity(SVA200Activity.class).setup().get();
		assertTrue(nextStarted(next, AppSelectActivity.class) != null);
	}

	@Test
	public void emptyPasswordShowsConfirmAccount() throws Exception {
		SVA200Activity activity = Robolectric.buildActivity(SVA200Activity.class).setup().get();
		tapLogin(activity, "demo", "");
		assertEquals(activity.getString(R.string.confirmAccount), latestDialogMessage());
	}

	@Test
	public void wrongPasswordShowsLoginFail() throws Exception {
		final SVA200Activity activity = Robolectric.buildActivity(SVA200Activity.class).setup().get();
		tapLogin(activity, "demo", "wrong999");
		waitFor(() -> activity.getString(R.string.loginFail).equals(latestDialogMessage()));
	}
}
