/*
 * Login screen that reads resource flags and a bundled license to fill static server settings
 * (address, web port, OEM id), rotates log files on external storage, and restores saved
 * credentials from SharedPreferences. A login runs two logins side by side: loginSATTask fetches
 * the device list in the background, while smartHomeLogin drives User.login, which reports to
 * loginListener. The flags svaLoginSuccess, haLoginSuccess and haLoginFail let whichever result
 * arrives second dismiss the progress dialog and then either open AppSelectActivity or show a
 * failure. onResume may start a login by itself from saved preferences or from notification
 * extras, and onPause writes the checkbox and credential state back. Static fields and getters
 * expose the login state and context to other classes.
 */
package com.jaltavel.sva201;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.InstrumentedActivity;
import cn.jpush.android.api.JPushInterface;

import com.jaltanix.vha.R;
import com.syvavio.android.ha.ConfigLoader;
import com.syvavio.android.ha.ServiceLoader;
import com.syvavio.android.ha.StorageCenter;
import com.syvavio.android.ha.notification.GcmIntentService;
import com.syvavio.sat.SatManagerOld;
import com.syvavio.sat.user.LoginMethod;
import com.syvavio.sat.user.SatLogin;
import com.syvavio.sat.user.User;
import com.almevio.common.CheckInternet;
import com.almevio.common.LogManager;
import com.almevio.common.MySSLSocketFactory;
import com.almevio.common.OemHost;
import com.almevio.common.OnOneOffClickListener;
import com.almevio.deviceList.DeviceList;
import com.almevio.deviceList.DeviceListStructure;
import com.almevio.deviceList.GetDeviceList;
import com.almevio.notification.NotificationRegister;
import com.almevio.openId.GoogleOpenId;
import com.almevio.setting.GoogleInfo;
import com.almevio.setting.SatSetting;
import com.almevio.versionManagement.VersionFunction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.videolan.libvlc.LibVLC;
import org.videolan.vlc.android.TabEventList;

public class SVA200Activity extends InstrumentedActivity {
	/**
	 * Preferences file holding username, password, remember and autologin, plus the "notification"
	 * flag that onPostExecute reads.
	 */
	public static final String PREFS_NAME = "MyPrefsFile";
	private static final String PREF_USERNAME = "username";
	private static final String PREF_PASSWORD = "password";
	private static final String PREF_REMEMBER = "remember";
	private static final String PREF_AUTOLOGIN = "autologin";

	/**
	 * The two values loginType takes; getUserName and getPassword use them to choose between this
	 * class's fields and GoogleOpenId's.
	 */
	public static final String satLogin = "SAT_LOGIN";
	public static final String googleLogin = "GOOGLE_LOGIN";

	/**
	 * Set in onCreate; getAppContext returns null and getAppResources throws until then.
	 */
	private static Context instance;

	/**
	 * Parsed in getSatData from the text after the colon in satAddr.
	 */
	public static int satWebPort;
	public static String satAddr;
	public static String oemId;
	/**
	 * Reset to null in getSatData; volatile so a write from one thread is seen by readers on
	 * others.
	 */
	public static volatile String oemHost;

	/**
	 * Copied from the text fields in doInBackground and read by RegisterSatWorker and
	 * getUserName/getPassword.
	 */
	public static String userName;
	public static String pwd;

	/**
	 * Read from resources in onCreate; "gcm" starts NotifyIntentService, and "jpush" forwards
	 * onResume/onPause to JPushInterface.
	 */
	public static String notificationType = "";
	public static String appDomain = "";
	public static boolean googleEnable = true;
	public static boolean httpsEnable = false;

	public static String localMac = null;

	// It should be null, satLogin or googleLogin.
	public static String loginType = null;

	private Button buttonLogin;
	private Button createAccount;
	private Button openId;
	private TextView orSignInWith;
	private EditText username;
	private EditText password;
	private CheckBox remember;
	private CheckBox autologin;
	/**
	 * Trimmed copies set by checkUserPwd and consumed by smartHomeLogin, so checkUserPwd must run
	 * before each login.
	 */
	private String tempName;
	private String tempPw;

	/**
	 * svaLoginSuccess is set by onPostExecute and haLoginSuccess by loginListener; each is cleared
	 * by whichever side completes the pair, so the next attempt waits for both again.
	 */
	private boolean svaLoginSuccess = false;
	private boolean haLoginSuccess = false;
	/**
	 * Records a smart home failure that arrives before the SAT result, so onPostExecute can report
	 * it later.
	 */
	private boolean haLoginFail = false;

