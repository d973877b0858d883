/*
 * Sends commands to a device either as one text line over a socket or as an HTTP request with
 * basic auth, and reports the outcome through a CommandCallback. invoke runs a DeviceCommand on a
 * new thread after attaching this client, and the command calls back into the package-private send
 * methods. Connection details either come straight from a constructor or, for a client built from
 * a SatDevice, are refreshed from the device and its CM and WBSS services before every send by
 * checkAndSetConnectionInfo. A send is refused when that check fails or when the needed host or
 * port is still unset.
 */
package com.syvavio.sat.dm;

import com.syvavio.net.SocketClient;
import com.syvavio.net.WebRequest;
import com.syvavio.sat.SatDevice;
import com.syvavio.sat.SatService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceClient {
	private static final Logger logger = LoggerFactory.getLogger(DeviceClient.class);
	
	public interface CommandCallback {
		public void onErrorOccurred(String tag, String message, int responseCode);
		public void onExecuteFinished(String tag, Object response);
	}
	
	/**
	 * Used when a caller passes no callback, so the send paths can call it without null checks.
	 */
	static CommandCallback nullCommandCallback = new CommandCallback() {
		@Override
		public void onExecuteFinished(String tag, Object response) {
		}

		@Override
		public void onErrorOccurred(String tag, String message, int responseCode) {
		}
	};
	
	private SatDevice satDevice;
	private SatService deviceModuleService;
	private SatService deviceWebService;
	
	private String socketIp;
	private int socketPort;

	private String webIp;
	private int webPort;
	/**
	 * Credentials default to empty strings for the constructors that take none.
	 */
	private String defaultId = "";
	private String defaultPw = "";
	
	/**
	 * Host, port and credentials stay unset here and are filled in from the device on each send.
	 */
	public DeviceClient(SatDevice satDevice) {
		this.satDevice = satDevice;
		deviceModuleService = satDevice.getSatService("CM");
		deviceWebService = satDevice.getSatService("WBSS");
	}
	
	public DeviceClient(String ip, int port) {
		this.socketIp = ip;
		this.socketPort = port;
	}
	
	public DeviceClient(String ip, int port, String id, String pw) {
		this.webIp = ip;
		this.webPort = port;
		this.defaultId = id;
		this.defaultPw = pw;
	}
	
	/**
	 * Returns at once; each call starts its own thread, so commands given in order may run and
	 * finish out of order.
	 */
	public void invoke(final DeviceCommand command) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				logger.info("Invoke command {}", command);
				command.setDeviceClient(DeviceClient.this);
				command.execute();
			}
		}).start();
	}
	
	void sendDeviceModuleCommand(String command, String tag, CommandCallback commandCallback) {
		int errorCode = checkAndSetConnectionInfo();
		// Needs a passing check and a known socket host and port, so a client built with only web
		// details is always refused here.
		if (errorCode == 0 && socketIp != null && socketPort != 0) {
			// The command goes out terminated by a newline; one is added only when missing, so it
			// is never doubled.
			if (!command.endsWith("\n")) {
				command = command + '\n';
			}

			if (commandCallback == null)
				commandCallback = nullCommandCallback;
			
			SocketClient socketClient = null;
			try {
				// A new socket is opened for every command and closed in finally whether the
				// request succeeded or not.
				socketClient = new SocketClient(socketIp, socketPort);
				String response = socketClient.sendRequest(command);
				commandCallback.onExecuteFinished(tag, response);
			} catch (IOException e) {
				logger.warn("Send device module command failed: {}", e.getMessage());
				// The response code is always 0 on this path; only IOException is caught and
				// reported.
				commandCallback.onErrorOccurred(tag, e.getMessage(), 0);
			} finally {
				if (socketClient != null)
					socketClient.closeQuietly();
			}
		} else {
			logger.warn("Not ready to send device module command");
			if (commandCallback != null)
				commandCallback.onErrorOccurred(tag, "Not ready to send device module command", 0);
		}
	}

	void sendHttpRequest(String command, String tag, CommandCallback commandCallback) {
		int errorCode = checkAndSetConnectionInfo();
		if (errorCode == 0 && webIp != null && webPort != 0) {

			if (commandCallback == null)
				commandCallback = nullCommandCallback;
			
			String urlString = String.format(Locale.US, "http://%s:%d%s", webIp, webPort, command);
			
			String response = WebRequest.create()
					.setBasicAuth(defaultId, defaultPw)
					.sendHttpRequestForResponse(urlString, null);
			
			// A null response is the only failure signal on this path.
			if (response == null) {
				commandCallback.onErrorOccurred(tag, "Send device http request failed", 0);
			} else {
				commandCallback.onExecuteFinished(tag, response);
			}
		} else {
			logger.warn("Not ready to send device http request");
			if (commandCallback != null)
				commandCallback.onErrorOccurred(tag, "Not ready to send device http request", 0);
		}
	}
	
	/**
	 * Returns null when not ready, otherwise whatever WebRequest returns; no callback is involved.
	 */
	InputStream sendHttpRequestForInputStream(String command) {
		InputStream inputStream = null;
		int errorCode = checkAndSetConnectionInfo();
		if (errorCode == 0 && webIp != null && webPort != 0) {

			String urlString = String.format(Locale.US, "http://%s:%d%s", webIp, webPort, command);
			
			inputStream = WebRequest.create()
					.setBasicAuth(defaultId, defaultPw)
					.sendHttpRequestForInputStream(urlString, null);
		} else {
			logger.warn("Not ready to send device http request");
		}
		return inputStream;
	}
	
	/**
	 * Returns 0 when ready, -1 when the device is offline, and -2 when its CM service exists but
	 * is disconnected. Clients built from an address skip all checks and return 0.
	 */
	private int checkAndSetConnectionInfo() {
		int errorCode = 0;
		if (satDevice != null) {
			if (!satDevice.isOnline()) {
				logger.warn("Device is offline.");
				errorCode = -1;
			} else {
				if (deviceModuleService != null) {
					if (deviceModuleService.isConnected()) {
						socketIp = deviceModuleService.localIp;
						socketPort = deviceModuleService.localPort;
					} else {
						logger.warn("Device module service is disconnected.");
						// Returns before the web address and credentials are refreshed, so they
						// keep their values from the last passing check.
						return -2;
					}
				}

				if (deviceWebService != null) {
					webIp = deviceWebService.localIp;
					webPort = deviceWebService.localPort;
				}
				
				// Credentials are reread on every call, so later changes on the device are picked
				// up.
				defaultId = satDevice.defaultId;
				defaultPw = satDevice.defaultPw;
			}
		}
		return errorCode;
	}
}
