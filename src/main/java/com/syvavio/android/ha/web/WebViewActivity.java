package com.syvavio.android.ha.web;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvavio.android.ha.R;
import com.syvavio.android.ha.ui.LoadingView;
import com.syvavio.android.ha.ui.NoticeDialogFragment;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.SatService;
import com.syvavio.sat.user.Logout;
import com.syvavio.sat.user.User;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hosts the home automation web UI, the page web/index.html of the assets, and its JavaScript
 * bridge (WebViewJavaScriptInterface, named "bridge" on the page); the page gets the gateway list
 * and status changes through WebViewMessageBuilder. Calls from the page arrive on the bridge's
 * own thread.
 */
public class WebViewActivity extends FragmentActivity implements GetDeviceListAsyncTask.Callback {
	private static final Logger logger = LoggerFactory.getLogger(WebViewActivity.class);
	private static final String PAGE_URL = "file:///android_asset/web/index.html";
	private static final String JAVASCRIPT_INTERFACE_NAME = "bridge";
	private static final String SAT_SERVICE_PURPOSE_WEB = "WBGW";
	/** WebViewJavaScriptInterface.openSetting's request, and AccountFragment's logout result. */
	static final int REQUEST_CODE_SETTINGS = 5566;
	private static final int RESULT_CODE_LOGOUT = 55688;

	/**
	 * A gateway's state as sent to the page, with the numbers of the gateway list.
	 */
	public static enum DeviceStatus {
		offline(0), online(1), p2p_connected(2);

		private final int value;

		private DeviceStatus(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	private WebView webView;
	private View errorHintView;
	private LoadingView loadingView;
	private WebViewMessageBuilder messageBuilder = new WebViewMessageBuilder();
	/**
	 * The gateways the page holds, by uid, with the status it was told; null until it asks for
	 * the list.
	 */
	private Map<String, SatService> pageGateways;
	private Map<String, DeviceStatus> pageStatuses = new LinkedHashMap<String, DeviceStatus>();

	private NoticeDialogFragment.OnDialogListener errorDialogOkListener = new NoticeDialogFragment.OnDialogListener() {
		@Override
		public void onClick() {
		}
	};

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);

		errorHintView = getLayoutInflater().inflate(R.layout.view_error_hint, null);
		errorHintView.setVisibility(View.GONE);
		addContentView(errorHintView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		loadingView = new LoadingView(this);

		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(WebViewJavaScriptInterface.create(this), JAVASCRIPT_INTERFACE_NAME);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				errorHintView.setVisibility(View.GONE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				loadingView.dismiss();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				logger.warn("Loading {} failed: {}", failingUrl, description);
				errorHintView.setVisibility(View.VISIBLE);
			}
		});
		webView.loadUrl(PAGE_URL);
	}

	/**
	 * Called by the page before it leaves url; the loading view shows until the next page is in.
	 */
	public void onBeforeNavigate(String url) {
		logger.debug("Navigate from {}", url);
		loadingView.show();
	}

	public void showErrorDialog(final String errorMessage) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				NoticeDialogFragment.newFragment(errorMessage, errorDialogOkListener, null)
						.show(getSupportFragmentManager(), "WebViewActivity.ErrorDialog");
			}
		});
	}

	/**
	 * Reloads the gateway list and sends it to the page.
	 */
	public void fetchGatewayList() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pageGateways = null;
				new GetDeviceListAsyncTask(WebViewActivity.this).execute();
			}
		});
	}

	/**
	 * The first list goes to the page whole; later loads send only what changed since.
	 */
	@Override
	public void onGetListSuccess() {
		Map<String, SatService> gateways = new LinkedHashMap<String, SatService>();
		SatManager satManager = SatManager.getInstance();
		for (String uid : satManager.getAllUids()) {
			SatService service = satManager.getSatDevice(uid).getSatService(SAT_SERVICE_PURPOSE_WEB);
			if (service != null) {
				gateways.put(uid, service);
			}
		}

		if (pageGateways == null) {
			webView.loadUrl(messageBuilder.composeReceivedDeviceList(new ArrayList<SatService>(gateways.values())));
		} else {
			for (String uid : pageGateways.keySet()) {
				if (!gateways.containsKey(uid)) {
					webView.loadUrl(messageBuilder.composeDeletedDevice(pageGateways.get(uid)));
				}
			}
			for (SatService service : gateways.values()) {
				DeviceStatus status = getStatus(service);
				DeviceStatus pageStatus = pageStatuses.get(service.satDevice.uid);
				if (pageStatus == null) {
					webView.loadUrl(messageBuilder.composeAddedDevice(service));
				} else if (pageStatus != status) {
					webView.loadUrl(messageBuilder.composeDeviceP2pStatusChange(service, status));
				}
			}
		}

		pageGateways = gateways;
		pageStatuses.clear();
		for (SatService service : gateways.values()) {
			pageStatuses.put(service.satDevice.uid, getStatus(service));
		}
	}

	@Override
	public void onGetListFail() {
		webView.loadUrl(messageBuilder.composeGetDeviceListTimeout());
	}

	private static DeviceStatus getStatus(SatService service) {
		if (service.isConnected()) {
			return DeviceStatus.p2p_connected;
		}
		return service.satDevice.isOnline() ? DeviceStatus.online : DeviceStatus.offline;
	}

	/**
	 * Back from the settings: a logout from the account screen ends the session and goes back to
	 * the login screen, through the caller ("vha.logout") or, with none, HaMainActivity; otherwise
	 * the page hears of gateways added, removed or changed meanwhile.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_CODE_SETTINGS) {
			return;
		}
		if (resultCode == RESULT_CODE_LOGOUT && data != null
				&& data.getBooleanExtra("logout.from.account.fragment", false)) {
			User.getDefaultUser().logout();
			Intent result = new Intent();
			result.putExtra("vha.logout", true);
			setResult(RESULT_OK, result);
			if (getCallingActivity() == null) {
				Logout.start(this);
			}
			finish();
		} else {
			new GetDeviceListAsyncTask(this).execute();
		}
	}
}
