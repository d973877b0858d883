/*
 * Holds the single app-wide user session. load picks a Google or SAT login method from stored
 * preferences, and login delegates to it. On success the internal listener saves the credentials,
 * starts the P2P service and registers notifications; on failure it clears preferences. The
 * success path and logout use the activity stored by load, so load must run before them. The UI
 * listener is held weakly.
 */
package com.syvavio.sat.user;

import android.app.Activity;
import android.content.Context;
import android.webkit.CookieManager;

import com.syvavio.android.ha.UserPreferences;
import com.syvavio.android.ha.notification.NotificationRegister;
import com.syvavio.android.io.IOUtils;
import com.syvavio.sat.SatManager;

import java.lang.ref.WeakReference;

public class User {
	private static User defaultUser;

	private Activity activity;

	private LoginMethod loginMethod;
	private UserPreferences userPreferences;

	/**
	 * Weak, so the session does not keep a finished screen alive; a collected listener simply gets
	 * no callback.
	 */
	private WeakReference<OnLoginListener> listenerRef;

	public static interface OnLoginListener {
		public void onLogin(boolean successful, String errorMessage);
	}

	/**
	 * Called on whatever thread the login method reports from; for both methods here that is a
	 * worker thread.
	 */
	private LoginMethod.OnLoginResultListener onLoginResultListener =
			new LoginMethod.OnLoginResultListener() {
		@Override
		public void onLoginSucces(String loginType, String username, String password,
				String email) {
			writeUserPreference(loginType, username, password, email);
			startP2pService();
			registerNotification();

			OnLoginListener listener = getOnLoginListener();
			if (listener != null) {
				listener.onLogin(true, "");
			}
		}

		@Override
		public void onLoginFail(String errorMessage) {
			UserPreferences preferences = UserPreferences.getDefault();
			// A failed login discards all stored preferences.
			preferences.clear();

			OnLoginListener listener = getOnLoginListener();
			if (listener != null) {
				listener.onLogin(false, errorMessage);
			}
		}

	};


	private User() {
		userPreferences = UserPreferences.getDefault();
	}

	public static User getDefaultUser() {
		// Creation is synchronized so concurrent callers cannot build two instances.
		synchronized (User.class) {
			if (defaultUser == null) {
				defaultUser = new User();
			}
		}
		return defaultUser;
	}

	public boolean load(Activity activity) {
		this.activity = activity;

		// An account counts as present when a username is stored; only the types sat and google
		// create a method, and other values leave the current method unchanged.
		boolean hasAccount = hasAccount();
		if (hasAccount) {
			String loginType = getLoginType();
			if (loginType.equals("sat")) {
				LoginMethod loginMethod = new SatLogin(
						(String) userPreferences.get(UserPreferences.Key.USERNAME),
						(String) userPreferences.get(UserPreferences.Key.PASSWORD));
				setLoginMethod(loginMethod);
			} else if (loginType.equals("google")) {
				LoginMethod loginMethod = new GoogleLogin(activity);
				setLoginMethod(loginMethod);
			}
		}

		return hasAccount;
	}

	public void setLoginMethod(LoginMethod loginMethod) {
		this.loginMethod = loginMethod;
	}

	public LoginMethod getLoginMethod() {
		return loginMethod;
	}

	public void login() {
		// Needs a login method set beforehand by load or setLoginMethod.
		loginMethod.login(onLoginResultListener);
	}

	public void logout() {
		unregisterNotification();

		SatManager satManager = SatManager.getInstance();
		satManager.stopP2pService();
		satManager.destroySatService();

		// Also drops all web view cookies.
		CookieManager.getInstance().removeAllCookie();
	}

	private boolean hasAccount() {
		String username = (String)
				userPreferences.get(UserPreferences.Key.USERNAME);

		return (username != null);
	}

	private String getLoginType() {
		String loginType = (String)
				userPreferences.get(UserPreferences.Key.LOGIN_TYPE);

		return loginType;
	}

	public void setOnLoginListener(OnLoginListener listener) {
		listenerRef = new WeakReference<OnLoginListener>(listener);
	}

	public OnLoginListener getOnLoginListener() {
		OnLoginListener listener = null;
		if (listenerRef != null) {
			listener = listenerRef.get();
		}
		return listener;
	}

	private void writeUserPreference(String loginType, String username,
			String password, String email) {
		UserPreferences preferences = UserPreferences.getDefault();

		// A null or unknown login type leaves the stored type unchanged, while the remaining
		// fields are written in every case.
		if (loginType != null) {
			if (loginType.equals("sat")) {
				preferences.put(UserPreferences.Key.LOGIN_TYPE, "sat");
			} else if (loginType.equals("google")) {
				preferences.put(UserPreferences.Key.LOGIN_TYPE, "google");
			}
		}

		preferences.put(UserPreferences.Key.USERNAME, username);
		preferences.put(UserPreferences.Key.PASSWORD, password);
		preferences.put(UserPreferences.Key.OEM_ID, SatManager.getInstance()
				.getOemId());
		preferences.put(UserPreferences.Key.EMAIL, email);
	}

	private void startP2pService() {
		SatManager satManager = SatManager.getInstance();

		Context context = activity.getApplicationContext();
		// The P2P service is given a config cache file path inside the app's internal storage.
		String tempFilePath = IOUtils.getInternalStorageFilePath(context,
				"p2p_config_cache.cfg");
		satManager.startP2pService(tempFilePath);
	}

	private void registerNotification() {
		new NotificationRegister(activity.getApplicationContext()).register();
	}

	private void unregisterNotification() {
		new NotificationRegister(activity.getApplicationContext()).unregister();
	}
}
