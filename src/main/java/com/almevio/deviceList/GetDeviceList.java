/*
 * login queries the SAT server's query_info.php twice, once for the own list and once for the
 * shared list, and accepts the result only when both replies parse and report status success. An
 * "Authentication failed" error_msg in either reply gives USER_PWD_ERROR; every other failure
 * gives CONNECTION_ERROR. The raw replies are compared with the ones kept in static fields from
 * the last call; rows and satDevices are rebuilt when they differ, on a first login, or when the
 * list is empty, while isChange is raised only on a real difference. addRows merges the
 * per-service entries of each device into one row and applies stream qualities saved in shared
 * preferences.
 */
package com.almevio.deviceList;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.almevio.common.MySSLSocketFactory;
import com.jaltavel.sva201.SVA200Activity;
import com.syvavio.sat.SatDevice;
import com.syvavio.sat.SatService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs in to the SAT server and rebuilds DeviceListStructure.deviceList. login() blocks, so it
 * runs off the UI thread.
 * Rows: the Add Camera row (its name is the very object DeviceList.ADD_CAMERA) at index 0, the
 * account's own devices from index 1, then, when devices are shared with the account, the
 * Shared Camera row (DeviceList.SHARED_CAMERA) and the shared devices. Gateways belong to the home
 * automation part and get no row.
 */
public class GetDeviceList {
	public enum RequestResult {
		SUCCESS,
		USER_PWD_ERROR,
		CONNECTION_ERROR
	}

	/**
	 * Compared with the error_msg of both replies to tell a wrong login from other failures.
	 */
	private static final String AUTH_FAILED = "Authentication failed";

	/** Set when the last login changed the list; DeviceList clears it after redrawing. */
	public static boolean isChange = false;
	/** The previous raw replies (own and shared devices), to see whether anything changed. */
	public static String tempDevice = "";
	public static String tempSharedDevice = "";
	/** The listed devices by uid, in list order; their services give the addresses to connect to. */
	public static volatile Map<String, SatDevice> satDevices = Collections.emptyMap();

	private Context context;
	private String user;
	private String pwd;
	private WifiManager wifiManager;
	private boolean firstLogin;
	private String loginType;

	/**
	 * firstLogin forces a rebuild even when the replies match the last ones; loginType is copied
	 * to SVA200Activity only after a successful login.
	 */
	public GetDeviceList(Context context, String user, String pwd, WifiManager wifiManager, boolean firstLogin, String loginType) {
		this.context = context;
		this.user = user;
		this.pwd = pwd;
		this.wifiManager = wifiManager;
		this.firstLogin = firstLogin;
		this.loginType = loginType;
	}

	public RequestResult login() {
		String own = query("own");
		String shared = query("shared");
		JSONArray ownList;
		JSONArray sharedList;
		try {
			// query returns null both when the server can't be reached and when it answers with a
			// status other than 200.
			if (own == null || shared == null)
				return RequestResult.CONNECTION_ERROR;
			JSONObject ownReply = new JSONObject(own);
			JSONObject sharedReply = new JSONObject(shared);
			// A reply without a status field makes getString throw, which the catch turns into
			// CONNECTION_ERROR.
			if (!ownReply.getString("status").equals("success") || !sharedReply.getString("status").equals("success")) {
				if (AUTH_FAILED.equals(ownReply.optString("error_msg")) || AUTH_FAILED.equals(sharedReply.optString("error_msg")))
					return RequestResult.USER_PWD_ERROR;
				return RequestResult.CONNECTION_ERROR;
			}
			ownList = ownReply.getJSONArray("result");
			sharedList = sharedReply.getJSONArray("result");
		} catch (JSONException e) {
			Log.e("GetDeviceList", "bad device list: " + e.getMessage());
			return RequestResult.CONNECTION_ERROR;
		}

		// A plain string comparison: any difference in the reply text counts. The first call
		// always counts as a change, because the kept replies start as "".
		boolean changed = !own.equals(tempDevice) || !shared.equals(tempSharedDevice);
		tempDevice = own;
		tempSharedDevice = shared;
		if (changed || firstLogin || DeviceListStructure.deviceList.isEmpty()) {
			Map<String, SatDevice> devices = new LinkedHashMap<String, SatDevice>();
			ArrayList<DeviceStructure> rows = new ArrayList<DeviceStructure>();
			// The Add Camera row always comes first, so the first real device is at index 1.
			rows.add(pseudoRow(DeviceList.ADD_CAMERA));
			addRows(ownList, false, rows, devices);
			// The Shared Camera row is added only when at least one device is shared with the
			// account.
			if (sharedList.length() > 0) {
				rows.add(pseudoRow(DeviceList.SHARED_CAMERA));
				addRows(sharedList, true, rows, devices);
			}
			// The list and map are filled first and then published by replacing the references,
			// not by editing the old ones in place.
			satDevices = Collections.unmodifiableMap(devices);
			DeviceListStructure.deviceList = rows;
		}
		// Only set here, never cleared; it stays true until DeviceList clears it.
		if (changed)
			isChange = true;
		SVA200Activity.loginType = loginType;
		return RequestResult.SUCCESS;
	}

