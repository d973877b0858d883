/*
 * Shows a camera's current date, time zone and NTP switch, and writes a chosen zone and switch
 * back to the camera. onCreate fills the spinner from TIME_ZONES, looks up the device and p2p
 * entries named by the intent extras, and starts a DateTimeWorker in read mode; the Apply button
 * starts one in set mode. Each worker copies the spinner and switch into a TimeZoneArg on the UI
 * thread, calls the camera's CGI at its local IP and web port in the background, then on the UI
 * thread reports failure or success, or fills the views from the arg. One Cgi object is created by
 * the first worker and reused by later ones.
 */
package com.almevio.deviceList;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.jaltavel.sva201.DialogManagement;
import com.jaltanix.vha.R;
import com.almevio.common.OnOneOffClickListener;
import com.almevio.deviceList.OptionSettingInterface.TimeZoneArg;
import com.almevio.p2pData.P2pDataStructure;
import com.almevio.p2pData.P2pManager;

/**
 * Shows and sets a camera's time zone and NTP switch (layout date_time_setting) through
 * OptionSettingInterface.Cgi get/setDateTime, for the "deviceIndex" and "p2pIndex" extras.
 */
public class DateTimeSetting extends Activity {
	/**
	 * The cameras' time zones, indexed 0..56 as the cameras number them (PixordFisheye maps its
	 * zone strings to these indexes). The whole GMT hours of each are read from its label.
	 */
	static final String[] TIME_ZONES = {
		"(GMT-12:00) Eniwetok, Kwajalein", "(GMT-11:00) Midway Island, Samoa", "(GMT-10:00) Hawaii",
		"(GMT-09:00) Alaska", "(GMT-08:00) Pacific Time (US & Canada)", "(GMT-07:00) Arizona",
		"(GMT-07:00) Mountain Time (US & Canada)", "(GMT-06:00) Central Time (US & Canada)", "(GMT-06:00) Mexico City",
		"(GMT-06:00) Saskatchewan", "(GMT-05:00) Bogota, Lima, Quito", "(GMT-05:00) Eastern Time (US & Canada)",
		"(GMT-05:00) Indiana (East)", "(GMT-04:00) Atlantic Time (Canada)", "(GMT-04:00) Caracas, La Paz",
		"(GMT-03:30) Newfoundland", "(GMT-03:00) Buenos Aires", "(GMT-03:00) Brasilia",
		"(GMT-02:00) Mid-Atlantic", "(GMT-01:00) Azores, Cape Verde", "(GMT+00:00) Casablanca, Monrovia",
		"(GMT+00:00) Dublin, Lisbon, London", "(GMT+01:00) Amsterdam, Berlin, Rome", "(GMT+01:00) Belgrade, Budapest, Prague",
		"(GMT+01:00) Brussels, Madrid, Paris", "(GMT+01:00) West Central Africa", "(GMT+02:00) Athens, Istanbul",
		"(GMT+02:00) Bucharest", "(GMT+02:00) Cairo", "(GMT+02:00) Helsinki, Kyiv, Riga",
		"(GMT+02:00) Harare, Pretoria", "(GMT+02:00) Jerusalem", "(GMT+03:00) Baghdad",
		"(GMT+03:00) Kuwait, Riyadh", "(GMT+03:30) Tehran", "(GMT+04:00) Abu Dhabi, Muscat",
		"(GMT+04:00) Baku, Tbilisi, Yerevan", "(GMT+04:30) Kabul", "(GMT+05:00) Islamabad, Karachi",
		"(GMT+05:30) Kolkata, Mumbai, New Delhi", "(GMT+06:00) Almaty, Dhaka", "(GMT+07:00) Bangkok, Hanoi, Jakarta",
		"(GMT+08:00) Beijing, Hong Kong, Taipei", "(GMT+08:00) Irkutsk, Ulaanbaatar", "(GMT+08:00) Kuala Lumpur, Singapore",
		"(GMT+08:00) Perth", "(GMT+09:00) Osaka, Sapporo, Tokyo", "(GMT+09:00) Seoul",
		"(GMT+09:30) Adelaide, Darwin", "(GMT+10:00) Brisbane", "(GMT+10:00) Canberra, Melbourne, Sydney",
		"(GMT+10:00) Guam, Port Moresby", "(GMT+10:00) Hobart", "(GMT+10:00) Vladivostok",
		"(GMT+11:00) Magadan, Solomon Is.", "(GMT+12:00) Auckland, Fiji", "(GMT+13:00) Nuku'alofa" };

	/**
	 * Bound in onCreate; workers read them in onPreExecute and write them in onPostExecute.
	 */
	TextView textViewDateTimeNow;
	Switch switchAutoNtp;
	Spinner spinnerTimeZone;

