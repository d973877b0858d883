/*
 * Shows the user's cameras as a list built from the shared DeviceListStructure.deviceList, keeps a
 * floating settings and sign-out bar over the list, and opens live view through a P2P tunnel.
 * onResume either rebuilds the rows from the cached list or starts UpdateDevice to fetch it,
 * handles any notification extras, and starts a 5-second Timer. Each timer tick checks
 * connectivity, restarts the static P2pManager when P2pManager.isP2PReset is set, and now and then
 * logs in again through GetDeviceList, passing UI work to mHandler on the main thread. A tap maps
 * the visible row to a list index through positionList and runs goLiveViewTask, which waits for a
 * working tunnel before starting TabView. The overlay and receiver are set up in onCreate and
 * removed once in dispose, and the timer runs only between onResume and onPause.
 */
package com.almevio.deviceList;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.jaltavel.sva201.AppSelectActivity;
import com.jaltavel.sva201.DialogManagement;
import com.jaltavel.sva201.SVA200Activity;
import com.jaltavel.sva201.lvButtonAdapter;
import com.jaltanix.vha.R;
import com.syvavio.sat.SatManagerOld;
import com.almevio.addCamera.AddCamera;
import com.almevio.common.CheckInternet;
import com.almevio.common.LogManager;
import com.almevio.common.Logout2root;
import com.almevio.common.MySSLSocketFactory;
import com.almevio.common.OnOneOffClickListener;
import com.almevio.p2pData.P2pManager;
import com.almevio.setting.InfoSystem;
import com.almevio.setting.Setting;
import com.almevio.versionManagement.VersionFunction;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.vlc.android.TabView;

public class DeviceList extends ListActivity 
{
	static final int UPDATE_DEVICE_UI = 1;      // device update
	static final int NO_CONNECTION = 2;         // no internet connection
	static final int UPDATE_DEVICE_STATUS = 3;  // device status update
	static final int DEVICE_NO_RESPONSE = 4;    // device no response

	/**
	 * Period in milliseconds of each UpdateDeviceTask tick; both the delay before the first run
	 * and the spacing between runs.
	 */
	static final int UPDATE_STATUS_INTERVAL = 5000;
	/**
	 * Changed by the timer task on each tick: 10000 while checkDeviceOnline is set, otherwise one
	 * minute. Divided by UPDATE_STATUS_INTERVAL to get how many ticks pass between list refreshes.
	 */
	static int UPDATE_DEVICE_INTERVEL = 1 * 60 * 1000;

	/**
	 * Milliseconds goLiveViewTask waits for a tunnel before it gives up and posts
	 * DEVICE_NO_RESPONSE.
	 */
	public static int liveConnectingTimeout = 30000;
	/**
	 * Set to the full list size by updateDeviceUi, NVR entries included; the timer's six-tick P2P
	 * check loops over this many entries.
	 */
	static int deviceCount = 0;
	/**
	 * When true, the next onResume fetches the list again even if a cached list exists, and then
	 * clears the flag.
	 */
	public static boolean forceUpdate = false;
        
    /**
     * Guards updateDeviceUi so only one rebuild runs at a time; a call made while one is running
     * returns without rebuilding.
     */
    private static AtomicBoolean token = new AtomicBoolean(false);
	
	static final int contextID = 0;
	static final int contextID_setting = 1001;
	static final int contextID_eventList = 1002;
	static final int contextID_liveView = 1003;
	static final int contextID_lastEventView = 1004;
	static final int contextID_rtsp = 1005;
	static final int contextID_eventListRtsp = 1006;
	/**
	 * Registered in registerMessage and unregistered in dispose; each UPDATE_DEVICE broadcast
	 * rebuilds the list rows.
	 */
	UpdateDeviceReceiver updateDeviceReceiver;
	
	/** P2pManager */
	public static P2pManager p2pManager;
        
	/** Update devicelist need this parameter */
	public int updateCount = 0;
	
	/** Lastest event Index */
	int devIndex = -1;
	int clearAlertIndex = -1;
	/** Curr Event Info */
	ArrayList<String> eventIDArray = new ArrayList<String>();
	ArrayList<String> eventTimeArray = new ArrayList<String>();
	
	
	/**
	 * Broadcast action that UpdateDeviceReceiver listens for; sending it makes this activity
	 * redraw its list from the current deviceList.
	 */
	public final static String UPDATE_DEVICE = "com.syvavio.deviceList.updateDeviceReceiver.BROADCAST_ACTION";

	/**
	 * Device names that mark the special add-camera and shared-camera rows rather than real
	 * cameras; updateDeviceUi and clickItem treat them apart.
	 */
	public static String ADD_CAMERA = "Add Camera";
	public static String SHARED_CAMERA = "Shared Camera";
	/**
	 * While true, the timer refreshes every 10 seconds and calls checkOnline after each refresh;
	 * checkOnline clears it once AddCamera.addCameraList is empty.
	 */
	public static boolean checkDeviceOnline = false;
	int deviceIndex;

	ProgressDialog loginDialog;
	
	// for setting
	private WindowManager.LayoutParams settingParam;
	private LinearLayout mSettingOverlay;
	private Button mSetting;
	private Button mSignOut;

