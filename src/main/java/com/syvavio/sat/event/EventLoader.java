/*
 * Loads event lists for one device uid from several sources on separate threads and hands each
 * batch to an EventLoaderListerner. loadEventsAt always scans local files. It then either queries
 * the iSAT web service (events, plus recordings when enabled) or pages through the device's event
 * list and asks Google Drive for recordings of the load month. Every source builds a map from a
 * timestamp key to its data and reports it together with the distinct yyyyMM months of those keys.
 * The device and Google paths share mutable start-time and loading-flag fields, which their
 * callbacks read and update to decide whether to fetch again.
 */
package com.syvavio.sat.event;

import com.syvavio.google.GoogleDriveClient;
import com.syvavio.sat.SatDevice;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.SatManagerJni;
import com.syvavio.sat.SatWebClient;
import com.syvavio.sat.dm.DeviceClient;
import com.syvavio.sat.dm.DeviceCommand;
import com.syvavio.sat.dm.GetEventListCommand;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventLoader {

	private static final Logger logger = LoggerFactory.getLogger(EventLoader.class);
	/**
	 * Formats the start time for device and Google loads as a 14-digit yyyyMMddHHmmss string; this
	 * one instance is shared by every call to loadEventsAt.
	 */
	private static final SimpleDateFormat EVENT_DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss",Locale.US);
	/**
	 * find() accepts 14 digits followed by a dot and an extension anywhere in a name, so a match
	 * needs at least 16 characters; group 1 holds the 14 digits.
	 */
	private static final Pattern EVENT_FILENAME_PATTERN = Pattern.compile("(\\d{14})\\.\\w+");
	private String uid;
	private DeviceClient deviceClient;
	private EventLoaderListerner loaderListerner;
	/**
	 * Start time for the next device page. LoadDeviceEvents clears it after sending a command, and
	 * the callback refills it with the last returned time; while it is empty, no further page is
	 * requested.
	 */
	private String deviceLoadTime = "";
	/**
	 * Start for Google loads; only its first six characters, the year and month, are used.
	 */
	private String googleDriveLoadTime = "";
	/**
	 * True while a Google file listing runs, so that a new load stops the current listing first.
	 */
	private boolean isGoogleLoading = false;

	public interface EventLoaderListerner {
		void localEventListUpdated(String uid, List<String> months, Map<String, String> eventList);

		void remoteEventListUpdated(String uid, List<String> months, Map<String, JSONObject> eventList);

		void deviceEventLoadFail(String uid, String errorMsg, int error_code);

		void googleEventLoadFail(String uid, String errorMsg, int error_code);
	}

	public EventLoader(String uid, EventLoaderListerner listerner) {
		this.uid = uid;
		loaderListerner = listerner;
	}

	/**
	 * Only the device and Google paths use newTime; the local and iSAT loads fetch everything for
	 * the uid. Each source runs on its own new thread, so listener calls may arrive in any order
	 * and at the same time.
	 */
	public void loadEventsAt(Date newTime) {
		new Thread(LoadLocalEvent).start();
		SatManager satManager = SatManager.getInstance();
		if (satManager.isUseISat()) {
			new Thread(LoadISatEvents).start();
			if (satManager.isLoadRecordings()) {
				new Thread(LoadISatRecordings).start();
			}
		} else {
			String newTimeString = EVENT_DATE_FORMAT.format(newTime);
			deviceLoadTime = newTimeString;
			googleDriveLoadTime = newTimeString;
			new Thread(LoadDeviceEvents).start();
			new Thread(LoadGoogleDriveEvents).start();
		}
	}

	/**
	 * Resolves the client lazily and caches it once found; while SatManager has no device for the
	 * uid it returns null and tries again on the next call.
	 */
	private DeviceClient getDeviceClient() {
		if (deviceClient == null) {
			SatManager satManager = SatManager.getInstance();
			SatDevice device = satManager.getSatDevice(uid);
			if (device != null) {
				deviceClient = device.getDeviceClient();
			}
		}
		return deviceClient;
	}

	private Runnable LoadLocalEvent = new Runnable() {

		@Override
		public void run() {
			logger.info("Load local events");
			SatManager satManager = SatManager.getInstance();
			SatDevice device = satManager.getSatDevice(uid);
			// Local files sit in a folder named by the device's MAC address when the device is
			// known, otherwise by the uid.
			String folderName = device != null ? device.macAddress : uid;
			// The directory comes from EventManager.setEventDir, so that must be called before
			// loading.
			File eventDir = EventManager.getInstance().getEventDir();
			File eventUidDir = new File(eventDir, folderName);
			Map<String, String> eventList = new HashMap<String, String>();
			// Fills the map recursively, keyed by timestamp; a later file with the same 14-digit
			// key replaces an earlier one.
			searchLocalEvents(eventList, eventUidDir);
			loaderListerner.localEventListUpdated(uid, getEventMonths(eventList.keySet()), eventList);
		}
	};

	private Runnable LoadDeviceEvents = new Runnable() {

		@Override
		public void run() {
			// Nothing is sent when no client exists, which also ends any paging chain.
			if (getDeviceClient() != null) {
				logger.info("Load device events at {} limit {}", deviceLoadTime, 100);
				// Asks for up to 100 events starting at deviceLoadTime; the reply arrives in
				// getEventListCallback.
				DeviceCommand command = new GetEventListCommand(deviceLoadTime, 100);
				command.setCommandCallback(getEventListCallback);
				deviceClient.invoke(command);
				// After this reset, if a newer loadEventsAt sets a start before the reply arrives,
				// the callback keeps that start instead of the last returned time.
				deviceLoadTime = "";
			}
		}
	};

	private Runnable LoadISatEvents = new Runnable() {

		@Override
		public void run() {
			logger.info("Load iSAT events");
			SatWebClient satWebClient = SatWebClient.getInstance();
			JSONArray eventObjects = satWebClient.getIsatEventList(uid);
			if (eventObjects == null) {
				logger.warn("Failed to load iSAT events");
			} else {
				logger.debug("Get {} iSAT events", eventObjects.length());
				Map<String, JSONObject> eventList = new HashMap<String, JSONObject>();
				int eventCount;
				try {
					eventCount = eventObjects.length();
					for (int i = 0; i < eventCount; i++) {
						JSONObject eventObject = eventObjects.getJSONObject(i);
						// Events are keyed by their "date" field, so entries sharing a date keep
						// only the last one; a JSON error anywhere drops the whole batch without a
						// listener call.
						String time = eventObject.getString("date");
						eventList.put(time, eventObject);
					}
					loaderListerner.remoteEventListUpdated(uid, getEventMonths(eventList.keySet()), eventList);
				} catch (JSONException e) {
				}
			}
		}
	};

	private Runnable LoadISatRecordings = new Runnable() {

		@Override
		public void run() {
			logger.info("Load iSAT recordings");
			SatWebClient satWebClient = SatWebClient.getInstance();
			JSONArray recordingObjects = satWebClient.getIsatRecordingList(uid);
			if (recordingObjects == null) {
				logger.warn("Failed to load iSAT recordings");
			} else {
				logger.debug("Get {} iSAT recordings", recordingObjects.length());
				Map<String, JSONObject> recordingList = new HashMap<String, JSONObject>();
				int nRecordings;
				try {
					nRecordings = recordingObjects.length();
					for (int i = 0; i < nRecordings; i++) {
						JSONObject recordingObject = recordingObjects.getJSONObject(i);
						// Recordings are keyed by their "start" field and reported through the
						// same remote callback as events.
						String time = recordingObject.getString("start");
						recordingList.put(time, recordingObject);
					}
					loaderListerner.remoteEventListUpdated(uid, getEventMonths(recordingList.keySet()), recordingList);
				} catch (JSONException e) {
				}
			}
		}
	};

	private Runnable LoadGoogleDriveEvents = new Runnable() {

		@Override
		public void run() {
			GoogleDriveClient googleDriveClient = GoogleDriveClient.getInstance();
			if (googleDriveClient != null) {
				// A listing already in progress is stopped before the new one is requested.
				if (isGoogleLoading) {
					googleDriveClient.stopGetFileList();
				}
				logger.info("Load Google events at {}", googleDriveLoadTime);
				isGoogleLoading = true;
				// For a start string such as 12345678901234 the year is 1234 and the month 56; the
				// string needs at least 6 characters, which loadEventsAt provides.
				String year = googleDriveLoadTime.substring(0, 4);
				String month = googleDriveLoadTime.substring(4, 6);
				googleDriveClient.getFileList(googleDriveEventGetListCallback,
						GoogleDriveClient.GoogleDriveSearchType.SAT_RECORDINGS, uid, year, month);
			}
		}
	};

	private DeviceClient.CommandCallback getEventListCallback = new DeviceClient.CommandCallback() {
		// Set once the device returns a usable page and never cleared, so later callbacks keep
		// paging as long as deviceLoadTime is non-empty.
		boolean needContinue = false;

		@Override
		public void onExecuteFinished(String tag, Object result) {
			String response = (String) result;
			JSONArray eventObjects;
			int eventCount = 0;
			Map<String, JSONObject> eventList = new HashMap<String, JSONObject>();
			// Holds the previous entry's date; two consecutive entries with equal dates mark the
			// reply as looping, which stops paging.
			String lastFileTimeString = "";
			boolean islooping = false;
			try {
				eventObjects = new JSONArray(response);
				eventCount = eventObjects.length();
				for (int i = 0; i < eventCount; i++) {
					JSONObject eventObject = eventObjects.getJSONObject(i);
					String time = eventObject.getString("date");
					eventList.put(time, eventObject);
					if (lastFileTimeString.equals(time)) {
						islooping = true;
					} else
						lastFileTimeString = time;
				}
				loaderListerner.remoteEventListUpdated(uid, getEventMonths(eventList.keySet()), eventList);
			} catch (JSONException e) {
			}
			// Continue paging from the last event time unless the device repeated an entry
			if (lastFileTimeString != "" && eventCount != 0 && islooping == false) {
				// If a page ends at time T and no newer load set a start, T becomes the next
				// start, so the following page begins where this one ended.
				if (deviceLoadTime.equals("")) {
					deviceLoadTime = lastFileTimeString;
				}
				needContinue = true;
			}
			logger.debug("Get {} device events, continue: {}", eventCount, needContinue);
			// An empty or looping page leaves deviceLoadTime empty unless a newer load set it, and
			// the chain then ends.
			if (needContinue == true && !deviceLoadTime.equals("")) {
				new Thread(LoadDeviceEvents).start();
			}
		}

		@Override
		public void onErrorOccurred(String tag, String message, int error_code) {
			// Reports a fixed code; the device's tag and error_code are not forwarded.
			loaderListerner.deviceEventLoadFail(uid, message, 8392705);
		}
	};

	private SatManagerJni.GoogleDriveGetListCallback googleDriveEventGetListCallback = new SatManagerJni.GoogleDriveGetListCallback() {

		@Override
		public void onNewListGet(String list) {
			Map<String, JSONObject> eventList = new HashMap<String, JSONObject>();
			// The list is a comma-separated run of file names. Each matching name is keyed by its
			// 14 digits and stored as an object whose "googleDriveUrl" is the name; other names
			// are skipped.
			String[] eventfileNameList = list.split(",");
			JSONObject eventObject;
			try {
				logger.debug("Get {} Google events", eventfileNameList.length);
				for (int i = 0; i < eventfileNameList.length; i++) {
					Matcher matcher = EVENT_FILENAME_PATTERN.matcher(eventfileNameList[i]);
					if (matcher.find()) {
						String dateHourString = matcher.group(1);
						eventObject = new JSONObject();
						eventObject.put("googleDriveUrl", eventfileNameList[i]);
						eventList.put(dateHourString, eventObject);
					}
				}
			} catch (JSONException e) {
			}
			loaderListerner.remoteEventListUpdated(uid, getEventMonths(eventList.keySet()), eventList);
		}

		@Override
		public void onGetListStop() {
			// Clears the flag and runs a fresh load with the current googleDriveLoadTime.
			isGoogleLoading = false;
			new Thread(LoadGoogleDriveEvents).start();
		}

		@Override
		public void onGetListDone() {
			// A finished listing only clears the flag; no further load follows.
			isGoogleLoading = false;
		}

		@Override
		public void onGetListEncounteredError(String error_msg, int error_code) {
			loaderListerner.googleEventLoadFail(uid, error_msg, error_code);
		}
	};

	private void searchLocalEvents(Map<String, String> eventList, File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (file.isDirectory()) {
					searchLocalEvents(eventList, file);
				} else {
					String filename = file.getName();
					Matcher eventMatcher = EVENT_FILENAME_PATTERN.matcher(filename);
					if (eventMatcher.find()) {
						// The pattern match guarantees at least 16 characters, so this substring
						// is in range; the key is the name's first 14 characters.
						String time = filename.substring(0, 14);
						String localPath = file.getPath();
						eventList.put(time, localPath);
					}
				}
			}
		}
	}

	/**
	 * The distinct months (yyyyMM, the first 6 characters of each key), in the set's iteration
	 * order.
	 */
	private List<String> getEventMonths(Set<String> keys) {
		List<String> months = new ArrayList<String>();
		for (String key : keys) {
			// Keys shorter than six characters are used whole. For example, keys 12345678901234
			// and 12345699999999 both yield 123456, which is added once.
			String month = key.substring(0, Math.min(6, key.length()));
			if (!months.contains(month)) {
				months.add(month);
			}
		}
		return months;
	}
}
