/*
 * Performs the app's one-time startup wiring of preferences, log and data directories, fonts and
 * the SAT manager. setContext must be called before load; load then passes the context to both
 * preference stores and the font manager, rotates the SAT log, points the event and diary managers
 * at their directories, copies the license and CA assets into internal storage, reads network
 * flags through ConfigLoader and starts the SAT manager. The isLoad flag makes later load calls
 * return without repeating this work.
 */
package com.syvavio.android.ha;

import android.content.Context;

import com.syvavio.android.io.IOUtils;
import com.syvavio.android.net.NetworkUtils;
import com.syvavio.android.util.FontManager;
import com.syvavio.io.FileUtils;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.SatWebClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceLoader {

	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////
	// Static 
	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////
	private final static Logger logger = LoggerFactory.getLogger(ServiceLoader.class);


	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////
	// Private Variables
	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////

	private static ServiceLoader instance = null;
	/**
	 * Static and shared; load does nothing until it is set.
	 */
	private static Context context = null;
	
	/**
	 * Set only at the end of a full load, so a load that returned early for lack of a context can
	 * be run again.
	 */
	private boolean isLoad;

	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////
	// Public Static Methods
	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////
	public static void setContext(Context context){
		ServiceLoader.context = context;
	}
	
	public static ServiceLoader getInstance() {
		synchronized (ServiceLoader.class) {
			if (instance == null)
				instance = new ServiceLoader();
		}

		return instance;
	}

	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////
	// Constructors
	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////

	private ServiceLoader() {
	}

	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////
	// Public Methods
	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////
	public void load(){
		if (context == null){
			 logger.warn("Missing context.");
			 return;
		}

		// Second and later calls return here once a load has finished.
		if (isLoad)
			return;
		
		// From here on both preference stores can read and write.
		ApplicationPreferences.setContext(context);
		UserPreferences.setContext(context);
		
		//[LOG]
		StringBuilder satLogPathBuilder = new StringBuilder();
		// Builds the path <log dir>/sat.log; StorageCenter takes its app name from its own
		// context, set separately, or from its fixed fallback.
		satLogPathBuilder.append(StorageCenter.getDefault().LOG_DIR.getPath());
		satLogPathBuilder.append("/sat.log");
		String satLogPath = satLogPathBuilder.toString();
		// Rotates the existing log file, with a count of 2, before the SAT manager is given this
		// path.
		FileUtils.rotateFile(satLogPath, 2);
		logger.debug("SAT log: {}",satLogPath);
		// Points the event and diary managers at their subfolders of the app's storage directory.
		com.syvavio.sat.event.EventManager.getInstance().setEventDir(StorageCenter.getDefault().EVENT_DIR);
		com.syvavio.sat.diary.DiaryManager.getInstance().setDiaryDir(StorageCenter.getDefault().DIARY_DIR);
		
		
		
		//[FONT]
		FontManager fontManager = FontManager.getInstance();
		fontManager.setContext(context);
		
		//[SAT]
		//Asset
		String licensePath = IOUtils.writeAssetsToInternalStorage(context, "license", "license");
		String caPath = IOUtils.writeAssetsToInternalStorage(context, "ca", "ca");
		String macAddress = NetworkUtils.getMacAddress(context);
		
		//Network Mode
		boolean isat = false;
		boolean isatWithPublicStream = false;
		boolean https = false;
		try {
			ConfigLoader configLoader = ConfigLoader.getInstance();
			// Each value is read as text and parsed with Boolean.parseBoolean, so anything other
			// than a case-insensitive true gives false.
			isat = Boolean.parseBoolean(configLoader.get(ConfigLoader.KEY_ISAT).toString());
			isatWithPublicStream = Boolean.parseBoolean(configLoader.get(ConfigLoader.KEY_ISAT_PUBLIC_STREAM).toString());
			https = Boolean.parseBoolean(configLoader.get(ConfigLoader.KEY_HTTPS).toString());
		} catch (ConfigLoader.ConfigLoaderException e) {
			isat = false;
			isatWithPublicStream = false;
			https = false;
		}
		//Set SAT
		SatManager.setLogPath(satLogPath);
		SatManager.setLicensePath(licensePath);
		SatManager.setMacAddress(macAddress);
		if (isat){
			SatManager.useISat(isatWithPublicStream, false);
		}
		SatManager satManager = SatManager.getInstance();
		satManager.start();
		// CA file path and HTTPS are applied after start, and only when the config enables HTTPS.
		if (https){
			SatManager.setCaFilePath(caPath);
			SatWebClient.enableHttps();
		}

		// Marks startup done so later calls return early.
		isLoad = true;
	}
	
	public boolean upload(){
		return false;
	}
	
}
