package com.almevio.setting;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the Google account the SAT account is signed in with (layout unlink_google) and, after a
 * confirmation, unlinks it on the SAT server and logs out. Placeholder: the screen is not written
 * yet.
 */
public class UnlinkGoogle extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// not written yet
	}
}
