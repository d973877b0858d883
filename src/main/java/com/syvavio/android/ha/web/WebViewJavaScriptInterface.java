/*
 * Bridge object that a page running in the app's WebView calls into. Each call is forwarded to the
 * owning WebViewActivity or turned into an Activity launch. The create factory picks the annotated
 * subclass on API 17 and later. The page's log calls and locale query are answered here directly.
 */
package com.syvavio.android.ha.web;

import android.content.Intent;
import android.os.Build;

import com.syvavio.android.ha.ui.setting.SettingsActivity;
import com.syvavio.android.ha.ui.wizard.AddCameraActivity;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebViewJavaScriptInterface {
	private static final Logger logger = LoggerFactory.getLogger(WebViewJavaScriptInterface.class);

	public static WebViewJavaScriptInterface create(WebViewActivity webViewActivity) {
		if (Build.VERSION.SDK_INT >= 17) {
			return new WebViewJavaScriptInterface17(webViewActivity);
		}

		return new WebViewJavaScriptInterface(webViewActivity);
	}

	/**
	 * Every bridge method runs against this activity, so the bridge must not outlive it.
	 */
	private WebViewActivity webViewActivity;

	public WebViewJavaScriptInterface(WebViewActivity webViewActivity) {
		this.webViewActivity = webViewActivity;
	}

	public void onBeforeNavigate(String url) {
		webViewActivity.onBeforeNavigate(url);
	}

	public void showError(String errorMsg) {
		webViewActivity.showErrorDialog(errorMsg);
	}

	public void openSetting() {
		Intent intent = new Intent(webViewActivity, SettingsActivity.class);
		// The activity gets the settings result back with this request code, while the add screen
		// below is started without a result.
		webViewActivity.startActivityForResult(intent, WebViewActivity.REQUEST_CODE_SETTINGS);
	}

	public void openAddGateway() {
		Intent intent = new Intent(webViewActivity, AddCameraActivity.class);
		webViewActivity.startActivity(intent);
	}

	public void fetchGatewayList() {
		webViewActivity.fetchGatewayList();
	}

	public void close() {
		webViewActivity.finish();
	}

	/**
	 * Writes a message from the page to the log.
	 * Level 1 is info, 2 is warn, 3 is error, anything else is debug.
	 */
	public void log(int level, String message) {
		switch (level) {
		case 1:
		    logger.info(message);
		    break;
		case 2:
			logger.warn(message);
		    break;
		case 3:
			logger.error(message);
		    break;
		default:
			logger.debug(message);
		}
	}

	/**
	 * Returns JSON text with one locale field, for example {"locale": "en_US"}. The locale's
	 * toString output is inserted without escaping.
	 */
	public String getInfo() {
		// locale string looks like zh_TW, en_US, ja_JP, ko_KR
		Locale locale = webViewActivity.getResources().getConfiguration().locale;
		String response = "" +
				"{" +
				"\"locale\": \"" + locale.toString() + "\"" +
				"}";
		return response;
	}
}
