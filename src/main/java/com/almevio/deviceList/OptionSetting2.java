/*
 * An activity that shows four settings rows for one camera, chosen by the "uid" extra of its
 * intent. onCreate finds that uid's entries in the static device list and the static p2p list.
 * When both entries are found and a local IP is known, it points the shared operation singleton at
 * that IP and port and queries info; otherwise it shows a connect-fail dialog. Tapping a row opens
 * a separate settings screen, switch clicks sent back by the adapter flip local flags, and
 * onDestroy logs the singleton out.
 */
package com.almevio.deviceList;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.jaltavel.sva201.DialogManagement;
import com.jaltanix.vha.R;
import com.almevio.p2pData.P2pDataStructure;
import com.almevio.p2pData.P2pManager;

import java.util.ArrayList;
import java.util.List;

public class OptionSetting2 extends ListActivity {
	public enum ItemType {
		IMAGE, SWITCH
	}

	/**
	 * Row model read by OptionSettingAdapter2. name is both the row text and the tag on its
	 * Switch, itemType decides whether the row shows an image or a switch, and imageSource starts
	 * as the enter drawable.
	 */
	public class OptionListItem {
		String name;
		ItemType itemType;
		int imageSource = R.drawable.enter;
		boolean switchOn = false;

		public OptionListItem(String name, ItemType itemType) {
			this.name = name;
			this.itemType = itemType;
		}

		public void setSwitchValue(boolean switchOn) {
			this.switchOn = switchOn;
		}
	}

	/**
	 * These stay null, and the indexes stay -1, when the intent has no uid or the uid matches no
	 * entry; onCreate checks device and p2pData before it connects.
	 */
	String deviceUid = null;
	DeviceStructure device = null;
	P2pDataStructure p2pData = null;
	int deviceIndex = -1;
	int p2pIndex = -1;
	ChiconyOperation chiconyOperation;

	boolean osdEnable = false;
	boolean motionDetectEnable = false;
	boolean scheduleRecordingEnable = false;

	List<OptionListItem> list = new ArrayList<OptionListItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview);
		chiconyOperation = ChiconyOperation.getInstance();
		// getUid must run before the check below, because it is what fills device and p2pData.
		getUid();
		setSettingList();
		if (device != null && p2pData != null
				&& p2pData.cameraLocalIp != null) {
			// The context and the address are set statically on the class before queryInfo runs on
			// the instance.
			ChiconyOperation.setContext(this);
			ChiconyOperation.setIpPort(p2pData.cameraLocalIp,
					p2pData.webLocalPort);
			chiconyOperation.queryInfo();
		} else {
			connectFail();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void setListText() {
		// Clearing first means a repeated call rebuilds the four rows instead of adding four more.
		// Every row is IMAGE, and the string order fixes the positions onListItemClick expects: 0
		// date/time, 1 video quality, 2 motion detect, 3 audio detect.
		list.clear();
		final String[] strings = { 
				getString(R.string.dateTime),
				getString(R.string.videoQuality), 
				getString(R.string.motionDetect),
				getString(R.string.audioDetect)};
		for (int i = 0; i < strings.length; i++) {
			list.add(new OptionListItem(strings[i], ItemType.IMAGE));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs whether or not queryInfo was reached in onCreate.
		chiconyOperation.logout();
	}

	private void connectFail() {
		new DialogManagement(this, getString(R.string.option),
				getString(R.string.connectFail), getString(R.string.ok), null)
				.showDialog();
	}

	private void setSettingList() {
		setListText();
		ListView listView = (ListView) findViewById(android.R.id.list);
		// The adapter keeps this same list object, so rows added to the list later appear after
		// the adapter is notified.
		OptionSettingAdapter2 adapter = new OptionSettingAdapter2(this, list);
		listView.setAdapter(adapter);
	}

	/**
	 * deviceUid ends up null when there are no extras, and getDevice runs only for a non-null,
	 * non-empty uid.
	 */
	private void getUid() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			deviceUid = bundle.getString("uid");
			if (deviceUid != null && !deviceUid.isEmpty()) {
				getDevice();
			}
		} else {
			deviceUid = null;
		}
	}

	/**
	 * Linear search of both static lists; the first matching entry wins if a uid appears twice.
	 * For example, a uid stored at index 2 of deviceList gives deviceIndex 2. When nothing
	 * matches, the fields keep whatever they already held.
	 */
	private void getDevice() {
		for (int i = 0; i < DeviceListStructure.deviceList.size(); i++) {
			if (DeviceListStructure.deviceList.get(i).deviceUid
					.equals(deviceUid)) {
				device = DeviceListStructure.deviceList.get(i);
				deviceIndex = i;
				break;
			}
		}
		for (int j = 0; j < P2pManager.p2pDataList.size(); j++) {
			if (deviceUid.equals(P2pManager.p2pDataList.get(j).deviceUid)) {
				p2pData = P2pManager.p2pDataList.get(j);
				p2pIndex = j;
				break;
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Repeats the lookup on each tap, so device and p2pData reflect the static lists as they
		// are now.
		if (deviceUid != null) {
			getDevice();
		}
		Bundle bundle = new Bundle();
		// Only position 1 passes the uid on; positions 0, 2 and 3 start their screens without
		// extras, and any other position does nothing.
		if (position == 0) {
			Intent intent = new Intent(this, DateTimeSetting2.class);
			startActivity(intent);
		} else if (position == 1) {
			Intent intent = new Intent(this, QualitySetting.class);
			bundle.putString("uid", deviceUid);
			intent.putExtras(bundle);
			startActivity(intent);
		} else if (position == 2) {
			Intent intent = new Intent(this, MotionDetectionSetting2.class);
			startActivity(intent);
		} else if (position == 3) {
			Intent intent = new Intent(this, AudioDetectionSetting2.class);
			startActivity(intent);
		}
	}

	/**
	 * Called by the adapter with a switch's tag, which is the row name. The name is compared
	 * against localized strings, and a name that matches none of the three is ignored. Each
	 * handler below only flips a local boolean, so a second click restores the earlier value.
	 */
	public void mySwitchClickFunction(String name) {
		if (name.equals(getString(R.string.osd))) {
			clickOsd();
		} else if (name.equals(getString(R.string.motionDetect))) {
			clickMotionDetection();
		} else if (name.equals(getString(R.string.scheduleRecording))) {
			clickScheduleRecording();
		}
	}

	private void clickOsd() {
		osdEnable = !osdEnable;
	}

	private void clickMotionDetection() {
		motionDetectEnable = !motionDetectEnable;
	}

	private void clickScheduleRecording() {
		scheduleRecordingEnable = !scheduleRecordingEnable;
	}
}
