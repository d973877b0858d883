/*
 * Initializes the JPush client at application start, with debug mode off, but only when the
 * notificationType string resource equals jpush.
 */
package com.jaltavel.sva201;

import android.app.Application;

import cn.jpush.android.api.JPushInterface;

import com.jaltanix.vha.R;

public class MyApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		String notificationType = getString(R.string.notificationType);
		if (notificationType.equals("jpush")) {
			// ===========JPush==============//
			JPushInterface.setDebugMode(false);
			JPushInterface.init(this);
		}
	}
}
