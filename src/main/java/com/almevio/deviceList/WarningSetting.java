package com.almevio.deviceList;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows and sets a camera's warning setting (layout warning_setting, radioOff/radioRule) through
 * OptionSettingInterface.Cgi get/setWarningSetting, for the "deviceIndex" and "p2pIndex" extras.
 * Placeholder: the screen is not written yet.
 */
public class WarningSetting extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// not written yet
	}
}
