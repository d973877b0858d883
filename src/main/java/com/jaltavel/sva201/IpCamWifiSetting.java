package com.jaltavel.sva201;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Plain stand-in: the screen would hand the home Wi-Fi settings to a camera while the phone is
 * joined to the camera's own access point. The cameras' protocol for that is not known, so no
 * access point is taken for a camera's, the screen is never offered, and it closes at once.
 */
public class IpCamWifiSetting extends Activity {

	/** Whether the phone is joined to a camera's access point: never known, so false. */
	public static boolean isIpCamAp(Context context) {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
