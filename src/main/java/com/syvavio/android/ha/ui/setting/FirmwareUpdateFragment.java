/*
 * Shows the devices for which FirmwareManager offers new firmware and lets the user start updates,
 * either one device at a time or all at once. onCreateView reads the available-firmware map once.
 * A null or empty map shows only the up-to-date text; otherwise an inner adapter turns the map
 * into parallel lists of uid, proposed version and online flag, all indexed by row position. Each
 * row's button passes the row's shown uid to the manager and records it, so that recycled rows
 * show the installing marker only for devices whose update was started.
 */
package com.syvavio.android.ha.ui.setting;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.syvavio.android.ha.FirmwareManager;
import com.syvavio.android.ha.R;
import com.syvavio.sat.SatDevice;
import com.syvavio.sat.SatManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirmwareUpdateFragment extends Fragment {
	
	private static final Logger logger = LoggerFactory.getLogger(FirmwareUpdateFragment.class);
	
	private Button updateAll;
	private ListView listView;
	private TextView allUpToDate;
	private FirmwareManager firmwareManager;
	
	/**
	 * Takes no arguments and sets none; the fragment reads all its data from singletons when its
	 * view is built.
	 */
	public static FirmwareUpdateFragment newFragment() {
		FirmwareUpdateFragment fragment = new FirmwareUpdateFragment();
		return fragment;
	}
	
	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
	) {
		View rootView = null;
		// With no parent container there is nothing to attach to, so null is returned and no
		// fields are set.
		if (container == null) {
			return rootView;
		}
		
		rootView = inflater.inflate(R.layout.fragment_firmware_update, container, false);
		
		updateAll = (Button) rootView.findViewById(R.id.update_all);
		listView = (ListView) rootView.findViewById(R.id.list);
		allUpToDate = (TextView) rootView.findViewById(R.id.all_up_to_date);

		firmwareManager = FirmwareManager.getInstance();
		// Keys are device uids; each value is read in the Adapter constructor for its "uid" and
		// "proposed" entries.
		Map<String, JSONObject> list = firmwareManager.getAvailableFirmwareList();
		
		// This makes one of two views visible: the up-to-date text when there is nothing to
		// update, or the update-all button when there are rows.
		if (list == null || list.isEmpty()) {
			logger.debug("firmware update device list null or empty");
			allUpToDate.setVisibility(View.VISIBLE);
		} else {
			listView.setAdapter(new Adapter(list));
			updateAll.setVisibility(View.VISIBLE);
		}
		
		// The listener is attached even when the button stays unshown; it hands every device to
		// the manager at once and marks no row as installing.
		updateAll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				firmwareManager.updateAll();
			}
		});
		
		return rootView;
	}	
	
	/**
	 * Example: a map {A:{uid:A, proposed:"2.1"}} gives deviceUids [A], deviceAvailableVersion
	 * ["2.1"] and deviceOnlineStatus holding A's online flag.
	 */
	private class Adapter extends BaseAdapter {
		
		private List<String> deviceUids;
		private List<String> deviceAvailableVersion;
		private List<Boolean> deviceOnlineStatus;
		/** Devices whose update was started from a row, so a reused row shows installing only for them. */
		private List<String> installingUids = new ArrayList<String>();
		
		public Adapter(Map<String, JSONObject> devices) {
			// Uids follow keySet iteration order. The loop below walks keySet again in the same
			// order.
			deviceUids = new ArrayList<String>(devices.keySet());
			deviceOnlineStatus = new ArrayList<Boolean>();
			deviceAvailableVersion = new ArrayList<String>();
			
			SatManager satManager = SatManager.getInstance();
			for (String uid : devices.keySet()) {
				JSONObject object = devices.get(uid);

				try {
					// The online lookup uses the "uid" field inside the JSON value, while the row
					// label uses the map key.
					SatDevice device = satManager.getSatDevice((String) object.get("uid"));
					// A device missing from the loaded list is shown offline.
					deviceOnlineStatus.add(device != null && device.isOnline());
					// Each successful pass adds one entry to both lists, so they line up with
					// deviceUids by position.
					deviceAvailableVersion.add(object.getString("proposed"));					
				} catch (JSONException e) {
				}
			}
		}

		@Override
		public int getCount() {
			return deviceUids.size();
		}

		@Override
		public Object getItem(int position) {
			return deviceUids.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id; the lists do not change after construction.
			return position;
		}

		@Override
		@SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			ViewHolder viewHolder = null;
			
			if (rowView == null) {
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				
				// Inflated without a parent, so the ListView supplies the row's layout params when
				// it adds the row.
				rowView = inflater.inflate(R.layout.row_firmware_update_list, null);
				viewHolder = new ViewHolder();
				
				viewHolder.deviceName = (TextView) rowView.findViewById(R.id.device_name);
				viewHolder.deviceNameSmall = (TextView) rowView.findViewById(R.id.device_name_small);
				viewHolder.firmwareVersion = (TextView) rowView.findViewById(R.id.firmware_version);
				viewHolder.onlineStatus = (TextView) rowView.findViewById(R.id.online_statue);
				viewHolder.installing = (TextView) rowView.findViewById(R.id.installing);
				viewHolder.update = (Button) rowView.findViewById(R.id.update);
				
				rowView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) rowView.getTag();
			}
			
			// A reused row view is filled again for this position.
			viewHolder.deviceName.setText(deviceUids.get(position));
			viewHolder.deviceNameSmall.setText(deviceUids.get(position));
			viewHolder.firmwareVersion.setText("Version " + deviceAvailableVersion.get(position));
			// Offline rows get a disabled update button, so a per-row update can only start from
			// an online row.
			if (deviceOnlineStatus.get(position)) {
				viewHolder.update.setEnabled(true);
				viewHolder.onlineStatus.setText(R.string.online);
			} else {
				viewHolder.update.setEnabled(false);
				viewHolder.onlineStatus.setText(R.string.offline);
			}
			// Set on every bind because a recycled view may still carry the marker from the device
			// it showed before.
			viewHolder.installing.setVisibility(installingUids.contains(deviceUids.get(position)) ? View.VISIBLE : View.GONE);
			
			// A new listener replaces the old one on every bind, so a click acts on the uid this
			// row currently shows.
			viewHolder.initOnClicks();
			
			return rowView;
		}
	
		private class ViewHolder {
			public TextView deviceName;
			public TextView deviceNameSmall;
			public TextView firmwareVersion;
			public TextView onlineStatus;
			public TextView installing;
			public Button update;
			
			public void initOnClicks() {
				update.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The uid is read back from the name text, which getView set from
						// deviceUids for this row's position.
						firmwareManager.update((String) deviceName.getText());
						// The marker is shown at once, without waiting for the list to rebind;
						// adding the same uid twice leaves contains() unchanged.
						installingUids.add((String) deviceName.getText());
						installing.setVisibility(View.VISIBLE);
					}
				});
			}
		}
		
	}
}
