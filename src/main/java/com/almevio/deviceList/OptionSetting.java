/*
 * Shows the option list for one camera chosen by the uid extra and drives its settings. onCreate
 * finds the matching DeviceStructure and P2pDataStructure in the shared lists and starts a GET
 * worker. That worker reaches the camera's local web server through an OptionSettingInterface.Cgi
 * and reads three on/off flags, and its onPostExecute rebuilds the list from them. Tapping one of
 * the first six rows opens a sub-screen, passing the device and p2p indexes or the uid. Flipping a
 * switch toggles its flag and starts a worker that sends it, and the static needQueryInfo flag
 * makes onResume query again.
 */
package com.almevio.deviceList;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.jaltavel.sva201.DialogManagement;
import com.jaltanix.vha.R;
import com.almevio.p2pData.P2pDataStructure;
import com.almevio.p2pData.P2pManager;

import java.util.ArrayList;
import java.util.List;

public class OptionSetting extends ListActivity  {
	
	String deviceUid = null;
	DeviceStructure device = null;
	P2pDataStructure p2pData = null;
	/**
	 * Both indexes stay -1 when the uid has no match and are passed on unchanged to the
	 * sub-screens.
	 */
	int deviceIndex = -1;
	int p2pIndex = -1;
	
	boolean osdEnable = false;
	boolean motionDetectEnable = false;
	boolean scheduleRecordingEnable = false;
	
	List<OptionListItem> list = new ArrayList<OptionListItem>();
	
	/**
	 * Created on the first worker run that has a local IP, then reused with the URL and device it
	 * was built with.
	 */
	OptionSettingInterface.Cgi cgi = null;
	
	public enum ItemType {
		IMAGE, SWITCH
	}
	
	/**
	 * One row of the list. imageSource defaults to the enter drawable, and switchOn is used only
	 * for SWITCH rows.
	 */
	public class OptionListItem {
		int imageSource = R.drawable.enter;
		String name;
		ItemType itemType;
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
	 * The flag is static so another screen can set it before this one resumes. onResume clears it
	 * after deciding whether to query.
	 */
	public static boolean needQueryInfo = false;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview);
        
