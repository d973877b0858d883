package com.almevio.deviceList;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows and sets a Chicony camera's date, time and GMT offset (layout date_time_setting2)
 * through ChiconyOperation, which calls updateUi back after setting the date and time.
 * Placeholder: the screen is not written yet.
 */
public class DateTimeSetting2 extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// not written yet
	}

	/** Shows the date and time the camera now holds. */
	public void updateUi(String datetime) {
		throw new UnsupportedOperationException("not written yet");
	}
}
