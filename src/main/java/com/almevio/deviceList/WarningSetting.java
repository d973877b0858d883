/*
 * Reads the camera's warning state when the screen opens, and writes it whenever the user picks
 * the other radio button. Each read or write runs in a WarningWorker that covers the screen with a
 * dialog. warningEnable holds the last known state: the click listener changes it before starting
 * a write, and every worker then replaces it with arg.isEnable and checks the matching button.
 */
package com.almevio.deviceList;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import com.jaltavel.sva201.DialogManagement;
import com.jaltanix.vha.R;
import com.almevio.deviceList.OptionSettingInterface.EnableArg;
import com.almevio.p2pData.P2pDataStructure;
import com.almevio.p2pData.P2pManager;

/**
 * Shows and sets a camera's warning setting (layout warning_setting, radioOff/radioRule) through
 * OptionSettingInterface.Cgi get/setWarningSetting, for the "deviceIndex" and "p2pIndex" extras.
 * Picking the other radio button sets it at once.
 */
public class WarningSetting extends Activity {
	RadioButton radioOff;
	RadioButton radioRule;
	/**
	 * Starts false, so until the first read ends, radioOff counts as the current choice.
	 */
	boolean warningEnable = false;

	DeviceStructure device = null;
	P2pDataStructure p2pData = null;
	/**
	 * Created by the first worker that finds an address, then reused by later workers.
	 */
	OptionSettingInterface.Cgi cgi = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.warning_setting);

		radioOff = (RadioButton) findViewById(R.id.radioOff);
		radioOff.setOnClickListener(radioClickListener);
		radioRule = (RadioButton) findViewById(R.id.radioRule);
		radioRule.setOnClickListener(radioClickListener);

		Bundle extras = getIntent().getExtras();
		// -1 marks a missing extra. If either index is missing, device and p2pData stay null and
		// every worker reports a connection failure.
		if (extras != null && extras.getInt("deviceIndex", -1) != -1 && extras.getInt("p2pIndex", -1) != -1) {
			device = DeviceListStructure.deviceList.get(extras.getInt("deviceIndex"));
			p2pData = P2pManager.p2pDataList.get(extras.getInt("p2pIndex"));
		}
		// Reads the current setting once the screen is built.
		new WarningWorker(false).execute();
	}

	private View.OnClickListener radioClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Tapping the option already in force does nothing. For example, with warningEnable
			// false, tapping radioRule sets it true and starts a write of true.
			boolean enable = (v == radioRule);
			if (enable != warningEnable) {
				warningEnable = enable;
				new WarningWorker(true).execute();
			}
		}
	};

	/** Reads the warning setting, or sets it to warningEnable. */
	class WarningWorker extends AsyncTask<Void, Void, Void> {
		boolean set;
		EnableArg arg;
		ProgressDialog loadingDialog;

		public WarningWorker(boolean set) {
			this.set = set;
		}

		protected void onPreExecute() {
			loadingDialog = new ProgressDialog(WarningSetting.this, R.style.Oem_dialog);
			loadingDialog.setTitle(getString(R.string.loading));
			loadingDialog.setMessage(getString(R.string.wait));
			loadingDialog.setIndeterminate(true);
			loadingDialog.setCancelable(false);
			loadingDialog.show();
			// Built on the UI thread from warningEnable as it is when the worker starts, so a
			// write sends the value the click just chose.
			arg = new EnableArg(warningEnable);
		}

		protected Void doInBackground(Void... params) {
			// cameraLocalIp is null while P2pManager has no endpoints for the device, and that
			// case takes the failure branch.
			if ((device != null) && (p2pData != null) && (p2pData.cameraLocalIp != null)) {
				if (cgi == null)
					cgi = OptionSettingInterface.create("http://" + p2pData.cameraLocalIp + ":" + p2pData.webLocalPort + "/", device);
				if (set)
					cgi.setWarningSetting(arg);
				else
					cgi.getWarningSetting(arg);
			}
			else
				arg.showConnectFail = true;
			return null;
		}

		protected void onPostExecute(Void result) {
			loadingDialog.dismiss();
			// Both warningEnable and the checked button follow arg rather than the click.
			warningEnable = arg.isEnable;
			(warningEnable ? radioRule : radioOff).setChecked(true);
			// A connection failure takes precedence; otherwise only a write shows a success
			// dialog, and a plain read shows none.
			if (arg.showConnectFail == true)
				new DialogManagement(WarningSetting.this, getString(R.string.warningSetting), getString(R.string.connectFail), getString(R.string.ok), null).showDialog();
			else if (set)
				new DialogManagement(WarningSetting.this, getString(R.string.warningSetting), getString(R.string.success), getString(R.string.ok), null).showDialog();
		}
	}
}
