package com.syvavio.sat;

import com.syvavio.net.WebRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hub of the SAT client: the SAT server from the license, the signed-in account, the devices
 * of the account and the connections to their services. Settings are static and are given before
 * getInstance() and start().
 * The SAT server and OEM id come from the license; devices come from the SAT device list
 * (POST /query_info.php, own and shared). The P2P engine can't be had, so connections are direct.
 */
public class SatManager {
	private static final Logger logger = LoggerFactory.getLogger(SatManager.class);
	private static final int LOAD_NO_SERVER = 1;
	private static final int LOAD_CONNECTION_ERROR = 2;
	private static final int LOAD_AUTHENTICATION_FAILED = 3;
	private static final int LOAD_BAD_REPLY = 4;
	private static final String NEGOTIATION_DIRECT = "direct";

	private static SatManager instance = null;

	private static String logPath;
	private static String licensePath;
	private static String macAddress;
	private static String caFilePath;
	private static boolean useISat = false;
	private static boolean usePublicStreaming = false;
	private static boolean loadRecordings = false;

	private String satServerAddress = "";
	private int satServerPort = 0;
	private String oemId = "";
	private String username;
	private String password;
	private volatile boolean p2pStarted = false;
	/**
	 * Replaced as a whole when the device list is loaded.
	 */
	private volatile Map<String, SatDevice> uidToSatDevice = Collections.emptyMap();

	public static void setLogPath(String logPath) {
		SatManager.logPath = logPath;
	}

	public static void setLicensePath(String licensePath) {
		SatManager.licensePath = licensePath;
	}

	public static void setMacAddress(String macAddress) {
		SatManager.macAddress = macAddress;
	}

	/**
	 * Events come from the iSAT web service instead of the device and Google Drive.
	 */
	public static void useISat(boolean publicStreaming, boolean loadRecordings) {
		SatManager.useISat = true;
		SatManager.usePublicStreaming = publicStreaming;
		SatManager.loadRecordings = loadRecordings;
	}

	/**
	 * Https requests trust the CA in this file.
	 */
	public static void setCaFilePath(String caFilePath) {
		SatManager.caFilePath = caFilePath;
		WebRequest.setCaFilePath(caFilePath);
	}

	public static SatManager getInstance() {
		synchronized (SatManager.class) {
			if (instance == null) {
				instance = new SatManager();
			}
		}
		return instance;
	}

	private SatManager() {
	}

	/**
	 * Reads the license (SAT server and OEM id) and starts the service.
	 */
	public void start() {
		SatManagerOld license = new SatManagerOld(licensePath, caFilePath);
		license.init();
		String satServer = license.getSatServer();
		int colon = satServer.lastIndexOf(':');
		try {
			satServerAddress = colon < 0 ? satServer : satServer.substring(0, colon);
			satServerPort = colon < 0 ? 0 : Integer.parseInt(satServer.substring(colon + 1));
		} catch (NumberFormatException e) {
			satServerPort = 0;
		}
		oemId = license.getOemId();
		logger.info("SAT server {}:{}, OEM {}, log {}, MAC {}", satServerAddress, satServerPort, oemId, logPath,
				macAddress);
	}

	/**
	 * Starts a session for this account; requests made afterwards authenticate as it.
	 */
	public void initSatService(String username, String password) {
		this.username = username;
		this.password = password;
	}

