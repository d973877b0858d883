/*
 * Drives the smart-home main activity through its login, cover, sign-up and forgotten-password
 * screens in Robolectric, against the stub servers started once for the class. Each test starts
 * from cleared preferences at the login fragment. It fills fields and taps buttons through submit,
 * then waits on the shared message view or on the fragment in the holder, because replies arrive
 * off the main thread. Preferences carry over within a test: a successful login leaves the account
 * stored, so a later start shows the cover fragment instead.
 */
package com.syvavio.android.ha.ui;

import static com.almevio.DemoLogin.nextStarted;
import static com.almevio.DemoLogin.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.syvavio.android.ha.R;
import com.syvavio.android.ha.UserPreferences;
import com.syvavio.android.ha.web.WebViewActivity;

import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HaMainActivityTest {

	@BeforeClass
	public static void startServers() {
		stubs.Servers.startAll();
	}

	private static HaMainActivity start() {
		// setup() takes the activity through create, start and resume, so its first fragment
		// transaction is already queued.
		return Robolectric.buildActivity(HaMainActivity.class).setup().get();
	}

	/** With no stored account the login screen comes first. */
	private static HaMainActivity startAtLogin() {
		UserPreferences.getDefault().clear();
		HaMainActivity activity = start();
		assertTrue(shown(activity) instanceof LoginFragment);
		return activity;
	}

	private static Fragment shown(HaMainActivity activity) {
		// Queued fragment transactions run first; without this the holder could still show the
		// previous fragment.
		activity.getSupportFragmentManager().executePendingTransactions();
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentHolder);
	}

	/** Types into the fields given by id and value, then taps the button, a second after the last tap. */
	private static void submit(HaMainActivity activity, int buttonId, Object... idsAndTexts) {
		// Ids and texts are read in pairs: for (usernameId, "demo", passwordId, "x"), i takes 0
		// then 2. An odd count throws on idsAndTexts[i + 1], and an id that isn't an Integer or a
		// text that isn't a String throws a ClassCastException.
		for (int i = 0; i < idsAndTexts.length; i += 2)
			((EditText) activity.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		activity.findViewById(buttonId).performClick();
	}

	private static void waitForMessage(HaMainActivity activity, int stringId) throws InterruptedException {
		String expected = activity.getString(stringId);
		// The message must equal the whole resolved string, waited for with 20000 as the limit
		// given to waitFor.
		waitFor(() -> expected.equals(((TextView) activity.findViewById(R.id.messageTextView)).getText().toString()),
				20000);
	}

	@Test
	public void loginThenCoverOpenTheWebView() throws Exception {
		HaMainActivity activity = startAtLogin();
		submit(activity, R.id.loginButton, R.id.usernameEditText, "demo", R.id.passwordEditText, "wrong123");
		waitForMessage(activity, R.string.invalid_username_or_password);

		// Only the password is retyped; the username "demo" stays in its field from the failed
		// try.
		submit(activity, R.id.loginButton, R.id.passwordEditText, "demo1234");
		assertNotNull(nextStarted(activity, WebViewActivity.class));
		// A successful login hands over to the web view and closes this activity.
		assertTrue(activity.isFinishing());

		// The account saved by that login makes a new start go to the cover, which also opens the
		// web view.
		HaMainActivity again = start();
		assertTrue(shown(again) instanceof CoverFragment);
		assertNotNull(nextStarted(again, WebViewActivity.class));

		// A stored password that no longer works: from the cover to the login screen.
		UserPreferences.getDefault().put(UserPreferences.Key.PASSWORD, "wrong123");
		HaMainActivity stale = start();
		waitFor(() -> shown(stale) instanceof LoginFragment, 20000);
	}

	@Test
	public void createdAccountFillsTheLoginScreen() throws Exception {
		HaMainActivity activity = startAtLogin();
		activity.findViewById(R.id.createAccountButton).performClick();
		assertTrue(shown(activity) instanceof CreateAccountFragment);

		submit(activity, R.id.applyButton, R.id.usernameEditText, "demo", R.id.passwordEditText, "pass1234",
				R.id.confirmPasswordEditText, "pass1234", R.id.emailEditText, "someone@example.com");
		waitForMessage(activity, R.string.account_in_use);
		EditText username = (EditText) activity.findViewById(R.id.usernameEditText);
		// A rejected name marks its field with the red rounded background, checked by the drawable
		// resource the background was created from.
		assertEquals(R.drawable.macaron_edittext_round_red, shadowOf(username.getBackground()).getCreatedFromResId());

		// The time gives a name unlike "demo" and unlike names made in earlier runs.
		String user = "ha_" + System.currentTimeMillis();
		// Password and confirmation keep the values typed before, so only the name and email
		// change.
		submit(activity, R.id.applyButton, R.id.usernameEditText, user, R.id.emailEditText, user + "@example.com");
		waitFor(() -> shown(activity) instanceof LoginFragment, 20000);
		assertEquals(user, ((EditText) activity.findViewById(R.id.usernameEditText)).getText().toString());
	}

	@Test
	public void leavingSignUpWhileTheRequestRunsKeepsTheAppRunning() throws Exception {
		HaMainActivity activity = startAtLogin();
		activity.findViewById(R.id.createAccountButton).performClick();
		assertTrue(shown(activity) instanceof CreateAccountFragment);
		// The button is taken before leaving, so it can still be watched after its form is
		// replaced.
		android.view.View apply = activity.findViewById(R.id.applyButton);
		submit(activity, R.id.applyButton, R.id.usernameEditText, "demo", R.id.passwordEditText, "pass1234",
				R.id.confirmPasswordEditText, "pass1234", R.id.emailEditText, "someone@example.com");
		activity.onBackPressed();
		assertTrue(shown(activity) instanceof LoginFragment);
		// the server's "in use" reaches the form that is gone
		waitFor(apply::isEnabled, 20000);
	}

	@Test
	public void forgetPasswordSendsTheRequest() throws Exception {
		HaMainActivity activity = startAtLogin();
		activity.findViewById(R.id.forgetPassword).performClick();
		assertTrue(shown(activity) instanceof ForgetPasswordFragment);

		submit(activity, R.id.applyButton, R.id.email_or_username, "demo@example.com");
		// The same field takes an email first and an unknown name second, and each reply has its
		// own message.
		waitForMessage(activity, R.string.change_password_confirm_top);

		submit(activity, R.id.applyButton, R.id.email_or_username, "nobody_here");
		waitForMessage(activity, R.string.invalid_email_or_username);
	}
}
