package com.almevio.openId;

import android.app.Activity;
import android.os.Bundle;

/**
 * Signs in with a Google account and gets the SAT account bound to it. Placeholder: the sign-in
 * is not written yet.
 */
public class GoogleOpenId extends Activity {
	/** Cleared when a notification's Google account is not the signed-in one. */
	public static boolean isAccountMatch = true;
	/** Cleared when no SAT account could be had from the Google account. */
	public static boolean isGetSatAccount = true;
	/** SAT user name and password got through Google */
	public static String account;
	public static String password;
	/** the Google account, null when not signed in with Google */
	public static String email;
	public static String sessionId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// not written yet
	}
}
