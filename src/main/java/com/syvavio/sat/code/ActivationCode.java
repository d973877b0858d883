package com.syvavio.sat.code;

import android.net.Uri;

import com.syvavio.sat.SatManager;
import com.syvavio.sat.SatWebClient;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Text scanned from a device's QR code, used to bind the device to the signed-in account. The
 * text is either "k=v" lines with cid, mac and ac, or a URL on the SAT server asking for autobind
 * (or active_device with com=) that carries mac_addr and active_code.
 */
public class ActivationCode {
	private static final Logger logger = LoggerFactory.getLogger(ActivationCode.class);

	private String code;

	public ActivationCode(String code) {
		this.code = code;
	}

	/**
	 * Binds the device; true on success. Runs the web request, so call it off the UI thread.
	 */
	public boolean activate() {
		if (code == null) {
			return false;
		}
		String macAddress = null;
		String activateCode = null;
		if (code.startsWith("http")) {
			Uri uri = Uri.parse(code.trim());
			boolean bindUrl = code.contains("autobind") || (code.contains("active_device") && code.contains("com="));
			if (bindUrl && SatManager.getInstance().getSatServerAddress().equalsIgnoreCase(uri.getHost())) {
				macAddress = uri.getQueryParameter("mac_addr");
				activateCode = uri.getQueryParameter("active_code");
			}
		} else {
			Map<String, String> params = new HashMap<String, String>();
			for (String line : code.split("\n")) {
				String[] pair = line.split("=");
				if (pair.length == 2) {
					params.put(pair[0].trim(), pair[1].trim());
				}
			}
			if (params.containsKey("cid")) {
				macAddress = params.get("mac");
				activateCode = params.get("ac");
			}
		}
		if (macAddress == null || activateCode == null) {
			logger.warn("Not an activation code: {}", code);
			return false;
		}
		return SatWebClient.getInstance().bindCamera(macAddress.toUpperCase(Locale.US), activateCode);
	}
}
