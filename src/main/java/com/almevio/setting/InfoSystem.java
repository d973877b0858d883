/*
 * Loads a per-user JSON cache of devices with pending firmware offers from external storage under
 * Event_Backup/Config/InfoSystem/<user>, filters it, refreshes it from the server when it is more
 * than a day old, and writes it back. The run thread then publishes the resulting array to
 * FirmwareUpdate.devices and posts setSettingList back to the Setting activity on the UI thread.
 * The static helpers setUpdateTime and resetInfoSystemTime rewrite the same cache file through
 * setInfo. CheckUpdateResult refreshes the device list and, once a device reports its proposed
 * firmware, drops it from both FirmwareUpdate.devices and the cache.
 */
package com.almevio.setting;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;

import com.jaltavel.sva201.SVA200Activity;
import com.almevio.common.MySSLSocketFactory;
import com.almevio.deviceList.DeviceListStructure;
import com.almevio.deviceList.DeviceStructure;
import com.almevio.deviceList.GetDeviceList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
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

public class InfoSystem extends Thread {
	
	Context context;
	String infoSystem;
	String queryUrl = "";
	JSONArray devices = null;
	/**
	 * Seconds of the last successful server query, shared by all instances and by the static
	 * helpers. A value of 0 always passes the 24-hour check, so it forces a query.
	 */
	static Long infoSystemTime = (long) 0;
	/**
	 * Seconds since the epoch at construction. It serves as the HTTP auth key, as the age
	 * reference for the cache and for updateTime, and as the new infoSystemTime.
	 */
	Long timestamp;
	Handler uiHandler = new Handler();
	/**
	 * Used only as the lock object in setInfo, so concurrent cache writes are serialized.
	 */
	static String writeFlag = "";
		
	public InfoSystem(Context context) {
		this.context = context;
		timestamp = System.currentTimeMillis()/1000;
		
		// The HTTPS form passes the credentials directly. The HTTP form instead sends the
		// timestamp as key plus an MD5 of user name, timestamp and password, which the server can
		// recompute.
		if(SVA200Activity.httpsEnable){
			queryUrl = "https://" + SVA200Activity.satAddr + "/backstage_info_system.php?user=" + SVA200Activity.getUserName()
					+ "&pwd=" + SVA200Activity.getPassword();
		}
		else{
			String ts = timestamp.toString();
			String hash = SVA200Activity.md5(SVA200Activity.getUserName() + ts + SVA200Activity.getPassword());
			queryUrl = "http://" + SVA200Activity.satAddr + "/backstage_info_system.php?user=" + SVA200Activity.getUserName()
					+ "&key=" + ts + "&hash=" + hash;
		}
	};
	