	/**
	 * Gates autologin to the first onResume; an "isInitial" intent extra can override it.
	 */
	private boolean isInitial = true;

	/**
	 * Filled from notification extras and forwarded to AppSelectActivity after both logins
	 * succeed.
	 */
	boolean isNotification = false;
	String notificationUid = null;
	String notificationCmd = null;

	private OnOneOffClickListener loginOnClickListener = new OnOneOffClickListener(1000) {

		// After starting the login, reset() is called on the OnOneOffClickListener.
		@Override
		public void onOneClick(View v) {
			login();
			reset();
		}
	};

	private User.OnLoginListener loginListener = new User.OnLoginListener() {

		// May run off the UI thread, so the failure path posts its work; gotoSelectAppActivity
		// posts its own Runnable.
		@Override
		public void onLogin(boolean success, String errorMessage) {

			// A failure seen after SAT success is shown at once; otherwise haLoginFail stays set
			// for onPostExecute to report.
			if (!success) {
				LogManager.addLog("SmartHome login failed");
				runOnUiThread(new Runnable() {
					public void run() {
						haLoginFail = true;
						if (svaLoginSuccess)
							showHaLoginFail();
					}
				});
				return;
			}

			haLoginSuccess = success;

			if (haLoginSuccess && svaLoginSuccess) {
				if (SVA200Activity.this.loginDialog != null) {
					SVA200Activity.this.loginDialog.dismiss();
				}
				gotoSelectAppActivity();
				// Cleared so a later attempt waits for a fresh smart home result.
				haLoginSuccess = false;
			} else {
				Log.e("sva", "ha login success, waiting for sva...");
			}
		}
	};

	private OnOneOffClickListener createOnClickListener = new OnOneOffClickListener(1000) {

		@Override
		public void onOneClick(View v) {
			LogManager.addLog("click create account");
			Intent intent = new Intent(SVA200Activity.this, CreateAccount.class);
			startActivity(intent);
			reset();
		}
	};

	private OnOneOffClickListener openIdOnClickListener = new OnOneOffClickListener(1000) {

		@Override
		public void onOneClick(View v) {
			LogManager.addLog("click open id");
			Intent intent = new Intent(SVA200Activity.this, GoogleOpenId.class);
			startActivity(intent);
			reset();
		}
	};

