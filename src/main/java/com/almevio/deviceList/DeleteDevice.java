/*
 * Deletes ticked devices from the account. onCreate copies the deletable devices out of
 * DeviceListStructure.deviceList and keeps the ticks in a boolean array parallel to that copy.
 * Delete collects the ticked uids, asks for confirmation, then runs DeleteTask, which calls
 * SatWebClient.deleteCamera for each uid on a background thread and reports true only if every
 * call succeeded. Afterwards DeviceList.forceUpdate is set; the screen closes on full success and
 * shows a failure dialog otherwise, leaving the user to retry or cancel.
 */
package com.almevio.deviceList;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltanix.vha.R;
import com.syvavio.sat.SatWebClient;
import com.almevio.common.LogManager;

import java.util.ArrayList;

/**
 * Lets the user tick devices (layout deleteview, rows row_delete_device_list) and deletes them from
 * the account after a confirmation. On success the device list is reloaded when it shows again.
 */
public class DeleteDevice extends Activity {
	/** the account's own devices, without the Add Camera row */
	private ArrayList<DeviceStructure> devices = new ArrayList<DeviceStructure>();
	/**
	 * checked[i] holds the tick of devices.get(i); sized only after the list is built so both have
	 * the same length.
	 */
	private boolean[] checked;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deleteview);

		// devices shared with the account follow the Shared Camera row; they are not its to delete
		for (DeviceStructure device : DeviceListStructure.deviceList) {
			// Every row after the Shared Camera row is a shared device, so the loop stops there.
			if (device.deviceName.equals(DeviceList.SHARED_CAMERA))
				break;
			// Rows with an empty uid are skipped; this drops the Add Camera row, whose uid stays
			// "".
			if (!device.deviceUid.equals(""))
				devices.add(device);
		}
		checked = new boolean[devices.size()];

		ListView listView = (ListView) findViewById(android.R.id.list);
		listView.setAdapter(new DeleteAdapter());

		((Button) findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((Button) findViewById(R.id.btnDelete)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final ArrayList<String> uids = new ArrayList<String>();
				for (int i = 0; i < devices.size(); i++) {
					if (checked[i])
						uids.add(devices.get(i).deviceUid);
				}
				// With nothing ticked, no confirmation is shown and nothing is sent.
				if (uids.size() == 0)
					return;

				AlertDialog.Builder builder = new AlertDialog.Builder(DeleteDevice.this, R.style.Oem_dialog);
				builder.setTitle(getString(R.string.deleteDevice));
				builder.setMessage(getString(R.string.deleteConfirm));
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The uids are passed as an array, one task parameter each.
						new DeleteTask().execute(uids.toArray(new String[uids.size()]));
					}
				});
				builder.setNegativeButton(R.string.cancel, null);
				builder.create().show();
			}
		});
	}

	private class DeleteTask extends AsyncTask<String, Void, Boolean> {
		ProgressDialog waitDialog;

		@Override
		protected void onPreExecute() {
			waitDialog = new ProgressDialog(DeleteDevice.this, R.style.Oem_dialog);
			waitDialog.setTitle(getString(R.string.deleteDevice));
			waitDialog.setMessage(getString(R.string.wait));
			waitDialog.setIndeterminate(true);
			waitDialog.setCancelable(false);
			waitDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... uids) {
			boolean result = true;
			for (String uid : uids) {
				LogManager.addLog("delete device, uid: " + uid);
				// deleteCamera runs before && result, so one failed call does not skip the
				// remaining uids; for [fail, ok] both are attempted and the result is false.
				result = SatWebClient.getInstance().deleteCamera(uid) && result;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			waitDialog.dismiss();
			// the list changes even when only some of the devices were deleted
			DeviceList.forceUpdate = true;
			if (result) {
				finish();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(DeleteDevice.this, R.style.Oem_dialog);
				builder.setTitle(getString(R.string.message));
				builder.setMessage(getString(R.string.deleteFail));
				builder.setPositiveButton(R.string.ok, null);
				builder.create().show();
			}
		}
	}

	private class DeleteAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return devices.size();
		}

		@Override
		public Object getItem(int position) {
			return devices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			if (view == null)
				view = LayoutInflater.from(DeleteDevice.this).inflate(R.layout.row_delete_device_list, parent, false);
			((TextView) view.findViewById(R.id.uid_textview)).setText(devices.get(position).deviceName);
			CheckBox checkBox = (CheckBox) view.findViewById(R.id.delete_checkbox);
			// Removed before setChecked, because a recycled row keeps the listener of its previous
			// position, which would otherwise overwrite that position's tick.
			checkBox.setOnCheckedChangeListener(null);
			checkBox.setChecked(checked[position]);
			// Each bind captures its own final position, so the tick lands in the row now shown.
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					checked[position] = isChecked;
				}
			});
			return view;
		}
	}
}
