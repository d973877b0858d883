/*
 * Runs the add-camera flow, which starts as a two-page wizard whose second page offers QR scanning
 * or manual entry. Manual entry is a form pushed on the back stack above the wizard. Either path
 * reports its binding result as a message to mainHandler, which shows a toast. On success it stops
 * the SAT services, logs in again from stored preferences and opens the web view in a cleared
 * task. currentState decides what launch() shows and what back() undoes, and is saved across
 * recreation as one boolean.
 */
package com.syvavio.android.ha.ui.wizard;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;
import com.syvavio.android.ha.R;
import com.syvavio.android.ha.UserPreferences;
import com.syvavio.android.ha.ui.LoadingView;
import com.syvavio.android.ha.web.WebViewActivity;
import com.syvavio.android.ui.UiUtils;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.code.ActivationCode;
import com.syvavio.sat.user.GoogleLogin;
import com.syvavio.sat.user.LoginMethod;
import com.syvavio.sat.user.SatLogin;
import com.syvavio.sat.user.User;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddCameraActivity extends FragmentActivity {
	private static final Logger logger = LoggerFactory
			.getLogger(AddCameraActivity.class);

	/**
	 * Message codes posted to mainHandler from worker threads, one for each binding outcome.
	 */
	private static final int MSG_BIND_CAMERA_SUCCESS = 1;
	private static final int MSG_BIND_CAMERA_FAIL = 0xf001;
	/**
	 * Bundle key holding whether manual entry was on screen when state was saved.
	 */
	private static final String KEY_MANUAL = "AddCameraActivity.Manual";

	/**
	 * Picks the fragment launch() shows and the tag it uses; back() moves it from manual entry
	 * back to the wizard.
	 */
	private State currentState;
	private LoadingView loadingView;

	/**
	 * The fragments keep their callbacks only through WeakReference, so these fields are what keep
	 * the callbacks alive for as long as the activity.
	 */
	private AddCameraFragmentStep2.Callback addCameraCallback = new AddCameraFragmentStep2.Callback() {

		@Override
		public void onScanButtonClick() {
			Intent intent = new Intent(AddCameraActivity.this,
					CaptureActivity.class);
			intent.setAction("com.google.zxing.client.android.SCAN");
			intent.putExtra("SCAN_MODE", "QR_CODE_MODE");

			// onActivityResult ignores the request code, so any OK result carrying SCAN_RESULT is
			// treated as a scanned code.
			startActivityForResult(intent, 0);
		}

		@Override
		public void onManualInputButtonClick() {
			currentState = State.STATE_MANUAL_ADD_CAMERA;
			launch();
		}

	};

	private ManualAddCameraFragment.Callback manualAddCameraCallback = new ManualAddCameraFragment.Callback() {

		@Override
		public void bindCameraSuccess() {
			mainHandler.sendEmptyMessage(MSG_BIND_CAMERA_SUCCESS);
		}

		@Override
		public void bindCameraFail() {
			mainHandler.sendEmptyMessage(MSG_BIND_CAMERA_FAIL);
		}

	};

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, which is
	 * the main thread. Worker-thread results therefore reach toasts and the loading view on the
	 * main thread.
	 */
	private Handler mainHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			String message = "";

			switch (msg.what) {
			case MSG_BIND_CAMERA_SUCCESS:
				logger.trace("Success to add camera");
				message = getResources().getString(
						R.string.add_device_success_toast_message);

				SatManager satManager = SatManager.getInstance();
				satManager.stopP2pService();
				satManager.destroySatService();

				// The loading view is shown before login() starts and is dismissed only in
				// onLoginListener.
				loadingView.show();

				login();

				break;

			case MSG_BIND_CAMERA_FAIL:
				logger.trace("Failed to add camera");
				message = getResources().getString(
						R.string.add_device_fail_toast_message);
				break;

			default:
				break;
			}

			Toast.makeText(AddCameraActivity.this, message, Toast.LENGTH_SHORT)
					.show();
		}

	};

	/**
	 * The web view opens whether or not login succeeded; a failure is only logged. NEW_TASK with
	 * CLEAR_TASK drops this activity and everything below it.
	 */
	private User.OnLoginListener onLoginListener = new User.OnLoginListener() {

		@Override
		public void onLogin(boolean result, String errMessage) {
			loadingView.dismiss();

			if (!result) {
				logger.debug("Login after delete gateways fail.");
			}

			Intent intent = new Intent(AddCameraActivity.this,
					WebViewActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Restored fragments would lack their callbacks and the wizard its pages, so none is
		// restored; launch() builds them again, manual entry too if it was shown.
		super.onCreate(null);

		setContentView(R.layout.activity_add_camera);

		currentState = State.STATE_WIZARD;
		loadingView = new LoadingView(this);

		launch();
		// The wizard is launched first and manual entry after it, so a restored manual form still
		// has the wizard beneath it on the back stack.
		if (savedInstanceState != null && savedInstanceState.getBoolean(KEY_MANUAL)) {
			addCameraCallback.onManualInputButtonClick();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(KEY_MANUAL, currentState == State.STATE_MANUAL_ADD_CAMERA);
	}

	@Override
	public void onBackPressed() {
		// back() returns false in every case, so the framework always handles the press. With
		// manual entry shown, this pops its back-stack entry and reveals the wizard; with only the
		// wizard shown, the activity finishes.
		boolean consumed = back();
		if (!consumed) {
			super.onBackPressed();
		}
	}

	private void launch() {
		FragmentManager fragmentManager = getSupportFragmentManager();

		// An existing fragment under this state's tag is reused; a new one is built only when the
		// lookup returns null.
		Fragment fragment = fragmentManager.findFragmentByTag(currentState.id);
		boolean addBackStack = true;

		switch (currentState) {
		case STATE_WIZARD:
			if (fragment == null) {
				List<Fragment> fragments = new ArrayList<Fragment>();
				fragments.add(AddCameraFragmentStep1.newFragment());
				fragments.add(AddCameraFragmentStep2
						.newFragment(addCameraCallback));
				fragment = WizardViewPagerFragment.newFragment(fragments);
			}

			// The wizard is the root screen, so showing it adds no back-stack entry.
			addBackStack = false;
			UiUtils.hideTopBar(this);
			break;

		case STATE_MANUAL_ADD_CAMERA:
			if (fragment == null) {
				fragment = ManualAddCameraFragment
						.newFragment(manualAddCameraCallback);
			}

			UiUtils.showTopBar(this);
			setTitle(R.string.add_camera);

			break;

		default:
			break;
		}

		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		// Tagging with the state id is what lets the findFragmentByTag lookup above find the
		// fragment later.
		fragmentTransaction.replace(R.id.fragmentHolder, fragment,
				currentState.id);
		if (addBackStack) {
			fragmentTransaction.addToBackStack(null);
		}
		fragmentTransaction.commit();
	}

	private boolean back() {
		boolean consumed = false;

		switch (currentState) {
		case STATE_MANUAL_ADD_CAMERA:
			// Only state and the top bar change here; the fragment swap itself comes from the
			// back-stack pop in super.onBackPressed.
			currentState = State.STATE_WIZARD;
			UiUtils.hideTopBar(this);
			break;

		default:
			break;
		}

		return consumed;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (resultCode == RESULT_OK) {
			final String code = intent.getStringExtra("SCAN_RESULT");

			// activate() runs on a new thread, and its boolean outcome comes back only as a
			// handler message.
			new Thread(new Runnable() {

				@Override
				public void run() {
					ActivationCode activationCode = new ActivationCode(code);
					boolean result = activationCode.activate();
					int what = result ? MSG_BIND_CAMERA_SUCCESS
							: MSG_BIND_CAMERA_FAIL;
					mainHandler.sendEmptyMessage(what);
				}

			}).start();
		} else if (resultCode == RESULT_CANCELED) {
			logger.warn("Scan canceled");
		}
	}

	/**
	 * Rebuilds the login from stored preferences. A stored "google" login type selects
	 * GoogleLogin; anything else, including no value, uses user name and password.
	 */
	private void login() {
		User user = User.getDefaultUser();
		user.load(this);

		UserPreferences userPreferences = UserPreferences.getDefault();
		String username = (String) userPreferences
				.get(UserPreferences.Key.USERNAME);
		String password = (String) userPreferences
				.get(UserPreferences.Key.PASSWORD);

		LoginMethod loginMethod = null;
		if (isGoogleLogin()) {
			loginMethod = new GoogleLogin(this);
		} else {
			loginMethod = new SatLogin(username, password);
		}

		user.setLoginMethod(loginMethod);
		user.setOnLoginListener(onLoginListener);
		user.login();
	}

	private boolean isGoogleLogin() {
		UserPreferences userPreferences = UserPreferences.getDefault();
		String loginType = (String) userPreferences
				.get(UserPreferences.Key.LOGIN_TYPE);
		boolean isGoogleLogin = false;
		// A missing login type yields false, so that case falls back to user name and password
		// login.
		if (loginType != null && loginType.equals(UserPreferences.LOGIN_TYPE_GOOGLE)) {
			isGoogleLogin = true;
		}

		return isGoogleLogin;
	}

	private enum State {
		/**
		 * Each id doubles as the fragment tag for its state.
		 */
		STATE_WIZARD("State.Wizard"), STATE_MANUAL_ADD_CAMERA("State.ManualAddCamera");

		private final String id;

		private State(String id) {
			this.id = id;
		}

	}

}
