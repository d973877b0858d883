package com.almevio.webView;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

/**
 * Bound to a WebView as a JavaScript interface: the page hands its HTML to googleDriveAuth,
 * which broadcasts the result of the Google authorization once the HTML shows a success or a
 * failure marker.
 */
public class GetWebHtml {
	public static final String BROADCAST_ACTION = "org.videolan.vlc.android.googleAuthReceiver.BROADCAST_ACTION";

	private Activity activity;
	private String successMarker;
	private String failMarker;

	public GetWebHtml(Activity activity, String successMarker, String failMarker) {
		this.activity = activity;
		this.successMarker = successMarker;
		this.failMarker = failMarker;
	}

	@JavascriptInterface
	public void googleDriveAuth(String html) {
		if (html == null)
			return;
		if (html.contains(successMarker))
			broadcast(true);
		else if (html.contains(failMarker))
			broadcast(false);
	}

	private void broadcast(boolean isSuccess) {
		Intent intent = new Intent(BROADCAST_ACTION);
		intent.putExtra("isSuccess", isSuccess);
		activity.sendBroadcast(intent);
	}
}