	/**
	 * Opens the Setting screen from the overlay button and then calls the listener's own reset().
	 */
	private OnOneOffClickListener mSettingListener = new OnOneOffClickListener(1000) {
		@Override
		public void onOneClick(View v) {
			LogManager.addLog("click setting");
			Intent intent = new Intent();
			intent.setClass(DeviceList.this, Setting.class);
        	startActivity(intent);
			reset();
		}
	};
	
	/**
	 * Returns a result carrying "vha.logout" = true under AppSelectActivity's result code and
	 * closes this activity, so the caller can handle sign-out.
	 */
	private OnOneOffClickListener mSignOutListener = new OnOneOffClickListener(1000) {
		@Override
		public void onOneClick(View v) {
	    	LogManager.addLog("click sign out");
			Intent resultIntent=new Intent();
			Bundle bundle=new Bundle();
			bundle.putBoolean("vha.logout", true);
        	resultIntent.putExtras(bundle);
			setResult(AppSelectActivity.CODE_ACTIVITY_RESULT_SATVIEWER,resultIntent);
			finish();
		}
	};


	@Override
	@SuppressLint("ShowToast")
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The overlay is attached to the window manager here, so onCreate must run
		// createSettingOverlay before setSettingPos, which updates that attached view.
		setContentView(R.layout.listview_margin_bottom);
		
		registerMessage();
		
		registerForContextMenu(getListView());
		
