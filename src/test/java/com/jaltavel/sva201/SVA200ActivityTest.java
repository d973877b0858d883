package com.jaltavel.sva201;

import static com.almevio.DemoLogin.latestDialogMessage;
import static com.almevio.DemoLogin.login;
import static com.almevio.DemoLogin.nextStarted;
import static com.almevio.DemoLogin.tapLogin;
import static com.almevio.DemoLogin.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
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
		waitFor(() -> activity.getString(R.string.loginFail).equals(latestDialogMessage()), 20000);
	}
}
