package com.syvavio.android.ui;

import android.app.ActionBar;
import android.app.Activity;

public class UiUtils {

	/**
	 * Hides the activity's action bar, if it has one.
	 */
	public static void hideTopBar(Activity activity) {
		ActionBar actionBar = activity.getActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
	}

	public static void showTopBar(Activity activity) {
		ActionBar actionBar = activity.getActionBar();
		if (actionBar != null) {
			actionBar.show();
		}
	}
}
