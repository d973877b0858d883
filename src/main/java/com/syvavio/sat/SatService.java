package com.syvavio.sat;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One service of a SAT device, from one device list entry: its purpose (CM, WBSS, RV, WBMJ,
 * WBGW, ...), its public address, and the local end of its connection. The service counts as
 * connected while its local port is not 0.
 */
public class SatService {
	public final SatDevice satDevice;
	public final String purpose;
	public final String ip;
	public final int port;
	public final String urlPrefix;
	public volatile String localIp = "127.0.0.1";
	public volatile int localPort = 0;

	public SatService(SatDevice satDevice, JSONObject serviceEntry, boolean shared) throws JSONException {
		this.satDevice = satDevice;
		this.purpose = serviceEntry.getString("purpose");
		this.ip = serviceEntry.optString("ip", "");
		this.port = serviceEntry.optInt("port", 0);
		this.urlPrefix = serviceEntry.optString("url_prefix", "");
	}

	public boolean isConnected() {
		return localPort != 0;
	}

	public void updateConnectionInfo(String localIp, int localPort) {
		this.localIp = localIp;
		this.localPort = localPort;
	}

	@Override
	public String toString() {
		return purpose + " " + ip + ":" + port + " -> " + localIp + ":" + localPort;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof SatService)) {
			return false;
		}
		SatService rhs = (SatService) obj;
		return new EqualsBuilder().append(purpose, rhs.purpose).append(ip, rhs.ip)
				.append(port, rhs.port).append(urlPrefix, rhs.urlPrefix).isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder(17, 31).append(purpose).append(ip).append(port)
				.append(urlPrefix).toHashCode();
	}
}
