/*
 * Static helpers: toaster overloads whose bodies do nothing, a formatter for durations given in
 * milliseconds, and a cached lookup of the Android API level.
 */
package org.videolan.libvlc;

import android.os.Build;
import android.widget.Toast;

import java.text.DecimalFormat;

public class Util {
	@Deprecated
	public static void toaster(String text, int duration) {
	}

	@Deprecated
	public static void toaster(String text) {
		toaster(text, Toast.LENGTH_SHORT);
	}

	public static void toaster(int id, int duration) {
	}

	public static void toaster(int id) {
		toaster(id, Toast.LENGTH_SHORT);
	}

	/**
	 * Produces "H:MM:SS" when there is at least one hour, otherwise "M:SS". For example, 3,725,000
	 * ms gives 3725 s, which splits into 5 s, then 62 min, which becomes 2 min and 1 h, so the
	 * result is "1:02:05".
	 */
	public static String millisToString(long millis) {
		long sec = millis / 1000;
		int seconds = (int) (sec % 60);
		sec = sec / 60;
		int minutes = (int) (sec % 60);
		int hours = (int) (sec / 60);
		String time;
		DecimalFormat format = new DecimalFormat("00");
		if (hours > 0)
			time = hours + ":" + format.format(minutes) + ":" + format.format(seconds);
		else
			time = minutes + ":" + format.format(seconds);
		return time;
	}

	/**
	 * SDK_INT is read by reflection; API level 3 is detected from the SDK string.
	 */

	private static int apiLevel = 0;

	/**
	 * A positive result is cached in apiLevel. A failed reflection returns 0 without caching, so
	 * later calls try again.
	 */
	public static int getApiLevel() {

		if (apiLevel > 0)
			return apiLevel;

		if (android.os.Build.VERSION.SDK.equalsIgnoreCase("3"))
			return apiLevel = 3;

		try {
			apiLevel = Build.VERSION.class.getDeclaredField("SDK_INT").getInt(null);
			return apiLevel;
		}
		catch (Exception e) {
			;
		}

		return 0;
	}
}
