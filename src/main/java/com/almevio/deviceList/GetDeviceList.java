package com.almevio.deviceList;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Logs in to the SAT server and rebuilds DeviceListStructure.deviceList. login() blocks, so it
 * runs off the UI thread.
 */
public class GetDeviceList {
	public enum RequestResult {
		SUCCESS,
		USER_PWD_ERROR,
		CONNECTION_ERROR
	}

	/** Set when the last login changed the list; DeviceList clears it after redrawing. */
	public static boolean isChange = false;
	/** The previous raw replies (own and shared devices), to see whether anything changed. */
	public static String tempDevice = "";
	public static String tempSharedDevice = "";

	private Context context;
	private String user;
	private String pwd;
	private WifiManager wifiManager;
	private boolean firstLogin;
	private String loginType;

	public GetDeviceList(Context context, String user, String pwd, WifiManager wifiManager, boolean firstLogin, String loginType) {
		this.context = context;
		this.user = user;
		this.pwd = pwd;
		this.wifiManager = wifiManager;
		this.firstLogin = firstLogin;
		this.loginType = loginType;
	}

	public RequestResult login() {
		throw new UnsupportedOperationException("not written yet");
	}
}
