/*
 * Shows the Google account tied to entry 1 of the shared device list: its email, the used and
 * total quota in MB, and a button that opens GoogleSetting. Each onResume calls getGoogleInfo,
 * which clears the strings. If that entry holds a client id, secret and refresh id, GetGoogleInfo
 * reloads the device list and queries SatManagerOld.googleInfo off the UI thread before setUi
 * builds the screen. Without those credentials the button is enabled with the activate label, and
 * with fewer than two devices it is disabled.
 */
package com.almevio.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jaltavel.sva201.SVA200Activity;
import com.jaltanix.vha.R;
import com.syvavio.sat.SatManagerOld;
import com.almevio.common.LogManager;
import com.almevio.common.OnOneOffClickListener;
import com.almevio.deviceList.DeviceListStructure;
import com.almevio.deviceList.GetDeviceList;

import java.io.File;

public class GoogleInfo extends Activity {
	private String emailString;
	private String quotaTotalString;
	private String quotaUseString;
	private String quotaString;
	private String buttonString;
	private TextView email;
	private TextView quota;
	private Button activate;
	public static String activateGoogle = "Enable Google Backup";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		getGoogleInfo();
	}
	
	/**
	 * Sets the content view on every call, so each resume rebuilds the views. A null string leaves
	 * the layout's own text in place.
	 */
	private void setUi(boolean isEnable){
		setContentView(R.layout.google_info);
		
		email = (TextView)findViewById(R.id.textViewEmailAccount);
		if(emailString != null)
			email.setText(emailString);
		
		quota = (TextView)findViewById(R.id.textViewQuota);
		if(quotaString != null)
			quota.setText(quotaString);
		
		activate = (Button)findViewById(R.id.buttonActivate);
		if(buttonString != null)
			activate.setText(buttonString);
		activate.setOnClickListener(activateOnClickListener);
		activate.setClickable(isEnable);
		activate.setEnabled(isEnable);
	}
	
	private void getGoogleInfo(){
		emailString = "";
		quotaTotalString = "";
		quotaUseString = "";
		quotaString = "";
		buttonString = getString(R.string.activateAccount);
		
		// Only entry 1 is consulted, so the list needs at least two entries. An empty string
		// counts the same as a missing credential.
		if(DeviceListStructure.deviceList.size() > 1){
			if(
				DeviceListStructure.deviceList.get(1).cloudClientId != null &&
				!DeviceListStructure.deviceList.get(1).cloudClientId.equals("") &&
				DeviceListStructure.deviceList.get(1).cloudSecret != null &&
				!DeviceListStructure.deviceList.get(1).cloudSecret.equals("") &&
				DeviceListStructure.deviceList.get(1).cloudRefreshId != null &&
				!DeviceListStructure.deviceList.get(1).cloudRefreshId.equals("")
			  ){
				new GetGoogleInfo().execute();
			} else {
				setUi(true);
			}
		} else {
			setUi(false);
		}
	}
	
	public static boolean needActivateGoogle(){
		boolean ret = false;
		if(DeviceListStructure.deviceList.size() > 1){
			// True only when Google is enabled and entry 1 lacks at least one of the three
			// credentials, with empty counting as missing. Fewer than two devices gives false.
			if(SVA200Activity.googleEnable &&
			(
				DeviceListStructure.deviceList.get(1).cloudClientId == null ||
				DeviceListStructure.deviceList.get(1).cloudClientId.equals("") ||
				DeviceListStructure.deviceList.get(1).cloudSecret == null ||
				DeviceListStructure.deviceList.get(1).cloudSecret.equals("") ||
				DeviceListStructure.deviceList.get(1).cloudRefreshId == null ||
				DeviceListStructure.deviceList.get(1).cloudRefreshId.equals("")
			)){
				ret = true;
			}
		}
		return ret;
	}

	// google get account info
    private boolean queryGoogle(){
		boolean isSuccess = false;
		// Runs on the AsyncTask's background thread. The result is expected as
		// `email:usedBytes:totalBytes`.
		String result = SatManagerOld.googleInfo(
			DeviceListStructure.deviceList.get(1).cloudClientId,
			DeviceListStructure.deviceList.get(1).cloudSecret,
			DeviceListStructure.deviceList.get(1).cloudRefreshId
		);
								
		String[] temp = result.split(":");
		// Any other field count leaves every string empty and the activate label on the button.
		// For example, `a@b:1048576:2097152` gives `1 / 2 MB` and the change-account label.
		if(temp.length == 3){
			emailString = temp[0];
			
			double dQuotaUse = Double.parseDouble(temp[1]);
			int intQuotaUse = byte2Mb(dQuotaUse);
			quotaUseString = String.valueOf(intQuotaUse);
			
			double dQuotaTotal = Double.parseDouble(temp[2]);
			int intQuotaTotal = byte2Mb(dQuotaTotal);
			quotaTotalString = String.valueOf(intQuotaTotal);
			
			quotaString = quotaUseString + " / " + quotaTotalString + " MB";
			
			isSuccess = true;
			buttonString = getString(R.string.changeAccount);
		}
		return isSuccess;
	}
	
    private int byte2Mb(double byteNum){
    	// Truncates toward zero. For example, 1572864 bytes is 1.5 MiB and shows as 1.
    	return (int)(byteNum / (1024.0 * 1024.0));
    }
	
	private OnOneOffClickListener activateOnClickListener = new OnOneOffClickListener(1000){
		@Override
		public void onOneClick(View v) {
			LogManager.addLog("google info, click activate");
			Intent intent = new Intent(GoogleInfo.this, GoogleSetting.class);
			startActivity(intent);
			reset();
		}
	};
	
	class GetGoogleInfo extends AsyncTask<Void, Void, Void>{
		ProgressDialog loginDialog;
		boolean isGet = false;
		boolean isSuccess = false;
		
		@Override
        protected void onPreExecute(){
			loginDialog = new ProgressDialog(GoogleInfo.this, R.style.Oem_dialog);
			loginDialog.setTitle(getString(R.string.loading));
			loginDialog.setMessage(getString(R.string.wait));
			loginDialog.setIndeterminate(true);
			loginDialog.setCancelable(false);
			loginDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Runs the login first, so queryGoogle reads entry 1's credentials from the refreshed
			// list. The UI is built enabled whatever queryGoogle returns.
			updateDeviceList();
			queryGoogle();
			return null;
		}
		
		protected void onPostExecute(Void result){
			loginDialog.dismiss();
			setUi(true);
		}
		
		private void updateDeviceList()
		{
			getAssets();
			File license_fd = new File(getFilesDir(), "license");
			String licensePath = license_fd.getAbsolutePath();
	    	WifiManager wifiMan = (WifiManager)getSystemService(Context.WIFI_SERVICE); 
	        // Runs a GetDeviceList login with the stored user name, password and login type, on
	        // the background thread.
	        new GetDeviceList(GoogleInfo.this,
	        		SVA200Activity.getUserName(),
	        		SVA200Activity.getPassword(),
	        		wifiMan,
	        		false,
	        		SVA200Activity.loginType
	        ).login();
		}
	}
}