	/** The reply of /query_info.php for this list type, or null when the server can't be reached. */
	private String query(String listType) {
		// httpsEnable picks both the scheme and the form of the credentials in makeAuthString.
		String prefix = SVA200Activity.httpsEnable ? "https://" : "http://";
		String url = prefix + SVA200Activity.satAddr + "/query_info.php?list_type=" + listType + "&" + makeAuthString();
		try {
			DefaultHttpClient httpClient = SVA200Activity.httpsEnable ? MySSLSocketFactory.createMyHttpClient() : new DefaultHttpClient();
			HttpParams httpParameters = new BasicHttpParams();
			// 10 s each to connect and to wait for data.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
			HttpConnectionParams.setSoTimeout(httpParameters, 10000);
			httpClient.setParams(httpParameters);
			HttpResponse response = httpClient.execute(new HttpGet(url));
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				return null;
			return EntityUtils.toString(response.getEntity());
		} catch (IllegalArgumentException e) {
			Log.e("GetDeviceList", "" + e.getMessage());
		} catch (IOException e) {
			Log.e("GetDeviceList", "" + e.getMessage());
		}
		return null;
	}

	private String makeAuthString() {
		// Over https the password is sent as a query parameter; over http a time key and a hash
		// are sent in its place.
		if (SVA200Activity.httpsEnable)
			return "user=" + encode(user) + "&pwd=" + encode(pwd);
		// The key is the current Unix time in seconds; with user "a" and key "12345", the hash is
		// md5 of "a12345" followed by the password.
		String key = String.valueOf(System.currentTimeMillis() / 1000);
		return "user=" + encode(user) + "&key=" + key + "&hash=" + SVA200Activity.md5(user + key + pwd);
	}

	private static String encode(String value) {
		try {
			// String.valueOf turns a null value into the text "null" rather than throwing.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	private static DeviceStructure pseudoRow(String name) {
		DeviceStructure row = new DeviceStructure();
		row.deviceName = name;
		return row;
	}

	/** One row per device, in the order of the entries (one entry per device service). */
	private void addRows(JSONArray entries, boolean shared, ArrayList<DeviceStructure> rows, Map<String, SatDevice> devices) {
		// Maps uid to device for the whole reply; entries whose uid is not in this map get no row.
		Map<String, SatDevice> uidToDevice = SatDevice.extractSatDevices(entries, shared);
		Map<String, Integer> qualities = readQualities();
		Map<String, DeviceStructure> uidToRow = new HashMap<String, DeviceStructure>();
		for (int i = 0; i < entries.length(); i++) {
			JSONObject entry = entries.optJSONObject(i);
			SatDevice device = entry == null ? null : uidToDevice.get(entry.optString("uid"));
			// Gateways get no row and are left out of satDevices.
			if (device == null || "gateway".equals(device.deviceType))
				continue;
			// A device listed with several service entries gets one row: the first entry sets its
			// identity fields, and every entry may add URLs.
			DeviceStructure row = uidToRow.get(device.uid);
			if (row == null) {
				row = new DeviceStructure();
				// Falls back to the uid when the entry has no name.
				row.deviceName = entry.optString("name", device.uid);
				row.deviceUid = device.uid;
				row.deviceMac = device.macAddress;
				row.serviceType = device.serviceType;
				row.features = device.features;
				row.modelVersion = device.modelVersion == null ? "" : device.modelVersion;
				row.defaultId = device.defaultId;
				row.defaultPw = device.defaultPw;
				row.cloudClientId = device.clientID == null ? "" : device.clientID;
				row.cloudSecret = device.clientSecret == null ? "" : device.clientSecret;
				row.cloudRefreshId = device.clientRefreshID == null ? "" : device.clientRefreshID;
				row.deviceOnline = device.isOnline() ? 1 : 0;
				Integer quality = qualities.get(device.uid);
				// Defaults to 1, the high stream, when no quality was saved for this uid.
				row.rtspQuality = quality == null ? 1 : quality;
				uidToRow.put(device.uid, row);
				rows.add(row);
				devices.put(device.uid, device);
			}
			// optString gives "" for a missing purpose, and entries with a purpose not handled
			// here add no URLs.
			String purpose = entry.optString("purpose");
			if (purpose.equals("WBSS")) {
				row.webUrlPrefix = entry.optString("url_prefix", row.webUrlPrefix);
				row.snapshotUrl = entry.optString("url");
			} else if (purpose.equals("WBMJ")) {
				row.webUrlPrefix = entry.optString("url_prefix", row.webUrlPrefix);
			} else if (purpose.equals("RV") || purpose.equals("RVLO")) {
				row.rtspUrlPrefix = entry.optString("url_prefix", row.rtspUrlPrefix);
				row.rtspUrlHigh = entry.optString("url");
				row.rtspUrlMedium = entry.optString("url_medium");
				row.rtspUrlLow = entry.optString("url_low");
				// Only devices with an RV or RVLO entry allow a stream quality choice.
				row.rtspQualityEnabled = true;
			}
		}
	}

	/** The stream quality chosen per uid in QualitySetting: prefs "deviceData" [{"uid","quality"}]. */
	private Map<String, Integer> readQualities() {
		Map<String, Integer> qualities = new HashMap<String, Integer>();
		SharedPreferences pref = context.getSharedPreferences(SVA200Activity.PREFS_NAME, 0);
		try {
			JSONArray deviceData = new JSONArray(pref.getString("deviceData", "[]"));
			// One malformed entry ends the loop; the qualities read before it are still returned.
			for (int i = 0; i < deviceData.length(); i++)
				qualities.put(deviceData.getJSONObject(i).getString("uid"), deviceData.getJSONObject(i).getInt("quality"));
		} catch (JSONException e) {
			Log.e("GetDeviceList", "bad deviceData: " + e.getMessage());
		}
		return qualities;
	}
}
