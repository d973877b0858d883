/*
 * Helpers around the JPush client. `init` stores a shared static context and starts one background
 * worker. Every 10 seconds the worker polls for a registration id; once it has one, it registers
 * the id with the app server through `NotificationRegister` and tags the device with the user
 * name. On later cycles it re-inits JPush whenever push is not stopped but the connection is down.
 * `resumePush`, `stopPush` and `playSound` use the same static context, so `init` (or `playSound`)
 * must set it first. The rest are small lookups: string checks, manifest app key, version name,
 * connectivity, IMEI, a toast and a notification sound.
 */
package com.almevio.jpush;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.jaltavel.sva201.SVA200Activity;
import com.jaltanix.vha.R;
import com.almevio.notification.NotificationRegister;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JpushUtil {

	/**
	 * One worker kept across `init` calls; it keeps the context it was created with.
	 */
	private static JpushWorker jw = null;;
	private static Context context;

	public static final String KEY_APP_KEY = "JPUSH_APPKEY";
	public static final String PREFS_DAYS = "JPUSH_EXAMPLE_DAYS";
	public static final String PREFS_END_TIME = "PREFS_END_TIME";
	public static final String PREFS_NAME = "JPUSH_EXAMPLE";
	public static final String PREFS_START_TIME = "PREFS_START_TIME";

	/** * * @param string * @return If string is null or "", return true */
	public static boolean isEmpty(String s) {
		if (null == s)
			return true;
		if (s.length() == 0)
			return true;
		if (s.trim().length() == 0)
			return true;
		return false;
	}

	/** * * @param s * @return Whether the string is number and letter. */
	public static boolean isValidTagAndAlias(String s) {
		// Allows only CJK ideographs in U+4E00–U+9FA5, digits, ASCII letters, `_` and `-`. Because
		// of `{0,}`, the empty string also matches.
		Pattern p = Pattern.compile("^[\u4E00-\u9FA50-9a-zA-Z_-]{0,}$");
		Matcher m = p.matcher(s);
		return m.matches();
	}

	/** * * @param context * @return Get App key */
	public static String getAppKey(Context context) {
		Bundle metaData = null;
		String appKey = null;
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			if (null != ai)
				metaData = ai.metaData;
			if (null != metaData) {
				appKey = metaData.getString(KEY_APP_KEY);
				if ((null == appKey) || appKey.length() != 24) {
					appKey = null;
				}
			}
			Log.e("getAppKey", "jpush_ley: " + appKey);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("JpushUtil.getAppKey","NameNotFoundException, " + e.getMessage().toString());
		}
		return appKey;
	}

	/** * * @param context * @return Get version number */
	public static String GetVersion(Context context) {
		try {
			PackageInfo manager = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return manager.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "Unknown";
		}
	}

	/** * Shows a toast from a separate thread with its own looper. */
	public static void showToast(final String toast, final Context context) {
		// A non-UI thread needs its own `Looper` before a `Toast` can be made, and `loop()` then
		// runs that thread's message queue so the toast can show and hide.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
				Looper.loop();
			}
		}).start();
	}

	/** * * @param context * @return If the context is connected */
	public static boolean isConnected(Context context) {
		ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// False when there is no active network.
		NetworkInfo info = conn.getActiveNetworkInfo();
		return (info != null && info.isConnected());
	}

	/** * * @param context * @param imei value returned on failure * @return IMEI number */
	public static String getImei(Context context, String imei) {
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			imei = telephonyManager.getDeviceId();
		} catch (Exception e) {
			Log.e(JpushUtil.class.getSimpleName(), e.getMessage());
		}
		return imei;
	}

	/** * * @param c */
	public static void init(Context c) {
		context = c;
		if (jw == null) {
			jw = new JpushWorker(context);
		}
		if (jw.isAlive() == false) {
			jw.start();
		} else {
			jw.isInitial = true;
			resumePush();
		}
	}

	/** * Resumes push if it was stopped. */
	private static void resumePush() {
		if (JPushInterface.isPushStopped(context)) {
			JPushInterface.resumePush(context);
		}
	}

	public static void stopPush() {
		JPushInterface.stopPush(context);
	}

	/** * Timer worker to get the Registration Id, and bind the Tag and Alias. * */
	private static class JpushWorker extends Thread {
		public boolean terminate = false;
		private boolean isInitial = true;
		private Context context;

		public JpushWorker(Context context) {
			this.context = context;
		}

		@Override
		public void run() {
			resumePush();
			String registrationId = null;
			while (terminate == false) {
				try {
					// The registration id is polled until it is non-empty and then cached for the
					// life of the thread.
					if ((registrationId == null) || (registrationId.equals(""))) {
						registrationId = JPushInterface.getRegistrationID(context);
					}

					if ((registrationId != null) && (!registrationId.equals(""))) {
						if (isInitial) {
							// The ANDROID_ID is sent to the server together with the registration
							// id and the type "jpush".
							String deviceId = Settings.Secure.getString(context.getContentResolver(),
									Settings.Secure.ANDROID_ID);
							register(deviceId, registrationId);
							setTag();
							isInitial = false;
						}

						// Reconnects only when push has not been stopped deliberately.
						boolean state = JPushInterface.getConnectionState(context);
						if (!JPushInterface.isPushStopped(context) && !state) {
							JPushInterface.init(context);
						}
					}

					// An interrupt is only logged; the loop keeps running until `terminate` is
					// set.
					Thread.sleep(10 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		private void register(String deviceId, String registrationId) {
			NotificationRegister.sendRegistrationIdToServer(deviceId, registrationId, "jpush");
		}

		private void setTag() {
			// The only tag is the current user name.
			Set<String> set = new LinkedHashSet<String>();
			set.add(SVA200Activity.userName);
			JPushInterface.setAliasAndTags(context, null/* alias */, set, mTagsCallback);
		}
	}

	/**
	 * Only logs the result: code 0 is success, 6002 is a timeout, and any other code is logged as
	 * an error.
	 */
	private static final TagAliasCallback mTagsCallback = new TagAliasCallback() {

		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			String logs;
			switch (code) {
			case 0:
				logs = "Set tag and alias success";
				Log.i("JpushUtil", logs);
				break;

			case 6002:
				logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
				Log.i("JpushUtil", logs);
				break;

			default:
				logs = "Failed with errorCode = " + code;
				Log.e("JpushUtil", logs);
				break;
			}
		}

	};

	/**
	 * Posts notification id 1 with a null tag, so each call replaces the previous sound
	 * notification. It sets the static context only if none is stored yet. The bundled
	 * `notification` sound is used when the `notificationSound` string resource is "true";
	 * otherwise the default notification sound is used.
	 */
	public static void playSound(Context c)
	{
		if (context == null)
			context = c;
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(context);
		builder.setSmallIcon(R.drawable.viewer_icon_size_1);

		Uri soundUri;
		if(context.getString(R.string.notificationSound).equals("true")){
			soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification);
		} else {
			soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		}
		builder.setSound(soundUri);
		Notification notification = builder.getNotification();
		// Auto-cancel removes the notification when the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notificationManager.notify(null, 1, notification);
	}
}
