/*
 * Checks that DiaryManager loads a device's diaries asynchronously, merging video files from the
 * local diary folder with files in a folder that the Drive client reads through a system property,
 * and reports the outcome through the DiaryListener. Each test logs in, registers the listener and
 * calls loadDiaries. It then polls the shared heard list until the expected callback arrives, and
 * only after that queries dates and diaries. The manager is a singleton, so tearDown clears the
 * Drive property and calls destroySatService, which keeps one test's setup out of the next.
 */
package com.syvavio.sat.diary;

import static com.almevio.DemoLogin.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.almevio.DemoLogin;
import com.syvavio.android.ha.StorageCenter;
import com.syvavio.google.GoogleDriveClient;
import com.syvavio.sat.SatManager;
import com.syvavio.source.FileSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Diaries of a device from the diary folder and the Drive. */
@RunWith(RobolectricTestRunner.class)
public class DiaryManagerTest {
	@Rule
	public TemporaryFolder drive = new TemporaryFolder();

	private final DiaryManager diaries = DiaryManager.getInstance();
	/**
	 * Callbacks may arrive on loader threads while the test thread polls this list, so a
	 * copy-on-write list is used. Entries read "finish uid" or "fail uid".
	 */
	private final List<String> heard = new CopyOnWriteArrayList<String>();
	private final DiaryManager.DiaryListener listener = new DiaryManager.DiaryListener() {
		@Override
		public void diaryLoadFinish(String uid) {
			heard.add("finish " + uid);
		}

		@Override
		public void diaryLoadFail(String uid) {
			heard.add("fail " + uid);
		}
	};

	@Before
	public void setUp() {
		DemoLogin.satLogin();
		diaries.setDiaryListener(listener);
	}

	@After
	public void tearDown() {
		System.clearProperty(GoogleDriveClient.DRIVE_DIR_PROPERTY);
		SatManager.getInstance().destroySatService();
	}

	@Test
	public void loadsDiariesFromTheFolderAndTheDrive() throws Exception {
		// The local layout nests uid, year, month and day folders and names the file by its hour.
		// The Drive file below is named down to the second, and both names must still map to a
		// date.
		File folder = new File(StorageCenter.getDefault().DIARY_DIR, "SVIPC-000001/2015/06/12");
		folder.mkdirs();
		File local = new File(folder, "2015061208.avi");
		Files.write(local.toPath(), new byte[] {1});
		File onDrive = new File(drive.newFolder("SVIPC-000001", "diary"), "20150613093000.avi");
		Files.write(onDrive.toPath(), "drive diary".getBytes("UTF-8"));
		// The property is set only after both files exist, so the load started next finds the
		// Drive folder with its file already in it.
		System.setProperty(GoogleDriveClient.DRIVE_DIR_PROPERTY, drive.getRoot().getPath());

		diaries.loadDiaries("SVIPC-000001");
		waitFor(() -> heard.contains("finish SVIPC-000001"), 20000);

		List<String> dates = new ArrayList<String>();
		for (Date date : diaries.getDatesContainDiary("SVIPC-000001"))
			dates.add(new SimpleDateFormat("yyyyMMdd", Locale.US).format(date));
		// Dates come back oldest first, one entry for each day that holds a diary.
		assertEquals(Arrays.asList("20150612", "20150613"), dates);
		assertEquals(local, file(diaries.getDiaries("SVIPC-000001", "20150612").iterator().next()));
		Diary fromDrive = diaries.getDiaries("SVIPC-000001", "20150613").iterator().next();
		// The Drive name carries minutes and seconds, but the diary's time keeps only its first
		// ten digits, down to the hour.
		assertEquals("2015061309", fromDrive.getTime());
		// Bytes are compared, not paths: the Drive diary's source file only has to hold the same
		// content as the Drive file.
		assertArrayEquals(Files.readAllBytes(onDrive.toPath()), Files.readAllBytes(file(fromDrive).toPath()));
	}

	@Test
	public void aDriveFailureIsReported() throws Exception {
		System.setProperty(GoogleDriveClient.DRIVE_DIR_PROPERTY, new File(drive.getRoot(), "missing").getPath());

		diaries.loadDiaries("SVIPC-000003");

		waitFor(() -> heard.contains("finish SVIPC-000003"), 20000);
		// A missing Drive folder makes the load report fail first and finish afterwards. Waiting
		// on finish alone therefore sees both entries, in that order.
		assertEquals(Arrays.asList("fail SVIPC-000003", "finish SVIPC-000003"), heard);
	}

	@Test
	public void aLaterLoadShowsNewDiaries() throws Exception {
		File folder = new File(StorageCenter.getDefault().DIARY_DIR, "SVDIARY-0001");
		folder.mkdirs();
		Files.write(new File(folder, "2015061208.avi").toPath(), new byte[] {1});
		diaries.loadDiaries("SVDIARY-0001");
		// The first load yields exactly one callback before the second file is added.
		waitFor(() -> heard.size() == 1, 20000);

		Files.write(new File(folder, "2015061309.avi").toPath(), new byte[] {1});
		// The uid's entry in the private expiry map is removed by reflection. The second load is
		// expected to show the new file only once that entry is gone.
		Field expirations = DiaryManager.class.getDeclaredField("uidToExpiration");
		expirations.setAccessible(true);
		((Map<?, ?>) expirations.get(diaries)).remove("SVDIARY-0001"); // as if five minutes had passed
		diaries.loadDiaries("SVDIARY-0001");
		waitFor(() -> heard.size() == 2, 20000);
		assertEquals(1, diaries.getDiaries("SVDIARY-0001", "20150613").size());
	}

	/**
	 * Diaries read from files expose a FileSource as their first source; the cast fails for any
	 * other kind of source.
	 */
	private static File file(Diary diary) {
		return ((FileSource) diary.getSources().get(0)).getFile();
	}
}