	private CompoundButton.OnCheckedChangeListener rememberListener = new CompoundButton.OnCheckedChangeListener() {

		// Unchecking remember also unchecks autologin; together with autologinListener this keeps
		// autologin checked only while remember is checked.
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (!isChecked) {
				autologin.setChecked(false);
			}
		}
	};

	private CompoundButton.OnCheckedChangeListener autologinListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Checking autologin forces remember on.
			if (isChecked) {
				remember.setChecked(true);
			}
		}
	};

	String name = new String();
	String pw = new String();
	String status = new String();
	int deviceCount = 0;

	/**
	 * Set in onPreExecute and cleared in onPostExecute; while set, a second task skips trimming
	 * and creating another dialog.
	 */
	private boolean isLogin = false;

	/**
	 * Created in onPreExecute and dismissed by whichever path ends the login.
	 */
	ProgressDialog loginDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("onCreate", "onCreate");
		super.onCreate(savedInstanceState);

		// notificationType and appDomain come from string resources, so each build variant sets
		// them.
		notificationType = getString(R.string.notificationType);
		Log.e("onCreate", "notification type = " + notificationType);
		appDomain = getString(R.string.domain);
		if (appDomain.equals("competition-china"))
			appDomain = "competition-china";

		if (notificationType.equals("gcm")) {
			Log.d("onCreate", "mNotifyIntentService");
			Intent mNotifyIntentService = new Intent(getApplicationContext(), NotifyIntentService.class);
			getApplicationContext().startService(mNotifyIntentService);
		}
		Log.e("onCreate", "notificationType: " + notificationType);
		Log.e("onCreate", "appDomain: " + appDomain);

		// Must be set before getSatData, which copies the CA file only when this is true.
		httpsEnable = getString(R.string.httpsEnable).equals("true") ? true : false;

		setContentView(R.layout.main);

		buttonLogin = (Button) findViewById(R.id.buttonLogin);
		buttonLogin.setOnClickListener(loginOnClickListener);
		buttonLogin.requestFocus();

		createAccount = (Button) findViewById(R.id.buttonCreate);
		createAccount.setOnClickListener(createOnClickListener);

		// When false, the open id button and its label are hidden and no listener is attached.
		googleEnable = getString(R.string.googleEnable).equals("true") ? true : false;
		openId = (Button) findViewById(R.id.buttonOpenId);
		if (googleEnable) {
			openId.setOnClickListener(openIdOnClickListener);
		} else {
			openId.setVisibility(View.GONE);

			orSignInWith = (TextView) findViewById(R.id.textViewOrSignInWith);
			orSignInWith.setVisibility(View.GONE);
		}

		username = (EditText) findViewById(R.id.editName);
		password = (EditText) findViewById(R.id.editPW);
		remember = (CheckBox) findViewById(R.id.cbRemember);
		remember.setOnCheckedChangeListener(rememberListener);
		autologin = (CheckBox) findViewById(R.id.cbAuto);
		autologin.setOnCheckedChangeListener(autologinListener);

		// Fills the fields from the last saved login; missing keys give empty text and unchecked
		// boxes.
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		username.setText(pref.getString(PREF_USERNAME, null));
		password.setText(pref.getString(PREF_PASSWORD, null));
		remember.setChecked(pref.getBoolean(PREF_REMEMBER, false));
		autologin.setChecked(pref.getBoolean(PREF_AUTOLOGIN, false));
		if (username == null || password == null) {
			username.setHint(com.syvavio.android.ha.R.string.username);
			password.setHint(com.syvavio.android.ha.R.string.password);
		}

		// Order matters: logs are rotated before getSatData runs, and instance is assigned before
		// checkVersion can show its dialog.
		getMac();

		setDebug();

		getSatData();

		instance = this;

		checkVersion();

		DeviceList.ADD_CAMERA = getString(R.string.addCamera);
		DeviceList.SHARED_CAMERA = "Shared Camera";

		GoogleInfo.activateGoogle = getString(R.string.enableGoogleBackup);

		// Only when the resource flag is "true" and IpCamWifiSetting reports a camera access point
		// is the user asked to switch Wi-Fi.
		if (getString(R.string.ipcamWifiSetting).equals("true")) {
			if (IpCamWifiSetting.isIpCamAp(this))
				askIpCamWifiSetting();
		}

	}

	/**
	 * Returns false and shows a non-cancelable dialog when VersionFunction reports a version below
	 * 10; onCreate does not use the return value, so the dialog is what stops the user.
	 */
	private boolean checkVersion() {
		boolean valid = true;

		VersionFunction versionFunction = new VersionFunction();

		if (versionFunction.getVersion() < 10) {
			showWarning();
			valid = false;
		}
		return valid;
	}

	private void showWarning() {
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(this, R.style.Oem_dialog);
		builder.setTitle("Message");
		builder.setMessage("haha");
		// Pressing OK is the only way out of the dialog, and it finishes this activity.
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.setCancelable(false); // ban back key
		builder.show();
	}

	/**
	 * Does nothing unless external storage is mounted. For each of three logs in
	 * <external>/Event_Backup/Log/, an existing file is moved to a .bak copy after deleting any
	 * older .bak: log_p2p.txt and log_android.txt are renamed, while log_vlc.txt is copied and
	 * stays in place. SatManagerOld, LibVLC and LogManager are then pointed at the fresh paths.
	 */
	private void setDebug() {
		if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Event_Backup/Log/";

			File file = new File(path + "log_p2p.txt");
			if (file.exists() && file.isFile()) {
				File fileBacup = new File(path + "log_p2p.txt" + ".bak");
				if (fileBacup.exists()) {
					fileBacup.delete();
				}
				file.renameTo(new File(path + "log_p2p.txt" + ".bak"));
			}
			// Each logger is configured only if the folder exists or can be made; otherwise it
			// keeps its default settings.
			if (createFolder(path)) {
				SatManagerOld.setDebug(path + "log_p2p.txt");
			}

			file = new File(path + "log_vlc.txt");
			if (file.exists() && file.isFile()) {
				File fileBacup = new File(path + "log_vlc.txt" + ".bak");
				if (fileBacup.exists()) {
					fileBacup.delete();
				}
				copy(path + "log_vlc.txt", path + "log_vlc.txt" + ".bak");
			}
			if (createFolder(path)) {
				// The path is passed as a command-line style "--logfile=" option string.
				LibVLC.setLogPath("--logfile=" + path + "log_vlc.txt");
			}

			file = new File(path + "log_android.txt");
			if (file.exists() && file.isFile()) {
				File fileBacup = new File(path + "log_android.txt" + ".bak");
				if (fileBacup.exists()) {
					fileBacup.delete();
				}
				file.renameTo(new File(path + "log_android.txt" + ".bak"));
			}
			if (createFolder(path)) {
				LogManager.init(getString(com.syvavio.android.R.string.app_name), path + "log_android.txt");
				LogManager.addLog("---log start---");
			}
		}
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1. A missing source does nothing, and any
	 * exception is printed and not rethrown, so callers cannot tell whether the copy happened.
	 */
	public static void copy(String oldPath, String newPath) {
		try {
			File oldfile = new File(oldPath);
			if (oldfile.exists()) { // 文件存在时
				InputStream inStream = new FileInputStream(oldPath); // 讀入原文件
				FileOutputStream fs = new FileOutputStream(newPath);
				byte[] buffer = new byte[1024];
				while (true) {
					int byteread = inStream.read(buffer);
					if (byteread == -1) {
						break;
					}
					fs.write(buffer, 0, byteread);
				}
				inStream.close();
				fs.close();
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	public static Context getAppContext() {
		return instance;
	}

	public static Resources getAppResources() {
		return instance.getResources();
	}

	/**
	 * Returns true for an existing directory, otherwise the result of mkdirs; a regular file at
	 * that path makes mkdirs return false.
	 */
	private boolean createFolder(String path) {
		File dir;
		dir = new File(path);
		if (dir.exists() && dir.isDirectory()) {
			return true;
		} else {
			return dir.mkdirs();
		}
	}

	/**
	 * Stores the Wi-Fi MAC string in localMac, with a fixed fallback string when WifiInfo reports
	 * none.
	 */
	public void getMac() {
		WifiManager wifiMan;
		WifiInfo wifiInfo;
		wifiMan = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		wifiInfo = wifiMan.getConnectionInfo();

		String macAddr = wifiInfo.getMacAddress();
		if (macAddr == null)
			macAddr = "AABBCCDDEEFF";
		localMac = macAddr;
	}

	/**
	 * Copies the license asset, and the CA asset only when httpsEnable is set, into app storage,
	 * then has SatManagerOld read them to get the server address and OEM id.
	 */
	private void getSatData() {
		String ca_file = "";

		if (httpsEnable)
			ca_file = copyAssetFile("ca");

		String license_file = copyAssetFile("license");

		// Read license.And then get sat_addr and oemId.
		SatManagerOld satManager = new SatManagerOld(license_file, ca_file);

		satManager.init();

		satAddr = satManager.getSatServer();

		// The address must be in "host:port" form; for "example.com:8080", ports[1] is "8080" and
		// satWebPort becomes 8080.
		String[] ports = satAddr.split(":");
		satWebPort = Integer.valueOf(ports[1]);

		oemId = satManager.getOemId();

		oemHost = null;

		// OemHost.getOemHost runs only when both the OEM id and the server address are non-empty.
		if (oemId != null && !oemId.equals("") && satAddr != null && !satAddr.equals("")) {
			OemHost oemhost = new OemHost();
			oemhost.getOemHost();
		}
	}

	/**
	 * Copies the named asset into getFilesDir() under the same name, replacing any earlier copy,
	 * and returns its absolute path, or null if an IOException occurs.
	 */
	private String copyAssetFile(String file) {
		File fd = new File(getFilesDir(), file);
		String filePath = fd.getAbsolutePath();
		AssetManager assetManager = getAssets();
		InputStream in = null;
		OutputStream out = null;
		try {
			in = assetManager.open(file);
			out = new FileOutputStream(filePath);
			byte buffer[] = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			in = null;
			out.flush();
			out.close();
			out = null;
			buffer = null;
		} catch (IOException e) {
			Log.e("copyAssetFile", e.toString());
			filePath = null;
		}

		return filePath;
	}

	@Override
	protected void onDestroy() {
		// Deletes the downloaded file, closes the log opened in setDebug, and clears isInitial
		// before the superclass teardown.
		TabEventList.deleteDownloadFile();

		LogManager.addLog("---log end---");
		LogManager.dispose();

		isInitial = false;

		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Runs at every onResume, so returning to this screen drops the device list, the cached device
	 * strings and the Google login data from any earlier session.
	 */
	private void clearLoginData() {
		loginType = null;

		DeviceListStructure.deviceList.clear();
		GetDeviceList.tempDevice = "";
		GetDeviceList.tempSharedDevice = "";

		GoogleOpenId.email = null;
		GoogleOpenId.sessionId = null;

		GoogleOpenId.account = null;
		GoogleOpenId.password = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Orientation is forced to portrait at each resume.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Log.d("onResume", "onResume");
		LogManager.addLog("main onResume");

		clearLoginData();

		// The views are looked up again here before the checkboxes are refreshed from preferences.
		username = (EditText) findViewById(R.id.editName);
		password = (EditText) findViewById(R.id.editPW);
		remember = (CheckBox) findViewById(R.id.cbRemember);
		autologin = (CheckBox) findViewById(R.id.cbAuto);

		SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		remember.setChecked(pref.getBoolean(PREF_REMEMBER, false));
		autologin.setChecked(pref.getBoolean(PREF_AUTOLOGIN, false));

		// Extras are read at every resume; a stored "isInitial" value is applied again each time.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			isNotification = bundle.getBoolean("isNotification", false);
			isInitial = bundle.getBoolean("isInitial", true);
		}

		// After a successful account creation, the new credentials are shown once and the flag is
		// cleared.
		if (CreateAccount.isCreateSuccess == true) {
			username.setText(CreateAccount.user);
			password.setText(CreateAccount.password);
			CreateAccount.isCreateSuccess = false;

		} else {
			if (remember.isChecked()) {
				// If remember is on but either saved value is empty, both checkboxes are turned
				// off and hints are shown instead.
				if (pref.getString(PREF_USERNAME, "").equals("") || pref.getString(PREF_PASSWORD, "").equals("")
						|| username == null || password == null) {
					username.setHint(com.syvavio.android.ha.R.string.username);
					password.setHint(com.syvavio.android.ha.R.string.password);
					remember.setChecked(false);
					autologin.setChecked(false);
				} else {
					username.setText(pref.getString(PREF_USERNAME, ""));

					// After SatSetting reports success, the password field is left empty once and
					// the flag is reset.
					if (SatSetting.isSuccess) {
						password.setText("");
						SatSetting.isSuccess = false;
					} else {
						password.setText(pref.getString(PREF_PASSWORD, ""));

						// Autologin runs only on the first resume with autologin checked; for a
						// notification launch, checkNotification below decides whether to log in.
						if (isInitial && autologin.isChecked()) {
							if (isNotification) {
							} else {
								isInitial = false;
								login();
							}
						}
					}
				}
			} else {
				username.setHint(com.syvavio.android.ha.R.string.username);
				password.setHint(com.syvavio.android.ha.R.string.password);
				autologin.setChecked(false);
			}
		}

		// A false flag means a message is pending; the flag is set back to true before showing it,
		// so the dialog appears once.
		if (!GoogleOpenId.isAccountMatch) {
			GoogleOpenId.isAccountMatch = true;
			DialogManagement dialog = new DialogManagement(this, getString(R.string.notice),
					getString(R.string.accountNotMatch), getString(R.string.ok), null);
			dialog.showDialog();
		}
		if (!GoogleOpenId.isGetSatAccount) {
			GoogleOpenId.isGetSatAccount = true;
			DialogManagement dialog = new DialogManagement(this, getString(R.string.message),
					getString(R.string.googleLoginFail), getString(R.string.ok), null);
			dialog.showDialog();

		}

		checkNotification();

		// Cleared here so later resumes do not start another autologin unless an extra sets it
		// again.
		isInitial = false;

		if (notificationType.equals("jpush")) {
			JPushInterface.onResume(this);
		}
	}

	/**
	 * Handles a launch from a notification. With no "openid" extra, a saved user that differs from
	 * the notification's user gives an account-mismatch notice; for example, saved "u1" and extra
	 * "u2" show the notice. If the user matches but credentials are missing or remember is off,
	 * the event message is shown with %DEVICE_NAME replaced. Otherwise the uid and cmd are kept
	 * and login starts. A non-empty "openid" passes all extras to GoogleOpenId instead.
	 */
	private void checkNotification() {
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null && isNotification) {
			SharedPreferences pref = SVA200Activity.this.getSharedPreferences(SVA200Activity.PREFS_NAME, MODE_PRIVATE);
			String user = pref.getString(SVA200Activity.PREF_USERNAME, "");
			String password = pref.getString(SVA200Activity.PREF_PASSWORD, "");

			String notificationMail = bundle.getString("openid");
			String notificationUser = bundle.getString("user");
			if (notificationMail == null)
				notificationMail = "";
			if (notificationUser == null)
				notificationUser = "";
			if (notificationMail.equals("")) {
				if (!user.equals("") && !notificationUser.equals(user)) {
					DialogManagement dialog = new DialogManagement(this, getString(R.string.notice),
							getString(R.string.accountNotMatch), getString(R.string.ok), null);
					dialog.showDialog();
				} else {
					if (user.equals("") || password.equals("") || remember.isChecked() == false) {
						DialogManagement dialog = new DialogManagement(this, getString(R.string.notice),
								getString(R.string.eventFromMessage).replace("%DEVICE_NAME",
										bundle.getString("deviceName")), getString(R.string.ok), null);
						dialog.showDialog();
					} else {
						notificationUid = bundle.getString("deviceUid");
						notificationCmd = bundle.getString("cmd");
						Log.d("SVA200Activity Notification",
								"isNotification=" + isNotification + ", deviceUid=" + notificationUid);

						login();
					}
				}
			} else {
				Intent intent = new Intent(this, GoogleOpenId.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			// getExtras returns a copy, so the cleared values take effect only through putExtras;
			// this stops a later resume from handling the same notification again.
			bundle.putBoolean("isNotification", false);
			bundle.putString("deviceUid", null);
			bundle.putString("openid", null);
			bundle.putString("user", null);
			bundle.putString("cmd", null);
			this.getIntent().putExtras(bundle);

		}
	}

	/**
	 * Non-cancelable prompt: OK opens IpCamWifiSetting, and Cancel closes the dialog with no
	 * further action.
	 */
	private void askIpCamWifiSetting() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Oem_dialog);
		builder.setTitle(R.string.message);
		builder.setMessage(R.string.askSelectWifi);
		builder.setCancelable(false); // ban back key
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(SVA200Activity.this, IpCamWifiSetting.class);
				startActivity(intent);

			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		builder.create().show();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("onPause", "onPause");
		// Saved on every pause, so the checkbox state survives leaving the screen.
		writeUserData();

		if (notificationType.equals("jpush")) {
			JPushInterface.onPause(this);
		}
	}

	/**
	 * For a SAT login with remember checked, the current name, password and both flags are saved;
	 * with remember unchecked, all four are cleared. For any other loginType, including null, only
	 * the false checkbox values are written and the stored credentials stay as they are.
	 */
	private void writeUserData() {
		if (loginType != null && loginType.equals(satLogin)) {
			if (remember.isChecked()) {
				name = username.getText().toString();
				pw = password.getText().toString();
				getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(PREF_USERNAME, name)
						.putString(PREF_PASSWORD, pw).putBoolean(PREF_REMEMBER, remember.isChecked())
						.putBoolean(PREF_AUTOLOGIN, autologin.isChecked()).commit();
			} else {
				getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(PREF_USERNAME, "")
						.putString(PREF_PASSWORD, "").putBoolean(PREF_REMEMBER, false)
						.putBoolean(PREF_AUTOLOGIN, false).commit();
			}
		} else {
			if (!remember.isChecked()) {
				getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putBoolean(PREF_REMEMBER, false).commit();
			}

			if (!autologin.isChecked()) {
				getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putBoolean(PREF_AUTOLOGIN, false).commit();
			}
		}
	}

	/**
	 * Empty fields show a blocking dialog. Otherwise haLoginFail is cleared so a failure from an
	 * earlier attempt is not reported, and both logins are started without waiting for either.
	 */
	private void login() {
		if (!checkUserPwd()) {
			LogManager.addLog("invalid user name or password");

			DialogManagement dialog;
			dialog = new DialogManagement(this, getString(R.string.message), getString(R.string.confirmAccount),
					getString(R.string.ok), null);
			dialog.setCancelable(false);
			dialog.showDialog();
		} else {
			haLoginFail = false;
			new loginSATTask().execute();

			smartHomeLogin();
		}
	}

	/**
	 * Also clears svaLoginSuccess, so the next attempt needs a new SAT success.
	 */
	private void showHaLoginFail() {
		loginDialog.dismiss();
		svaLoginSuccess = false;
		haLoginFail = false;

		DialogManagement dialog = new DialogManagement(this, getString(R.string.message), getString(R.string.connectFail),
				getString(R.string.ok), null);
		dialog.setCancelable(false);
		dialog.showDialog();
	}

	/**
	 * Trims both fields into tempName and tempPw; input made only of spaces counts as empty and
	 * fails the check.
	 */
	private boolean checkUserPwd() {

		tempName = username.getText().toString().trim();
		tempPw = password.getText().toString().trim();

		if ((tempName == null) || tempName.equals("") || (tempPw == null) || tempPw.equals("")) {
			return false;
		}

		return true;
	}

	/**
	 * Starts GcmIntentService, then sets the context on ConfigLoader, StorageCenter and
	 * ServiceLoader before loading services; the order matters because the loaders are given the
	 * context before use. A ConfigLoaderException is ignored. The default User then logs in with
	 * SatLogin using the trimmed credentials, and the result arrives in loginListener.
	 */
	private void smartHomeLogin() {

		Context context = getApplicationContext();

		Intent gcmIntentService = new Intent(getApplicationContext(), GcmIntentService.class);
		getApplicationContext().startService(gcmIntentService);

		// 初始化配置装载器(Config Loader)
		ConfigLoader.setContext(context);
		try {
			ConfigLoader.getInstance();
		} catch (ConfigLoader.ConfigLoaderException e) {
		}

		// 初始化存储中心(Storage Center)
		StorageCenter.setContext(context);

		// 初始化服务装载器(Service Loader)
		ServiceLoader.setContext(context);
		// 装载服务(从配置装载器获取已配置的服务并显式装载即可)
		ServiceLoader.getInstance().load();

		// 开始登录(用户名密码登录)

		final User user = User.getDefaultUser();

		user.load(this); // this context

		final LoginMethod loginMethod = new SatLogin(tempName, tempPw);

		user.setLoginMethod(loginMethod);
		user.setOnLoginListener(loginListener);

		user.login();
	}

	/**
	 * Returns the MD5 digest as lowercase hex with two digits per byte, so 16 bytes give 32
	 * characters; a byte 0x0A gives "a", which is padded to "0a". Bytes come from the platform
	 * default charset, and an empty string is returned if MD5 is unavailable.
	 */
	public static final String md5(final String s) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Posts to the UI thread because loginListener may call this from another thread; the
	 * notification extras are attached only when the screen was opened from a notification.
	 */
	private void gotoSelectAppActivity() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				Intent intent = new Intent();
				intent.setClass(SVA200Activity.this, AppSelectActivity.class);

				if (isNotification) {
					Bundle bundle = new Bundle();
					bundle.putBoolean("isNotification", isNotification);
					bundle.putString("deviceUid", notificationUid);
					bundle.putString("cmd", notificationCmd);

					intent.putExtras(bundle);
				}
				startActivity(intent);
			}
		});
		return;
	}

	/**
	 * Returns null when loginType is null or matches neither login constant; getPassword follows
	 * the same rule.
	 */
	public static String getUserName() {
		String userName = null;
		if (loginType != null) {
			if (loginType.equals(satLogin)) {
				userName = SVA200Activity.userName;
			} else if (loginType.equals(googleLogin)) {
				userName = GoogleOpenId.account;
			}
		}
		return userName;
	}

	public static String getPassword() {
		String password = null;
		if (loginType != null) {
			if (loginType.equals(satLogin)) {
				password = SVA200Activity.pwd;
			} else if (loginType.equals(googleLogin)) {
				password = GoogleOpenId.password;
			}
		}
		return password;
	}

	/**
	 * Sends one GET to the server's backstage_login_with_hash.php and ignores the response. Over
	 * HTTPS the password goes in the query as is. Over HTTP a timestamp in seconds is sent as key
	 * with hash = md5(user + ts + pwd); for user "u", ts "1000" and pwd "p", the hash is
	 * md5("u1000p"). Exceptions are printed and the thread ends.
	 */
	private class RegisterSatWorker extends Thread {

		public RegisterSatWorker() {

		}

		public void run() {
			try {
				HttpGet httpGet;
				DefaultHttpClient httpClient;

				if (httpsEnable) {
					httpClient = MySSLSocketFactory.createMyHttpClient();
					httpGet = new HttpGet("https://" + satAddr + "/backstage_login_with_hash.php?user=" + userName
							+ "&pwd=" + pwd + "&platform=Android&oem_id=" + oemId);
				} else {
					httpClient = new DefaultHttpClient();

					Long tsLong = System.currentTimeMillis() / 1000;
					String ts = tsLong.toString();
					String md5 = md5(userName + ts + pwd);

					httpGet = new HttpGet("http://" + satAddr + "/backstage_login_with_hash.php?user=" + userName
							+ "&key=" + ts + "&hash=" + md5 + "&platform=Android&oem_id=" + oemId);
				}

				httpClient.execute(httpGet);
			} catch (IllegalArgumentException e1) {
				e1.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		};
	}

	/**
	 * The SAT half of a login: onPreExecute runs on the UI thread, doInBackground on a worker, and
	 * onPostExecute on the UI thread again.
	 */
	class loginSATTask extends AsyncTask<Void, Void, Void> {
		GetDeviceList.RequestResult result;

		protected void onPreExecute() {

			if (isLogin == false) {
				isLogin = true;

				// The fields are trimmed in place so doInBackground reads the same values that
				// checkUserPwd validated.
				username.setText(username.getText().toString().trim());
				password.setText(password.getText().toString().trim());

				loginDialog = new ProgressDialog(SVA200Activity.this, R.style.Oem_dialog);

				loginDialog.setTitle(getString(R.string.loginSat).replace("$APP_NAME",
						getString(com.syvavio.android.R.string.app_name)));
				loginDialog.setMessage(getString(R.string.wait));
				loginDialog.setIndeterminate(true);
				loginDialog.setCancelable(false);
				loginDialog.show();
			}
		}

		protected Void doInBackground(Void... unused) {

			// When CheckInternet.checkHttp fails, nothing is requested and result stays null,
			// which onPostExecute reports as a connection failure.
			if (CheckInternet.checkHttp()) {
				name = username.getText().toString();
				pw = password.getText().toString();

				userName = name;
				pwd = pw;

				// The native tunnel library is loaded before GetDeviceList runs.
				System.loadLibrary("p2pTunnel-jni");
				WifiManager wifiMan;
				wifiMan = (WifiManager) getSystemService(Context.WIFI_SERVICE);

				GetDeviceList task = new GetDeviceList(SVA200Activity.this, userName, pwd, wifiMan, true, satLogin);
				result = task.login();
			}

			return null;
		}

		protected void onPostExecute(Void unused) {

			// Success is judged by a non-empty device list, which clearLoginData emptied at
			// resume; the RequestResult is consulted only to tell a credential error from other
			// failures.
			if (DeviceListStructure.deviceList.size() > 0) {
				LogManager.addLog("login successfully");
				new RegisterSatWorker().start();

				SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				// Push registration runs unless the "notification" preference was saved as false.
				boolean enabled = pref.getBoolean("notification", true);
				if (enabled) {
					new NotificationRegister(SVA200Activity.this).register();
				}
				svaLoginSuccess = true;
				// If smart home already succeeded, the dialog closes and navigation starts; an
				// earlier smart home failure is shown instead; otherwise loginListener finishes
				// the pair.
				if (haLoginSuccess && svaLoginSuccess) {
					if (SVA200Activity.this.loginDialog != null) {
						SVA200Activity.this.loginDialog.dismiss();
					}
					gotoSelectAppActivity();
					svaLoginSuccess = false;
				} else if (haLoginFail) {
					showHaLoginFail();
				} else {
					Log.e("sva", "sva login success, waiting for ha...");
				}
			} else if (result != null && result.equals(GetDeviceList.RequestResult.USER_PWD_ERROR)) {
				SVA200Activity.this.loginDialog.dismiss();

				LogManager.addLog("login failed, user or password error.");

				AlertDialog.Builder builder = new AlertDialog.Builder(SVA200Activity.this, R.style.Oem_dialog);
				builder.setTitle(getString(R.string.message));
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setMessage(getString(R.string.loginFail));
				builder.setPositiveButton(getString(R.string.ok), null);
				builder.show();
			} else {
				SVA200Activity.this.loginDialog.dismiss();

				LogManager.addLog("login failed, maybe connection error.");

				DialogManagement dialog;
				dialog = new DialogManagement(SVA200Activity.this, getString(R.string.message),
						getString(R.string.connectFail), getString(R.string.ok), null);
				dialog.setCancelable(false);
				dialog.showDialog();
			}
			// Cleared on every path, so the next login shows a new dialog.
			isLogin = false;
		}
	}

}
