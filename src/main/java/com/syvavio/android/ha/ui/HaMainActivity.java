package com.syvavio.android.ha.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.syvavio.android.ha.ConfigLoader;
import com.syvavio.android.ha.R;
import com.syvavio.android.ha.ServiceLoader;
import com.syvavio.android.ha.StorageCenter;
import com.syvavio.android.ha.UserPreferences;
import com.syvavio.android.ha.web.WebViewActivity;
import com.syvavio.sat.user.GoogleLogin;
import com.syvavio.sat.user.LoginMethod;
import com.syvavio.sat.user.User;

/**
 * Entry of the home automation app: the cover logs in again with the stored account, else the
 * login screen; account creation and password recovery; then the web UI. Extras, handed on to
 * WebViewActivity: "MainActivity.Args.Uid" (open the events of a device),
 * "NavigationActivity.Args.FirmwareUpdate.Uid" (a firmware update). "MainActivity.Args.Logout"
 * opens the login screen instead of the cover.
 */
public class HaMainActivity extends FragmentActivity {
	private static final String ARG_LOGOUT = "MainActivity.Args.Logout";

	/**
	 * The fragments hold their callbacks weakly; these fields keep them alive. Login results
	 * arrive on the login thread.
	 */
	private CoverFragment.Callback coverCallback = new CoverFragment.Callback() {
		@Override
		public void onLogin(boolean success) {
			runOnUiThread(success ? openWebView : showLogin);
		}
	};

	private LoginFragment.Callback loginCallback = new LoginFragment.Callback() {
		@Override
		public void onLogin(boolean success) {
			if (success) {
				runOnUiThread(openWebView);
			}
		}

		@Override
		public void onCreateAccountButtonClick() {
			show(CreateAccountFragment.newFragment(createAccountCallback), true);
		}

		@Override
		public void onForgetPasswordButtonClick() {
			show(new ForgetPasswordFragment(), true);
		}
	};

	private CreateAccountFragment.Callback createAccountCallback = new CreateAccountFragment.Callback() {
		@Override
		public void onCreateAccountSuccess(final String username) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loginFragment.setNewUsername(username);
					getSupportFragmentManager().popBackStack();
				}
			});
		}
	};

	private LoginFragment loginFragment = LoginFragment.newFragment(loginCallback);

	private Runnable showLogin = new Runnable() {
		@Override
		public void run() {
			show(loginFragment, false);
		}
	};

	private Runnable openWebView = new Runnable() {
		@Override
		public void run() {
			Intent intent = new Intent(HaMainActivity.this, WebViewActivity.class);
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				intent.putExtras(extras);
			}
			startActivity(intent);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_ha);

		Context context = getApplicationContext();
		ConfigLoader.setContext(context);
		StorageCenter.setContext(context);
		ServiceLoader.setContext(context);
		ServiceLoader.getInstance().load();

		// The cover logs in with the stored user name and password, so both must be there.
		boolean hasAccount = User.getDefaultUser().load(this)
				&& UserPreferences.getDefault().get(UserPreferences.Key.PASSWORD) != null;
		boolean logout = getIntent().getBooleanExtra(ARG_LOGOUT, false);
		if (hasAccount && !logout) {
			show(CoverFragment.newFragment(coverCallback), false);
		} else {
			showLogin.run();
		}
	}

	/**
	 * Google sign-in's account picker (1000) and recovery screens (1001, 1002) report here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LoginMethod loginMethod = User.getDefaultUser().getLoginMethod();
		if (requestCode >= 1000 && requestCode <= 1002 && loginMethod instanceof GoogleLogin) {
			((GoogleLogin) loginMethod).passGoogleLoginResult(requestCode, resultCode, data);
		}
	}

	private void show(Fragment fragment, boolean addToBackStack) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.fragmentHolder, fragment);
		if (addToBackStack) {
			transaction.addToBackStack(null);
		}
		transaction.commit();
	}
}