	/**
	 * Loads the account's own and shared devices of this type (all types for null), in the order
	 * the server lists them. 0 on success, LOAD_NO_SERVER, LOAD_CONNECTION_ERROR,
	 * LOAD_AUTHENTICATION_FAILED or LOAD_BAD_REPLY otherwise; the loaded list is kept then.
	 */
	public int loadDevices(String deviceType, boolean directConnection) {
		if (satServerPort == 0 || username == null) {
			return LOAD_NO_SERVER;
		}
		Map<String, SatDevice> loaded = new LinkedHashMap<String, SatDevice>();
		for (String listType : new String[] {"own", "shared"}) {
			Map<String, String> params = new LinkedHashMap<String, String>();
			params.put("list_type", listType);
			if (deviceType != null) {
				params.put("device_type", deviceType);
			}
			if (directConnection) {
				params.put("direct_connection", "1");
			}
			SatWebClient webClient = SatWebClient.getInstance();
			String response = WebRequest.create().setHttpMethod(WebRequest.HttpMethod.POST)
					.sendHttpRequestForResponse(webClient.makeRequestUrl("/query_info.php"),
							webClient.makeQueryString(params, true));
			if (response == null) {
				return LOAD_CONNECTION_ERROR;
			}
			try {
				JSONObject reply = new JSONObject(response);
				if (!reply.getString("status").equals("success")) {
					logger.error("Load {} devices failed: {}", listType, reply.optString("error_msg"));
					return LOAD_AUTHENTICATION_FAILED;
				}
				JSONArray entries = reply.getJSONArray("result");
				boolean shared = listType.equals("shared");
				Map<String, SatDevice> satDevices = SatDevice.extractSatDevices(entries, shared);
				for (int i = 0; i < entries.length(); i++) {
					String uid = entries.getJSONObject(i).getString("uid");
					if (satDevices.containsKey(uid) && !loaded.containsKey(uid)) {
						loaded.put(uid, satDevices.get(uid));
					}
				}
			} catch (JSONException e) {
				logger.error("Bad {} device list: {}", listType, e.getMessage());
				return LOAD_BAD_REPLY;
			}
		}
		uidToSatDevice = Collections.unmodifiableMap(loaded);
		if (p2pStarted) {
			for (String uid : loaded.keySet()) {
				connectDevice(uid);
			}
		}
		return 0;
	}

	/**
	 * Connections are direct: each online device's services are reached at the addresses the
	 * device list gives, so starting the service connects every device.
	 */
	public void startP2pService(String configCachePath) {
		p2pStarted = true;
		for (String uid : getAllUids()) {
			connectDevice(uid);
		}
	}

	public void stopP2pService() {
		p2pStarted = false;
		for (String uid : getAllUids()) {
			disconnectDevice(uid);
		}
	}

	public void destroySatService() {
		stopP2pService();
		uidToSatDevice = Collections.emptyMap();
		username = null;
		password = null;
	}

	/**
	 * The local end of each service of an online device is the address the device list gives for
	 * it (direct connection).
	 */
	public void connectDevice(String uid) {
		SatDevice satDevice = getSatDevice(uid);
		if (satDevice == null || !satDevice.isOnline()) {
			return;
		}
		for (SatService satService : satDevice.getSatServices()) {
			satDevice.updateConnectionInfo(satService.port, satService.ip, satService.port);
		}
		satDevice.updateNegotiationType(NEGOTIATION_DIRECT);
	}

	public void disconnectDevice(String uid) {
		SatDevice satDevice = getSatDevice(uid);
		if (satDevice != null) {
			satDevice.resetConnectionInfo();
			satDevice.updateNegotiationType(null);
		}
	}

	/**
	 * In the order of the device list: own devices, then shared ones.
	 */
	public Collection<String> getAllUids() {
		return new ArrayList<String>(uidToSatDevice.keySet());
	}

	/**
	 * Null for a uid not in the loaded device list.
	 */
	public SatDevice getSatDevice(String uid) {
		return uidToSatDevice.get(uid);
	}

	public String getSatServerAddress() {
		return satServerAddress;
	}

	public int getSatServerPort() {
		return satServerPort;
	}

	public String getOemId() {
		return oemId;
	}

	/**
	 * Null before login.
	 */
	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public boolean isUseISat() {
		return useISat;
	}

	public boolean isUsePublicStreaming() {
		return usePublicStreaming;
	}

	public boolean isLoadRecordings() {
		return loadRecordings;
	}
}
