/*
 * Fills the static SVA200Activity.oemHost with the OEM server host. getOemHost starts a thread
 * that requests mobile_initialize.php on satAddr with oemId, parses the JSON reply and stores its
 * "host" field. On any failure it falls back to satAddr. checkOemHost, when no host is set yet,
 * runs CheckOemHost, which polls for the value and then falls back to satAddr. Meanwhile the
 * calling thread sleeps in one-second steps until the task sets ret.
 */
package com.almevio.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.jaltavel.sva201.SVA200Activity;
import com.jaltanix.vha.R;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class OemHost {
	
	public void getOemHost() {
		new GetOemHost().start();
	}
	
	/**
	 * Returns false at once when a host is already set. Otherwise it blocks the calling thread
	 * until the task finishes and returns true.
	 */
	public boolean checkOemHost(Activity activity) {
		boolean bResult = false;
		
		if (checkOemHostValid() == false) {
			CheckOemHost task = new CheckOemHost(activity, bResult);
			task.execute();
			
			// This loop ends only when the background task writes true to ret.
			while (task.ret != true) {
	    		try {
	    			Thread.sleep(1000);
	    		} catch (InterruptedException e) {
	    			e.printStackTrace();
	    		}
				
			}
			bResult = task.ret;
		}
		
		return bResult;
	}
	
	class CheckOemHost extends AsyncTask<Void, Void, Void> {
		
		Activity activity;
		/**
		 * Volatile because the background thread writes it while the caller's polling loop reads
		 * it.
		 */
		volatile Boolean ret;
		
		ProgressDialog loadingDialog;
		
		public CheckOemHost(Activity activity, boolean ret) {
			this.activity = activity;
			this.ret = ret;
		}
					
		@Override
		protected void onPreExecute() {
			loadingDialog = new ProgressDialog(activity, R.style.Oem_dialog);

			loadingDialog.setTitle(activity.getString(R.string.loading));
			loadingDialog.setMessage(activity.getString(R.string.wait));
			loadingDialog.setIndeterminate(true);
			loadingDialog.setCancelable(false);
			loadingDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			int count = 0;
			// after three tries fall back to the default server address
			while (ret != true) {
				ret = checkOemHostValid();
				
				// Passes 1 to 3 sleep one second each. On pass 4, if the host is still unset,
				// satAddr is used, so there are at most four checks and three sleeps.
				count++;
				
	    		try {
	    			if (count <= 3)
	    				Thread.sleep(1000);
	    			else {
	    				SVA200Activity.oemHost = SVA200Activity.satAddr;
	    				ret = true;
	    				
	    				break;
	    			}
	    		} catch (InterruptedException e) {
	    			e.printStackTrace();
	    		}
			}

			
			return null;
		}

		@Override
		protected void onPostExecute(final Void unused) {
			loadingDialog.dismiss();
			
		}

	}
	
	private class GetOemHost extends Thread {

		public GetOemHost() {
		}

		@Override
		public void run() {
			String ret = getOemHost();
			String oemHost = "";
			
			// A null or empty reply, or a reply with no usable host, leads to satAddr.
			if (ret != null && !ret.equals("")) {
				oemHost = getOemHost(ret);
				
				if (oemHost == null || oemHost.equals("")) {
					oemHost = SVA200Activity.satAddr;
				}
			}
			else
				oemHost = SVA200Activity.satAddr;

			SVA200Activity.oemHost = oemHost;
		}
		
		private String getOemHost() {
			String strSrc = null;
			
			try {
				DefaultHttpClient httpClient;
				HttpGet getRequest;
				
				// The scheme follows httpsEnable, and both timeouts are 3 s.
				if (SVA200Activity.httpsEnable == true) {
					httpClient = MySSLSocketFactory.createMyHttpClient();
					getRequest = new HttpGet("https://" + SVA200Activity.satAddr + "/mobile_initialize.php?oem_id=" + SVA200Activity.oemId);
				} else {
					httpClient = new DefaultHttpClient();
					getRequest = new HttpGet("http://" + SVA200Activity.satAddr + "/mobile_initialize.php?oem_id=" + SVA200Activity.oemId);
				}
				
				final HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
				HttpConnectionParams.setSoTimeout(httpParameters, 3000);
				httpClient.setParams(httpParameters);

				HttpResponse response = httpClient.execute(getRequest);

				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					strSrc = EntityUtils.toString(response.getEntity());
				} else
					return null;

			} catch (IllegalArgumentException e) {

				e.printStackTrace();
			} catch (ClientProtocolException e) {

				e.printStackTrace();
			} catch (IOException e) {

				e.printStackTrace();
			}

			return strSrc;
		}
		
		private String getOemHost(String ret) {
			String oemHost = null;

			try {
				JSONObject obj = new JSONObject(ret);
				
				// getString throws JSONException if the key is missing. The catch then returns
				// null, which triggers the satAddr fallback in run.
				String status = obj.getString("status");
				
				if (status != null && !status.equals("")) {
					oemHost = obj.getString("host");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return oemHost;
		}
	}
	
	/**
	 * Shared by both paths: a non-null, non-empty oemHost counts as resolved.
	 */
	public boolean checkOemHostValid() {
		return (SVA200Activity.oemHost != null && !SVA200Activity.oemHost.equals("")); 
	}
}
