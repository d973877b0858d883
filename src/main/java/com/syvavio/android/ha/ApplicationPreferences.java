/*
 * Wraps one named private SharedPreferences file behind a typed key enum and hands out a single
 * lazily built default instance. Callers must pass a Context to setContext before any read or
 * write; until then clear, get and put only log a warning, and get returns null. Each Key carries
 * its stored name and the Java class its value must have, and get and put switch on that class to
 * pick the String, Boolean or Integer accessor. Writes go through commit, so they reach storage
 * before put or clear returns.
 */
package com.syvavio.android.ha;

import android.content.Context;
import android.content.SharedPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationPreferences {
	
	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////
	// Enumerations
	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////

	public enum Key {
		/**
		 * Stored as a String; get returns null until a value has been put.
		 */
		REGISTRATION_ID("ApplicationPreferences.RegistrationID", String.class);		
		
		/**
		 * Name under which the value is stored in the preferences file.
		 */
		private final String id;
		/**
		 * Expected value class: put rejects values of any other runtime class, and get uses it to
		 * choose the typed getter.
		 */
		private final Class<?> cls;
		
		private Key(String id, Class<?> cls) {
			this.id = id;
			this.cls = cls;
		}
	}

	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////
	// Private Variables
	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////
	
	private final static Logger logger = LoggerFactory.getLogger(ApplicationPreferences.class);

	/**
	 * Name of the preferences file that the default instance reads and writes.
	 */
	private static final String APPLICATION_PREFERENCES_DEFAULT = "ApplicationPreferences.Default";

	/**
	 * Static, so it is shared by every instance and must be set before the first access; it stays
	 * until replaced.
	 */
	private static Context context;
	/**
	 * Built on the first getDefault call and reused afterwards.
	 */
	private static ApplicationPreferences defaultApplicationPreferences;
	
	private String sharedPreferencesName;

	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////
	// Public Static Methods
	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////
	
	public static void setContext(Context ctx) {
		// Stores the context used by every later lookup; passing null makes later calls log a
		// warning and skip their work.
		context = ctx;
	}
	
	public static ApplicationPreferences getDefault() {
		// Locking on the class keeps two threads from each building a default instance.
		synchronized (ApplicationPreferences.class) {
			if (defaultApplicationPreferences == null)
				defaultApplicationPreferences = new ApplicationPreferences(APPLICATION_PREFERENCES_DEFAULT);
		}
		return defaultApplicationPreferences;
	}

	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////
	// Constructors
	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////

	private ApplicationPreferences(String sharedPreferencesName) {
		this.sharedPreferencesName = sharedPreferencesName;
	}

	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////
	// Public Methods
	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////
	
	public void clear() {
		// Without a context nothing is cleared; only a warning is logged.
		if (context == null) {
			logger.warn("Missing application context.");
		}
		else {
			SharedPreferences sharedPreferences = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.clear();
			// commit writes synchronously, so the file is already empty when clear returns.
			editor.commit();
		}
	}

	public Object get(Key key) {
		if (context == null) {
			logger.warn("Missing application context.");
			return null;
		}
		
		// Stays null when the key's class has no matching getter.
		Object value = null;
		SharedPreferences sharedPreferences = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
		
		// A missing entry yields the defaults given here, null for String, false for Boolean and 0
		// for Integer, so a stored false or 0 looks the same as an absent one.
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
		
		// The class must match exactly: put(REGISTRATION_ID, "abc") is written, while
		// put(REGISTRATION_ID, 5) passes an Integer for a String key and is dropped with a
		// warning.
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
			// Returning before commit means nothing is written for an unsupported class.
			return;
		}
		
		// Synchronous write; the value is on disk when put returns.
		editor.commit();
	}
}
