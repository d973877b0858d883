/*
 * Keeps, per user id, an index of video diaries gathered from a local folder tree and from Google
 * Drive, and hands out dates and diaries from it. loadDiaries allows at most one reload per five
 * minutes per uid. It then starts a background thread that fills a DiaryTreeBuilder, first from
 * .avi files under diaryDir/uid and then from the Drive list, downloading Drive files not yet on
 * disk. getDatesContainDiary and getDiaries read only what the last committed load produced. A
 * weakly held listener is told when a load finishes or the Drive list fails, and every path is
 * resolved against diaryDir, so it is set before loading.
 */
package com.syvavio.sat.diary;

import com.syvavio.google.GoogleDriveClient;
import com.syvavio.sat.SatManagerJni;
import com.syvavio.source.FileSource;
import com.syvavio.source.Source;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiaryManager {
	private static final Logger logger = LoggerFactory.getLogger(DiaryManager.class);
	/**
	 * Minimum gap between two loads for the same uid: 60 * 5 = 300 seconds.
	 */
	private static final int DIARY_EXPIRE_IN_SECONDS = 60 * 5;
	/**
	 * Parses the yyyyMMdd date keys that DiaryTreeBuilder takes from the first eight characters of
	 * a diary time.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
	
	private static DiaryManager diaryManager;
	
	/**
	 * Lazily creates the single shared instance on first call, under the class lock so two first
	 * callers get the same object.
	 */
	public static DiaryManager getInstance() {
		synchronized (DiaryManager.class) {
			if (diaryManager == null) {
				diaryManager = new DiaryManager();
			}
		}
		return diaryManager;
	}
	
	private DiaryManager() {
		
	}
	
	private File diaryDir;
	/**
	 * One builder per uid; an entry appears only after that uid's first load has committed, so a
	 * missing entry means no load has finished yet.
	 */
	private Map<String, DiaryTreeBuilder> uidToDiaryTreeBuilder = Collections.synchronizedMap(new HashMap<String, DiaryTreeBuilder>());
	/**
	 * Time after which a new load for that uid is allowed; guarded by synchronizing on the map
	 * itself in loadDiaries.
	 */
	private Map<String, Date> uidToExpiration = new HashMap<String, Date>();
	/**
	 * Held weakly, so the caller must keep its own reference to the listener or callbacks stop
	 * once it is collected.
	 */
	private WeakReference<DiaryListener> diaryListenerRef;
	
	public void setDiaryDir(File dir) {
		this.diaryDir = dir;
	}
	
	public void loadDiaries(String uid) {
		// The check and the new expiry are set under one lock, so racing calls for the same uid
		// start at most one thread. Example: a load at 10:00:00 sets expiry 10:05:00; a call at
		// 10:03:00 is skipped and one at 10:05:01 reloads. A call at exactly 10:05:00 is still
		// skipped because after() is strict.
		synchronized (uidToExpiration) {
			Calendar calendar = Calendar.getInstance();
			Date now = calendar.getTime();
			
			Date expiration = uidToExpiration.get(uid);
			if (expiration == null || now.after(expiration)) {
				calendar.add(Calendar.SECOND, DIARY_EXPIRE_IN_SECONDS);
				expiration = calendar.getTime();
				uidToExpiration.put(uid, expiration);
			} else {
				logger.warn("{} Load diaries is NOT expired", uid);
				return;
			}
		}
		
		logger.info("{} Load diaries", uid);
		// The work runs on its own thread, so this method returns before anything is loaded; the
		// listener reports the end.
		GetDiaryListThread getDiaryListThread = new GetDiaryListThread(uid);
		getDiaryListThread.start();
	}
	
	/**
	 * Returns null, not an empty collection, when no load for the uid has committed; date keys
	 * that do not parse as yyyyMMdd are dropped.
	 */
	public Collection<Date> getDatesContainDiary(String uid) {
		Collection<Date> dates = null;
		
		DiaryTreeBuilder diaryTreeBuilder = uidToDiaryTreeBuilder.get(uid);
		if (diaryTreeBuilder != null) {
			dates = new ArrayList<Date>();
			Collection<String> dateStrings = diaryTreeBuilder.getDates();
			for (String dateString : dateStrings) {
				try {
					Date date = dateFormat.parse(dateString);
					dates.add(date);
				} catch (ParseException e) {
					//ignore
				}
			}
		}
		
		return dates;
	}
	
	/**
	 * Unlike getDatesContainDiary, always returns a non-null collection, empty when the uid or
	 * date is unknown.
	 */
	public Collection<Diary> getDiaries(String uid, String date) {
		Collection<Diary> diaries = null;
		
		DiaryTreeBuilder diaryTreeBuilder = uidToDiaryTreeBuilder.get(uid);
		if (diaryTreeBuilder != null) {
			diaries = diaryTreeBuilder.getDiaries(date);
		}
		
		if (diaries == null) {
			diaries = Collections.emptyList();
		}
		
		return diaries;
	}
	
	public void setDiaryListener(DiaryListener listener) {
		diaryListenerRef = new WeakReference<DiaryListener>(listener);
	}
	
	public DiaryListener getDiaryListener() {
		return diaryListenerRef != null ? diaryListenerRef.get() : null;
	}
	
	public static interface DiaryListener {
		void diaryLoadFinish(String uid);
		void diaryLoadFail(String uid);
	}
	
	private class GetDiaryListThread extends Thread {
		/**
		 * Suffix that marks a diary file; it is stripped to get the time string.
		 */
		private static final String aviPattern = ".avi";
		private String uid;
		/**
		 * The builder the Drive callback writes into, set by retrieveGoogleDriveDiaries just
		 * before the list request.
		 */
		private DiaryTreeBuilder googleDriveTreeBuilder;
		private SatManagerJni.GoogleDriveGetListCallback googleDriveGetListCallback = new SatManagerJni.GoogleDriveGetListCallback() {
			/**
			 * A Drive diary not yet in the diary folder is downloaded to the path the folder gives
			 * it, keeping its name, so later loads find it as a local one.
			 */
			@Override
			public void onNewListGet(String fileList) {
				// The list arrives as comma-separated file names; entries not ending in .avi are
				// skipped, including the single empty entry that an empty list splits into.
				for (String filename : fileList.split(",")) {
					if (filename.endsWith(aviPattern)) {
						File file = new File(makeOutputFilePath(uid, filename.substring(0, filename.length() - aviPattern.length())));
						// The year/month/day folders are made before the existence check, so they
						// are created even when the download is skipped.
						file.getParentFile().mkdirs();
						if (!file.exists() && GoogleDriveClient.getInstance().downloadFile(uid, filename, file.getPath())) {
							// Only a successful download is added, keyed by the first ten
							// characters of the name as with local files.
							googleDriveTreeBuilder.putDiary(filename.substring(0, 10), new FileSource(file));
						}
					}
				}
			}
			@Override
			public void onGetListDone() {
			}
			@Override
			public void onGetListEncounteredError(String errorMessage, int errorCode) {
				// run does not check for this failure and still commits and calls diaryLoadFinish.
				logger.warn("{} Load Google Drive diaries failed: {}", uid, errorMessage);
				DiaryListener listener = getDiaryListener();
				if (listener != null) {
					listener.diaryLoadFail(uid);
				}
			}
			@Override
			public void onGetListStop() {
			}
		};
		
		public GetDiaryListThread(String uid) {
			this.uid = uid;
		}
		
		@Override
		public void run() {
			// On the first load the buffer is filled and committed before the builder is
			// published, so readers never see a half-built tree. On later loads a new buffer is
			// filled and committed the same way. Readers keep seeing the earlier results until
			// this load commits.
			DiaryTreeBuilder diaryTreeBuilder = uidToDiaryTreeBuilder.get(uid);
			if (diaryTreeBuilder == null) {
				diaryTreeBuilder = new DiaryTreeBuilder(uid);
				diaryTreeBuilder.startBuffer();
				retrieveLocalDiaries(diaryTreeBuilder, uid);
				retrieveGoogleDriveDiaries(diaryTreeBuilder, uid);
				diaryTreeBuilder.commitBuffer();
				uidToDiaryTreeBuilder.put(uid, diaryTreeBuilder);
			} else {
				diaryTreeBuilder.startBuffer();
				retrieveLocalDiaries(diaryTreeBuilder, uid);
				retrieveGoogleDriveDiaries(diaryTreeBuilder, uid);
				diaryTreeBuilder.commitBuffer();
			}
			
			// Called on this loader thread, not on the thread that called loadDiaries.
			DiaryListener listener = getDiaryListener();
			if (listener != null) {
				listener.diaryLoadFinish(uid);
			}
		}
		
		private void retrieveLocalDiaries(DiaryTreeBuilder diaryTreeBuilder, String uid) {
			File diaryUidDir = new File(diaryDir, uid);
			searchLocalDiaries(diaryTreeBuilder, diaryUidDir);
		}
		
		private void searchLocalDiaries(DiaryTreeBuilder diaryTreeBuilder, File dir) {
			// listFiles returns null when dir is missing or not a directory, which leaves the tree
			// without local diaries rather than failing.
			File[] files = dir.listFiles();
			if (files != null) {
				for (int i=0; i<files.length; ++i) {
					File file = files[i];
					if (file.isDirectory()) {
						// Recurses into every subfolder, so any nesting is picked up, including
						// the year/month/day layout the Drive download writes.
						searchLocalDiaries(diaryTreeBuilder, file);
					} else {
						String filename = file.getName();
						if (filename.endsWith(aviPattern)) {
							// The first ten characters of the name are the diary time, so each
							// .avi name must be at least that long.
							String time = filename.substring(0, 10);
							Source source = new FileSource(file);
							diaryTreeBuilder.putDiary(time, source);
						}
					}
				}
			}
		}
		
		private void retrieveGoogleDriveDiaries(DiaryTreeBuilder diaryTreeBuilder, String uid) {
			GoogleDriveClient googleDriveClient = GoogleDriveClient.getInstance();
			// With no Drive client the load keeps only local diaries.
			if (googleDriveClient != null) {
				googleDriveTreeBuilder = diaryTreeBuilder;
				googleDriveClient.getFileList(googleDriveGetListCallback,
						GoogleDriveClient.GoogleDriveSearchType.BABY_DIARY, uid, null, null);
			}
		}
		
		/**
		 * Example: uid u and time 1234567890 give diaryDir/u/1234/56/78/1234567890.avi; time needs
		 * at least eight characters.
		 */
		private String makeOutputFilePath(String uid, String time) {
			return new StringBuilder(diaryDir.getPath()).append("/").append(uid)
					.append("/").append(time.substring(0, 4))
					.append("/").append(time.substring(4, 6))
					.append("/").append(time.substring(6, 8))
					.append("/").append(time).append(aviPattern)
					.toString();
		}
	}
	
}
