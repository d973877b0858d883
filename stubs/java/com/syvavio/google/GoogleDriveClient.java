// Stand-in for the Google Drive client (outside code that can't be had here): a local folder
// named by the system property "syvavio.drive.dir" stands for the Drive. The files of device
// <uid> lie in <folder>/<uid>/: event recordings (yyyyMMddHHmmss.<ext>) directly, baby diary
// clips in <folder>/<uid>/diary/. getInstance() is null while the property is unset.
package com.syvavio.google;

import com.syvavio.sat.SatManagerJni;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GoogleDriveClient {
	public static final String DRIVE_DIR_PROPERTY = "syvavio.drive.dir";

	public enum GoogleDriveSearchType {
		SAT_RECORDINGS, BABY_DIARY
	}

	private static GoogleDriveClient instance;
	private final File folder;
	private volatile SatManagerJni.GoogleDriveGetListCallback listing;

	private GoogleDriveClient(File folder) {
		this.folder = folder;
	}

	public static synchronized GoogleDriveClient getInstance() {
		String dir = System.getProperty(DRIVE_DIR_PROPERTY);
		if (dir == null)
			return null;
		if (instance == null || !instance.folder.getPath().equals(dir))
			instance = new GoogleDriveClient(new File(dir));
		return instance;
	}

	/**
	 * Reports the names, comma-joined, of the device's files of that type, only those of the month
	 * when year and month are given, then onGetListDone. A missing Drive folder is an error; a
	 * device without files gets an empty list.
	 */
	public void getFileList(SatManagerJni.GoogleDriveGetListCallback callback,
			GoogleDriveSearchType type, String uid, String year, String month) {
		listing = callback;
		if (!folder.isDirectory()) {
			listing = null;
			callback.onGetListEncounteredError("Drive folder not found", 404);
			return;
		}
		File dir = new File(folder, uid);
		if (type == GoogleDriveSearchType.BABY_DIARY)
			dir = new File(dir, "diary");
		String prefix = (year != null && month != null) ? year + month : "";
		List<String> names = new ArrayList<String>();
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile() && file.getName().startsWith(prefix))
					names.add(file.getName());
			}
		}
		String[] sorted = names.toArray(new String[0]);
		Arrays.sort(sorted);
		if (listing != callback)
			return;
		listing = null;
		callback.onNewListGet(String.join(",", sorted));
		callback.onGetListDone();
	}

	/** Stops a listing under way; its callback hears onGetListStop. */
	public void stopGetFileList() {
		SatManagerJni.GoogleDriveGetListCallback callback = listing;
		listing = null;
		if (callback != null)
			callback.onGetListStop();
	}

	/** Copies <folder>/<uid>/<name> (or the diary clip <folder>/<uid>/diary/<name>) to outPath. */
	public boolean downloadFile(String uid, String name, String outPath) {
		try {
			for (File dir : new File[] {new File(folder, uid), new File(new File(folder, uid), "diary")}) {
				dir = dir.getCanonicalFile();
				File file = new File(dir, name).getCanonicalFile();
				if (dir.equals(file.getParentFile()) && file.isFile()) {
					Files.copy(file.toPath(), new File(outPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
					return true;
				}
			}
			return false;
		} catch (IOException e) {
			return false;
		}
	}
}
