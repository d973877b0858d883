/*
 * Builds the list of recorded events shown for one device by asking the camera over
 * `TabLiveView.socket` for recordings and asking a cloud backup for file names, then merging both
 * lists through `EventCombiner`. `getEventList` is the only entry point: it resets the shared
 * static `eventList`, `filePath` and `p2pData`, which every helper then reads or fills.
 * `getFilePath` must run before the two list builders, because they pair each event with a local
 * backup path under `filePath`. When the Google account still needs activating, a placeholder
 * entry is put ahead of the merged events.
 */
package com.almevio.eventList;

import android.os.Environment;
import android.util.Log;

import com.jaltavel.sva201.SVA200Activity;
import com.almevio.common.LogManager;
import com.almevio.common.MySSLSocketFactory;
import com.almevio.p2pData.P2pDataStructure;
import com.almevio.setting.GoogleInfo;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.vlc.android.TabLiveView;

public class EventListManager {
	/**
	 * Source tags stored on each entry; `EVENT_SOURCE` is also a folder name in the local backup
	 * path.
	 */
	public static final String EVENT_SOURCE_CAMERA = "IP_Camera";
	public static final String EVENT_SOURCE_GOOGLE = "Google";
	public static final String EVENT_SOURCE_BOTH = "both";
	public static final String EVENT_SOURCE = "syvavio_event_source";
	/**
	 * When equal to "apartment", the camera is asked for door events of this user's door instead
	 * of plain recordings.
	 */
	public static String doorPhoneType = "";
	private static EventListStructure eventList;
	private static String filePath;
	private static P2pDataStructure p2pData;

	/**
	 * Returns null when the merged list is empty, but when activation is needed the placeholder
	 * entry keeps it non-empty, so a list is returned even with no events.
	 */
	public static EventListStructure getEventList(String type, P2pDataStructure _p2pData) {
		p2pData = _p2pData;
		eventList = new EventListStructure();
		
		boolean hasCameraEvents;
		boolean hasGoogleEvents;
		
		getFilePath();

		// Both sources are always queried; their results are only logged, and `EventCombiner`
		// works from whatever each builder added.
		hasCameraEvents = getCameraList();
		hasGoogleEvents = getGoogleList();
		LogManager.addLog("EventListManager, result (camera, google): " + hasCameraEvents + ", " + hasGoogleEvents);

		EventCombiner eventCombiner = new EventCombiner(eventList.cameraList, eventList.googleList);
		eventList.combineList = eventCombiner.combine();
		
		/* Add activate google account event */
		if (GoogleInfo.needActivateGoogle()) {
			// `EventEntry` is an inner class, so a spare outer instance is created just to
			// construct it.
			EventListStructure.EventEntry datum = new EventListStructure().new EventEntry();
			datum.cameraFileName = GoogleInfo.activateGoogle;
			datum.googleFileName = GoogleInfo.activateGoogle;
			eventList.combineList.add(0, datum); // Add at head of list
		}

		if (eventList.combineList.size() > 0)
			return eventList;
		else
			return null;
	}

	/**
	 * Leaves `filePath` null without external storage. If both per-device folders exist or are
	 * created, it becomes `<root>/Event_Backup/syvavio_event_source/<mac>/`; otherwise it stays
	 * `<root>/`. Because `&&` short-circuits, the Google folder is only tried after the camera
	 * folder succeeds.
	 */
	private static void getFilePath() {
		filePath = null;

		File root = Environment.getExternalStorageDirectory();
		if (root != null) {
			filePath = root.getAbsolutePath() + "/";
			if (createFolder("IP_Camera") && createFolder("Google"))
				filePath += "Event_Backup/" + EVENT_SOURCE + "/" + p2pData.deviceMac + "/";
		}
	}

	/**
	 * Relies on `filePath` already ending in "/". Returns false when `mkdirs` fails, for instance
	 * when a plain file already has that name.
	 */
	private static boolean createFolder(String subDir) {
		File downloadDir;

		downloadDir = new File(filePath + "Event_Backup/" + subDir + "/" + p2pData.deviceMac);
		if (downloadDir.exists() && downloadDir.isDirectory())
			return true;
		else
			return downloadDir.mkdirs();
	}

