/*
 * Lets the user turn push notifications on or off with one checkbox, initialized from shared
 * preferences with a default of on. Apply first registers or unregisters with the notification
 * service to match the box, then stores the choice, then closes the activity.
 */
package com.almevio.setting;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.jaltavel.sva201.NotificationUnregister;
import com.jaltavel.sva201.SVA200Activity;
import com.jaltanix.vha.R;
import com.almevio.common.OnOneOffClickListener;
import com.almevio.notification.NotificationRegister;

public class NotificationSetting extends Activity {
	
	public static final String PREF_NOTIFICATION = "notification";
	
	CheckBox checkBoxNotification;
	Button buttonApply;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_setting);
		
		checkBoxNotification = (CheckBox) findViewById(R.id.checkBoxNotification);
		buttonApply = (Button) findViewById(R.id.buttonApply);
		buttonApply.setOnClickListener(buttonApplyOnClickListener);
		
		SharedPreferences pref = getSharedPreferences(SVA200Activity.PREFS_NAME, MODE_PRIVATE);
		// A missing key reads as true, so notifications start enabled.
		checkBoxNotification.setChecked(pref.getBoolean(PREF_NOTIFICATION, true));
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
	private void setNotification() {
		if(checkBoxNotification.isChecked()) {
			NotificationRegister nr = new NotificationRegister(this);
			nr.register();
		}
		else {
			// Unregistration is keyed by the device's ANDROID_ID. Only the constructor is called;
			// no method is invoked on the instance afterwards.
			String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			@SuppressWarnings("unused")
			NotificationUnregister nu = new NotificationUnregister(android_id);
		}
	}
	
	private void commitPref() {
		SharedPreferences pref = getSharedPreferences(SVA200Activity.PREFS_NAME, MODE_PRIVATE);
		pref.edit().putBoolean(PREF_NOTIFICATION, checkBoxNotification.isChecked()).commit();
	}
	
	/**
	 * The listener is built with 1000, and reset() runs after each handled click. The service call
	 * comes before the preference commit, so both reflect the checkbox state at click time.
	 */
	private OnOneOffClickListener buttonApplyOnClickListener = new OnOneOffClickListener(1000) {
    	public void onOneClick(View v) {
    		setNotification();
    		commitPref();
    		reset();
    		NotificationSetting.this.finish();
    	}
	};
}
