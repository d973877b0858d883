/*
 * Changes the logged-in user's password on the server at satAddr. Apply checks that both fields
 * match and fit USER_PWD_PATTERN, then ChangePassword posts to backstage_basic_auth.php in the
 * background, authenticating with the current credentials via HTTP Basic. The reply is mapped to
 * success or an error text and shown in a dialog. On success the stored password is cleared and
 * confirming the dialog logs out through Logout2root.
 */
package com.almevio.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jaltavel.sva201.DialogManagement;
import com.jaltavel.sva201.SVA200Activity;
import com.jaltanix.vha.R;
import com.almevio.common.Logout2root;
import com.almevio.common.MySSLSocketFactory;
import com.almevio.common.OnOneOffClickListener;

import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SatSetting extends Activity {

	private Button mApply;
	private EditText mUser;
	private EditText mPassword;
	private EditText mConfirm;
	String password;
	/**
	 * Allows 4 to 32 characters from letters, digits, underscore and hyphen. "ab_1" matches; "abc"
	 * and "pass word" fail.
	 */
	public final Pattern USER_PWD_PATTERN = Pattern.compile("[a-zA-Z0-9_-]{4,32}");
	public static boolean isSuccess = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sat_setting);
		setFunction();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
	private void setFunction(){
		mUser = (EditText) findViewById(R.id.editTextUser);
		mUser.setText(SVA200Activity.getUserName());
		mPassword = (EditText) findViewById(R.id.editTextPassword);
		mPassword.setHint(getString(com.syvavio.android.ha.R.string.password));
		mConfirm = (EditText) findViewById(R.id.editTextConfirm);
		mConfirm.setHint(getString(R.string.confirmPassword));
		
		mApply = (Button) findViewById(R.id.buttonApply);
		mApply.setOnClickListener(mApplyListener);
	}
	
	/**
	 * An empty password fails the pattern, so an empty pair is rejected too.
	 */
	private boolean checkPassword() {
		password = mPassword.getText().toString();
		String confirm = mConfirm.getText().toString();
		if(password != null && confirm != null && password.equals(confirm)) {
			if(USER_PWD_PATTERN.matcher(password).matches()){
				return true;
			}
		}
		return false;
	}
	
	private void showConfirmErrorDialog(){
		// Shown both for a mismatch and for a pattern failure.
		DialogManagement failureDialog = new DialogManagement(SatSetting.this, getString(R.string.message), getString(R.string.passwordNotMatch), getString(R.string.ok), null);
		failureDialog.showDialog();
	}
	
	private String changePwd(){
		String prefix = "http://";
		if(SVA200Activity.httpsEnable){
			prefix = "https://";
		}
		// The new password is appended without encoding. The pattern admits only URL-safe
		// characters.
		String basicAuthUrl = prefix + SVA200Activity.satAddr + "/backstage_basic_auth.php?pwd=" + password;
		return basicAuthQuery(basicAuthUrl, SVA200Activity.getUserName(), SVA200Activity.getPassword(), password);
	}
	
	/**
	 * Returns the body on HTTP 200. It returns null for any other status or for an
	 * IllegalArgumentException, protocol error or IOException.
	 */
	private String basicAuthQuery(String urlAuth, String user, String pwd, String newPwd) {

		DefaultHttpClient  httpClient = null;

		try {	
		
			String retSrc = null;
		
			if(SVA200Activity.httpsEnable)
				httpClient = MySSLSocketFactory.createMyHttpClient();
			else
				httpClient = new DefaultHttpClient();

			
		    CredentialsProvider credProvider = new BasicCredentialsProvider(); 

		    // add login credentials to credentialsProvider
		    credProvider.setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), new UsernamePasswordCredentials(user, pwd) );  
		    httpClient.setCredentialsProvider(credProvider);
		        
		    // make the request
			HttpPost httpPost = new HttpPost(urlAuth);
						
	        HttpResponse response = httpClient.execute(httpPost);
	        
	        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
	        	retSrc = null;
	        }
	        else {
		        HttpEntity entity = response.getEntity();
		        retSrc = EntityUtils.toString(entity);
	        }
		    return retSrc;
		} catch (IllegalArgumentException e) {
			Log.e("SatSetting", "" + e.getMessage());
			e.printStackTrace();
			return null;
		} catch (ClientProtocolException e) {
			Log.e("SatSetting", "" + e.getMessage());
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			Log.e("SatSetting", "" + e.getMessage());
			e.printStackTrace();
			return null;
		}
	}
	
	private OnOneOffClickListener mApplyListener = new OnOneOffClickListener(1000) {
		public void onOneClick(View v) {
			if(!checkPassword()) {
				showConfirmErrorDialog();
			}
			else {
				new ChangePassword().execute();
			}
			// reset() runs on both branches, after validation has failed or after the task has
			// started.
			reset();
		}
	};
	
	class ChangePassword extends AsyncTask<Void, Void, Void> {
	
		ProgressDialog loginDialog;
		String result;

		@Override
		protected void onPreExecute() {
			// Cleared before each attempt, so a stale success from an earlier try cannot trigger
			// logout.
			isSuccess = false;
			loginDialog = new ProgressDialog(SatSetting.this, R.style.Oem_dialog);
			loginDialog.setTitle(getString(R.string.updating));
			loginDialog.setMessage(getString(R.string.wait));
			loginDialog.setIndeterminate(true);
			// Not cancelable, so the user waits until onPostExecute dismisses it.
			loginDialog.setCancelable(false);
			loginDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			result = changePwd();
			return null;
		}
		
		@Override
        protected void onPostExecute(Void param){
    		loginDialog.dismiss();
    		String reply = jsonDecode(result);
    		String title;
    		String content;
    		String positive = getString(R.string.ok);
    		
    		// A null reply from jsonDecode means success.
    		if(reply == null) {
    			title = getString(R.string.message);
    			content = getString(R.string.passwordChanged);
    			isSuccess = true;
    			// The saved password no longer matches the server, so it is cleared before the
    			// logout.
    			SVA200Activity.pwd = "";
    		}
    		else {
    			title = getString(R.string.message);
    			content = getString(R.string.changePasswordFail) + " " + reply;
    			isSuccess = false;
    		}
    		
    		AlertDialog alert = getAlertDialog(title, content, positive);
            alert.setCancelable(false);
            alert.show();
		}
		
		/**
		 * Maps the reply to null on success or to an error text. A null reply (network error or
		 * non-200) gives unknownError, and an empty body counts as success. For JSON, a status
		 * containing "success" gives null; otherwise error_msg is returned. A parse failure, or a
		 * missing status or error_msg key, gives unknownError. Example:
		 * {"status":"success","error_msg":""} gives null, and {"status":"fail","error_msg":"x"}
		 * gives "x".
		 */
		private String jsonDecode(String ret) {
			String status;
			String error_msg;
			if(ret == null) {
				error_msg = getString(R.string.unknownError);
			}
			else if(ret.equals("")) {
				error_msg = null;
			}
			else {
				JSONObject result;

				try {
					result = new JSONObject(ret);
					status = result.getString("status");
					error_msg = result.getString("error_msg");
					if(status != null && status.contains("success")){
						error_msg = null;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					error_msg = getString(R.string.unknownError);
				}
			}
			return error_msg;
		}
		
		private AlertDialog getAlertDialog(String title, String content, String positive){
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(SatSetting.this, R.style.Oem_dialog);
          
            alertDialog.setTitle(title);
            alertDialog.setMessage(content);
            if (positive != null){
            	alertDialog.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
						createFinish();
                    }
                });
            }
            
           return alertDialog.create();
		}
		
		private void createFinish(){
			// Only a successful change logs out. After a failure the dialog closes and the form
			// stays open for another try.
			if(isSuccess){
				new Logout2root(SatSetting.this);
			}
		}
	}
	
}
