// Stand-in for the JPush SDK (outside code that can't be had here): no push server is reached.
// The state lives in statics; the registration id is derived from the package name and is
// empty until init() has run, as the real SDK's is before registration.
package cn.jpush.android.api;

import android.content.Context;

import java.util.Set;
import java.util.UUID;

public class JPushInterface {
	private static boolean debugMode;
	private static boolean initialized;
	private static boolean stopped;

	public static synchronized void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public static synchronized void init(Context context) {
		initialized = true;
	}

	public static synchronized void stopPush(Context context) {
		stopped = true;
	}

	public static synchronized void resumePush(Context context) {
		stopped = false;
	}

	public static synchronized boolean isPushStopped(Context context) {
		return stopped;
	}

	/** Connected once initialised and while not stopped. */
	public static synchronized boolean getConnectionState(Context context) {
		return initialized && !stopped;
	}

	public static synchronized String getRegistrationID(Context context) {
		if (!initialized)
			return "";
		String seed = "jpush:" + context.getPackageName();
		return UUID.nameUUIDFromBytes(seed.getBytes()).toString().replace("-", "");
	}

	public static void setAliasAndTags(Context context, String alias, Set<String> tags,
			TagAliasCallback callback) {
		if (callback != null)
			callback.gotResult(0, alias, tags);
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
