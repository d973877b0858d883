/*
 * Tracks which devices have firmware updates on offer and sends them update commands.
 * checkUpdateList either fetches a fresh list from the web client on a new thread or, when the
 * cached copy is under six hours old, reloads it from user preferences; updateListWithNotification
 * fetches without checking the cache. Fetched entries are merged by uid into the in-memory map,
 * and the whole array is cached as JSON together with the fetch time. update and updateAll take
 * each entry's proposed version and firmware URL and invoke an UpdateFirmwareCommand on the
 * matching device's client. After a fetch starts, the map is filled on the background thread, so
 * hasNewFirmware and the getters may still see it empty.
 */
package com.syvavio.android.ha;

import com.syvavio.sat.SatDevice;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.SatWebClient;
import com.syvavio.sat.dm.DeviceClient;
import com.syvavio.sat.dm.DeviceCommand;
import com.syvavio.sat.dm.UpdateFirmwareCommand;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirmwareManager {

	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////
	// Static 
	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////
	private final static Logger logger = LoggerFactory.getLogger(FirmwareManager.class);

	/**
	 * Field name of the device array inside the cached JSON object.
	 */
	private static final String KEY_FIRMWARE_UPDATE_LIST = "FirmwareManager.Update.List";

	/**
	 * Field name of the fetch time, in epoch milliseconds, inside the cached JSON object.
	 */
	private static final String KEY_FIRMWARE_UPDATE_LAST_UPDATE_TIME = "FirmwareManager.Update.Last.Update.Time";

	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////
	// Private Variables
	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////
	private Runnable getFirmwareUpdateListRunnable = new Runnable(){
		@Override
		public void run(){
			// Runs on its own thread: fetches the list, then merges it into the map and caches it
			// through writeLocalList.
			SatWebClient satWebClient = SatWebClient.getInstance();
			JSONArray devices = satWebClient.getFirmwareUpdateList();
			writeLocalList(devices);
		}
	};
	private static FirmwareManager instance = null;
	/**
	 * Maps device uid to its update entry; entries are added or replaced but never removed.
	 */
	private Map<String, JSONObject> updateList;
	/**
	 * Holds the cached list; its context must be set for the cache reads and writes to take
	 * effect.
	 */
	private UserPreferences userPreferences;

	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////
	// Static Methods
	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////

	public static FirmwareManager getInstance() {
		// Lazily builds the shared instance; the constructor is public, so an instance made
		// directly has its own separate map.
		synchronized (FirmwareManager.class) {
			if (instance == null)
				instance = new FirmwareManager();
		}

		return instance;
	}

	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////
	// Constructors
	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////

	public FirmwareManager() {
		updateList = new HashMap<String,JSONObject>();
		userPreferences = UserPreferences.getDefault();
	}


	public void checkUpdateList(){
		// The fetch path returns at once and fills the map later, while the cache path fills it
		// before returning.
		if (isLocalListExpired()){
			new Thread(getFirmwareUpdateListRunnable).start();
		}
		else{
			readLocalList();
		}
	}

	public void updateListWithNotification(){
		// Fetches no matter how old the cached list is.
		new Thread(getFirmwareUpdateListRunnable).start();
	}

	public boolean hasNewFirmware(){
		// True whenever the map holds at least one entry.
		if (updateList.size() == 0)
			return false;
		
		return true;
	}

	public Map<String, JSONObject> getAvailableFirmwareList(){
		// Returns the live map, so entries added by a later fetch show through it.
		return updateList;
	}

	public void updateAll(){
		for(String uid : updateList.keySet()){
			update(uid);
		}
	}

	public void update (String uid){
		try {
            // Both proposed and fw_url must be present in the entry; if either is missing, the
            // JSONException below ends the call and no command is sent.
            String version = updateList.get(uid).getString("proposed");
            String url = updateList.get(uid).getString("fw_url");
		   
		  	SatManager satManager = SatManager.getInstance();
		  	SatDevice satDevice = satManager.getSatDevice(uid);
		  	// A device this account's list doesn't hold can't be reached.
		  	if (satDevice == null)
		  		return;
		  	// Builds the command from the proposed version and download URL and hands it to that
		  	// device's own client.
		  	DeviceCommand command = new UpdateFirmwareCommand(version,url);
		  	DeviceClient deviceClient = satDevice.getDeviceClient();
		  	deviceClient.invoke(command);
		} catch (JSONException e) {
			return;
		}
	}

	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////
	// Private Methods
	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////
	private boolean isLocalListExpired(){
		Object value = null;
		Calendar now = Calendar.getInstance();
		long lastUpdateTime;
		// 6 * 60 * 60 * 1000 = 21,600,000 ms.
		long expireTime = 6*60*60*1000; //6 hours

		try {
			// The cached value is the JSON text written by writeLocalList, holding the list and
			// the fetch time.
			value = userPreferences.get(UserPreferences.Key.FIRMWARE_UPDATE_LIST);
			// Nothing cached yet counts as expired, so the first check fetches the list.
			if (value == null)
				return true;
			if (value != null){
				lastUpdateTime = new JSONObject((String)value).getLong(KEY_FIRMWARE_UPDATE_LAST_UPDATE_TIME);
				// Expired only when the last update time plus six hours is before now. For
				// example, a list saved at T is still fresh at T + 5h and expired after T + 6h.
				// Unparsable JSON counts as expired too, so the list is fetched again.
				if (expireTime + lastUpdateTime < now.getTimeInMillis()){
					return true;
			    }
			}
		} catch (JSONException e) {
			return true;
		}
		// Reached only when the cached fetch time is within the last six hours.
		return false;
	}

	private void readLocalList(){
		Object value = null;
		try {
			value = userPreferences.get(UserPreferences.Key.FIRMWARE_UPDATE_LIST);
			if (value == null){
				return;
			}
			// Rebuilds the map from the cached array keyed by each entry's uid; a malformed entry
			// ends the loop, keeping the entries read before it.
			JSONArray jsonArray = new JSONObject((String)value).getJSONArray(KEY_FIRMWARE_UPDATE_LIST);
			for (int i = 0; i < jsonArray.length(); i++){
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				updateList.put(jsonObject.getString("uid"), jsonObject);
			}
		} catch (JSONException e) {
			return;
		}
	}

	private void writeLocalList(JSONArray devices){
		
		// An entry that cannot be read or has no uid is skipped, and the rest are still merged
		// into the map.
		if(devices != null){
			for(int i =0; i<devices.length(); i++){
				try {
					JSONObject device = devices.getJSONObject(i);
					updateList.put((String) device.get("uid"), device);
				} catch (JSONException e) {
					continue;
				}
			}
		}
		// The whole array is cached with the current time, which restarts the six-hour window;
		// with a null array org.json drops the list field, so a later readLocalList finds no list
		// and leaves the map unchanged.
		JSONObject obj = new JSONObject();
		Calendar now = Calendar.getInstance();
		try {
			obj.put(KEY_FIRMWARE_UPDATE_LIST,devices);
			obj.put(KEY_FIRMWARE_UPDATE_LAST_UPDATE_TIME,now.getTimeInMillis());
		} catch (JSONException e) {
		}
		// Stored as text because FIRMWARE_UPDATE_LIST is declared with String class, and put drops
		// values of any other type.
		userPreferences.put(UserPreferences.Key.FIRMWARE_UPDATE_LIST,obj.toString());
	}
}
