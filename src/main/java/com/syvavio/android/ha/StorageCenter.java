/*
 * Works out the app's storage directory paths once, in a lazily built shared instance. The app
 * name comes from the app_name string resource when a context was set before the first getDefault
 * call, and from a fixed default otherwise; the app's folders are named after it. Only File
 * objects are built; no directory is created here.
 */
package com.syvavio.android.ha;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StorageCenter {

	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////
	// Private Variables
	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////

	private static StorageCenter instance;
	/**
	 * Read only by the constructor, so setting it after the first getDefault call does not change
	 * any path.
	 */
	private static Context context;

	/**
	 * Fallback app name used when no context was set before the instance was built.
	 */
	private final String DEFAULT_APP_NAME = "HomeCam";
	private final String DEFAULT_DIARY_DIR_NAME = "diary";
	private final String DEFAULT_EVENT_DIR_NAME = "event";
	private final String DEFAULT_LOG_DIR_NAME = "log";

	private final String APP_NAME;

	private final File ROOT_DIR;
	private final File GALLERY_DIR;

	public final File STORAGE_DIR;
	public final File DIARY_DIR;
	public final File EVENT_DIR;
	public final File LOG_DIR;
	public final File SNAPSHOT_DIR;

	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////
	// Public Static Methods
	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////

	public static void setContext(Context ctx) {
		context = ctx;
	}
	
	public static StorageCenter getDefault() {

		synchronized (StorageCenter.class) {
			if (instance == null)
				instance = new StorageCenter();
		}

		return instance;
	}

	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////
	// Constructors
	// //////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////

	private StorageCenter() {
		// Chosen once: with no context at construction time, the fixed default holds for the life
		// of the instance.
		APP_NAME = (context != null) ? (context.getResources().getString(
				R.string.app_name)) : DEFAULT_APP_NAME;

		// External storage root; the app folder with its diary, event and log subfolders lives
		// directly under it.
		ROOT_DIR = Environment.getExternalStorageDirectory();
		GALLERY_DIR = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

		// Resulting layout: <external storage>/<app name>/diary, /event and /log, with snapshots
		// in <Pictures>/<app name>.
		STORAGE_DIR = new File(ROOT_DIR, APP_NAME);
		DIARY_DIR = new File(STORAGE_DIR, DEFAULT_DIARY_DIR_NAME);
		
		EVENT_DIR = new File(STORAGE_DIR, DEFAULT_EVENT_DIR_NAME);
		LOG_DIR = new File(STORAGE_DIR, DEFAULT_LOG_DIR_NAME);
		
		SNAPSHOT_DIR = new File(GALLERY_DIR, APP_NAME);
	}

}