	/**
	 * Asks for events from 7 days before now to 1 day after now. One day is 86,400,000 ms, so the
	 * start is now − 604,800,000 ms. Both ends are formatted as `yyyyMMddHHmmss`.
	 */
	private static boolean getCameraList() {
		Long nowTs;
		Long endTs;
		Long startTs;
		SimpleDateFormat sdf;
		String endTime;
		String startTime;
		String reply = "";
		String cmd;
		String url;
		String fileName;
		String date;
		String purpose;
		String remoteFilePath;
		String localFilePath;
		String[] nameParts;
		int i;

		if (TabLiveView.socket != null) {
			nowTs = System.currentTimeMillis();
			endTs = nowTs + (24 * 60 * 60 * 1000);
			startTs = nowTs - (24 * 60 * 60 * 1000) * 7;
			sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
			endTime = sdf.format(new Date(endTs));
			startTime = sdf.format(new Date(startTs));

			if (doorPhoneType.equals("apartment")) {
				String doorId = getDoorId();
				if (doorId == null)
					return false;
				// Keeps the door id from its 13th character onward, dropping the first 12.
				doorId = doorId.substring(12);

				cmd = "door," + startTime + "," + endTime + "," + doorId + ",51";
			} else {
				cmd = "recording," + startTime + "," + endTime + ",51";
			}
			// Sends the command up to 10 times and stops at the first non-empty reply. An empty
			// reply after all attempts means failure.
			for (i = 0; i < 10; i++) {
				reply = TabLiveView.socket.sendMsg(cmd, true, 50);
				if (!reply.equals(""))
					break;
			}

			if (reply.equals(""))
				return false;
			else {
				try {
					// Camera credentials are stored on the list before parsing, so they are set
					// even if parsing later fails.
					eventList.user = p2pData.cameraUserId;
					eventList.password = p2pData.cameraUserPwd;
					eventList.needDownload = true;

					// Each element must have `url`, `filename` and `date`. A missing key throws
					// `JSONException`, so the method returns false, but entries added before that
					// element stay in `cameraList`.
					JSONArray result = new JSONArray(reply);
					for (i = 0; i < result.length(); i++) {
						JSONObject event = result.getJSONObject(i);
						url = event.getString("url");
						fileName = event.getString("filename");
						date = event.getString("date");
						purpose = null;
						if (event.has("purpose")) {
							purpose = event.getString("purpose");
						}

						remoteFilePath = "http://" + p2pData.cameraLocalIp + ":" + p2pData.webLocalPort + url;
						// Entries with purpose `RVEV` are streamed over RTSP on the RTSP port
						// rather than fetched over HTTP on the web port.
						if ((purpose != null) && purpose.equals("RVEV")) {
							remoteFilePath = "rtsp://" + p2pData.cameraLocalIp + ":" + p2pData.rtspLocalPort + url;
						}

						localFilePath = null;
						if (filePath != null) {
							localFilePath = resolveLocalPath(filePath, fileName);
						}

						// Keeps only names that have an extension other than `log`, compared
						// case-insensitively. For example, `clip.mp4` gives [clip, mp4] and is
						// kept; `events.LOG` is dropped; `noext` gives one part and is dropped.
						nameParts = fileName.split("\\.");
						if ((nameParts.length > 1) && (!nameParts[nameParts.length - 1].toLowerCase().equals("log")))
							eventList.addCameraDatum(fileName, remoteFilePath, localFilePath, EVENT_SOURCE,
									EVENT_SOURCE_CAMERA, date);
					}
				} catch (JSONException e) {
					Log.e("EventListManager", "getCameraList Error: ", e);
					return false;
				}
			}
		} else {
			LogManager.addLog("EventListManager, socket is null");
			return false;
		}

		if (eventList.cameraList.size() > 0)
			return true;
		else
			return false;
	}

