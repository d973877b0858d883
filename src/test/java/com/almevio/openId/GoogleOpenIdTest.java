package com.almevio.openId;

import static com.almevio.DemoLogin.latestDialogMessage;
import static com.almevio.DemoLogin.nextStarted;
import static com.almevio.DemoLogin.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.jaltanix.vha.R;
import com.jaltavel.sva201.AppSelectActivity;
import com.jaltavel.sva201.SVA200Activity;
import com.syvavio.android.ha.UserPreferences;
import com.syvavio.android.ha.ui.HaMainActivity;
import com.syvavio.android.ha.web.WebViewActivity;
import com.syvavio.sat.SatManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Google logins: the camera app's Google button (GoogleOpenId) and the smart-home login screen. */
@RunWith(RobolectricTestRunner.class)
public class GoogleOpenIdTest {

	@BeforeClass
	public static void startServers() {
		stubs.Servers.startAll();
	}

	/** No Google account remembered from an earlier login, so the account chooser opens. */
	@Before
	public void forgetGoogleAccount() {
		UserPreferences.getDefault().clear();
	}

	/** Answers the account chooser the activity opened with the given Google account (null: backs out). */
	private static void pick(Activity activity, String googleAccount) throws InterruptedException {
		waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 20000);
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1000, chooser.requestCode);
		shadowOf(activity).receiveResult(chooser.intent, googleAccount == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, googleAccount));
	}

	/** Opens the Google screen the login screen started and picks the account there. */
	private static GoogleOpenId googleScreen(SVA200Activity login, String googleAccount) throws InterruptedException {
		GoogleOpenId google = Robolectric.buildActivity(GoogleOpenId.class, nextStarted(login, GoogleOpenId.class))
				.setup().get();
		pick(google, googleAccount);
		return google;
	}

	@Test
	public void googleButtonLogsTheLinkedAccountIn() throws Exception {
		SVA200Activity login = Robolectric.buildActivity(SVA200Activity.class).setup().get();
		login.findViewById(R.id.buttonOpenId).performClick();
		GoogleOpenId google = googleScreen(login, "demo@example.com");

		assertNotNull(nextStarted(google, AppSelectActivity.class));
		assertTrue(google.isFinishing());
		assertEquals(SVA200Activity.googleLogin, SVA200Activity.loginType);
		assertEquals("demo", SVA200Activity.getUserName());
		assertEquals("demo@example.com", GoogleOpenId.email);
	}

	/** Failures close the Google screen; the login screen, shown again, tells which. */
	@Test
	public void failedGoogleLoginsAreToldOnTheLoginScreen() throws Exception {
		ActivityController<SVA200Activity> controller = Robolectric.buildActivity(SVA200Activity.class).setup();
		SVA200Activity login = controller.get();

		// A Google account linked to no SAT account.
		login.findViewById(R.id.buttonOpenId).performClick();
		GoogleOpenId unlinked = googleScreen(login, "nobody@example.com");
		waitFor(unlinked::isFinishing, 20000);
		controller.pause().resume();
		assertEquals(login.getString(R.string.googleLoginFail), latestDialogMessage());

		// The chooser left without an account: back at the login screen, nothing to tell.
		GoogleOpenId backedOut = Robolectric.buildActivity(GoogleOpenId.class).setup().get();
		pick(backedOut, null);
		assertTrue(backedOut.isFinishing());
		assertTrue(GoogleOpenId.isGetSatAccount && GoogleOpenId.isAccountMatch);

		// A notification for another Google account than the one picked.
		Intent notification = new Intent().putExtra("isNotification", true).putExtra("openid", "guest@example.com");
		ActivityController<SVA200Activity> fromNotification = Robolectric.buildActivity(SVA200Activity.class, notification)
				.setup();
		GoogleOpenId other = googleScreen(fromNotification.get(), "demo@example.com");
		waitFor(other::isFinishing, 20000);
		fromNotification.pause().resume();
		assertEquals(login.getString(R.string.accountNotMatch), latestDialogMessage());
	}

	@Test
	public void smartHomeGoogleLoginOpensTheWebViewWithTheGateway() throws Exception {
		HaMainActivity activity = Robolectric.buildActivity(HaMainActivity.class).setup().get();
		View button = activity.findViewById(com.syvavio.android.ha.R.id.googleLoginButton);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		pick(activity, "demo@example.com");

		assertNotNull(nextStarted(activity, WebViewActivity.class));
		assertTrue(SatManager.getInstance().getAllUids().contains("SVGC-000001"));
	}
}
