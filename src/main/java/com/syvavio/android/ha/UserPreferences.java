/*
 * Stores the user's settings, the cached firmware list and per-device configuration strings in one
 * named private SharedPreferences file, through a single lazily built default instance. setContext
 * must be called first; until then every method logs a warning and returns null, an empty string
 * or nothing. Typed Key values carry a stored name and value class that get and put use to pick
 * the String, Boolean or Integer accessor, while device settings use keys built from a fixed
 * prefix and a device uid. Writes use apply, so they are queued to disk in the background while
 * later reads in the process already see them.
 */
package com.syvavio.android.ha;

import android.content.Context;
import android.content.SharedPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserPreferences {
	
	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////
	// Static 
	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////
	//enumerations
	public enum Key {
		
		LOGIN_TYPE("UserPreferences.LoginType", String.class),
		USERNAME("UserPreferences.Username", String.class),
		EMAIL("UserPreferences.Email", String.class),
		PASSWORD("UserPreferences.Password", String.class),
		OEM_ID("UserPreferences.OemId", String.class),
		/**
		 * The only Boolean key; get returns false while it is unset.
		 */
		IS_EVENT_SERVER_REGISTERED("UserPreferences.IsEventServerRegistered", Boolean.class),
		/**
		 * Holds the JSON text cached by FirmwareManager; get returns null until something has been
		 * put.
		 */
		FIRMWARE_UPDATE_LIST("UserPreferences.Firmware.Update.List", String.class);
		
		/**
		 * Name under which the value is stored in the preferences file.
		 */
		private final String id;
		/**
		 * Expected value class: put rejects other runtime classes, and get uses it to choose the
		 * typed getter.
		 */
		private final Class<?> cls;
		
		private Key(String id, Class<?> cls) {
			this.id = id;
			this.cls = cls;
        }
     }
	public static final String LOGIN_TYPE_GOOGLE = "google";
	public static final String LOGIN_TYPE_SAT = "sat";

	private final static Logger logger = LoggerFactory.getLogger(UserPreferences.class);

	/**
	 * Name of the one preferences file that holds both the typed keys and the device configs.
	 */
	private static final String USER_PREFERENCES_DEFAULT = "UserPreferences.Default";

	/**
	 * Joined with a device uid, so the config of a device with uid abc123 is stored under
	 * UserPreferences.Device.abc123.
	 */
	private static final String KEY_PREFIX_DEVICE_CONFIG = "UserPreferences.Device.";

	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////
	// Private Variables
	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////

	private static Context context;
	/**
	 * Built on the first getDefault call and reused afterwards.
	 */
	private static UserPreferences defaultUserPreferences;
	
	private String sharedPreferencesName;


	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////
	// Public Static Methods
	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////
	
	public static void setContext(Context ctx) {
		context = ctx;
	}
	
	public static UserPreferences getDefault() {
		// Locking on the class keeps two threads from each building a default instance.
		synchronized (UserPreferences.class) {
			if (defaultUserPreferences == null)
				defaultUserPreferences = new UserPreferences(USER_PREFERENCES_DEFAULT);
		}
		return defaultUserPreferences;
	}

	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////
	// Constructors
	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////

	private UserPreferences(String sharedPreferencesName) {
		this.sharedPreferencesName = sharedPreferencesName;
	}

	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////
	// Public Methods
	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////
	
	public void clear() {
		if (context == null) {
			logger.warn("Missing application context.");
		}
		else {
			SharedPreferences sharedPreferences = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.clear();
			// apply queues the write in the background, so clear returns before the file is
			// rewritten.
			editor.apply();
		}
	}

	public Object get(Key key) {
		if (context == null) {
			logger.warn("Missing application context.");
			return null;
		}
		
		Object value = null;
		SharedPreferences sharedPreferences = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
		
		// A missing entry yields the defaults given here, null for String, false for Boolean and 0
		// for Integer.
		if (key.cls.equals(String.class)) {
			value = sharedPreferences.getString(key.id, null);
		}
		else if (key.cls.equals(Boolean.class)) {
			value = sharedPreferences.getBoolean(key.id, false);
		}
		else if (key.cls.equals(Integer.class)) {
			value = sharedPreferences.getInt(key.id, 0);
		}
		else {
			logger.warn("Unsupported value type. ({})", key.cls.getName());
		}
		
		return value;
	}

	public void put(Key key, Object value) {
		if (context == null) {
			logger.warn("Missing application context.");
			return;
		}
		if (value == null) {
			logger.warn("Value cannot be null.");
			return;
		}
		
		// The class must match exactly: a String for FIRMWARE_UPDATE_LIST is written, while a
		// Boolean for it is dropped with a warning.
		if (!key.cls.equals(value.getClass())) {
			logger.warn("Unmatched key-value pair.");
			return;
		}
		
		SharedPreferences sharedPreferences = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		if (key.cls.equals(String.class)) {
			editor.putString(key.id, (String)value);
		}
		else if (key.cls.equals(Boolean.class)) {
			editor.putBoolean(key.id, (Boolean)value);
		}
		else if (key.cls.equals(Integer.class)) {
			editor.putInt(key.id, (Integer)value);
		}
		else {
			logger.warn("Unsupported value type. ({})", key.cls.getName());
			// Returning before apply means nothing is written for an unsupported class.
			return;
		}
		
		editor.apply();
	}
	
	/**
	 * Returns the empty string both without a context and when the device has no saved config, so
	 * callers see the two cases alike.
	 */
	public String getDeviceConfig(String uid){
		if (context == null) {
			logger.warn("Missing application context.");
			return "";
		}
		String key = KEY_PREFIX_DEVICE_CONFIG + uid;
		SharedPreferences sharedPreferences = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
		// Empty string when no config has been saved for this uid.
		return sharedPreferences.getString(key, "");		
	}

	public void putDeviceConfig(String uid, String value){
		if (context == null) {
			logger.warn("Missing application context.");
			return;
		}
		// With a null value, putString removes the entry, after which getDeviceConfig returns the
		// empty string.
		String key = KEY_PREFIX_DEVICE_CONFIG + uid;
		SharedPreferences sharedPreferences = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(key, value);
		editor.apply();
	}
}
