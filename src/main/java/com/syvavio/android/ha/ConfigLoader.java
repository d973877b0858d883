/*
 * Loads key-value settings once from the config.properties asset into a shared Properties table
 * and serves lookups from it. setContext must come before the first getInstance call, because the
 * constructor reads the asset through that context and throws ConfigLoaderException when it is
 * null. Since the table is static, every lookup sees what the one instance loaded. If the asset
 * cannot be opened or read, the instance is still created and get returns null for any key that
 * was not loaded.
 */
package com.syvavio.android.ha;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigLoader {

	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////
	// Static
	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////
	private final static Logger logger = LoggerFactory.getLogger(ConfigLoader.class);
	//[configuration file key name]
	public static String KEY_HTTPS = "https";
	/**
	 * Names of keys read from config.properties; ServiceLoader parses the values of the three
	 * network keys as booleans.
	 */
	public static String KEY_ISAT = "isat";
	public static String KEY_ISAT_PUBLIC_STREAM = "isat.public.stream";
	public static String KEY_GOOGLE = "google";

	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////
	// Private Variables
	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////

	private static ConfigLoader instance = null;
	/**
	 * Static, filled by the constructor and read directly by get.
	 */
	private static Properties configProperties= new Properties();
	/**
	 * Has to be set before the first getInstance call for the asset to be read.
	 */
	private static Context context = null;
	
	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////
	// Classes
	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////

	public static class ConfigLoaderException extends Exception {
		private static final long serialVersionUID = 1L;

		public ConfigLoaderException(String detailMessage) {
			super(detailMessage);
		}
	}
	
	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////
	// Public Static Methods
	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////
	public static void setContext(Context context){
		ConfigLoader.context = context;
	}

	public static ConfigLoader getInstance() throws ConfigLoaderException {
		// If the constructor throws, instance stays null, so a later call made after setContext
		// tries again.
		synchronized (ConfigLoader.class) {
			if (instance == null)
				instance = new ConfigLoader();
		}

		return instance;
	}

	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////
	// Constructors
	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////

	private ConfigLoader() throws ConfigLoaderException {
		if (context == null){
		   logger.warn("Context == null, set context before use.");
		   throw new ConfigLoaderException("Context = nulls");
		}
		else{
			try {
				Resources resources = context.getResources();  
				AssetManager assetManager = resources.getAssets();
				// Reads config.properties from the app's assets folder into the shared table.
				InputStream inputStream = assetManager.open("config.properties");
				configProperties.load(inputStream);
				inputStream.close();
			
			} catch (IOException e) {
				// An unreadable asset ends construction normally, leaving the table with whatever
				// had been loaded.
				return;
			}
		}
	}

	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////
	// Public Methods
	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////
	public Object get(String key) {
		// Returns the value as loaded from the file, a String, or null when the key is absent.
		return configProperties.get(key);
	}

}
