package com.almevio.deviceList;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows whether a camera has an SD card and its capacity through
 * OptionSettingInterface.Cgi getDeviceSdCardInfo, for the "deviceIndex" and "p2pIndex" extras.
 * Placeholder: the screen is not written yet.
 */
public class DeviceSdCardInfo extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// not written yet
	}
}
