/*
 * Runs the Google authorization in a WebView. It loads an auto-login page on the OEM host, signed
 * with an MD5 of user name, timestamp and password. After each page load it hands the page HTML to
 * GetWebHtml.googleDriveAuth, either through a JavaScript interface or, on releases containing
 * "2.3", by navigating to a special URL that shouldOverrideUrlLoading intercepts.
 * GoogleAuthReceiver listens for a broadcast action: a logout action tears down the WebView, and
 * anything else shows a success or failure dialog. A Loading task shows a progress dialog while
 * isLoading is true. isLogout (-1 none, 0 requested, 1 done) lets the logout run only once, after
 * loading stops.
 */
package com.almevio.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jaltavel.sva201.SVA200Activity;
import com.jaltanix.vha.R;
import com.almevio.common.HttpQuery;
import com.almevio.common.Logout2root;
import com.almevio.common.OemHost;
import com.almevio.deviceList.DeviceListStructure;
import com.almevio.openId.GoogleOpenId;
import com.almevio.webView.GetWebHtml;

import java.util.Locale;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class GoogleSetting extends Activity {
	private static final String TAG = "GoogleSetting";
	
	//set true if javascript interface is broken
	private static boolean javascriptInterfaceBroken = false;
    
	/**
	 * Set true when a Loading task is started in onPageStarted, and cleared by onPageFinished or
	 * by a logout. The compareAndSet keeps a second task from starting while one is polling.
	 */
	private AtomicBoolean isLoading = new AtomicBoolean(false);
	/**
	 * Moves only -1 to 0 (logout broadcast) and then 0 to 1 (Loading finished), each through
	 * compareAndSet.
	 */
	private AtomicInteger isLogout = new AtomicInteger(-1);
    private GoogleAuthReceiver googleAuthReceiver;
    WebView webView;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before openWeb, which builds the URL from SVA200Activity.oemHost.
		new OemHost().checkOemHost(GoogleSetting.this);
		// Registered here and unregistered in onDestroy, so the two calls are paired over the
		// activity's life.
		registerMessage();
		openWeb();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(googleAuthReceiver);
		super.onDestroy();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	public void openWeb(){
		//check if we've got a version of andr OS which has to have this bug workarounded
        try {
            // Any exception from the check is swallowed, which leaves the flag false and the
            // JavaScript interface in use.
            if(Build.VERSION.RELEASE.contains("2.3"))
            	javascriptInterfaceBroken=true;
        }
        catch (Exception e) {}
        
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.getSettings().setSupportMultipleWindows(false);
        CookieSyncManager.createInstance(GoogleSetting.this);
        setContentView(webView);
        
        // The same instance serves both paths: it is called by the page through the interface, or
        // directly from shouldOverrideUrlLoading.
        final GetWebHtml classBeBindedToJS =
        		new GetWebHtml(GoogleSetting.this, "window.close()", "\"status\":\"fail\"");
        if (! javascriptInterfaceBroken)
            webView.addJavascriptInterface(classBeBindedToJS, "androidGoogleAuth");

        webView.setWebViewClient(new WebViewClient(){
        	@Override
        	public void onPageFinished(WebView view, String url){
        		isLoading.set(false);
        		// A denied consent shows the failure dialog and skips HTML extraction for that
        		// page.
        		if(url.contains("error=access_denied")){
        			showAuthFinishDialog(false);
        			return;
        		}
        		
        		//use the JavascriptInterface directly unless it is broken
        		if (! javascriptInterfaceBroken)
        			view.loadUrl("javascript:window.androidGoogleAuth.googleDriveAuth(document.getElementsByTagName('html')[0].innerHTML);");
        		else if(GoogleOpenId.email == null && url.toLowerCase(Locale.US).contains("logout")){}
        		else {
        			String handleGingerbreadStupidity = "javascript: var html = document.getElementsByTagName('html')[0].innerHTML;javascript:window.location='http://androidGoogleAuth:googleDriveAuth:;' + html;";
        			view.loadUrl(handleGingerbreadStupidity);
        		}
        	}
        	
        	@Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	            // calling javascript function here to make em both phones work in same way
	            boolean handled = false;
	                 
	            if( javascriptInterfaceBroken && url.contains("androidGoogleAuth")){
	                // With ":" as the delimiter, the tokens are "http", "//androidGoogleAuth" and
	                // then the function name. The HTML is whatever follows the first ":;", or
	                // empty if there is none.
	                StringTokenizer st = new StringTokenizer(url, ":");                    
	                st.nextToken();//http
	                st.nextToken();//androidGoogleAuth
	                String function = st.nextToken();//function name
	                String[] temp = url.split(":;");
	                String html = "";
	                if(temp.length > 1){
	                	html = temp[1];
	                }
	                if (function.equals("googleDriveAuth")) {
	                	classBeBindedToJS.googleDriveAuth(html);
	                }
	                // Returning true stops the WebView from loading the fake URL. Every other URL
	                // loads normally.
	                handled = true;
	            }
	            return handled;
	        }
        	
        	@Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Log.e(TAG, "Received SSL error" + error.toString());
                // Cancelling makes the WebView abandon any page with a certificate error.
                handler.cancel();
            }
        	
        	@Override
        	public void onPageStarted(WebView view, String url, Bitmap favicon){
        		// No loading dialog is started once a logout has been requested.
        		if(isLogout.get() == -1){
		        	if(isLoading.compareAndSet(false, true))
		        		new Loading().execute();
        		}
        	}
        });
        
        String url = "";
        if(SVA200Activity.googleEnable){
        	Long tsLong = System.currentTimeMillis() / 1000;
            String ts = tsLong.toString();
            String hash = SVA200Activity.md5(SVA200Activity.getUserName() + ts + SVA200Activity.getPassword());
        	// The key is the current time in seconds, the hash is MD5 of user name, key and
        	// password concatenated, and only the user name is URL-encoded.
        	url = "http://" + SVA200Activity.oemHost + "/auto_login.php?" +
        			"user=" + HttpQuery.urlEncode(SVA200Activity.getUserName()) + "&" +
        			"key=" + ts + "&" +
        			"hash=" + hash + "&" +
        			"google_auth=true";
        } else {
        	Long tsLong = System.currentTimeMillis() / 1000;
            String ts = tsLong.toString();
            String hash = SVA200Activity.md5(SVA200Activity.getUserName() + ts + SVA200Activity.getPassword());
        	url = "http://" + SVA200Activity.oemHost + "/auto_login.php?" +
            		"user=" + HttpQuery.urlEncode(SVA200Activity.getUserName()) + "&" +
            		"key=" + ts + "&" +
            		"hash=" + hash + "&" +
            		"google_auth=true";
        }
        webView.loadUrl(url);
	}
	
	private void registerMessage(){
    	googleAuthReceiver = new GoogleAuthReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("org.videolan.vlc.android.googleAuthReceiver.BROADCAST_ACTION");
        registerReceiver(googleAuthReceiver, intentFilter);
    }
	
	private class GoogleAuthReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isSuccess = intent.getBooleanExtra("isSuccess", false);
			String action = intent.getStringExtra("action");
			if(action != null && action.equals("logout")){
				// The compareAndSet makes repeated logout broadcasts act only once. Clearing
				// isLoading lets a running Loading task finish, and its onPostExecute performs the
				// logout.
				if(isLogout.compareAndSet(-1, 0)){
					webView.setVisibility(View.INVISIBLE);
					webView.stopLoading();
					webView.destroy();
					isLoading.set(false);
				}
			} else {
				showAuthFinishDialog(isSuccess);
			}
		}
	}
	
	private void logout(){
		new Logout2root(this);
	}
	
	class Loading extends AsyncTask<Void, Void, Void>{
		ProgressDialog loadingDialog;
		
		@Override
        protected void onPreExecute(){
			loadingDialog = new ProgressDialog(GoogleSetting.this, R.style.Oem_dialog);
			loadingDialog.setTitle(getString(R.string.loading));
			loadingDialog.setMessage(getString(R.string.wait));
			loadingDialog.setIndeterminate(true);
			loadingDialog.setCancelable(false);
			loadingDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Polls once a second until onPageFinished or a logout clears the flag.
			while(isLoading.get()){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		
		protected void onPostExecute(Void result){
			loadingDialog.dismiss();
			// Succeeds only after a logout broadcast moved the state to 0, so logout runs at most
			// once.
			if(isLogout.compareAndSet(0, 1)){
				logout();
			}
		}
	}
	
	private void showAuthFinishDialog(final boolean isSuccess){
		// webView is assigned in openWeb, which onCreate always calls, so the null check only
		// matters for calls made before that.
		if(webView != null){
			webView.setVisibility(View.INVISIBLE);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(GoogleSetting.this, R.style.Oem_dialog);
			builder.setTitle(getString(R.string.message));
			if(isSuccess){
				builder.setMessage(getString(R.string.googleAuthSuccess));
			} else {
				builder.setMessage(getString(R.string.googleAuthFail));
			}
			
			builder.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Success goes on to CheckGoogleActivate with entry 1's refresh id, and
					// failure closes the activity. The dialog is not cancelable, so OK is the only
					// way out.
					if(isSuccess)
						new CheckGoogleActivate(GoogleSetting.this, DeviceListStructure.deviceList.get(1).cloudRefreshId);
					else
						GoogleSetting.this.finish();
				}
			});

			builder.create();
			builder.setCancelable(false);
			builder.show();
		}
	}
}
