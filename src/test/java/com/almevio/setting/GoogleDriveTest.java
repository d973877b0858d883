/*
 * Tests the Google Drive backup screens and Drive events against a Drive kept in a JUnit temporary
 * folder, whose path reaches GoogleDriveClient through a system property. setUp writes an email
 * file and a 3 MB recording named by the current time under the camera's folder, sets the
 * property, then logs in through DemoLogin. tearDown clears the property. GoogleInfo shows the
 * account and quota. GoogleSetting runs authorisation in a WebView whose page result comes back
 * through the androidGoogleAuth JavaScript bridge. EventListManager and DownloadFile list and
 * fetch the Drive's events.
 */
package com.almevio.setting;

import static com.almevio.DemoLogin.latestDialogMessage;
import static com.almevio.DemoLogin.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.widget.TextView;

import com.almevio.DemoLogin;
import com.almevio.deviceList.DeviceList;
import com.almevio.deviceList.DeviceListStructure;
import com.almevio.eventList.EventListManager;
import com.almevio.eventList.EventListStructure;
import com.almevio.p2pData.P2pDataStructure;
import com.almevio.p2pData.P2pManager;
import com.almevio.webView.GetWebHtml;
import com.jaltanix.vha.R;
import com.jaltavel.sva201.DownloadFile;
import com.jaltavel.sva201.SVA200Activity;
import com.syvavio.google.GoogleDriveClient;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.videolan.vlc.android.TabLiveView;