	/**
	 * Looks up the user's door id on the server at `satAddr`. With HTTPS the user name and
	 * password go in the query. Otherwise it sends the user name, the current Unix time in
	 * seconds, and an MD5 of user + time + password. Any HTTP, IO or JSON failure returns null.
	 */
	private static String getDoorId() {
		DefaultHttpClient httpclient = null;
		HttpGet request = null;

		if (SVA200Activity.httpsEnable) {
			httpclient = MySSLSocketFactory.createMyHttpClient();
			request = new HttpGet("https://" + SVA200Activity.satAddr + "/backstage_user.php?command=user2doorId&user="
					+ SVA200Activity.getUserName() + "&pwd=" + SVA200Activity.getPassword());
		} else {
            httpclient = new DefaultHttpClient();
            Long tsLong = System.currentTimeMillis() / 1000;
            String ts = tsLong.toString();
            String hash = SVA200Activity.md5(SVA200Activity.getUserName() + ts + SVA200Activity.getPassword());
            request = new HttpGet("http://" + SVA200Activity.satAddr + "/backstage_user.php?command=user2doorId&user="
                    + SVA200Activity.getUserName() + "&key=" + ts + "&hash=" + hash);
        }
		
		// Sets 5-second connect and read timeouts, replacing the client's existing parameters.
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 5000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 5000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		httpclient.setParams(httpParameters);

		try {
			HttpResponse response = httpclient.execute(request);
			String retSrc = EntityUtils.toString(response.getEntity());
			if (response.getStatusLine().getStatusCode() == 200) {
				if (retSrc != null) {
					try {
						JSONObject result = new JSONObject(retSrc);
						String status = result.getString("status");
						// A missing `status` or `door_id` key throws and is caught below, which
						// also yields null.
						if (status == null || status.equals("null") || status.equals("false")) {
							return null;
						}
						return result.getString("door_id");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Skipped when there is no device data, no cloud client id, or Google is disabled. The backup
	 * is queried at month granularity: the `yyyyMM` ends of the same 8-day window are split into
	 * year (chars 0–4) and month (chars 4–6).
	 */
	private static boolean getGoogleList() {
		Long nowTs;
		Long endTs;
		Long startTs;
		String startTime;
		String endTime;
		SimpleDateFormat sdf;
		String list;
		String[] fileNames;
		String localFilePath;
		int i;

		if ((p2pData == null) || (p2pData.cloudClientId.equals("")) || (!SVA200Activity.googleEnable))
			return false;

		nowTs = System.currentTimeMillis();
		endTs = nowTs + (24 * 60 * 60 * 1000);
		startTs = nowTs - (24 * 60 * 60 * 1000) * 7;
		sdf = new SimpleDateFormat("yyyyMM", Locale.US);
		endTime = sdf.format(new Date(endTs));
		startTime = sdf.format(new Date(startTs));
		
		list = p2pData.satManager.googleBackup(p2pData.cloudClientId, p2pData.cloudSecret, p2pData.cloudRefreshId,
				"", p2pData.deviceUid, "", startTime.substring(0,4), startTime.substring(4,6), endTime.substring(0,4), endTime.substring(4, 6));

		// The reply is a colon-separated list of file names; empty pieces are skipped, so
		// `a.mp4::b.mp4` yields two entries. Google entries have an empty date.
		fileNames = list.split(":");
		for (i = 0; i < fileNames.length; i++) {
			if (!fileNames[i].equals("")) {
				localFilePath = null;
				if (filePath != null)
					localFilePath = resolveLocalPath(filePath, fileNames[i]);
				eventList.addGoogleDatum(fileNames[i], localFilePath, EVENT_SOURCE, EVENT_SOURCE_GOOGLE, "");
			}
		}

		// Set even when no names came back.
		eventList.needDownload = true;

		if (eventList.googleList.size() > 0)
			return true;
		else
			return false;
	}

	/**
	 * Returns `base + name` only when the canonical target lies strictly inside `base`. `../x.mp4`
	 * resolves outside and gives null; an empty name resolves to `base` itself and also gives
	 * null. On `IOException` it returns null as well.
	 */
	private static String resolveLocalPath(String base, String name) {
		try {
			File baseDir = new File(base).getCanonicalFile();
			File target = new File(baseDir, name).getCanonicalFile();
			if (target.getPath().startsWith(baseDir.getPath() + File.separator))
				return base + name;
		} catch (IOException e) {
			Log.e("EventListManager", "resolveLocalPath Error: ", e);
		}
		return null;
	}

	/**
	 * Sends a GET with Basic credentials offered for any host and port. Returns the body only on
	 * status 200, and null on any other status or on a caught exception, such as a malformed URL
	 * raising `IllegalArgumentException`.
	 */
	private static String basicAuthQuery(String url, String user, String pwd) {
		String retSrc = null;

		try {
			DefaultHttpClient client = new DefaultHttpClient();

			// supply username and password
			CredentialsProvider credProvider = new BasicCredentialsProvider();
			credProvider.setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
					new UsernamePasswordCredentials(user, pwd));

			// set credentials provider on the client
			client.setCredentialsProvider(credProvider);

			HttpGet request = new HttpGet(url);
			Log.d("getEventList", "url=" + url);

			HttpResponse response = client.execute(request);

			int responseCode = response.getStatusLine().getStatusCode();
			if (responseCode != 200) {
				return null;
			}
			retSrc = EntityUtils.toString(response.getEntity());

		} catch (IllegalArgumentException e) {
			Log.e("getEventList", "" + e.getMessage());
			e.printStackTrace();
			retSrc = null;
		} catch (ClientProtocolException e) {
			Log.e("getEventList", "" + e.getMessage());
			e.printStackTrace();
			retSrc = null;
		} catch (IOException e) {
			Log.e("getEventList", "" + e.getMessage());
			e.printStackTrace();
			retSrc = null;
		}

		return retSrc;
	}
}
