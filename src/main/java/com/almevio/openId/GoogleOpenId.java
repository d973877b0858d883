package com.almevio.openId;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.almevio.deviceList.DeviceListStructure;
import com.almevio.deviceList.GetDeviceList;
import com.almevio.notification.NotificationRegister;
import com.jaltanix.vha.R;
import com.jaltavel.sva201.AppSelectActivity;
import com.jaltavel.sva201.SVA200Activity;
import com.syvavio.android.ha.ConfigLoader;
import com.syvavio.android.ha.ServiceLoader;
import com.syvavio.android.ha.StorageCenter;
import com.syvavio.android.ha.UserPreferences;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.user.GoogleLogin;
import com.syvavio.sat.user.User;

/**
 * Signs in with a Google account and gets the SAT account bound to it: GoogleLogin picks the
 * account and sends its token to the SAT server, which signs the home automation part in with the
 * SAT account it maps to; that account is then logged in here as googleLogin and the home screen
 * opens. Started with a notification's extras, the Google account must be the notification's
 * "openid". On a mismatch or a failure the matching flag is cleared and the screen closes, and the
 * login screen tells the user.
 */
public class GoogleOpenId extends Activity {
	/** Cleared when a notification's Google account is not the signed-in one. */
	public static boolean isAccountMatch = true;
	/** Cleared when no SAT account could be had from the Google account. */
	public static boolean isGetSatAccount = true;
	/** SAT user name and password got through Google */
	public static String account;
	public static String password;
	/** the Google account, null when not signed in with Google */
	public static String email;
	public static String sessionId;

	private GoogleLogin googleLogin;
	private ProgressDialog loginDialog;

	/** Called on the login thread; User holds it weakly, this field keeps it. */
	private User.OnLoginListener loginListener = new User.OnLoginListener() {
		@Override
		public void onLogin(boolean success, String errorMessage) {
			if (!success) {
				isGetSatAccount = false;
				close(false);
				return;
			}
			String googleAccount = (String) UserPreferences.getDefault().get(UserPreferences.Key.EMAIL);
			String openid = getIntent().getStringExtra("openid");
			if (openid != null && !openid.equalsIgnoreCase(googleAccount)) {
				isAccountMatch = false;
				close(false);
				return;
			}
			email = googleAccount;
			account = SatManager.getInstance().getUsername();
			password = SatManager.getInstance().getPassword();

			System.loadLibrary("p2pTunnel-jni");
			WifiManager wifiMan = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			new GetDeviceList(GoogleOpenId.this, account, password, wifiMan, true, SVA200Activity.googleLogin).login();
			if (DeviceListStructure.deviceList.size() > 0) {
				close(true);
			} else {
				isGetSatAccount = false;
				close(false);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		loginDialog = new ProgressDialog(this, R.style.Oem_dialog);
		loginDialog.setTitle(getString(R.string.loginSat).replace("$APP_NAME",
				getString(com.syvavio.android.R.string.app_name)));
		loginDialog.setMessage(getString(R.string.wait));
		loginDialog.setIndeterminate(true);
		loginDialog.setCancelable(false);
		loginDialog.show();

		Context context = getApplicationContext();
		ConfigLoader.setContext(context);
		StorageCenter.setContext(context);
		ServiceLoader.setContext(context);
		ServiceLoader.getInstance().load();

		User user = User.getDefaultUser();
		user.load(this);
		googleLogin = new GoogleLogin(this);
		user.setLoginMethod(googleLogin);
		user.setOnLoginListener(loginListener);
		user.login();
	}

	/** The account picker (1000) and the recovery screens (1001, 1002) report here. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		googleLogin.passGoogleLoginResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			close(false); // the user backed out
		}
	}

	/** Closes this screen, first opening the home screen (with the notification's extras) if asked. */
	private void close(final boolean openHome) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loginDialog.dismiss();
				if (openHome) {
					if (getSharedPreferences(SVA200Activity.PREFS_NAME, MODE_PRIVATE).getBoolean("notification", true)) {
						new NotificationRegister(GoogleOpenId.this).register();
					}
					Intent intent = new Intent(GoogleOpenId.this, AppSelectActivity.class);
					if (getIntent().getExtras() != null) {
						intent.putExtras(getIntent().getExtras());
					}
					startActivity(intent);
				}
				finish();
			}
		});
	}
}