	@Override
	public void run() {
		// getInfo returns "" when storage is unmounted or no file exists. Parsing is then skipped,
		// and infoSystemTime keeps its static value.
		infoSystem = getInfo(SVA200Activity.userName);
		if(!infoSystem.equals("")) {
			JSONObject obj;
			try {
				obj = new JSONObject(infoSystem);
				infoSystemTime = obj.getLong("infoSystemTime");
				JSONArray ary = obj.getJSONArray("devices");
				devices = checkUpdateTimeout(ary, timestamp);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// A query happens only when the cache is older than a day. Example: timestamp 100000 and
		// infoSystemTime 10000 give 90000 > 86400, so the server is asked.
		if(checkQueryInfoTime(infoSystemTime)) {
			if(query()) {
				JSONObject obj = new JSONObject();
				try {
					// The same timestamp goes into the file and the static field, so the next
					// run's age check and setUpdateTime stay consistent.
					obj.put("infoSystemTime", timestamp);				
					infoSystemTime = timestamp;
					obj.put("devices", devices);
					setInfo(SVA200Activity.userName, obj.toString(), false);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		// devices may still be null if the cache was missing and the query failed. Replacing an
		// already published list takes the FirmwareUpdate class lock, the same lock
		// CheckUpdateResult holds while rebuilding it.
		if(FirmwareUpdate.devices == null) {
			FirmwareUpdate.devices = devices;			
		}
		else {
			synchronized(FirmwareUpdate.class) {
				FirmwareUpdate.devices = devices;
			}
		}
		
		// run executes on this worker thread, so the UI refresh is posted to the handler. The cast
		// requires that the constructor was given a Setting.
		uiHandler.post(new Runnable() {  
		    @Override  
		    public void run() {  
		       Setting setting = (Setting) context;
		       setting.setSettingList();
		    }  
		});
	};
	
	/**
	 * Overwrites the file, or appends when append is true, after creating the directory. It does
	 * nothing if storage is unmounted and drops IOExceptions silently.
	 */
	private static void setInfo(String user, String data, boolean append){
		synchronized(writeFlag){		
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {	
				String sdcard_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Event_Backup/Config/InfoSystem/";
				File device_dir = new File(sdcard_path);
				if (!device_dir.exists() || (device_dir.exists() && device_dir.isFile())) {
					device_dir.mkdirs();
				}
				File deviceFile = new File(sdcard_path + user);
				try {
					FileOutputStream fos = new FileOutputStream(deviceFile, append);
					PrintStream output = new PrintStream(fos);
					output.print(data);
					output.close();
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Reads the whole file line by line, appending "\n" after each line, so a non-empty result
	 * ends in a newline. It returns "" for unmounted storage or a missing file. On a read error it
	 * returns whatever was read so far.
	 */
	private static String getInfo(String user){
		String line = "";
		String contents = "";
		String sdcard_path;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {	
			sdcard_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Event_Backup/Config/InfoSystem/";
            File device_dir = new File(sdcard_path);
            if (!device_dir.exists() || (device_dir.exists() && device_dir.isFile())) {
                device_dir.mkdirs();
            }
            File deviceFile = new File(sdcard_path + user);
            if(deviceFile.exists() && deviceFile.isFile()) {
                try {
                	FileReader deviceFileReader = new FileReader(deviceFile);
                	BufferedReader deviceFileBufferedReader = new BufferedReader(deviceFileReader);
                	while ((line = deviceFileBufferedReader.readLine()) != null) {
                		contents = contents + line + "\n";
                	}
                	deviceFileReader.close();
                } catch (IOException e) {
                }
            }
		}
		return contents;
	}
	
	private boolean checkQueryInfoTime(Long infoSystemTime) {
		// 24*60*60 = 86400 seconds.
		if(timestamp - infoSystemTime > 24*60*60) {
			return true;
		}
		return false;
	}	
	
	// Keeps devices whose update was not started within the last 10 minutes and whose firmware differs from the proposed one
	public static JSONArray checkUpdateTimeout(JSONArray devices, Long timestamp) {
		// An entry is kept only if it has no updateTime or one at most 600 s old, and if the
		// device's current firmware differs from "proposed". Example: timestamp 5000 with
		// updateTime 4500 gives 500, so the entry is kept; with updateTime 4000 it gives 1000 >
		// 600, so the entry is dropped.
		JSONArray ret = new JSONArray();
		for(int i = 0; i < devices.length(); i++) {
			JSONObject obj;
			boolean timeout, versionEqual;
			try {
				obj = devices.getJSONObject(i);
				timeout = false;
				versionEqual = false;
				if(obj.has("updateTime")) {
					Long updateTime = obj.getLong("updateTime");
					if(timestamp - updateTime > 600) {
						timeout = true;
					}
					else {
						timeout = false;
					}
				}
				String mac = obj.getString("mac_addr");
				String nowVersion = "";
				// The loop does not break, so the last matching device wins. With no match
				// nowVersion stays "", which never equals a non-empty proposed version.
				for(int k = 0; k < DeviceListStructure.deviceList.size() ; k ++){
					DeviceStructure device = DeviceListStructure.deviceList.get(k);			
					if(device.deviceMac.equals(mac)) {
						nowVersion = device.modelVersion;
					}
				}
				String proposeVersion = obj.getString("proposed");
				if(nowVersion.equals(proposeVersion)) {
					versionEqual = true;
				}
				if(!timeout && !versionEqual) {
					ret.put(obj);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 * Stamps updateTime on the first entry with the given mac, editing the passed array in place.
	 * It then rewrites the whole cache with the static infoSystemTime. If no entry matches,
	 * nothing is written.
	 */
	public static void setUpdateTime(JSONArray devices, String mac, Long updateTime) {
		JSONObject data = new JSONObject();
		for(int i = 0; i < devices.length(); i++) {
			JSONObject obj;
			try {
				obj = devices.getJSONObject(i);
				if(mac.equals(obj.getString("mac_addr"))) {
					data.put("infoSystemTime", infoSystemTime);
					obj.put("updateTime", updateTime);
					data.put("devices", devices);
					setInfo(SVA200Activity.userName, data.toString(), false);
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Zeroes infoSystemTime in the file only. The next run reads that 0 back and therefore queries
	 * the server.
	 */
	public static void resetInfoSystemTime() {
		String infoSystem = getInfo(SVA200Activity.userName);
		if(!infoSystem.equals("")) {
			JSONObject obj;
			try {
				obj = new JSONObject(infoSystem);
				obj.put("infoSystemTime", 0);
				setInfo(SVA200Activity.userName, obj.toString(), false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Uses 5 s connect and read timeouts. On HTTP 200 with a status other than "false", devices is
	 * replaced by the server array unfiltered. Any failure returns false and leaves the cached
	 * devices in place.
	 */
	private boolean query() {
		DefaultHttpClient httpclient;
		
		if(SVA200Activity.httpsEnable)
			httpclient= MySSLSocketFactory.createMyHttpClient();	
		else
			httpclient= new DefaultHttpClient();	
    	
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 5000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 5000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		httpclient.setParams(httpParameters);
		  
		HttpGet request = new HttpGet(queryUrl);
		try {
			HttpResponse response = httpclient.execute(request);
			String retSrc = EntityUtils.toString(response.getEntity());
			if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK && retSrc!=null){
				JSONObject result;
				try {
					result = new JSONObject(retSrc);
					String status = result.getString("status");
					if(status!=null && !status.equals("false")){
						devices = result.getJSONArray("devices");
						return true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Checks, after an update attempt, whether one device, identified by mac, now runs its
	 * proposed firmware, and if so removes it from the pending list.
	 */
	public static class CheckUpdateResult extends Thread {
		
		Context context;
		String mac;
		
		public CheckUpdateResult(Context context, String mac) {
			this.context = context;
			this.mac = mac;
		}
		
		@Override
		public void run() {
			// login is called first, ahead of reading DeviceListStructure.deviceList for the
			// current version.
			updateDeviceList();
			
			String nowVersion = getDeviceFW();				
			String infoSystem = getInfo(SVA200Activity.userName);
			String proposeVersion = getUpdateFW();
			
			// If the mac is absent from both lists, both versions are "" and this branch still
			// runs. The filter then removes nothing but the cache is rewritten.
			if(nowVersion.equals(proposeVersion) && FirmwareUpdate.devices != null){
				synchronized (FirmwareUpdate.class) {
					JSONArray ary = new JSONArray();
					for(int i = 0; i < FirmwareUpdate.devices.length(); i++) {
						JSONObject obj;
						try {
							obj = FirmwareUpdate.devices.getJSONObject(i);
							if(!obj.getString("mac_addr").equals(mac)){
								ary.put(obj);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					FirmwareUpdate.devices = ary;
					
					JSONObject obj;
					try {
						// If the cache file is empty, new JSONObject("") throws. The in-memory
						// list has already been replaced, but the file stays unchanged.
						obj = new JSONObject(infoSystem);
						obj.put("devices", ary);
						setInfo(SVA200Activity.userName, obj.toString(), false);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		private void updateDeviceList() {
			WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			GetDeviceList task = new GetDeviceList(context, SVA200Activity.getUserName(), SVA200Activity.getPassword(), wifiMan, false, SVA200Activity.loginType);
			task.login();
		}
		
		private String getDeviceFW() {
			for(int i = 0; i < DeviceListStructure.deviceList.size() ; i ++){
				DeviceStructure device = DeviceListStructure.deviceList.get(i);			
				if(device.deviceMac.equals(mac)) {
					return device.modelVersion;
				}
			}
			return "";
		}
		
		/**
		 * Returns "proposed" of the first entry with this mac, or "" if none is found or the list
		 * is null.
		 */
		private String getUpdateFW() {
			if(FirmwareUpdate.devices != null) {
				for(int i = 0; i < FirmwareUpdate.devices.length(); i++) {
					JSONObject obj;
					try {
						obj = FirmwareUpdate.devices.getJSONObject(i);
						if(obj.getString("mac_addr").equals(mac)) {
							return obj.getString("proposed");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			return "";
		}
	}
}