        getUid();
        // This is the initial load. The list is built only when the worker finishes, because
        // setSettingList is called from onPostExecute.
        queryInfo();
        
    }

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
    }
	
	/**
	 * Row order here fixes the positions onListItemClick relies on: 0 name, 1 SD card, 2 warning,
	 * 3 date/time, 4 system, 5 quality. Switch rows 6 to 8 are ignored there, so any reordering
	 * must change both places.
	 */
	private void setListText() {
  	  // set list
  	  list.clear();
  	  
  	  list.add(new OptionListItem(getString(R.string.cameraName), ItemType.IMAGE));
  	  list.add(new OptionListItem(getString(R.string.sdCard), ItemType.IMAGE));
  	  list.add(new OptionListItem(getString(R.string.warningSetting), ItemType.IMAGE));
  	  list.add(new OptionListItem(getString(R.string.dateTime), ItemType.IMAGE));
  	  list.add(new OptionListItem(getString(R.string.system), ItemType.IMAGE));
  	  list.add(new OptionListItem(getString(R.string.videoQuality), ItemType.IMAGE));
  	  
  	  OptionListItem osdItem = new OptionListItem(getString(R.string.osd), ItemType.SWITCH);
  	  osdItem.setSwitchValue(osdEnable);
  	  list.add(osdItem);
  	  
  	  OptionListItem motionDetectionItem = new OptionListItem(getString(R.string.motionDetect), ItemType.SWITCH);
  	  motionDetectionItem.setSwitchValue(motionDetectEnable);
  	  list.add(motionDetectionItem);
  	  
  	  OptionListItem scheduleRecordingItem = new OptionListItem(getString(R.string.scheduleRecording), ItemType.SWITCH);
  	  scheduleRecordingItem.setSwitchValue(scheduleRecordingEnable);
  	  list.add(scheduleRecordingItem);
	}
	
	protected void onResume() {
		super.onResume();
		if (needQueryInfo == true)
			queryInfo();
		// The flag is cleared even when no query ran, so each time it is set causes at most one
		// extra query.
		needQueryInfo = false;
	}
	
	private void queryInfo() {
		new OptionSettingWorker(WorkerType.GET).execute();
	}
	
	private void setSettingList() {
		setListText();
      	// A new adapter over the rebuilt list is set each time instead of notifying the old one.
      	ListView mainList = (ListView)findViewById(android.R.id.list);
        OptionSettingAdapter adapter = new OptionSettingAdapter(this, list);
        mainList.setAdapter(adapter);
	}
	
	private void getUid() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			deviceUid = extras.getString("uid");
			if ((deviceUid != null) && (deviceUid.isEmpty() == false))
				getDevice();
		}
		else {
			deviceUid = null;
		}
	}
	
	private void getDevice() {
		// get device 
  		for (int i=0; i<DeviceListStructure.deviceList.size(); i++) {
  			// Only the first matching uid is used. When none matches, device stays null and
  			// deviceIndex stays -1, and the worker later reports a connection failure.
  			if (DeviceListStructure.deviceList.get(i).deviceUid.equals(deviceUid)) {
  				device = DeviceListStructure.deviceList.get(i);
  				deviceIndex = i;
  				break;
  			}
  		}
  		
  		// get p2pData
  		for (int i=0; i<P2pManager.p2pDataList.size(); i++) {
  			// The same lookup in P2pManager's list. p2pData supplies the local IP and web port the
  			// worker connects to.
  			if (deviceUid.equals(P2pManager.p2pDataList.get(i).deviceUid)) {
  				p2pData = P2pManager.p2pDataList.get(i);
  				p2pIndex = i;
  				break;
  			}
  		}
	}
	
	protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        
        // Lookups run again on every click, so the indexes passed on match the shared lists at
        // that moment.
        if (deviceUid != null)
        	getDevice();
        
        // bundle
        Bundle bundle = new Bundle();
        
        if (position == 0) {
        	Intent intent = new Intent(OptionSetting.this, ModifyDeviceName.class);
        	// ModifyDeviceName reads this key and skips its lookup when the value is -1.
        	bundle.putInt("deviceIndex", deviceIndex);
        	intent.putExtras(bundle);
        	startActivity(intent);
        }
        else if (position == 1) {
        	// sd card info
        	Intent intent = new Intent(OptionSetting.this, DeviceSdCardInfo.class);
        	bundle.putInt("deviceIndex", deviceIndex);
        	bundle.putInt("p2pIndex", p2pIndex);
        	intent.putExtras(bundle);
        	startActivity(intent);
        }
        else if (position == 2) {
        	// warning setting
        	Intent intent = new Intent(OptionSetting.this, WarningSetting.class);
        	bundle.putInt("deviceIndex", deviceIndex);
        	bundle.putInt("p2pIndex", p2pIndex);
        	intent.putExtras(bundle);
        	startActivity(intent);
        }
        else if (position == 3) {
        	Intent intent = new Intent(OptionSetting.this, DateTimeSetting.class);
        	bundle.putInt("deviceIndex", deviceIndex);
        	bundle.putInt("p2pIndex", p2pIndex);
        	intent.putExtras(bundle);
        	startActivity(intent);
        }
		else if (position == 4) {
			Intent intent = new Intent(OptionSetting.this, SystemSetting.class);
			bundle.putInt("deviceIndex", deviceIndex);
      	bundle.putInt("p2pIndex", p2pIndex);
      	intent.putExtras(bundle);
      	startActivity(intent);
        }
		else if (position == 5) {
			Intent intent = new Intent(OptionSetting.this, QualitySetting.class);
			// Quality settings receive the uid instead of list indexes.
			bundle.putString("uid", deviceUid);
			intent.putExtras(bundle);
			startActivity(intent);
        }
    }
	
	/**
	 * Dispatch compares the row's display text with the same string resources used in setListText.
	 * A name with no match does nothing.
	 */
	public void mySwitchClickFunction(String name) {
		if (name.equals(getString(R.string.osd)) == true) {
			clickOsd();
		}
		else if (name.equals(getString(R.string.motionDetect)) == true) {
			clickMotionDetection();
		}
		else if (name.equals(getString(R.string.scheduleRecording)) == true) {
			clickScheduleRecording();
		}
	}
	
	private void clickOsd() {
		// The flag is flipped before sending so the worker sends the wanted new state. Afterwards
		// the field takes whatever value the Cgi call leaves in its argument.
		osdEnable = osdEnable == true ? false : true;
		
		OptionSettingWorker optionSettingWorker = new OptionSettingWorker(WorkerType.SET_OSD);
		optionSettingWorker.execute();
	}
	
	private void clickMotionDetection() {
		// Same flip-then-send pattern as clickOsd, for motion detection.
		motionDetectEnable = motionDetectEnable == true ? false : true;
		
		OptionSettingWorker optionSettingWorker = new OptionSettingWorker(WorkerType.SET_MotionDetection);
		optionSettingWorker.execute();
	}
	
	private void clickScheduleRecording() {
		scheduleRecordingEnable = scheduleRecordingEnable == true ? false : true;
		
		OptionSettingWorker optionSettingWorker = new OptionSettingWorker(WorkerType.SET_ScheduleRecording);
		optionSettingWorker.execute();
	}
	
	public enum WorkerType {
		GET, SET_OSD, SET_MotionDetection, SET_ScheduleRecording
	}
	
	/**
	 * One worker runs per request: GET reads all three flags and each SET type sends one. Results
	 * go back into the activity's fields, which setSettingList then shows.
	 */
	class OptionSettingWorker extends AsyncTask<Void, Void, Void> {
    	
    	boolean showConnectFail = false;
    	String urlHead;
    	
    	ProgressDialog loadingDialog;
    	
    	WorkerType type;
    	
    	public OptionSettingWorker(WorkerType type) {
    		this.type = type;
    	}
    	
        protected void onPreExecute() {
        	loadingDialog = new ProgressDialog(OptionSetting.this, R.style.Oem_dialog);
			loadingDialog.setTitle(getString(R.string.loading));
			loadingDialog.setMessage(getString(R.string.wait));
			loadingDialog.setIndeterminate(true);
			loadingDialog.setCancelable(false);
			loadingDialog.show();
        }

        protected Void doInBackground(Void... params) {
        	// device, p2pData and a local IP are all needed to reach the camera. If any is
        	// missing, no request is made and a failure dialog follows.
        	if ((device != null) && (p2pData != null) && (p2pData.cameraLocalIp != null)) {
        		urlHead = "http://" + p2pData.cameraLocalIp + ":" + p2pData.webLocalPort + "/";
        		if (cgi == null) {
        			cgi = OptionSettingInterface.create(urlHead, device);
        		}
        		
        		if (type == WorkerType.GET) {
        			// Each argument is seeded with the current flag and read back after the call,
        			// so the flag keeps its value unless the Cgi changes isEnable.
        			OptionSettingInterface.EnableArg osdArg = new OptionSettingInterface.EnableArg(osdEnable);
        			cgi.getOsd(osdArg);
        			osdEnable = osdArg.isEnable;
        			OptionSettingInterface.EnableArg motionDetectionArg = new OptionSettingInterface.EnableArg(motionDetectEnable);
        			cgi.getMotionDetection(motionDetectionArg);
        			motionDetectEnable = motionDetectionArg.isEnable;
        			OptionSettingInterface.EnableArg scheduleRecordingArg = new OptionSettingInterface.EnableArg(scheduleRecordingEnable);
        			cgi.getScheduleRecording(scheduleRecordingArg);
        			scheduleRecordingEnable = scheduleRecordingArg.isEnable;
        			
        			// A failure is shown only when all three reads fail. If only the OSD read
        			// fails, no dialog appears and the list shows the other two values as read.
        			if ((osdArg.showConnectFail == true) && (motionDetectionArg.showConnectFail == true) && (scheduleRecordingArg.showConnectFail == true))
        				showConnectFail = true;
        			else 
        				showConnectFail = false;
        		}
        		else if (type == WorkerType.SET_OSD) {
        			OptionSettingInterface.EnableArg osdArg = new OptionSettingInterface.EnableArg(osdEnable);
        			cgi.setOsd(osdArg);
        			osdEnable = osdArg.isEnable;
        			if (osdArg.showConnectFail == true)
        				showConnectFail = true;
        			else
        				showConnectFail = false;
        		}
        		else if (type == WorkerType.SET_MotionDetection) {
        			OptionSettingInterface.EnableArg motionDetectionArg = new OptionSettingInterface.EnableArg(motionDetectEnable);
        			cgi.setMotionDetection(motionDetectionArg);
        			motionDetectEnable = motionDetectionArg.isEnable;
        			if (motionDetectionArg.showConnectFail == true)
        				showConnectFail = true;
        			else
        				showConnectFail = false;
        		}
        		else if (type == WorkerType.SET_ScheduleRecording) {
        			OptionSettingInterface.EnableArg scheduleRecordingArg = new OptionSettingInterface.EnableArg(scheduleRecordingEnable);
        			cgi.setScheduleRecording(scheduleRecordingArg);
        			scheduleRecordingEnable = scheduleRecordingArg.isEnable;
        			if (scheduleRecordingArg.showConnectFail == true)
        				showConnectFail = true;
        			else
        				showConnectFail = false;
        		}
        	}
        	else
        		showConnectFail = true;
            
            return null;
        }

        /**
         * The success dialog appears only for SET types; a successful GET just refreshes the list.
         */
        protected void onPostExecute(Void result) {
        	loadingDialog.dismiss();
        	if (showConnectFail == true)
        		connectFail();
        	else {
        		if ((type == WorkerType.SET_OSD) || (type == WorkerType.SET_MotionDetection) || (type == WorkerType.SET_ScheduleRecording)) {
        			new DialogManagement(OptionSetting.this, getString(R.string.option), getString(R.string.success), getString(R.string.ok), null).showDialog();
        		}
        	}
        	// The list is rebuilt on failure too, so switch rows show the current fields even when
        	// sending failed.
        	setSettingList();
        }
        
        private void connectFail() {
        	new DialogManagement(OptionSetting.this, getString(R.string.option), getString(R.string.connectFail), getString(R.string.ok), null).showDialog();
        }
    }
}
