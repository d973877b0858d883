package com.almevio.eventList;

import java.util.ArrayList;

/**
 * The events of one device: those the camera keeps, those backed up on Google Drive, and both
 * merged into combineList, which the event tab shows. user and password are the camera login
 * for downloading camera events.
 */
public class EventListStructure {
	public ArrayList<EventEntry> cameraList = new ArrayList<EventEntry>();
	public ArrayList<EventEntry> googleList = new ArrayList<EventEntry>();
	public ArrayList<EventEntry> combineList = new ArrayList<EventEntry>();
	public String user;
	public String password;
	public boolean needDownload = false;

	public class EventEntry {
		public String cameraFileName;
		public String googleFileName;
		/** "IP_Camera", "Google" or "both" */
		public String supportSource;
		/** yyyyMMddHHmmss, or "" when unknown */
		public String date;
		/** directory name standing in localFilePath until the source is picked */
		public String subDir;
		public String localFilePath;
		/** null for Google events */
		public String remoteFilePath;
	}

	public void addCameraDatum(String fileName, String remoteFilePath, String localFilePath, String subDir, String supportSource, String date) {
		EventEntry entry = new EventEntry();
		entry.cameraFileName = fileName;
		entry.remoteFilePath = remoteFilePath;
		entry.localFilePath = localFilePath;
		entry.subDir = subDir;
		entry.supportSource = supportSource;
		entry.date = date;
		cameraList.add(entry);
	}

	public void addGoogleDatum(String fileName, String localFilePath, String subDir, String supportSource, String date) {
		EventEntry entry = new EventEntry();
		entry.googleFileName = fileName;
		entry.localFilePath = localFilePath;
		entry.subDir = subDir;
		entry.supportSource = supportSource;
		entry.date = date;
		googleList.add(entry);
	}
}
