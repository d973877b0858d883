package com.syvavio.android.ha.web;

import android.support.v4.app.FragmentActivity;

/**
 * Hosts the home automation web UI and its JavaScript bridge (WebViewJavaScriptInterface); the
 * page gets the gateway list and status changes through WebViewMessageBuilder.
 * Placeholder: the screen is not written yet.
 */
public class WebViewActivity extends FragmentActivity {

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

	/**
	 * Called by the page before it leaves url.
	 */
	public void onBeforeNavigate(String url) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void showErrorDialog(String errorMessage) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * Reloads the gateway list and sends it to the page.
	 */
	public void fetchGatewayList() {
		throw new UnsupportedOperationException("not written yet");
	}
}
