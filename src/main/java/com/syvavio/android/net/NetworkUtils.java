/*
 * A single static lookup reads the Wi-Fi connection info through the application context's
 * WifiManager.
 */
package com.syvavio.android.net;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetworkUtils {
	private static final String DEFAULT_MAC_ADDRESS = "AABBCCDDEEFF";

	/**
	 * The Wi-Fi MAC address, or AABBCCDDEEFF when there is none.
	 */
	public static String getMacAddress(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager != null ? wifiManager.getConnectionInfo() : null;
		String macAddress = wifiInfo != null ? wifiInfo.getMacAddress() : null;
		// A missing manager, missing connection info or missing address each fall back to the
		// fixed default.
		return macAddress != null ? macAddress : DEFAULT_MAC_ADDRESS;
	}
}
