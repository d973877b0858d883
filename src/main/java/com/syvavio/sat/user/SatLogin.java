/*
 * Logs in to the SAT service with a given username and password on a background thread, then
 * reports the result to the listener from that same thread.
 */
package com.syvavio.sat.user;

import com.syvavio.sat.SatManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SatLogin extends LoginMethod {
	private static final Logger logger = LoggerFactory.getLogger(SatLogin.class);

	private OnLoginResultListener onLoginResultListener;

	private String username;
	private String password;

	public SatLogin(String username, String password) {
		this.username = username;
		this.password = password;
	}

	@Override
	public void login(OnLoginResultListener listener) {
		logger.info("Log in SAT service with {}.", username);
		onLoginResultListener = listener;

		Runnable r = new Runnable() {
			@Override
			public void run() {
				SatManager satManager = SatManager.getInstance();
				satManager.initSatService(username, password);
				// 0 means success; any other code is logged and reported as a failure with no
				// message, and success passes a null email.
				int result = satManager.loadDevices("gateway", false);
				if (result != 0) {
					logger.error("SAT login fail, error code = {}", result);
				}

				if (onLoginResultListener != null) {
					if (result == 0) {
						String method = "sat";
						onLoginResultListener.onLoginSucces(method, username, password, null);
					} else {
						onLoginResultListener.onLoginFail(null);
					}
				}
			}
		};

		Thread thread = new Thread(r);
		thread.start();
	}
}
