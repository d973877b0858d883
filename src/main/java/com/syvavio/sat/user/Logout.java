/*
 * Restarts the main activity with a logout flag in its extras, clearing the current task so that
 * activity roots a fresh task.
 */
package com.syvavio.sat.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.syvavio.android.ha.ui.HaMainActivity;

public class Logout {
	public static void start(Activity ac) {
		Intent intent = new Intent(ac, HaMainActivity.class);
		Bundle b = new Bundle();
		b.putBoolean("MainActivity.Args.Logout", true);
		intent.putExtras(b);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
				Intent.FLAG_ACTIVITY_NEW_TASK);
		ac.startActivity(intent);
	}
}
