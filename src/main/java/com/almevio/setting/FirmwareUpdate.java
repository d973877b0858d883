/*
 * Lists the devices in the shared static `devices` JSON array that have a proposed firmware
 * version, with an overlay button that requests an update on all of them. A background ListMonitor
 * thread expires old update requests through InfoSystem about every three seconds of unpaused
 * time, then posts setList to the UI thread, which rebuilds the adapter from `devices` and the
 * shared device and P2P lists. Calling update starts a SocketWorker that sends the update command
 * to the camera's local control port, and stamps the device's entry through
 * InfoSystem.setUpdateTime. Entries that carry an `updateTime` key show the install label and
 * cannot be clicked. The stamping and the timeout check both lock on FirmwareUpdate.class.
 */
package com.almevio.setting;

import android.app.Activity;
import android.app.ListActivity;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.jaltanix.vha.R;
import com.almevio.common.LogManager;
import com.almevio.common.OnOneOffClickListener;
import com.almevio.deviceList.DeviceList;
import com.almevio.deviceList.DeviceListStructure;
import com.almevio.deviceList.DeviceStructure;
import com.almevio.p2pData.P2pDataStructure;
import com.almevio.p2pData.P2pManager;
import com.almevio.socket.MySocket;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareUpdate extends ListActivity {
	private LinearLayout mUpdateOverlay;
	private Button mUpdate;
	private LayoutParams updateParam;
	/**
	 * Shared across threads and filled from elsewhere; null means nothing is listed. Entries are
	 * read for `mac_addr`, `name`, `proposed` and `fw_url`, and the presence of `updateTime` marks
	 * a device whose update was already requested.
	 */
	public static JSONArray devices = null;
	FirmwareAdapter listItemAdapter;
	ListMonitor listMonitor;
	
	protected void onCreate(Bundle savedInstanceState)
	{   
		super.onCreate(savedInstanceState);
		setContentView(R.layout.firmware_list_view);
		createOverlay();
		setSettingPos();
		
		// The monitor lives for the whole activity: onPause and onResume toggle its pause flag,
		// and onDestroy sets its terminate flag.
		listMonitor = new ListMonitor();
		listMonitor.start();
	}

	@Override
	protected void onPause()
	{
		// While paused, the monitor's wait loop keeps repeating its seconds, so no refresh is
		// posted until resume.
		listMonitor.pause = true;
		super.onPause();
	}
	
	@Override
	protected void onDestroy()
	{
		listMonitor.terminate = true;
		// The overlay was added straight to the WindowManager rather than to the content view, so
		// it has to be removed explicitly here.
		getWindowManager().removeView(mUpdateOverlay);
		super.onDestroy();
	}
	
	@Override
	protected void onResume()
	{
		listMonitor.pause = false;
		super.onResume();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	private void createOverlay(){
		LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent and added as its own non-focusable application window, so the
		// list below keeps input focus. It starts hidden until setList finds at least one row.
		mUpdateOverlay = (LinearLayout)inflater.inflate(R.layout.fw_update_overlay, null);
		mUpdateOverlay.setVisibility(View.GONE);
		updateParam = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT,
				LayoutParams.TYPE_APPLICATION,
				LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSPARENT);
		
		getWindowManager().addView(mUpdateOverlay, updateParam);
		setUpdateFunction();
	}
	
	private void setSettingPos(){
		com.almevio.versionManagement.VersionFunction versionFunction = new com.almevio.versionManagement.VersionFunction();
		Point size = versionFunction.getSize(getWindowManager().getDefaultDisplay());
		int dh = size.y;
		
		// Offsets the overlay window vertically by the display height taken from
		// VersionFunction.getSize.
		updateParam.y = dh;
		getWindowManager().updateViewLayout(mUpdateOverlay, updateParam);
	}
	
	private void showOverlay(boolean isShow){
		int isShowInt = View.GONE;
		if(isShow)
			isShowInt = View.VISIBLE;
		
		// Update-all stays enabled only while at least one device has no `updateTime`.
		mUpdate.setEnabled(checkUpdateAllEnable());
		mUpdateOverlay.setVisibility(isShowInt);
	}
	
	private void setUpdateFunction(){
		mUpdate = (Button)mUpdateOverlay.findViewById(R.id.buttonUpadateAll);
		mUpdate.setOnClickListener(mUpdateListener);
	}
	
	private OnOneOffClickListener mUpdateListener = new OnOneOffClickListener(1000){
		@Override
		public void onOneClick(View v) {
			LogManager.addLog("click update all");
			// The adapter is null until the first setList runs, so an early click only logs and
			// resets the listener.
			if(listItemAdapter != null)
				listItemAdapter.updateAll();
			reset();
		}
    };
	
	public void setList(){
		if(devices != null){
			ListView listView = getListView();
			ArrayList<HashMap<String, Object>> remoteWindowItem = new ArrayList<HashMap<String, Object>>();
			// A JSONException skips only that entry, because the row map is added to the list
			// after every field has been read.
			for(int i = 0; i < devices.length(); i++){
				HashMap<String, Object> map = new HashMap<String, Object>();
				
				try {
					JSONObject obj = devices.getJSONObject(i);
					String mac = obj.getString("mac_addr");
					map.put("name", obj.getString("name"));
					map.put("mac", mac);
					map.put("version", obj.getString("proposed"));
					
					int online = getOnlineStatus(mac);
					String onlineStr = "";
					if(online == 1)
						onlineStr = getString(R.string.p2pOnline);
					else if(online == 0)
						onlineStr = getString(R.string.p2pConnecting);
					else
						onlineStr = getString(R.string.p2pOffline);
					map.put("online", onlineStr);
					
					boolean clicked = getButtonClick(obj);
					String buttonString;
					if(clicked){
						buttonString = getString(R.string.fwBtnInstall);
					} else {
						buttonString = getString(R.string.fwBtnUpdate);
					}
					map.put("buttonString", buttonString);
					
					// A row is clickable only if no update was requested and getOnlineStatus
					// returned 1. For example, a connecting device (0) gets the update label but
					// stays unclickable, and a requested device gets the install label and stays
					// unclickable.
					if(!clicked && online == 1){
						map.put("clickable", true);
					} else {
						map.put("clickable", false);
					}
					
					remoteWindowItem.add(map);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			if(remoteWindowItem.size() > 0)
				showOverlay(true);
			else
				showOverlay(false);
			
			listItemAdapter = new FirmwareAdapter(
					this,
					remoteWindowItem);
			
			// set the subclassed arrayadapter
			listView.setAdapter(listItemAdapter);
			// A new adapter replaces the old one on every monitor cycle, and the ListView itself
			// is kept disabled.
			listView.setEnabled(false);
		}
	}
	
	// 1 = online, 0 = connecting or unknown device, -1 = offline
	private int getOnlineStatus(String mac){
		// The default 0 also covers a MAC that is not in the device list. For example,
		// deviceOnline 1 without a P2P connection gives 0, and any other deviceOnline value gives
		// -1.
		int onlineStatus = 0;
		for(int i = 0; i < DeviceListStructure.deviceList.size(); i++){
			DeviceStructure device = DeviceListStructure.deviceList.get(i);
			if(mac.equals(device.deviceMac)){
				if(device.deviceOnline == 1){
					if(DeviceList.p2pManager.getConnectionStatus(device.deviceUid)){
						onlineStatus = 1;
					} else {
						onlineStatus = 0;
					}
				} else {
					onlineStatus = -1;
				}
				break;
			}
		}
		return onlineStatus;
	}
	
	private boolean getButtonClick(JSONObject obj){
		return obj.has("updateTime");
	}
	
	public void update(String mac){
		// The worker's constructor reads `devices` on this thread before the entry is stamped
		// below.
		new SocketWorker(mac).start();
		
		// Holds the same lock ListMonitor uses, so stamping and timeout expiry never interleave on
		// the array.
		synchronized (FirmwareUpdate.class) {
			Long timestamp = System.currentTimeMillis() / 1000L;
			InfoSystem.setUpdateTime(devices, mac, timestamp);
		}
		
		mUpdate.setEnabled(checkUpdateAllEnable());
	}
	
	/**
	 * Stops at the first entry without `updateTime`. A null or empty array gives false.
	 */
	private boolean checkUpdateAllEnable(){
		boolean enable = false;
		if(devices != null){
			for(int i = 0; i < devices.length(); i++){
				try {
					JSONObject obj = devices.getJSONObject(i);
					if(!obj.has("updateTime")){
						enable = true;
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return enable;
	}
	
	/**
	 * Counts the devices whose update has not been requested yet. A null array gives 0.
	 */
	public static int getDeviceNum(){
		int deviceNum = 0;
		if(devices == null){
			deviceNum = 0;
		} else {
			for(int i = 0; i < devices.length(); i++){
				try {
					JSONObject obj = devices.getJSONObject(i);
					if(!obj.has("updateTime"))
						deviceNum++;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return deviceNum;
	}
	
	private class SocketWorker extends Thread {
		MySocket socket = null;
		P2pDataStructure p2pData = null;
		String fwVersion = null;
		String fwUrl = null;
		
		/**
		 * Takes the first P2P entry with a matching MAC. For `devices`, the last matching entry
		 * wins because that loop does not break. A missing field leaves fwVersion or fwUrl null,
		 * and run then only logs.
		 */
		public SocketWorker(String mac) {
			for(int i = 0; i < P2pManager.p2pDataList.size(); i++){
				P2pDataStructure temp = P2pManager.p2pDataList.get(i);
				if(temp.deviceMac.equals(mac)){
					p2pData = temp;
					break;
				}
			}
			
			if(devices != null){
				for(int i = 0; i < devices.length(); i++){
					try {
						JSONObject obj = devices.getJSONObject(i);
						if(obj.getString("mac_addr").equals(mac)){
							fwVersion = obj.getString("proposed");
							fwUrl = obj.getString("fw_url");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		public void run(){
			if(p2pData != null && fwVersion != null && fwUrl != null){
				// Makes up to 10 attempts, sleeping 3 seconds after each one that finds the socket
				// unconnected. The same socket object is reused across attempts, and the worker
				// stops at once if P2pManager.isTerminate is set.
				for (int j = 0; j < 10; j++) {
					if (socket == null && !P2pManager.isTerminate)
						socket = new MySocket(p2pData.cameraLocalIp,Integer.parseInt(p2pData.cameraControlLocalPort));
					else if(P2pManager.isTerminate)
						return;

					if (!socket.isConnect()) {
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}
					LogManager.addLog("FirmwareUpdate, socket is connected");
					// Wire format is `update,<version>,<url>` followed by a newline.
					socket.sendMsg("update" + "," + fwVersion + "," + fwUrl + "\n", false);
					break;
				}
				// Reached after a send or after all attempts are used up. The socket is non-null
				// here because the first pass either returned or created it.
				socket.close();
			} else {
				LogManager.addLog("FirmwareUpdate, invalid data");
			}
		}
	}
	
	class ListMonitor extends Thread{
		volatile boolean terminate = false;
		volatile boolean pause = false;
		/**
		 * Created during the activity's construction on the UI thread, so posted runnables run on
		 * the main looper, where setList may touch views.
		 */
		Handler uiHandler = new Handler();
		
		public void run(){
			while(!terminate){
				if(devices != null){
					synchronized (FirmwareUpdate.class) {
						Long timestamp = System.currentTimeMillis() / 1000L;
						// The array returned by InfoSystem is written back to the static field, so
						// later readers see the expired entries.
						devices = InfoSystem.checkUpdateTimeout(devices, timestamp);
					}
				}
				
				uiHandler.post(new Runnable(){
					public void run(){
						setList();
					}
				});
					
				// wait about 3 seconds, paused time does not count
				for(int i = 0; i < 3; i++){
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					// Undoing the increment makes a paused second not count. Terminate is still
					// checked every second, so the thread ends within about a second of onDestroy.
					if(pause)
						i--;
					
					if(terminate)
						break;
				}
			}
		}
	}
	
}