	/**
	 * Stay null when an extra is missing, which makes every worker report a connection failure
	 * instead of calling the camera.
	 */
	DeviceStructure device = null;
	P2pDataStructure p2pData = null;
	/**
	 * Created on the first worker's background thread and kept for later reads and writes.
	 */
	OptionSettingInterface.Cgi cgi = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.date_time_setting);

		textViewDateTimeNow = (TextView) findViewById(R.id.textViewDateTimeNow);
		switchAutoNtp = (Switch) findViewById(R.id.switchAutoNtp);
		spinnerTimeZone = (Spinner) findViewById(R.id.spinnerTimeZone);
		// Spinner positions equal TIME_ZONES indexes, which are the cameras' own zone numbers, so
		// a position passes straight into arg.timeZoneIndex and back.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, TIME_ZONES);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerTimeZone.setAdapter(adapter);
		((Button) findViewById(R.id.buttonApply)).setOnClickListener(applyClickListener);

		Bundle extras = getIntent().getExtras();
		// The -1 defaults tell a missing extra from index 0, which is a valid position.
		if (extras != null && extras.getInt("deviceIndex", -1) != -1 && extras.getInt("p2pIndex", -1) != -1) {
			device = DeviceListStructure.deviceList.get(extras.getInt("deviceIndex"));
			p2pData = P2pManager.p2pDataList.get(extras.getInt("p2pIndex"));
		}
		// Starts in read mode so the views show the camera's settings before anything can be
		// applied.
		new DateTimeWorker(false).execute();
	}

	/** "(GMT+05:30) …" gives 5, "(GMT-03:30) …" gives -3. */
	static int gmt(int timeZoneIndex) {
		// Characters 4 to 6 of each label are the sign and two hour digits, and parseInt accepts
		// the leading sign; every label must keep the "(GMT±hh" shape for this to work.
		return Integer.parseInt(TIME_ZONES[timeZoneIndex].substring(4, 7));
	}

	/**
	 * reset() runs right after the worker starts, so after 1000 ms the button takes clicks again;
	 * while the worker runs, its non-cancelable progress dialog covers the screen.
	 */
	private OnOneOffClickListener applyClickListener = new OnOneOffClickListener(1000) {
		public void onOneClick(View v) {
			new DateTimeWorker(true).execute();
			reset();
		}
	};

	/** Reads the camera's date, time zone and NTP switch, or sets the zone and switch shown. */
	class DateTimeWorker extends AsyncTask<Void, Void, Void> {
		/**
		 * true calls setDateTime with the shown values, false calls getDateTime to read the
		 * camera's values.
		 */
		boolean set;
		/**
		 * Carries both directions: filled from the views before the call, overwritten by a read,
		 * and flagged with showConnectFail when the camera cannot be reached.
		 */
		TimeZoneArg arg = new TimeZoneArg();
		ProgressDialog loadingDialog;

		public DateTimeWorker(boolean set) {
			this.set = set;
		}

		protected void onPreExecute() {
			loadingDialog = new ProgressDialog(DateTimeSetting.this, R.style.Oem_dialog);
			loadingDialog.setTitle(getString(R.string.loading));
			loadingDialog.setMessage(getString(R.string.wait));
			loadingDialog.setIndeterminate(true);
			loadingDialog.setCancelable(false);
			loadingDialog.show();

			// Read here on the UI thread, because doInBackground must not touch views.
			arg.timeZoneIndex = spinnerTimeZone.getSelectedItemPosition();
			// For example, index 39, "(GMT+05:30) Kolkata…", gives a gmt of 5; the half hour is
			// dropped.
			arg.gmt = gmt(arg.timeZoneIndex);
			arg.isNtp = switchAutoNtp.isChecked();
		}

		protected Void doInBackground(Void... params) {
			// Without a local IP there is no address to build, so the camera is not called and a
			// connection failure is shown.
			if ((device != null) && (p2pData != null) && (p2pData.cameraLocalIp != null)) {
				if (cgi == null)
					cgi = OptionSettingInterface.create("http://" + p2pData.cameraLocalIp + ":" + p2pData.webLocalPort + "/", device);
				if (set)
					cgi.setDateTime(arg);
				else
					cgi.getDateTime(arg);
			}
			else
				arg.showConnectFail = true;
			return null;
		}

		protected void onPostExecute(Void result) {
			loadingDialog.dismiss();
			// A connection failure is reported in both modes and takes precedence over the success
			// message and the view update.
			if (arg.showConnectFail == true) {
				new DialogManagement(DateTimeSetting.this, getString(R.string.dateTime), getString(R.string.connectFail), getString(R.string.ok), null).showDialog();
			}
			else if (set) {
				new DialogManagement(DateTimeSetting.this, getString(R.string.dateTime), getString(R.string.success), getString(R.string.ok), null).showDialog();
			}
			else {
				// Read mode only: the views take the values getDateTime placed in arg, including
				// the camera's zone index as the spinner position.
				textViewDateTimeNow.setText(arg.dateTime);
				switchAutoNtp.setChecked(arg.isNtp);
				spinnerTimeZone.setSelection(arg.timeZoneIndex);
			}
		}
	}
}
