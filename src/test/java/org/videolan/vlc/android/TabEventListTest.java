/*
 * Drives the event tab activity under Robolectric. The tab lists a camera's events newest first
 * with Drive-only files after them, and marks events held in both places. It plays an event by
 * downloading it to a backup folder or by streaming it, asks for a camera account when the stored
 * password is refused and remembers it, and shows error dialogs. setUp logs in, builds the device
 * list and resets static state that other activities leave behind. open builds the tab and waits
 * for rows or the no-event message, and tearDown destroys both activities, stops P2P and clears
 * the Drive property.
 */
package org.videolan.vlc.android;

import static com.almevio.DemoLogin.latestDialogMessage;
import static com.almevio.DemoLogin.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.almevio.DemoLogin;
import com.almevio.deviceList.DeviceList;
import com.almevio.deviceList.DeviceListStructure;
import com.almevio.deviceList.DeviceStructure;
import com.almevio.deviceList.NewPwdList;
import com.almevio.p2pData.P2pDataStructure;
import com.almevio.p2pData.P2pManager;
import com.jaltanix.vha.R;
import com.syvavio.google.GoogleDriveClient;
import com.syvavio.sat.SatWebClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TabEventListTest {
	private static final String UID = "SVIPC-000001"; // Living Room
	private ActivityController<DeviceList> deviceList;
	private ActivityController<TabEventList> controller;
	private TabEventList activity;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		DemoLogin.login();
		deviceList = Robolectric.buildActivity(DeviceList.class).setup();
		TabLiveView.socket = null; // a control connection left from another device
		// Static state shared with TabView, set to the event tab before the tab is built.
		TabView.currentTab = "event";
		// Clears remembered camera accounts so none carries over from an earlier test.
		NewPwdList.newPwdList.clear();
	}

	@After
	public void tearDown() throws InterruptedException {
		if (controller != null)
			controller.pause().stop().destroy();
		deviceList.pause().stop().destroy();
		DemoLogin.stopP2p();
		System.clearProperty(GoogleDriveClient.DRIVE_DIR_PROPERTY);
	}

	@Test
	public void eventTabListsCameraEventsNewestFirstWithDriveEventsMerged() throws Exception {
		// The file is named by the current time, yet it lands after all eight camera rows, so
		// Drive-only files are added after the camera rows rather than sorted among them.
		String driveOnly = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + ".avi";
		File drive = drive(driveOnly);
		open(UID);

		// The count is the eight camera events plus the one Drive-only file.
		assertEquals(9, list.getAdapter().getCount());
		for (int i = 0; i < 8; i++) {
			assertEquals(R.drawable.film_cam, row(i).get("ItemImage"));
			assertTrue(((String) row(i).get("ItemWinName")).matches("\\d{4}/\\d\\d/\\d\\d/\\d\\d:\\d\\d:\\d\\d"));
			// Each row's name must sort before the one above it, which shows the camera rows are
			// newest first.
			assertTrue(i == 0 || name(i).compareTo(name(i - 1)) < 0);
		}
		assertEquals(R.drawable.film_drive, row(8).get("ItemImage"));
		assertEquals(driveOnly, row(8).get("ItemWinName"));

		// the newest camera event is backed up to the Drive too; the tab is refreshed
		String newest = name(0);
		// A Drive file with the same name as the newest camera event is what turns that row's icon
		// to both sources.
		Files.write(new File(drive, UID + "/" + newest).toPath(), "clip".getBytes());
		// This is the broadcast that tapping the selected tab sends, which asks the tab to reload
		// its list.
		activity.sendBroadcast(new Intent("org.videolan.vlc.android.refreshTabReceiver.BROADCAST_ACTION").putExtra("refreshTab", "event"));
		waitFor(() -> R.drawable.film_both == (Integer) row(0).get("ItemImage"), 60000);
		assertEquals(9, list.getAdapter().getCount());

		// played from the Drive copy
		shadowOf(list).performItemClick(0);
		// When a row has two copies the tab asks where to play from; the positive button chooses
		// the Drive.
		AlertDialog source = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.eventPlaybackFrom), shadowOf(source).getTitle());
		source.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitPlaying(newest);
		// The played file under the Google backup folder holds the Drive bytes rather than the
		// camera clip.
		assertArrayEquals("clip".getBytes(), Files.readAllBytes(backup("Google", newest).toPath()));
	}

	@Test
	public void tappingEventDownloadsAndPlaysItAndRtspEventStreams() throws Exception {
		open(UID);
		String newest = name(0);
		shadowOf(list).performItemClick(0);
		waitPlaying(newest);
		// A camera download is a real clip, so a size over 1000 bytes rules out the one-byte files
		// written by these tests.
		assertTrue(backup("IP_Camera", newest).length() > 1000);

		// Back leaves the player, and the list is once more the content view's first child.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(list, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		// the camera keeps its oldest event as an RTSP stream
		String oldest = name(7);
		shadowOf(list).performItemClick(7);
		waitPlaying(oldest.replace(".avi", ".sdp"));
		// A streamed event writes no backup file, and its title ends in .sdp instead of .avi.
		assertFalse(backup("IP_Camera", oldest).exists());
	}

	@Test
	public void timeLimitOfALeftRelayedStreamDoesNotStopTheNextOne() throws Exception {
		open(UID);
		// a relayed connection (120 s a stream); P2P stops checking, so it stays so
		DeviceList.p2pManager.stopThread();
		DeviceList.p2pManager.join(5000);
		// This is the same object the tabs read, so setting its fields changes what the activity
		// sees.
		P2pDataStructure p2pData = (P2pDataStructure) activity.getIntent().getSerializableExtra("p2pData");
		p2pData.isConnect = true;
		p2pData.negotiationType = "relay";
		String oldest = name(7).replace(".avi", ".sdp");
		shadowOf(list).performItemClick(7);
		waitPlaying(oldest);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		// The main looper is advanced 60 s before a new stream starts. The later 70 s step is past
		// 120 s from the first stream's start but only 70 s from the second's.
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		shadowOf(list).performItemClick(7);
		waitPlaying(oldest);
		ShadowLooper.idleMainLooper(70, TimeUnit.SECONDS); // the first stream's limit is over, not this one's
		// The pause lets background threads post their work before the final idle runs it.
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isMediaPlayerPlaying);
	}

	@Test
	public void cameraRefusingStoredPasswordAsksForAccountAndRemembersIt() throws Exception {
		// Changing the stored password makes the camera refuse it. The wait below lets P2pManager
		// pick up the new value before the tab opens.
		for (DeviceStructure device : DeviceListStructure.deviceList) {
			if (device.deviceUid.equals(UID))
				device.defaultPw = "changed"; // the camera's password was changed since
		}
		waitFor(() -> DeviceList.p2pManager.getP2PIndex(UID) >= 0
				&& "changed".equals(P2pManager.p2pDataList.get(DeviceList.p2pManager.getP2PIndex(UID)).cameraUserPwd), 20000);
		open(UID);
		String newest = name(0);

		shadowOf(list).performItemClick(0);
		// Cancelling the login dialog stops the download, so no backup file appears.
		askAccount().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(backup("IP_Camera", newest).exists());

		shadowOf(list).performItemClick(0);
		AlertDialog ask = askAccount();
		((EditText) ask.findViewById(R.id.editTextUser)).setText("admin");
		((EditText) ask.findViewById(R.id.editTextPassword)).setText("admin");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitPlaying(newest);
		// The account entered is remembered as user:password under the camera's other id.
		assertEquals("admin:admin", NewPwdList.checkNewPwd("001E8C000001"));

		// the next download uses the remembered account without asking
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(list).performItemClick(1);
		waitPlaying(name(1));
	}

	@Test
	public void failedDownloadShowsError() throws Exception {
		String driveOnly = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + ".avi";
		File drive = drive(driveOnly);
		open(UID);

		assertTrue(new File(drive, UID + "/" + driveOnly).delete()); // gone from the Drive since it was listed
		shadowOf(list).performItemClick(8);
		// The file is gone, so the download fails and the generic error message shows.
		waitFor(() -> activity.getString(R.string.errorOccur).equals(latestDialogMessage()), 20000);
	}

	@Test
	public void cameraWithoutEventsShowsCannotGetEvent() throws Exception {
		// New Camera has no SD card, so it keeps no events
		assertTrue(SatWebClient.getInstance().bindCamera("001E8C000005", "AC0000000005"));
		try {
			// Logging in again puts the newly bound camera into the device list.
			DemoLogin.login();
			open("SVIPC-000005");
			assertEquals(activity.getString(R.string.cannotGetEvent), latestDialogMessage());
			assertEquals(0, list.getAdapter().getCount());
		} finally {
			// Removing the camera in finally keeps the new binding from reaching other tests, even
			// when an assertion fails.
			SatWebClient.getInstance().deleteCamera("SVIPC-000005");
		}
	}

	/** Opens the event tab of the device and waits for its rows or the failure message. */
	private void open(String uid) throws InterruptedException {
		// The wait is long because the rows come from both the camera and the Drive.
		controller = Robolectric.buildActivity(TabEventList.class, DemoLogin.tabIntent(TabEventList.class, uid)).setup();
		activity = controller.get();
		// The list is taken as the content view's first child rather than found by id.
		list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		waitFor(() -> list.getAdapter().getCount() > 0
				|| activity.getString(R.string.cannotGetEvent).equals(latestDialogMessage()), 60000);
	}

	/** A Drive folder, named to the Drive stand-in, holding this file of Living Room. */
	private static File drive(String name) throws Exception {
		// Each call makes a fresh temporary folder with one one-byte file under the Living Room
		// uid, and the system property makes that folder the Drive root.
		File drive = Files.createTempDirectory("drive").toFile();
		new File(drive, UID).mkdirs();
		Files.write(new File(drive, UID + "/" + name).toPath(), new byte[] { 1 });
		System.setProperty(GoogleDriveClient.DRIVE_DIR_PROPERTY, drive.getPath());
		return drive;
	}

	private void waitPlaying(String title) throws InterruptedException {
		// playing, and the buffering check over
		waitFor(() -> activity.isMediaPlayerPlaying && !ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& activity.findViewById(R.id.playerTitleTextView) != null
				&& title.equals(((TextView) activity.findViewById(R.id.playerTitleTextView)).getText().toString()), 30000);
	}

	@SuppressWarnings("unchecked")
	private HashMap<String, Object> row(int i) {
		// Each row is a HashMap keyed by ItemImage and ItemWinName.
		return (HashMap<String, Object>) list.getAdapter().getItem(i);
	}

	/** The file name of a camera row, from the date it shows. */
	private String name(int i) {
		// Every non-digit of the shown label is removed, so a yyyy/MM/dd/HH:mm:ss label becomes
		// the 14-digit file name plus .avi.
		return ((String) row(i).get("ItemWinName")).replaceAll("\\D", "") + ".avi";
	}

	private static File backup(String source, String name) {
		// Downloads land under Event_Backup, in a folder for the source (IP_Camera or Google) and
		// then one for the camera id.
		return new File(Environment.getExternalStorageDirectory(), "Event_Backup/" + source + "/001E8C000001/" + name);
	}

	/** The camera login dialog, once it shows. */
	private static AlertDialog askAccount() throws InterruptedException {
		// The login dialog is told apart from other dialogs by its user field.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editTextUser) != null, 20000);
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
