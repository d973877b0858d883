package com.almevio.deviceList;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows and sets a camera's time zone and NTP switch (layout date_time_setting) through
 * OptionSettingInterface.Cgi get/setDateTime, for the "deviceIndex" and "p2pIndex" extras.
 * Placeholder: the screen is not written yet.
 */
public class DateTimeSetting extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// not written yet
	}
}
