/*
 * After a confirmation, the account is unlinked on a worker thread and the result is shown; on
 * success, OK logs out. The flow runs from the Unlink button to a confirmation dialog, then to the
 * Unlink task. The task shows a progress dialog, runs unlink() in the background and shows the
 * outcome. unlink() and the account field read the SAT user name, password, HTTPS flag and server
 * address from static members of SVA200Activity. The Google address comes from GoogleOpenId.email.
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

import com.jaltavel.sva201.SVA200Activity;
import com.jaltanix.vha.R;
import com.almevio.common.Logout2root;
import com.almevio.common.MySSLSocketFactory;
import com.almevio.common.OnOneOffClickListener;
import com.almevio.openId.GoogleOpenId;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the Google account the SAT account is signed in with (layout unlink_google) and, after a
 * confirmation, unlinks it on the SAT server (backstage_user.php, command unbind_google) and logs
 * out, since the Google sign-in no longer gives this account.
 */
public class UnlinkGoogle extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unlink_google);

		EditText account = (EditText) findViewById(R.id.editTextAccount);
		// The Google address from sign-in is shown when GoogleOpenId holds one; otherwise the SAT
		// user name is shown.
		account.setText(GoogleOpenId.email != null ? GoogleOpenId.email : SVA200Activity.getUserName());
		Button unlink = (Button) findViewById(R.id.buttonUnlink);
		unlink.setOnClickListener(mUnlinkListener);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private OnOneOffClickListener mUnlinkListener = new OnOneOffClickListener(1000) {
		public void onOneClick(View v) {
			// Only this dialog's OK starts the Unlink task; Cancel just closes the dialog and
			// nothing is sent.
			new AlertDialog.Builder(UnlinkGoogle.this, R.style.Oem_dialog)
					.setTitle(getString(R.string.message))
					.setMessage(getString(R.string.askUnlinkGoogle))
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							new Unlink().execute();
						}
					})
					.setNegativeButton(getString(R.string.cancel), null)
					.create().show();
			reset();
		}
	};

	/** The error message of the reply, or null when the account was unlinked. */
	private String unlink() {
		String user = SVA200Activity.getUserName();
		// The key is the current Unix time in seconds, and the hash is the MD5 of user, key and
		// password joined in that order, so the query carries the hash but not the password.
		String key = String.valueOf(System.currentTimeMillis() / 1000);
		String hash = SVA200Activity.md5(user + key + SVA200Activity.getPassword());
		String query = "/backstage_user.php?command=unbind_google&user=" + user + "&key=" + key + "&hash=" + hash;
		DefaultHttpClient httpClient;
		// The same flag picks both the client and the URL scheme below, so an HTTPS URL always
		// goes through the client from MySSLSocketFactory.
		if (SVA200Activity.httpsEnable)
			httpClient = MySSLSocketFactory.createMyHttpClient();
		else
			httpClient = new DefaultHttpClient();
		try {
			HttpResponse response = httpClient.execute(new HttpPost(
					(SVA200Activity.httpsEnable ? "https://" : "http://") + SVA200Activity.satAddr + query));
			JSONObject result = new JSONObject(EntityUtils.toString(response.getEntity()));
			// A status containing "success" gives null; any other reply gives its error_msg, and a
			// reply without error_msg throws JSONException and falls through to the generic
			// message.
			return result.getString("status").contains("success") ? null : result.getString("error_msg");
		} catch (IOException e) {
			Log.e("UnlinkGoogle", "" + e.getMessage());
		} catch (JSONException e) {
			Log.e("UnlinkGoogle", "" + e.getMessage());
		}
		// This is reached only after an IOException or JSONException was logged, so a failure
		// always yields a non-null message.
		return getString(R.string.unknownError);
	}

	class Unlink extends AsyncTask<Void, Void, String> {
		ProgressDialog loadingDialog;

		@Override
		protected void onPreExecute() {
			loadingDialog = new ProgressDialog(UnlinkGoogle.this, R.style.Oem_dialog);
			loadingDialog.setTitle(getString(R.string.updating));
			loadingDialog.setMessage(getString(R.string.wait));
			loadingDialog.setIndeterminate(true);
			// The dialog can't be cancelled, so the screen stays blocked until onPostExecute
			// dismisses it.
			loadingDialog.setCancelable(false);
			loadingDialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			// This runs on the AsyncTask's worker thread, which keeps the HTTP call off the main
			// thread.
			return unlink();
		}

		@Override
		protected void onPostExecute(final String error) {
			loadingDialog.dismiss();
			AlertDialog.Builder builder = new AlertDialog.Builder(UnlinkGoogle.this, R.style.Oem_dialog);
			builder.setTitle(getString(R.string.message));
			builder.setMessage(error == null ? getString(R.string.success) : error);
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Only a null error, meaning success, logs out on OK; after an error the
					// dialog just closes and the screen stays open.
					if (error == null)
						new Logout2root(UnlinkGoogle.this);
				}
			});
			// Back can't close the dialog, so on success the logout happens only through OK.
			builder.setCancelable(false);
			builder.create().show();
		}
	}
}
