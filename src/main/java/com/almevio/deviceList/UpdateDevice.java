/*
 * Runs a fresh GetDeviceList login off the UI thread, using the user name, password and login type
 * held statically by SVA200Activity. While it runs, a dialog that cannot be cancelled covers the
 * DeviceList screen. Afterwards the dialog is closed and DeviceList redraws.
 */
package com.almevio.deviceList;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import com.jaltavel.sva201.SVA200Activity;
import com.jaltanix.vha.R;

/** Reloads the device list from the SAT server behind a loading dialog, then redraws it. */
public class UpdateDevice extends AsyncTask<Void, Void, Void> {
	private DeviceList deviceList;
	private ProgressDialog loadingDialog;

	public UpdateDevice(DeviceList deviceList) {
		this.deviceList = deviceList;
	}

	@Override
	protected void onPreExecute() {
		loadingDialog = new ProgressDialog(deviceList, R.style.Oem_dialog);
		loadingDialog.setTitle(deviceList.getString(R.string.updating));
		loadingDialog.setMessage(deviceList.getString(R.string.wait));
		loadingDialog.setIndeterminate(true);
		loadingDialog.setCancelable(false);
		loadingDialog.show();
	}

	@Override
	protected Void doInBackground(Void... params) {
		// The WifiManager comes from the DeviceList context and is handed to GetDeviceList with
		// the credentials.
		WifiManager wifiMan = (WifiManager) deviceList.getSystemService(Context.WIFI_SERVICE);
		new GetDeviceList(deviceList, SVA200Activity.getUserName(), SVA200Activity.getPassword(), wifiMan, false, SVA200Activity.loginType).login();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// Runs on the UI thread after login() has returned, so the redraw always comes after the
		// login call.
		loadingDialog.dismiss();
		deviceList.updateDeviceUi();
	}
}