		// for setting
		createSettingOverlay();
		setSettingPos();
	}
	
	/**
	 * Inflates the button bar and adds it as its own full-width, non-focusable application window,
	 * so it floats over the list without taking key focus.
	 */
	private void createSettingOverlay() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(
				LAYOUT_INFLATER_SERVICE);
		mSettingOverlay = (LinearLayout) inflater.inflate(
				R.layout.setting_overlay, null);

		settingParam = new WindowManager.LayoutParams(
				// Fill the width, wrap the height
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				// Normal application window
				WindowManager.LayoutParams.TYPE_APPLICATION,
				// Don't let it grab the input focus
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				// Make the underlying application window visible
				// through any transparent parts
				PixelFormat.TRANSPARENT);
		
		getWindowManager().addView(mSettingOverlay, settingParam);
		setSettingFunction();
	}
	
	/**
	 * Wires both overlay buttons: clicks go to the one-off listeners, and touch listeners swap the
	 * pressed and normal look.
	 */
	private void setSettingFunction()
	{
		mSetting = (Button)mSettingOverlay.findViewById(R.id.buttonSetting);
		mSetting.setOnClickListener(mSettingListener);
		mSetting.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mSetting.setBackgroundResource(R.drawable.setting_click);
					mSetting.setTextColor(Color.WHITE);
					break;
				case MotionEvent.ACTION_UP:
					mSetting.setBackgroundResource(R.drawable.setting);
					mSetting.setTextColor(0xffbbbdbf);
	            	break;  
	            default:
	            	break; 
				}     
				return false;
			}
		});

		mSignOut = (Button)mSettingOverlay.findViewById(R.id.buttonSignOut);
		mSignOut.setOnClickListener(mSignOutListener);
		mSignOut.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mSignOut.setBackgroundResource(R.drawable.signout_click);
					mSignOut.setTextColor(Color.WHITE);
					break;
				case MotionEvent.ACTION_UP:
					mSignOut.setBackgroundResource(R.drawable.signout);
					mSignOut.setTextColor(0xffbbbdbf);
	            	break;  
	            default:
	            	break; 
				}     
				return false;
			}
		});
	}

	/**
	 * Sets the overlay's y offset to the display height taken from VersionFunction.getSize and
	 * pushes the new params to the window manager.
	 */
	private void setSettingPos() {
		VersionFunction versionFunction = new VersionFunction();
		Point size = versionFunction.getSize(getWindowManager().getDefaultDisplay());
		settingParam.y = size.y;
		
		getWindowManager().updateViewLayout(mSettingOverlay, settingParam);
	}

	@Override
	protected void onResume()
	{
		Log.d("devicesList", "onResume");
		LogManager.addLog("device list onResume");
		super.onResume();
		
		// p2pManager is static, so a single manager is created on first resume and shared by later
		// resumes, the timer task and the live-view task.
		if (p2pManager == null) {
			p2pManager = new P2pManager(this);
			p2pManager.start();
		}	
		
    	p2pManager.updateMotionJpeg();
		
		//lock orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	

		// With a cached list and no forced refresh, the rows are redrawn at once; otherwise
		// UpdateDevice fetches the list.
		if ((DeviceListStructure.deviceList.size() > 0) && (!forceUpdate))			
			updateDeviceUi();
        else
		{
			forceUpdate = false;
			UpdateDevice updateDevice = new UpdateDevice(this);
			updateDevice.execute();
		} 

        // Handles notification extras carried by the launch intent; onNewIntent covers intents
        // that arrive while the activity already exists.
        Bundle data = getIntent().getExtras();
        checkNotification(data);
        
		// onPause sets the timer to null, so each resume after a pause starts a fresh timer, which
		// also resets checkDeviceNum.
		if (updateDeviceTimer == null) {
			updateDeviceTimer = new UpdateDeviceTimer();
			updateDeviceTimer.start();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
				
        checkNotification(intent.getExtras());
	}
	
	//save device index for update device ui only
	private ArrayList<Integer> positionList = new ArrayList<Integer>();
	public void updateDeviceUi()
    {  
        // The flag is cleared at the end of a rebuild, and a caller that finds it already set
        // skips this rebuild.
        if(token.compareAndSet(false, true))
        {
		// Clearing isChange here stops the timer from posting another redraw for a change this
		// rebuild already shows.
		GetDeviceList.isChange = false;
		deviceCount = DeviceListStructure.deviceList.size();

		ListView vncListView = (ListView) findViewById(android.R.id.list);

		ArrayList<HashMap<String, Object>> remoteWindowItem = new ArrayList<HashMap<String, Object>>();

		positionList.clear();
		for (int i = 0; i < deviceCount; i++) 
		{
			Log.d("deviceName", DeviceListStructure.deviceList.get(i).deviceName);
			Log.d("deviceUid", DeviceListStructure.deviceList.get(i).deviceUid);
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemWinName", DeviceListStructure.deviceList.get(i).deviceName);
			// ItemCloseWin is set to "int" next to a drawable resource id and to "bmp" next to a
			// snapshot or null image, so the adapter can tell how to bind ItemImage.
			map.put("ItemWinStatus", "");
			map.put("device", DeviceListStructure.deviceList.get(i));

			// The add-camera and shared-camera rows match only when deviceName is the same String
			// object as the constant, as == compares references.
			if (DeviceListStructure.deviceList.get(i).deviceName == ADD_CAMERA)
			{
				positionList.add(i);
				map.put("ItemImage", R.drawable.icon_add);
				map.put("ItemCloseWin", "int");
				map.put("ItemWinStatus", "");
			}
			else if (DeviceListStructure.deviceList.get(i).deviceName == SHARED_CAMERA)
			{
				positionList.add(i);
				map.put("ItemImage", null);
				map.put("ItemCloseWin", "bmp");
				map.put("ItemWinStatus", "");
			}
			else {
				// NVR entries are skipped before positionList.add, so they get no row and no
				// position slot.
				if (DeviceListStructure.deviceList.get(i).serviceType.equals("nvr"))
					continue;
					
				if (DeviceListStructure.deviceList.get(i).deviceOnline == 1)
				{
					positionList.add(i);
					
					if (DeviceListStructure.deviceList.get(i).snapshot == null) {
						map.put("ItemImage", R.drawable.icon_camera2);
						map.put("ItemCloseWin", "int");
					} else {
						map.put("ItemImage", DeviceListStructure.deviceList.get(i).snapshot);
						map.put("ItemCloseWin", "bmp");
					}
					
					// An online camera shows "online" once its P2P tunnel is up, and "connecting"
					// until then.
					if (p2pManager.getConnectionStatus(DeviceListStructure.deviceList.get(i).deviceUid))
						map.put("ItemWinStatus", getString(R.string.p2pOnline));
					else
						map.put("ItemWinStatus", getString(R.string.p2pConnecting));
				}
				else
				{
					positionList.add(i);
					map.put("ItemImage", R.drawable.icon_camera_g_android2);
					map.put("ItemCloseWin", "int");
					map.put("ItemWinStatus", getString(R.string.p2pOffline));
				}
			}
			// Only reached for rows that were not skipped, so remoteWindowItem and positionList
			// stay the same length and in the same order.
			remoteWindowItem.add(map);
		}

		// create a listview item adapter
		// lvButton is a customized class extended from SimpleAdapter
		lvButtonAdapter listItemAdapter = new lvButtonAdapter(this, remoteWindowItem, R.layout.lvitem,
				new String[]{"ItemImage", "ItemWinName", "ItemCloseWin", "ItemWinStatus"}, // text to show
				new int[]{R.id.ItemImage, R.id.ItemWinName, R.id.ItemCloseWin, R.id.ItemWinStatus});

		vncListView.setAdapter(listItemAdapter);
		
		token.set(false);
        }
    }
				
	/**
	 * Acts only when the bundle has a cmd, isNotification is true and the list is not empty. It
	 * clears the three extras and writes them back into the activity's intent so a later onResume
	 * does not run the same notification again.
	 */
	private void checkNotification(Bundle data)
	{
		String cmd;
		if (data != null)
			if (data.getString("cmd") != null)
	            if (data.getBoolean("isNotification", false) && (DeviceListStructure.deviceList.size() > 0))
	            {
	            	String deviceUid = data.getString("deviceUid");
	        		cmd = data.getString("cmd");
			        Log.d("DeviceList Notification", "isNotification=true, deviceUid=" + deviceUid);
			        LogManager.addLog("device list, notification, deviceUid: " + deviceUid);
	            	data.putBoolean("isNotification", false);
	            	data.putString("deviceUid", null);
	            	data.putString("cmd", null);
	            	Intent intent = getIntent();
	            	intent.putExtras(data);
	            	
	        		// DVEV and DOOR open the matching camera; INUP resets the info timer and opens
	        		// the firmware update screen; any other cmd is dropped after its extras are
	        		// cleared.
	        		if (cmd.equals("DVEV") || cmd.equals("DOOR"))
						deviceEvent(deviceUid);
	        		else if (cmd.equals("INUP")){
						InfoSystem.resetInfoSystemTime();  
						firmwareUpdate();
	        		}
	            }
	}
	
	//check device click
	private void deviceEvent(String deviceUid)
	{
        // Turns a device uid into a visible row position by counting the NVR entries before the
        // match. For a list [camA, nvr1, camB] and uid camB, i = 2 and nvrCount = 1, so
        // clickItem(1) runs, and positionList [0, 2] maps row 1 back to index 2.
        if (deviceUid != null)
        {
        	boolean matchDevice = false;
        	int nvrCount = 0;
        	for (int i = 0; i < DeviceListStructure.deviceList.size(); i++)
			{
				if (DeviceListStructure.deviceList.get(i).deviceUid.equals(deviceUid))
				{
		            LogManager.addLog("device list, notification, device maching, index " + i + 
		            		" in " + DeviceListStructure.deviceList.size() + " data");
					matchDevice = true;
					
					if (DeviceListStructure.deviceList.get(i).deviceOnline == 0)
					{
						DialogManagement dialog = new DialogManagement(this, getString(R.string.message), getString(R.string.deviceOffline), getString(R.string.ok), null);
						dialog.showDialog();
					}
					else
						clickItem(i - nvrCount);
					break;
				}
				else if (DeviceListStructure.deviceList.get(i).serviceType.equals("nvr"))
				{
					nvrCount++;
				}
			}
							
			// Reached when no entry has this uid; shows a non-cancelable notice whose OK button
			// only closes it.
			if (!matchDevice)
			{
				LogManager.addLog("device list, notification, no device maching");
		        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Oem_dialog);
		        builder.setTitle(getString(R.string.notice));
		        builder.setMessage(getString(R.string.deviceNotMatch));
		        builder.setCancelable(false);
		        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
		        {
		            public void onClick(DialogInterface dialog, int id)
		            {
		            }
		        });
		        AlertDialog alertDialog = builder.create();
		        alertDialog.show();
			}
        }
	}
	
	//firmware update click
	private void firmwareUpdate()
	{
		Intent intent = new Intent();
		intent.setClass(this, Setting.class);
		Bundle bundle = new Bundle();
		bundle.putString("cmd", "FWUP");
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
    @Override
    protected void onPause() 
    {
		LogManager.addLog("device list, onPause");
		
		// The timer stops whenever the activity leaves the foreground; onResume starts a new one.
		if (updateDeviceTimer != null) {
			updateDeviceTimer.dispose();  
			updateDeviceTimer = null;
		}

        super.onPause();
    }
    
	/**
	 * Lets dispose run once, since unregistering the receiver or removing the overlay view a
	 * second time would throw.
	 */
	private boolean isDispose = false;
    
    @Override
    protected void onDestroy() 
    {
    	if (!isDispose)
	    	dispose();
    	
		Log.e("DevicesList", "onDestroy");
    	super.onDestroy();
	}
    
    /**
     * Undoes what onCreate set up: unregisters the receiver, removes the overlay window, and stops
     * any running timer.
     */
    private void dispose()
    {
    	isDispose = true;
		LogManager.addLog("device list, onDestroy");
		
		unregisterReceiver(updateDeviceReceiver);
    	getWindowManager().removeView(mSettingOverlay);
		
		if (updateDeviceTimer != null) {
			updateDeviceTimer.dispose();  
			updateDeviceTimer = null;
		}
    }
    
	UpdateDeviceTimer updateDeviceTimer = null;
	/**
	 * Counts checkOnline calls since the current timer was created.
	 */
	private int checkDeviceNum = 0;
	/**
	 * Set to "true" while a tick runs, under the activity's lock, so a tick that finds it set
	 * returns at once rather than overlapping.
	 */
	private String updateDeviceFlag = "false";
	
	/**
	 * Drives the periodic work: start schedules UpdateDeviceTask every UPDATE_STATUS_INTERVAL on
	 * its own Timer thread, and dispose cancels it. The task runs off the main thread and reaches
	 * the UI only through mHandler.
	 */
	private class UpdateDeviceTimer
	{
		Timer timer = null;

		public UpdateDeviceTimer()
		{
	    	checkDeviceNum = 0;
	    }

		public void start()
		{
		    timer = new Timer();
		    timer.schedule(new UpdateDeviceTask(), UPDATE_STATUS_INTERVAL, UPDATE_STATUS_INTERVAL);
		}
		
		public void dispose()
		{
			if (timer != null)
			{
				timer.cancel();
				timer = null;
			}
		}
		
		class UpdateDeviceTask extends TimerTask 
		{
			public void run() 
			{
					synchronized (DeviceList.this)
					{	
						if (updateDeviceFlag.equals("true"))
							return;
						else
							updateDeviceFlag = "true";			
					}
					
					//check internet connection
					if (!CheckInternet.checkHttp())
					{
						Message m = mHandler.obtainMessage(NO_CONNECTION);
						mHandler.sendMessage(m);
			        	GetDeviceList.isChange = false;
					}
					
					// Stops the current manager and waits up to 5 seconds for it to end before
					// starting a replacement. The 10-second sleep blocks this tick while
					// updateDeviceFlag stays "true", so no other tick runs during it.
					if (P2pManager.isP2PReset)
					{
						LogManager.addLog("DeviceList: Reset ALL P2P Tunnel");
						if (p2pManager != null) {
							p2pManager.stopThread(); 
							try {
								p2pManager.join(5000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							
							p2pManager = new P2pManager(DeviceList.this);
							p2pManager.start();
						}
						else
						{
							p2pManager = new P2pManager(DeviceList.this);
							p2pManager.start();
						}							
						
						try {
							Thread.sleep(10000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						P2pManager.isP2PReset = false;
					}
					
					//check add camera device online or not for update device based on device match
					if (checkDeviceOnline)
						UPDATE_DEVICE_INTERVEL = 10000;
					else
			        	UPDATE_DEVICE_INTERVEL = 1 * 60 * 1000;
			        
			        // Ticks needed before a refresh are 60000 / 5000 = 12 normally and 10000 /
			        // 5000 = 2 while checking new cameras. As the count rises from 0 to the
			        // threshold and the refresh runs on the next tick, refreshes come every 13
			        // ticks (about 65 s) or every 3 ticks (about 15 s).
			        if (updateCount >= UPDATE_DEVICE_INTERVEL / UPDATE_STATUS_INTERVAL)
			        {
			        	//refresh DeviceUi each UPDATE_DEVICE_INTERVEL
			        	LogManager.addLog("Get/Update Device List");
			        	WifiManager wifiMan = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			        	GetDeviceList whClient = new GetDeviceList(DeviceList.this, SVA200Activity.getUserName(),SVA200Activity.getPassword(),wifiMan, false, SVA200Activity.loginType);
			        	// login runs synchronously on the timer thread; when it marks the list as
			        	// changed, the redraw is posted to the main thread.
			        	whClient.login(); 
			        	
			        	if (GetDeviceList.isChange)
			        	{
			        		Message m = mHandler.obtainMessage(UPDATE_DEVICE_UI);
			        		mHandler.sendMessage(m);
			        		GetDeviceList.isChange = false;
			        	}
			        	
			        	if (checkDeviceOnline)
			        		checkOnline();
			            
			        	updateCount = 0;
			        }
			        else
			        {
			        	// On the tick that brings the count to 6, each online camera with a
			        	// non-empty uid is checked for a live tunnel, and the first one without it
			        	// sets isP2PReset for the next tick. With the 2-tick threshold the count
			        	// resets before reaching 6, so this check does not run.
			        	updateCount += 1;
			        		
			        	if (updateCount == 6)
			        			for (int i = 0; i < deviceCount; i++)
			        			{
			        				if (!DeviceListStructure.deviceList.get(i).deviceUid.equals(""))
				        				if (DeviceListStructure.deviceList.get(i).deviceOnline == 1)
				        					if (!p2pManager.getConnectionStatus(DeviceListStructure.deviceList.get(i).deviceUid))
				        					{
							        			LogManager.addLog("DeviceList: p2p-status fail:" + DeviceListStructure.deviceList.get(i).deviceUid + ":");
							        			P2pManager.isP2PReset = true;	        				
							        			break;
				        					}
				        		}
			        }
				 
					synchronized (DeviceList.this)
					{
						// Cleared under the same lock that set it, so the next tick can run.
						updateDeviceFlag = "false";
					}
			}
			
			/**
			 * Drops from AddCamera.addCameraList each MAC whose device in deviceList is now
			 * online. When the list is empty it clears checkDeviceOnline, which returns the
			 * refresh interval to one minute.
			 */
			private void checkOnline()
			{	
				for (Iterator<String> it = AddCamera.addCameraList.iterator(); it.hasNext(); )
				{					
					String mac = it.next();
					for (int j = 0; j < DeviceListStructure.deviceList.size(); j++)
					{
						DeviceStructure device = DeviceListStructure.deviceList.get(j);
	    				// Stops at the first device with this MAC; a MAC with no matching device
	    				// stays in the list.
	    				if (device.deviceMac.equals(mac)) 
	    				{							
							if (device.deviceOnline == 1)
							{
								it.remove();
							}
							break;
	    				}
					}
				}
				
				checkDeviceNum += 1; 	
				
				if (AddCamera.addCameraList.size() == 0)
				{
					checkDeviceOnline = false;	
				}
				
			} 
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// config change, do nothing
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		l.getItemAtPosition(position);
		clickItem(position);
	}

	/**
	 * position counts visible rows and is mapped through positionList to the deviceList index; a
	 * position past the end of positionList is ignored. Shared-camera rows do nothing, offline
	 * cameras show a notice, and online cameras start goLiveViewTask with the list index.
	 */
	private void clickItem(int position)
	{
			if(position < positionList.size()) {
				int index = positionList.get(position);
	            if (DeviceListStructure.deviceList.get(index).deviceName.equals(ADD_CAMERA))
	            {
        			LogManager.addLog("click add camera");
	            	addCamera();
	            }
	            else {
		            if (DeviceListStructure.deviceList.get(index).deviceName.equals(SHARED_CAMERA))
		            {
		            }
		            else {
						if(DeviceListStructure.deviceList.get(index).deviceOnline == 0)
						{
							DialogManagement dialog = new DialogManagement(DeviceList.this, getString(R.string.message), getString(R.string.deviceOffline), getString(R.string.ok), null);
					        dialog.setCancelable(false);
							dialog.showDialog();								
					    }
					    else	
						    new goLiveViewTask().execute(index);
					}
	        	}
			}
	}
	
	/**
	 * Shows a cancelable progress dialog and a timeout timer, then on a worker thread retries
	 * until the device's tunnel answers, starting TabView on success. Either the cancel button or
	 * the timer's onFinish sets isCancled, which ends the loop.
	 */
	private class goLiveViewTask extends AsyncTask<Integer, Void, Void>
	{	
		ProgressDialog ConnectingDialog;
		boolean showMsg = false;
		CountDownTimer myCountDownTimer;
		boolean isCancled = false;
		
		@Override
		protected void onPreExecute()
		{	
			isCancled = false;
			ConnectingDialog = new ProgressDialog(DeviceList.this, R.style.Oem_dialog);			
	        ConnectingDialog.setTitle(getString(R.string.p2pConnecting));
	        ConnectingDialog.setMessage(getString(R.string.wait));
	        ConnectingDialog.setIndeterminate(true);
	        ConnectingDialog.setCancelable(false);
	        ConnectingDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,getString(R.string.cancel),
	                new DialogInterface.OnClickListener(){
	         @Override
	         public void onClick(DialogInterface dialog, int which) {
	        	isCancled = true;
	        	myCountDownTimer.cancel();
	         	dialog.dismiss();
			}
	        });
	        ConnectingDialog.show();
	        
	        //timeout so a failed P2P connection does not hang at the dialog
			myCountDownTimer = new CountDownTimer(liveConnectingTimeout, 1000) {
			     public void onTick(long millisUntilFinished) {
			     }
			     public void onFinish() {
			    	isCancled = true;
			 		ConnectingDialog.dismiss();
					Message m = mHandler.obtainMessage(DEVICE_NO_RESPONSE);
			 		mHandler.sendMessage(m);
			     }
			  };
			myCountDownTimer.start();	
		}

		@Override
		protected Void doInBackground(Integer... position) 
		{
			// Each pass checks internet, the manager, the tunnel, the local ports, and then HTTP
			// or RTSP reachability. Failures other than no internet go straight to the next pass,
			// and a lost tunnel or a dead stream also sets isP2PReset for the timer task.
			while(!isCancled)
			{
				// Without internet, sets showMsg for onPostExecute and waits 5 seconds before
				// trying again.
				if (!CheckInternet.checkHttp()) {
					LogManager.addLog("CHECK GOOGLE FAIL");
					showMsg = true;
					
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				
				 // position[0] is a deviceList index, so a list that has shrunk below it keeps the
				 // loop retrying instead of reading past the end.
				 if (p2pManager == null || DeviceListStructure.deviceList.size() <= position[0])
					 continue;	
				
				 if (!p2pManager.getConnectionStatus(DeviceListStructure.deviceList.get(position[0]).deviceUid)){
					 P2pManager.isP2PReset = true;
					 continue;
				 }
				 int p2pindex =  p2pManager.getP2PIndex(DeviceListStructure.deviceList.get(position[0]).deviceUid);
				 if (p2pindex < 0)
				 {
					 LogManager.addLog("Fail p2pindex < 0");
					 continue;
				 }	 
				 
				 if (P2pManager.p2pDataList.get(p2pindex).webLocalPort == null){
					 LogManager.addLog("Fail weblocalport = null");
					 continue;
				 }
					
				 int p2pweb_port =  Integer.parseInt(P2pManager.p2pDataList.get(p2pindex).webLocalPort);
				 String url = DeviceListStructure.deviceList.get(position[0]).webUrlPrefix + P2pManager.p2pDataList.get(p2pindex).cameraLocalIp + ":"+p2pweb_port+DeviceListStructure.deviceList.get(position[0]).snapshotUrl;
				 
				 if (P2pManager.p2pDataList.get(p2pindex).rtspLocalPort == null){
					 LogManager.addLog("Fail rtspLocalPort = null");
					 continue;
				 }
				 
				 int p2prtsp_port = Integer.parseInt(P2pManager.p2pDataList.get(p2pindex).rtspLocalPort);

				 // A reset is requested only when both the snapshot URL and the low-rate RTSP
				 // stream fail; either one answering is enough to go on.
				 if (!CheckInternet.checkUrl(url,DeviceListStructure.deviceList.get(position[0]).defaultId,DeviceListStructure.deviceList.get(position[0]).defaultPw) 
						 && !CheckInternet.checkRTSP(DeviceListStructure.deviceList.get(position[0]).rtspUrlPrefix,P2pManager.p2pDataList.get(p2pindex).cameraLocalIp,DeviceListStructure.deviceList.get(position[0]).rtspUrlLow, p2prtsp_port)) { 
	 
					 P2pManager.isP2PReset = true;
					 continue;
				 }
				 
				 P2pManager.isP2PReset = false;
				 // Runs the linker lookup on this worker thread, before live view starts, because
				 // getLinker does blocking HTTP.
				 getLinker(position[0]);

					ConnectingDialog.dismiss();
					myCountDownTimer.cancel();
					
			 		LogManager.addLog("device list, click item, uid: " + DeviceListStructure.deviceList.get(position[0]).deviceUid + 
			 				", mac: " + DeviceListStructure.deviceList.get(position[0]).deviceMac + 
			 				", online: " + DeviceListStructure.deviceList.get(position[0]).deviceOnline);
			 		deleteP2pLog();
			 		Bundle bundle = new Bundle(); 
					Intent intent = new Intent();
					intent.setClass(DeviceList.this, TabView.class);
					// TabView gets the deviceList index, not the visible row position.
					bundle.putInt("datumIndex", position[0]);
					intent.putExtras(bundle); 
			 		startActivity(intent);
					break;
			} 
			return null;
		}
		
		@Override
		protected void onPostExecute(Void param) 
		{
			// Closes the dialog on every exit path; the connect-fail message is shown only if
			// internet was missing at some point and that message has not already been shown.
			ConnectingDialog.dismiss();
			
			if (showMsg)
				if (!isShowConnectFailMsg)
					showConnectFailMsg();
		} 
	}

	private void addCamera()
	{
		Intent intent = new Intent();
		intent.setClass(this, AddCamera.class);
		startActivity(intent);
	}

	/**
	 * Runs the whole resume path again: redraw or fetch, notification check, and timer start if
	 * none is running.
	 */
	public void updateDeviceList()
	{
		onResume();
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The first back press finishes the activity at once and consumes the key; repeats fall
        // through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
        	finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * When external storage is mounted and the P2P log file exists, deletes it and passes the same
     * path to SatManagerOld.setDebug.
     */
    private void deleteP2pLog()
	{
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
    	{
			String m_szFilePath = Environment.getExternalStorageDirectory().getAbsolutePath () + "/Event_Backup/Log/";
			File f = new File(m_szFilePath + "log_p2p.txt");
			
			if (f.exists() && f.isFile()) 
			{
				f.delete();
				SatManagerOld.setDebug(m_szFilePath+"log_p2p.txt");
			}
    	}
	}
    
 // ===========================================================
 	// Inner class and interface
 	// ===========================================================
     private class UpdateDeviceReceiver extends BroadcastReceiver
     {
 		@Override
 		public void onReceive(Context context, Intent intent) 
 		{
 			updateDeviceUi();
 		}
 	}
	private void registerMessage()
	{
		updateDeviceReceiver = new UpdateDeviceReceiver();
		IntentFilter ftUpdateDevice = new IntentFilter();
		ftUpdateDevice.addAction(UPDATE_DEVICE);
		registerReceiver(updateDeviceReceiver, ftUpdateDevice);
	}
     
    // Handler for UI messages
	private Handler mHandler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
			case UPDATE_DEVICE_UI :
				updateDeviceUi();
				break;
			case NO_CONNECTION :
 				showConnectFailMsg();
				break;
			// Accepted but not acted on.
			case UPDATE_DEVICE_STATUS:
				break;
			case DEVICE_NO_RESPONSE:		
 				showDeviceResponseFailMsg();
				break; 
			default:
				break;
			}
		}
	};
	
	/**
	 * Set when the connect-fail dialog is shown; nothing here clears it, so that dialog appears at
	 * most once for this activity.
	 */
	boolean isShowConnectFailMsg = false;
	private void showConnectFailMsg()
	{
		if (!isShowConnectFailMsg) {
			AlertDialog.Builder builder = new AlertDialog.Builder(DeviceList.this, R.style.Oem_dialog);
	        builder.setTitle(getString(R.string.message));
	        builder.setMessage(getString(R.string.connectFail));
	        builder.setCancelable(false);
	        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
	        {
	        	public void onClick(DialogInterface dialog, int id) 
				{			
					// Pressing OK on the connect-fail dialog hands the activity to Logout2root.
					new Logout2root(DeviceList.this);
				}
			});
	        AlertDialog alertDialog = builder.create();
	        alertDialog.setCancelable(false);
	        isShowConnectFailMsg = true;
	        alertDialog.show();
		}
	}
	
	/**
	 * Cleared when the user presses OK, so a later timeout can show the message again, but two
	 * timeouts in a row show only one dialog.
	 */
	boolean isShowDeviceResponseFailMsg = false;
	private void showDeviceResponseFailMsg()
	{
		if (!isShowDeviceResponseFailMsg) {
			AlertDialog.Builder builder = new AlertDialog.Builder(DeviceList.this, R.style.Oem_dialog);
	        builder.setTitle(getString(R.string.message));
	        builder.setMessage(getString(R.string.deviceResponseFail));
	        builder.setCancelable(false);
	        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
	        {
	        	public void onClick(DialogInterface dialog, int id) 
				{        		
	        		isShowDeviceResponseFailMsg = false;
				}
			});
	        AlertDialog alertDialog = builder.create();
	        alertDialog.setCancelable(false);
	        isShowDeviceResponseFailMsg = true;
	        alertDialog.show();
		}
	}
     
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.device_list, menu);
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
	    switch (item.getItemId()) {
	        case R.id.action_setting:
	    		Intent intent = new Intent();
	    		intent.setClass(this, Setting.class);
	        	startActivity(intent);
	            return true;
	        case R.id.action_delete:
	    		Intent deleteIntent = new Intent();
	    		deleteIntent.setClass(this, DeleteDevice.class);
	        	startActivity(deleteIntent);
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Hides the floating bar while the options menu is open so it does not cover the menu;
	 * returning true lets the menu open.
	 */
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		mSettingOverlay.setVisibility(View.INVISIBLE);
 	    return true;
	}

	/**
	 * Both close callbacks show the bar again, so it comes back however the menu or panel closes.
	 */
	@Override
	public void onOptionsMenuClosed(Menu menu) {
		mSettingOverlay.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onPanelClosed(int featureId, Menu menu) {
		mSettingOverlay.setVisibility(View.VISIBLE);
	}

	// get linker of the device
	public void getLinker(int position)
    {
        String uid = DeviceListStructure.deviceList.get(position).deviceUid;
		DefaultHttpClient dc;
		try {
			if (SVA200Activity.httpsEnable)
	         {
				dc = MySSLSocketFactory.createMyHttpClient();
	             HttpGet request = new HttpGet("https://" + SVA200Activity.satAddr + "/backstage_device.php?command=get_linkers&type=NVR&id=" + uid);
	             
		    	 HttpParams httpParameters = new BasicHttpParams();
				 // Set the timeout in milliseconds until a connection is established.
				 int timeoutConnection = 3000;
				 HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				 // Set the default socket timeout (SO_TIMEOUT) 
				 // in milliseconds which is the timeout for waiting for data.
				 int timeoutSocket = 3000;
				 HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				 dc.setParams(httpParameters);
				 
				 HttpResponse response = dc.execute(request);
		         if (response.getStatusLine().getStatusCode() == 200)
		         {
		        	String retSrc = EntityUtils.toString(response.getEntity());
		        	Log.d("getLinker", "reply=" + retSrc);

		        	JSONObject result = new JSONObject(retSrc);
		        	String status = result.getString("status");
		        	// Linkers are read only when status is present and neither "null" nor "false";
		        	// a reply without status throws JSONException, which is caught below.
		        	if (status != null && !status.equals("null") && !status.equals("false"))
		        	{
		        		String linkersStr = result.getString("linkers");
		        		// The linkers field is read as a string and then parsed as its own JSON
		        		// array, so both a nested array and an array encoded as a string can be
		        		// handled.
		        		JSONArray linkers = new JSONArray(linkersStr);
		        		if (linkers.length() > 0)
		        		{
		        			for (int i = 0; i < linkers.length(); i++) 
		        			{
		        				JSONObject device = linkers.getJSONObject(i);
		        				String linker = device.getString("linker");
		        				
		        				for (int j = 0; j < DeviceListStructure.deviceList.size(); j++)
		    					{
		    	    				// Only a linker uid that is also in this user's deviceList is
		    	    				// taken, and the first such match ends the method.
		    	    				if (DeviceListStructure.deviceList.get(j).deviceUid.equals(linker)) 
		    	    				{			    					
		    	    					DeviceListStructure.deviceList.get(position).linker = linker;
		    	    					return;
		    	    				}
		    					}
		        			}
		        		}
		        	}
		         }
	        }
		    else
		    {
				dc = new DefaultHttpClient();
			    HttpGet request = new HttpGet("http://" + SVA200Activity.satAddr + "/backstage_device.php?command=get_linkers&type=NVR&id=" + uid);
			         
			    HttpParams httpParameters = new BasicHttpParams();
				// Set the timeout in milliseconds until a connection is established.
				int timeoutConnection = 3000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				// Set the default socket timeout (SO_TIMEOUT) 
				// in milliseconds which is the timeout for waiting for data.
				int timeoutSocket = 3000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				dc.setParams(httpParameters);
				 
				HttpResponse response = dc.execute(request);
		        if (response.getStatusLine().getStatusCode() == 200)
		        {
		        	String retSrc = EntityUtils.toString(response.getEntity());
		        	Log.d("getLinker", "reply=" + retSrc);
		        	
		        	JSONObject result = new JSONObject(retSrc);
		        	String status = result.getString("status");
		        	if (status != null && !status.equals("null") && !status.equals("false"))
		        	{
		        		String linkersStr = result.getString("linkers");
		        		JSONArray linkers = new JSONArray(linkersStr);
		        		if (linkers.length() > 0)
		        		{
		        			for (int i = 0; i < linkers.length(); i++) 
		        			{
		        				JSONObject device = linkers.getJSONObject(i);
		        				String linker = device.getString("linker");
		        				
		        				for (int j = 0; j < DeviceListStructure.deviceList.size(); j++)
		    					{
		    	    				if (DeviceListStructure.deviceList.get(j).deviceUid.equals(linker)) 
		    	    				{
		    	    					DeviceListStructure.deviceList.get(position).linker = linker;
		    	    					return;
		    	    				}
		    					}
		        			}
		        		}
		        	}
		         }
		    }
        }
		catch (IllegalArgumentException e1) {
			Log.e("getLinker", "" + e1.getMessage());
			e1.printStackTrace();
		}
		catch (ClientProtocolException e) 
		{
			Log.e("getLinker", "" + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) 
		{
			Log.e("getLinker", "" + e.getMessage());
			e.printStackTrace();
		}
		catch (JSONException e) 
		{
			Log.e("getLinker", "" + e.getMessage());
			e.printStackTrace();
		}
    }
}
