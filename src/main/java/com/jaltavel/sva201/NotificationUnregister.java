/*
 * Tells the server at SVA200Activity.satAddr to drop a device's push registration by sending a GET
 * to push_notify/reg.php on a background thread. It then stops JPush when the app's notification
 * type is jpush. Constructing the object starts this work, and the reply is only logged.
 */
package com.jaltavel.sva201;

import android.util.Log;

import com.almevio.common.HttpQuery;
import com.almevio.common.LogManager;
import com.almevio.common.MySSLSocketFactory;
import com.almevio.jpush.JpushUtil;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class NotificationUnregister {

	/**
	 * The constructor starts the thread and returns at once, so the log line may be written while
	 * the request is still running.
	 */
	public NotificationUnregister(String did) {
		new SendUnregister(did).start();
		LogManager.addLog("C2dmUnregister, id: " + did);
	}

	private void unregister(String did) {
		String retSrc = null;
		String requestUrl;
		HttpClient httpClient;
		// The two branches differ only in scheme and client. The did and the user name are
		// URL-encoded, while the domain is appended unencoded.
		if (SVA200Activity.httpsEnable) {
			requestUrl = "https://" + SVA200Activity.satAddr + "/push_notify/reg.php?did=" + HttpQuery.urlEncode(did) + "&username=" + HttpQuery.urlEncode(SVA200Activity.getUserName()) + "&domain=" + SVA200Activity.appDomain + "&device_os=android&unreg=haha";
			httpClient = MySSLSocketFactory.createMyHttpClient();
		} else {
			requestUrl = "http://" + SVA200Activity.satAddr + "/push_notify/reg.php?did=" + HttpQuery.urlEncode(did) + "&username=" + HttpQuery.urlEncode(SVA200Activity.getUserName()) + "&domain=" + SVA200Activity.appDomain + "&device_os=android&unreg=haha";
			httpClient = new DefaultHttpClient();
		}

		HttpGet get = new HttpGet(requestUrl);
		try {
			HttpResponse response = httpClient.execute(get);
			retSrc = EntityUtils.toString(response.getEntity());
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// retSrc stays null when the request throws, and the log then shows null.
		Log.d("unregister", retSrc + "");
	}

	private class SendUnregister extends Thread {
		private String did;

		public SendUnregister(String did) {
			this.did = did;
		}

		public void run() {
			unregister(did);
			if (SVA200Activity.notificationType.equals("jpush")) {
				JpushUtil.stopPush();
			}
		}
	}
}