/** Google Drive backup: its information, its authorisation, and Drive events in the event list. */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveTest {
	private static final String CAMERA = "SVIPC-000001";
	/**
	 * A 14-digit local time stamp plus .avi, computed once when the class loads, so every test
	 * sees the same file name.
	 */
	private static final String EVENT = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + ".avi";

	/**
	 * A fresh folder for each test, removed afterwards; its root serves as the Drive.
	 */
	@Rule
	public TemporaryFolder drive = new TemporaryFolder();

	/** demo logged in; the Drive holds its e-mail address and a 3 MB recording of the first camera. */
	@Before
	public void setUp() throws Exception {
		// The address is written with a trailing newline, yet the info screen shows it without
		// one.
		Files.write(drive.newFile("email").toPath(), "demo.drive@example.com\n".getBytes(StandardCharsets.UTF_8));
		// 3 × 1024 × 1024 = 3145728 zero bytes, which the quota shows as 3 MB and the download
		// test compares against.
		Files.write(new File(drive.newFolder(CAMERA), EVENT).toPath(), new byte[3 * 1024 * 1024]);
		// The property must be set before login, since the Drive is read from that point on.
		System.setProperty(GoogleDriveClient.DRIVE_DIR_PROPERTY, drive.getRoot().getPath());
		DemoLogin.login();
	}

	@After
	public void tearDown() {
		System.clearProperty(GoogleDriveClient.DRIVE_DIR_PROPERTY);
	}

	private static GoogleInfo openInfo() throws InterruptedException {
		GoogleInfo info = Robolectric.buildActivity(GoogleInfo.class).setup().get();
		// Waits up to 20 seconds for the activate button to be present before any view is read.
		waitFor(() -> info.findViewById(R.id.buttonActivate) != null, 20000);
		return info;
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Hands the authorisation page's HTML to the bridge, from a thread of its own as the page does. */
	private static void pageResult(GoogleSetting setting, String html) throws InterruptedException {
		// The WebView registered the bridge under androidGoogleAuth; the test calls it directly
		// instead of running the page's script.
		GetWebHtml bridge = (GetWebHtml) shadowOf(setting.webView).getJavascriptInterface("androidGoogleAuth");
		// The call runs on its own thread, as the page's does, and join makes it finish before the
		// test waits for the dialog.
		Thread page = new Thread(() -> bridge.googleDriveAuth(html));
		page.start();
		page.join();
	}

	private static String load(String url) throws Exception {
		// Fetches the authorisation page from the URL the WebView loaded and decodes it as UTF-8.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static void waitForDialog(String message) throws InterruptedException {
		waitFor(() -> message.equals(latestDialogMessage()), 20000);
	}

	@Test
	public void driveInfoShowsTheEmailAndSpace() throws Exception {
		GoogleInfo info = openInfo();
		assertEquals("demo.drive@example.com", text(info, R.id.textViewEmailAccount));
		// 3 MB used of a 15360 MB quota, which is 15 × 1024.
		assertEquals("3 / 15360 MB", text(info, R.id.textViewQuota));
		// With an account on the Drive, the button offers changeAccount; with none, the test below
		// expects activateAccount.
		assertEquals(info.getString(R.string.changeAccount), text(info, R.id.buttonActivate));

		info.findViewById(R.id.buttonActivate).performClick();
		assertEquals(GoogleSetting.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void authorisationPageSuccessWaitsForTheNewToken() throws Exception {
		// Row 1 is the first camera, since row 0 is the add-camera row.
		String oldToken = DeviceListStructure.deviceList.get(1).cloudRefreshId;
		GoogleSetting setting = Robolectric.buildActivity(GoogleSetting.class).setup().get();
		String url = shadowOf(setting.webView).getLastLoadedUrl();
		// The login URL carries the user and a key, and must never carry the password.
		assertTrue(url, url.contains("/auto_login.php?user=demo&key=") && url.endsWith("&google_auth=true"));
		assertFalse(url, url.contains("demo1234"));

		pageResult(setting, load(url));
		waitForDialog(setting.getString(R.string.googleAuthSuccess));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The screen closes only after the new token has arrived, which can take up to 60 seconds.
		waitFor(setting::isFinishing, 60000);
		// The replacement token has the refresh-demo- prefix and differs from the one held before.
		assertTrue(DeviceListStructure.deviceList.get(1).cloudRefreshId.startsWith("refresh-demo-"));
		assertNotEquals(oldToken, DeviceListStructure.deviceList.get(1).cloudRefreshId);
	}

	@Test
	public void unreachableDriveAndRefusedAuthorisation() throws Exception {
		// Points the property at a folder that does not exist, overriding the one set in setUp.
		System.setProperty(GoogleDriveClient.DRIVE_DIR_PROPERTY, new File(drive.getRoot(), "missing").getPath());
		GoogleInfo info = openInfo();
		// With no Drive reachable, the email field stays empty.
		assertEquals("", text(info, R.id.textViewEmailAccount));
		assertEquals(info.getString(R.string.activateAccount), text(info, R.id.buttonActivate));

		// The user refuses Google's consent page.
		ActivityController<GoogleSetting> controller = Robolectric.buildActivity(GoogleSetting.class).setup();
		GoogleSetting denied = controller.get();
		// Calls the WebView client as if Google's consent page had returned error=access_denied to
		// the callback.
		shadowOf(denied.webView).getWebViewClient().onPageFinished(denied.webView,
				"http://127.0.0.1:18000/oauth2callback?error=access_denied");
		waitForDialog(denied.getString(R.string.googleAuthFail));
		// Destroyed before the next GoogleSetting is built, so only one authorisation screen is
		// alive.
		controller.pause().stop().destroy();

		// The SAT server refuses the account (its password changed meanwhile).
		SVA200Activity.pwd = "changed99";
		GoogleSetting refused = Robolectric.buildActivity(GoogleSetting.class).setup().get();
		// Reset so the dialog awaited next can only come from this refusal.
		ShadowAlertDialog.reset();
		pageResult(refused, load(shadowOf(refused.webView).getLastLoadedUrl()));
		waitForDialog(refused.getString(R.string.googleAuthFail));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(refused::isFinishing, 20000);
	}

	@Test
	public void driveEventsAreListedAndDownloaded() throws Exception {
		ActivityController<DeviceList> controller = Robolectric.buildActivity(DeviceList.class).setup();
		try {
			// One-element array, because the lambda cannot assign a local variable.
			P2pDataStructure[] camera = new P2pDataStructure[1];
			// Waits until the camera's P2P data has a SAT manager, which is set up after the
			// device list starts.
			waitFor(() -> {
				for (P2pDataStructure p2pData : P2pManager.p2pDataList)
					if (p2pData.deviceUid.equals(CAMERA) && p2pData.satManager != null)
						camera[0] = p2pData;
				return camera[0] != null;
			}, 20000);
			// The device list hands the structure to the event list in a Bundle, parcelled on the way.
			Bundle bundle = new Bundle();
			bundle.putSerializable("p2pData", camera[0]);
			Parcel parcel = Parcel.obtain();
			bundle.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			// Reading back through the Parcel checks that P2pDataStructure survives serialisation;
			// the copy is what the event list receives.
			P2pDataStructure p2pData = (P2pDataStructure) Bundle.CREATOR.createFromParcel(parcel).getSerializable("p2pData");
			parcel.recycle();

			TabLiveView.socket = null; // no camera connection: the Drive's events alone
			EventListStructure events = EventListManager.getEventList("", p2pData);
			List<EventListStructure.EventEntry> list = events.combineList;
			// Only the one recording written in setUp appears, and with the source set to Google.
			assertArrayEquals(new String[] {EVENT}, list.stream().map(e -> e.googleFileName).toArray());
			assertEquals(EventListManager.EVENT_SOURCE_GOOGLE, list.get(0).supportSource);

			// Tapped as TabEventList does: into the Google folder, then a file no longer on the Drive.
			String path = list.get(0).localFilePath.replaceAll(EventListManager.EVENT_SOURCE, "Google");
			// First a name absent from the Drive, expected to fail, then EVENT, expected to
			// succeed.
			for (String name : new String[] {"20000101000000.avi", EVENT}) {
				new DownloadFile(controller.get(), "Google", null, path, name, null, null, p2pData).execute();
				Intent[] result = new Intent[1];
				// The download reports its result by broadcast, so the test waits for the
				// broadcast with the download action.
				waitFor(() -> {
					for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
						if (DownloadFile.DOWNLOAD_SERVICE_BROADCAST_ACTION.equals(intent.getAction()))
							result[0] = intent;
					return result[0] != null;
				}, 20000);
				// Clearing the broadcasts stops the second pass from finding the first pass's
				// result.
				shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
				assertEquals(name.equals(EVENT) ? DownloadFile.DOWNLOAD_SUCCESS : DownloadFile.DOWNLOAD_FAIL,
						result[0].getStringExtra("downloadSuccess"));
				// Only the successful download leaves a file of exactly 3145728 bytes at the path.
				assertEquals(name.equals(EVENT), new File(path).length() == 3 * 1024 * 1024);
			}
		} finally {
			// Runs even when an assertion fails, so the device list and P2P never outlive the
			// test.
			controller.pause().stop().destroy();
			DemoLogin.stopP2p();
		}
	}
}
