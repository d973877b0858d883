package com.syvavio.sat;

import com.syvavio.net.WebRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Hub of the SAT client: the SAT server from the license, the signed-in account, the devices
 * of the account and the connections to their services. Settings are static and are given before
 * getInstance() and start().
 * Placeholder: the service itself (license, login, device list, connections) is not written yet.
 */
public class SatManager {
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
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * Starts a session for this account; requests made afterwards authenticate as it.
	 */
	public void initSatService(String username, String password) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * Loads the account's own and shared devices of this type. 0 on success.
	 */
	public int loadDevices(String deviceType, boolean directConnection) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void startP2pService(String configCachePath) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void stopP2pService() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void destroySatService() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void connectDevice(String uid) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void disconnectDevice(String uid) {
		throw new UnsupportedOperationException("not written yet");
	}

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
