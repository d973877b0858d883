/*
 * Checks the home screen's security mode against the gateway. It logs in, waits for a mode label,
 * picks another one from the dialog, and then checks that a newly built home screen reads the same
 * label back.
 */
package com.almevio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.jaltanix.vha.R;
import com.jaltavel.sva201.AppSelectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The home screen shows the gateway's security mode and sets a new one. */
@RunWith(RobolectricTestRunner.class)
public class SecurityModeTest {
	@Test
	public void homeScreenReadsAndSetsGatewayMode() throws Exception {
		DemoLogin.login();
		AppSelectActivity activity = Robolectric.buildActivity(AppSelectActivity.class).setup().get();
		TextView current = (TextView) activity.findViewById(R.id.current_security_mode_textview);
		// The order must match the dialog's items, because the index clicked in the dialog is also
		// the index read from this array.
		String[] labels = {activity.getString(R.string.security_mode_normal), activity.getString(R.string.security_mode_home),
				activity.getString(R.string.security_mode_away), activity.getString(R.string.security_mode_sleep),
				activity.getString(R.string.security_mode_manual)};

		DemoLogin.waitFor(() -> current.getText().length() > 0, 15000);
		int shown = java.util.Arrays.asList(labels).indexOf(current.getText().toString());
		// Adding 2 modulo 5 never gives back the shown index. Shown 0 picks 2, shown 4 picks 1,
		// and an unknown label gives -1, which picks 1.
		int picked = (shown + 2) % labels.length;

		current.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(picked);
		// Waits for the screen itself to show the new label before a second screen is built.
		DemoLogin.waitFor(() -> current.getText().toString().equals(labels[picked]), 15000);

		// a new home screen reads the mode back from the gateway
		AppSelectActivity again = Robolectric.buildActivity(AppSelectActivity.class).setup().get();
		TextView shownAgain = (TextView) again.findViewById(R.id.current_security_mode_textview);
		DemoLogin.waitFor(() -> shownAgain.getText().length() > 0, 15000);
		assertEquals(labels[picked], shownAgain.getText().toString());
	}
}
