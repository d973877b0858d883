/*
 * Builds "javascript:" URL strings that call functions on the page's platform object with device
 * data encoded as JSON or quoted strings. Each method that needs a device address reads the HTTPS
 * flag from ConfigLoader separately. It then joins the scheme with the service's local IP and
 * port.
 */
package com.syvavio.android.ha.web;

import com.syvavio.android.ha.ConfigLoader;
import com.syvavio.sat.SatService;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewMessageBuilder {
	private static final String HTTP_PREFIX = "http://";
	private static final String HTTPS_PREFIX = "https://";

	/**
	 * Returns a call passing a JSON array with one object per service. An empty list gives
	 * onRecieveGatewayList([]).
	 */
	public String composeReceivedDeviceList(List<SatService> services) {
		JSONObject deviceListObject = new JSONObject();
		JSONArray deviceListArray = new JSONArray();
		for (SatService service : services) {
			JSONObject deviceObject = new JSONObject();
			try {
				boolean https = false;
				try {
					ConfigLoader configLoader = ConfigLoader.getInstance();
					// If the config cannot be loaded, the exception is swallowed and https stays
					// false, so the URL falls back to http.
					https = Boolean.parseBoolean(configLoader.get(ConfigLoader.KEY_HTTPS).toString());
				} catch (ConfigLoader.ConfigLoaderException e) {
				}

				String apiUrl = (https ? HTTPS_PREFIX : HTTP_PREFIX) +
						service.localIp+
						":"+
						String.format("%d", service.localPort);

				// Status is 0 offline and 1 online, and 2 when the service is connected. Connected
				// wins even if the device reports offline.
				int status = service.satDevice.isOnline() ? 1 : 0;
				if (service.isConnected()) {
					status = 2;
				}

				deviceObject.put("apiUrl", apiUrl);
				deviceObject.put("status", status);
				deviceObject.put("uid", service.satDevice.uid);
				deviceObject.put("manufacturer", service.satDevice.manufacturer);
				deviceObject.put("model", service.satDevice.model);
				deviceObject.put("version", "");// device version is not reported
			} catch (JSONException e) {}
			// Added even when a put failed, so the page may receive an object that is missing some
			// fields.
			deviceListArray.put(deviceObject);
		}
		try {
			deviceListObject.put("list", deviceListArray);
		} catch (JSONException e) {}
		String jsonFormat = deviceListArray.toString();
		// The call is given the bare array text, not the object wrapping it under "list".
		return "javascript:platform.onRecieveGatewayList(" + jsonFormat + ");";
	}

	public String composeDeviceP2pStatusChange(SatService service,
			WebViewActivity.DeviceStatus deviceStatus) {
		boolean https = false;
		try {
			ConfigLoader configLoader = ConfigLoader.getInstance();
			https = Boolean.parseBoolean(configLoader.get(ConfigLoader.KEY_HTTPS).toString());
		} catch (ConfigLoader.ConfigLoaderException e) {
		}

		String apiUrl = (https ? HTTPS_PREFIX : HTTP_PREFIX) +
				service.localIp+
				":"+
				String.format("%d", service.localPort);

		String message = "javascript:platform.onChangeGatewayStatus(";
		message += JSONObject.quote(service.satDevice.uid)+",";
		message += deviceStatus.getValue();
		// Only the connected status carries a third argument with the API URL. Other statuses pass
		// just the quoted uid and the status value.
		if (deviceStatus == WebViewActivity.DeviceStatus.p2p_connected) {
			message += ",\"" + apiUrl+ "\"";
		}
		message += ");";
		return message;
	}

	public String composeGetDeviceListTimeout() {
		String message = "javascript:platform.onRecieveGatewayListTimeout();";
		return message;
	}

	/**
	 * Same fields as a list entry, nested under a "gateway" key, for example
	 * {"gateway":{"apiUrl":...,"status":2,...}}.
	 */
	public String composeAddedDevice(SatService service) {
		JSONObject deviceObject = new JSONObject();
		JSONObject deviceInfosObject = new JSONObject();
		try {
			boolean https = false;
			try {
				ConfigLoader configLoader = ConfigLoader.getInstance();
				https = Boolean.parseBoolean(configLoader.get(ConfigLoader.KEY_HTTPS).toString());
			} catch (ConfigLoader.ConfigLoaderException e) {
			}

			String apiUrl = (https ? HTTPS_PREFIX : HTTP_PREFIX) +
					service.localIp+
					":"+
					String.format("%d", service.localPort);

			int status = service.satDevice.isOnline() ? 1 : 0;
			if (service.isConnected()) {
				status = 2;
			}

			deviceInfosObject.put("apiUrl", apiUrl);
			deviceInfosObject.put("status", status);
			deviceInfosObject.put("uid", service.satDevice.uid);
			deviceInfosObject.put("manufacturer", service.satDevice.manufacturer);
			deviceInfosObject.put("model", service.satDevice.model);
			deviceInfosObject.put("version", "");// device version is not reported
			deviceObject.put("gateway", deviceInfosObject);
		} catch (JSONException e) {
		}

		String message = "javascript:platform.onAddGateway(" + deviceObject.toString() + ");";
		return message;
	}

	/**
	 * JSONObject.quote wraps the uid in quotes and escapes it, so any uid becomes a single string
	 * argument in the call.
	 */
	public String composeDeletedDevice(SatService service) {
		return "javascript:platform.onRemoveGateway("+JSONObject.quote(service.satDevice.uid)+");";
	}
}
