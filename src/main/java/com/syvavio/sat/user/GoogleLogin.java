/*
 * Signs in with a Google account. It takes the account email from preferences or from the system
 * account picker, then fetches an OAuth token on a worker thread. The token is exchanged through
 * the SAT web client for SAT credentials, which start the SAT service and load gateway devices.
 * The host activity must forward activity results to passGoogleLoginResult, because the picker and
 * consent screens resume the flow there. A token the server rejects is cleared and retried once.
 */
package com.syvavio.sat.user;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.syvavio.android.ha.UserPreferences;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.SatWebClient;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoogleLogin extends LoginMethod {
	private static final Logger logger = LoggerFactory.getLogger(GoogleLogin.class);

	private Activity activity;
	private String accountName;

	/**
	 * Set by login; getToken and loginSatService call it from the worker thread, not the UI
	 * thread.
	 */
	private OnLoginResultListener onLoginResultListener;

	/**
	 * True while the single retry after an invalid-credentials reply runs; it suppresses reporting
	 * of the first attempt and stops the retry from retrying again.
	 */
	private boolean isRequestingNewToken = false;

	private static final String SCOPE = "oauth2:openid email";
	private static final String ERROR_MSG_INVALID_CREDENTIALS =
			"Invalid Credentials";

	private static final int REQUEST_CODE_PICK_ACCOUNT = 1000;
	private static final int REQUEST_CODE_RECOVER_FROM_AUTH_ERROR = 1001;
	private static final int REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 1002;


	public GoogleLogin(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void login(OnLoginResultListener listener) {
		onLoginResultListener = listener;

		// Null when no email is stored; the picker is shown, and nothing more happens until
		// passGoogleLoginResult supplies the account name.
		accountName = getEmail();
		requestTokenAndLogin();
	}

	private String getEmail() {
		String email = null;

		UserPreferences preferences = UserPreferences.getDefault();
		String prevEmail = (String) preferences.get(UserPreferences.Key.EMAIL);
		if (prevEmail == null) {
			logger.warn("Email is unavailable, pick one");

			String accountType = "com.google";
			Intent intent = AccountPicker.newChooseAccountIntent(null, null,
					new String[]{accountType },
					false, null, null, null, null);
			activity.startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
		} else {
			email = prevEmail;
		}

		return email;
	}

	private void requestTokenAndLogin() {
		if (accountName != null) {
			// The token fetch and the SAT web call both block, so they run on a new thread.
			Runnable r = new Runnable() {
				@Override
				public void run() {
					String token = getToken(accountName);
					if (token != null) {
						loginSatService(token);
					}
				}
			};

			Thread t = new Thread(r);
			t.start();
		}
	}

	private String getToken(String accountName) {
		String token = null;
		try {
			token = GoogleAuthUtil.getToken(activity, accountName, SCOPE);
			return token;
		} catch (UserRecoverableAuthException e) {
			logger.warn("Access token is unavailable, request one");

			// User consent is needed; the listener is not notified here, and the flow resumes in
			// passGoogleLoginResult.
			Intent intent = e.getIntent();
			activity.startActivityForResult(intent,
					REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
			return token;
		} catch (GoogleAuthException authEx) {
			logger.error("GoogleAuthException: {}", authEx.getMessage());
		} catch (IOException ioEx) {
			logger.error("IOException: {}", ioEx.getMessage());
		}

		// Only non-recoverable auth or IO errors get here, and the failure carries no message.
		if (onLoginResultListener != null) {
			onLoginResultListener.onLoginFail(null);
		}

		return token;
	}

	private void loginSatService(String token) {
		String error = null;
		// Stays -1 (failure) when the reply is null or lacks credentials; 0 from loadDevices means
		// success.
		int result = -1;
		String username = null;
		String password = null;
		String email = null;

		SatWebClient webClient = SatWebClient.getInstance();
		JSONObject obj = webClient.sendGoogleAccessToken(token);
		if (obj != null) {
			try {
				// Keys are read in this order, so a missing key throws and leaves every later
				// field null; a reply without error_msg leaves username null and the login fails.
				error = obj.getString("error_msg");
				username = obj.getString("username");
				password = obj.getString("pwd");
				email = obj.getString("email");
			} catch (JSONException e) {}

			if (username != null && password != null) {
				SatManager satManager = SatManager.getInstance();
				satManager.initSatService(username, password);
				result = satManager.loadDevices("gateway", false);
			}
		}

		if (isRequestingNewToken) {
			// On the retry pass the flag is reset, so a second rejection is reported as a failure
			// instead of retrying.
			isRequestingNewToken = false;
		} else if (result != 0) {
			logger.error("SAT login fail, result code = {}", result);
			if (error != null && error.equals(ERROR_MSG_INVALID_CREDENTIALS)) {
				logger.warn("Invalid Credentials");

				// The token is no good.
				try {
					GoogleAuthUtil.clearToken(activity, token);

					// Try again.
					isRequestingNewToken = true;
					// Starts a new thread and returns at once; the flag set above keeps the block
					// below from reporting this attempt.
					requestTokenAndLogin();
				} catch (GooglePlayServicesAvailabilityException playEx) {
					// No recovery
				} catch (GoogleAuthException authEx) {
					// No recovery
				} catch (IOException ioEx) {
					// No recovery
				}
			}
		}

		if (!isRequestingNewToken && onLoginResultListener != null) {
			if (result == 0) {
				String method = "google";
				onLoginResultListener.onLoginSucces(method, username, password, email);
			} else {
				onLoginResultListener.onLoginFail(error);
			}
		}
	}

	/**
	 * Call from the host activity's onActivityResult. A canceled pick ends the flow without
	 * notifying the listener.
	 */
	public void passGoogleLoginResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_PICK_ACCOUNT) {
			if (resultCode == Activity.RESULT_OK) {
				accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				requestTokenAndLogin();
			} else if (resultCode == Activity.RESULT_CANCELED) {
				logger.warn("Pick account has been canceled");
			}
		} else if ((requestCode == REQUEST_CODE_RECOVER_FROM_AUTH_ERROR
				|| requestCode == REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR)
				&& resultCode == Activity.RESULT_OK) {
			// Receiving a result that follows a recoverable auth error, try auth again
			if (data != null) {
				requestTokenAndLogin();
			}
		}
	}
}
