/*
 * Builds device records from JSON entries, grouping entries that share a uid into one device whose
 * services are keyed by purpose. extractSatDevices creates each device once, adds one SatService
 * per entry, then calls commit. Commit registers the RV alias, may derive the default password and
 * creates the DeviceClient, so it must follow service loading. Lookups then resolve purposes
 * directly or through aliases, and connection updates fan out to the services.
 */
package com.syvavio.sat;

import com.syvavio.sat.dm.DeviceClient;
import com.syvavio.util.KeyGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SatDevice {
	public static enum SatDeviceStatus {OFFLINE, ONLINE};
	private static final Logger logger = LoggerFactory.getLogger(SatDevice.class);

	public String uid;
	public String serviceType;
	public String deviceType;
	public String features;
	public String defaultId;
	public String defaultPw;
	public String manufacturer;
	public String model;
	public String macAddress;
	public SatDeviceStatus status;
	public String clientID;
	public String clientSecret;
	public String clientRefreshID;
	public String modelVersion;
	String negotiationType = "";
	private boolean shared;
	private Map<String, SatService> purposeToSatService;//service purpose -> SatService
	/**
	 * Maps an alias to a real purpose; only setSatServiceAlias fills it, and it refuses purposes
	 * that have no service.
	 */
	private Map<String, String> aliasToPurpose;
	private DeviceClient deviceClient;

	public SatDevice(JSONObject deviceEntry) throws JSONException {
		this(deviceEntry, false);
	}

	/**
	 * Shared and own entries use different key names and status encodings. Shared entries give
	 * mac_addr and the string "true"; own entries give mac_address and the integer 1. A missing
	 * required key throws JSONException.
	 */
	public SatDevice(JSONObject deviceEntry, boolean sharedDevice) throws JSONException {
		this.uid = deviceEntry.getString("uid");
		this.serviceType = deviceEntry.getString("service_type");
		this.deviceType = deviceEntry.getString("device_type");
		this.features = deviceEntry.getString("features");
		this.defaultId = deviceEntry.getString("default_id");
		this.defaultPw = deviceEntry.getString("default_pw");
		this.manufacturer = deviceEntry.getString("manufacturer");
		this.model = deviceEntry.getString("model");
		if (sharedDevice) {
			this.macAddress = deviceEntry.getString("mac_addr");
			this.status = deviceEntry.getString("is_signal_online").equals("true") ? SatDeviceStatus.ONLINE : SatDeviceStatus.OFFLINE;
			// Cloud credentials are read only when the id key exists, and the secret and refresh
			// keys are then required too.
			if (deviceEntry.has("cloud_id")) {
				this.clientID = deviceEntry.getString("cloud_id");
				this.clientSecret = deviceEntry.getString("cloud_secret");
				this.clientRefreshID = deviceEntry.getString("refresh_token");
			}
		} else {
			this.macAddress = deviceEntry.getString("mac_address");
			this.status = deviceEntry.getInt("is_signal_online") == 1 ? SatDeviceStatus.ONLINE : SatDeviceStatus.OFFLINE;
			if (deviceEntry.has("cloud_client_id")) {
				this.clientID = deviceEntry.getString("cloud_client_id");
				this.clientSecret = deviceEntry.getString("cloud_secret");
				this.clientRefreshID = deviceEntry.getString("cloud_refresh_id");
			}
		}
		// isNull is also true for an absent key, so modelVersion stays null in both cases.
		if(!deviceEntry.isNull("device_models_version")) {
			this.modelVersion = deviceEntry.getString("device_models_version");
		}
		this.shared = sharedDevice;
		purposeToSatService = new HashMap<String, SatService>();
		aliasToPurpose = new HashMap<String, String>();
	}

	public static Map<String, SatDevice> extractSatDevices(JSONArray deviceEntryList, boolean shared) {
		Map<String, SatDevice> uidToSatDevice = new HashMap<String, SatDevice>();
		try {
			int deviceCount = deviceEntryList.length();
			for (int i = 0; i < deviceCount; i++) {
				JSONObject deviceEntry = deviceEntryList.getJSONObject(i);
				String uid = deviceEntry.getString("uid");
				// A later entry with the same uid reuses the first device, so only the first
				// entry's device fields are kept.
				SatDevice satDevice = uidToSatDevice.get(uid);
				if (satDevice == null) {
					satDevice = new SatDevice(deviceEntry, shared);
					uidToSatDevice.put(uid, satDevice);
				}
				//each device entry has only one service;
				SatService satService = new SatService(satDevice, deviceEntry, shared);
				// A second entry with the same purpose for one device replaces the earlier
				// service.
				satDevice.purposeToSatService.put(satService.purpose, satService);
			}
		} catch (JSONException e) {
			// A parse error stops the loop, but devices built so far are still committed and
			// returned.
			logger.error("Error to parse device entry list in JSON.");
		}
		//commit all devices(number of services known)
		for (Map.Entry<String, SatDevice> entry : uidToSatDevice.entrySet()) {
			SatDevice satDevice = entry.getValue();
			satDevice.commit();
		}
		return uidToSatDevice;
	}

	/**
	 * Needs the services loaded first, since the RV alias is set only when an RVLO service exists;
	 * each call builds a new DeviceClient.
	 */
	public void commit() {
		//let RV resolve to the RVLO service when present
		setSatServiceAlias("RV", "RVLO");
		// For these viewer ids, the password becomes the first 10 characters of KeyGenerator.md5
		// applied to "SAT_Viewer" plus the MAC address, replacing the entry's value.
		if (defaultId.equals("SAT_Viewer") || defaultId.equals("SATViewer") || defaultId.equals("clouduser")) {
			defaultPw = KeyGenerator.md5("SAT_Viewer" + macAddress).substring(0, 10);
		}
		deviceClient = new DeviceClient(this);
	}

	public boolean isShared() {
		return shared;
	}

	public int getNumberOfSatServices() {
		return purposeToSatService.size();
	}

	/**
	 * Direct purposes win over aliases. With RV aliased to RVLO, getSatService("RV") returns a
	 * real RV service if present, else the RVLO service, else null.
	 */
	public SatService getSatService(String purpose) {
		SatService satService = purposeToSatService.get(purpose);
		if (satService == null) {
			String aliasedPurpose = aliasToPurpose.get(purpose);
			if (aliasedPurpose != null) {
				satService = purposeToSatService.get(aliasedPurpose);
			}
		}
		return satService;
	}

	public List<SatService> getSatServices() {
		return new ArrayList<SatService>(purposeToSatService.values());
	}

	public DeviceClient getDeviceClient() {
		return deviceClient;
	}

	/**
	 * Prefers RV (or its RVLO alias) and falls back to WBMJ; returns null when neither resolves.
	 */
	public SatService getStreamService() {
		SatService satService = getSatService("RV");
		if (satService == null) {
			satService = getSatService("WBMJ");
		}
		return satService;
	}

	public void setSatServiceAlias(String alias, String purpose) {
		if (purposeToSatService.containsKey(purpose)) {
			logger.info("{} Set purpose alias {}", uid, alias + " to " + purpose);
			aliasToPurpose.put(alias, purpose);
		}
	}

	public boolean isOnline() {
		return status == SatDeviceStatus.ONLINE;
	}

	public void connect() {
		SatManager satManager = SatManager.getInstance();
		satManager.connectDevice(uid);
	}

	public void disconnect() {
		SatManager satManager = SatManager.getInstance();
		satManager.disconnectDevice(uid);
	}

	public void updateNegotiationType(String networkType) {
		this.negotiationType = networkType == null? "" : networkType;
	}

	/**
	 * Only services whose port matches get the new local address and port; several services on
	 * that port are all updated.
	 */
	public void updateConnectionInfo(int port, String localAddr, int localPort) {
		for (Map.Entry<String, SatService> entry : purposeToSatService.entrySet()) {
			SatService satService = entry.getValue();
			if (satService.port == port) {
				satService.updateConnectionInfo(localAddr, localPort);
			}
		}
	}

	/**
	 * Points every service back to loopback with port 0.
	 */
	public void resetConnectionInfo() {
		for (Map.Entry<String, SatService> entry : purposeToSatService.entrySet()) {
			SatService satService = entry.getValue();
			satService.updateConnectionInfo("127.0.0.1", 0);
		}
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(uid);
		for (Map.Entry<String, SatService> entry : purposeToSatService.entrySet()) {
			SatService satService = entry.getValue();
			sb.append("\n-- " + satService);
		}
		return sb.toString();
	}

	/**
	 * Compares uid, status, refresh id and service count, then each service by purpose.
	 * rhs.getSatService follows aliases, so a purpose missing on rhs can match its aliased
	 * service.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof SatDevice)) {
			return false;
		}
		SatDevice rhs = (SatDevice) obj;
		EqualsBuilder eb = new EqualsBuilder();
		eb.append(uid, rhs.uid)
		.append(status, rhs.status)
		.append(clientRefreshID, rhs.clientRefreshID)
		.append(getNumberOfSatServices(), rhs.getNumberOfSatServices());
		for (Map.Entry<String, SatService> entry : purposeToSatService.entrySet()) {
			String purpose = entry.getKey();
			SatService satService = entry.getValue();
			SatService rhsSatService = rhs.getSatService(purpose);
			eb.append(satService, rhsSatService);
		}
		return eb.isEquals();
	}

	/**
	 * Hashes the same fields equals compares, plus each service value.
	 */
	@Override
	public int hashCode() {
		HashCodeBuilder hcb = new HashCodeBuilder(17, 31); 
		hcb.append(uid)
		.append(status)
		.append(clientRefreshID)
		.append(getNumberOfSatServices());
		for (Map.Entry<String, SatService> entry : purposeToSatService.entrySet()) {
			SatService satService = entry.getValue();
			hcb.append(satService);
		}
		return hcb.toHashCode();
	}

}
