/*
 * Drives NvrList, the NVR recording tab of a camera, under Robolectric after DemoLogin has logged
 * in and a DeviceList activity is running. Each test builds the tab's intent through intent(),
 * which first has DeviceList look up the camera's linker. Recordings load off the test thread, so
 * the tests poll with DemoLogin.waitFor and read the rows as strings from the ListView adapter.
 * Browsing goes month, day, hour, then 2-minute items. tearDown destroys both activities and stops
 * P2P, so every test must assign controller.
 */
package com.almevio.nvrList;

import static com.almevio.DemoLogin.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.almevio.DemoLogin;
import com.almevio.deviceList.DeviceList;
import com.almevio.deviceList.DeviceListStructure;
import com.almevio.p2pData.P2pDataStructure;
import com.almevio.p2pData.P2pManager;
import com.jaltanix.vha.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NvrListTest {
	/**
	 * Kept running for the whole test so intent() can ask it for a camera's linker.
	 */
	private ActivityController<DeviceList> deviceList;
	/**
	 * Set by every test; tearDown uses it without a null check.
	 */
	private ActivityController<NvrList> controller;
	private NvrList activity;

	@Before
	public void setUp() throws Exception {
		// The login must happen before DeviceList is built, because the device list reads the
		// logged-in account's devices.
		DemoLogin.login();
		deviceList = Robolectric.buildActivity(DeviceList.class).setup();
	}

	@After
	public void tearDown() throws InterruptedException {
		// The NVR tab is torn down before the device list that opened it, and P2P is stopped last.
		controller.pause().stop().destroy();
		deviceList.pause().stop().destroy();
		DemoLogin.stopP2p();
	}

	@Test
	public void nvrTabBrowsesRecordingsNewestFirstAndPlaysWithPreviousAndNext() throws Exception {
		open("SVIPC-000001"); // Living Room, recorded by the NVR
		// The first level arrives asynchronously; rows() stays empty until the adapter has items,
		// for up to 30 seconds.
		waitFor(() -> !rows().isEmpty(), 30000);
		// Each pass checks one level for newest-first order, then opens row 0, the newest: month,
		// then day, then hour.
		for (String pattern : new String[] { "\\d{4}/\\d\\d", "\\d{4}/\\d\\d/\\d\\d", "\\d{4}/\\d\\d/\\d\\d/\\d\\d:00" }) {
			assertNewestFirst(pattern);
			shadowOf(list()).performItemClick(0);
		}
		// the newest day's 18:00-18:45 recording in 2-minute items, the last one its 18:44-18:45 tail
		assertNewestFirst("\\d{4}/\\d\\d/\\d\\d_18:\\d\\d:00");
		// An 18:00 to 18:45 recording cut every 2 minutes gives starts 18:00, 18:02, up to 18:44,
		// which is (44 / 2) + 1 = 23 items.
		assertEquals(23, rows().size());
		// Stripping non-digits from a row of the form yyyy/MM/dd_18:44:00 leaves yyyyMMdd184400;
		// its first 8 digits are the day.
		String day = rows().get(0).replaceAll("\\D", "").substring(0, 8);
		assertEquals(day + "184400", rows().get(0).replaceAll("\\D", ""));

		// Row 0 is 18:44, so row 1 is the 18:42 item, whose digits the player title shows.
		shadowOf(list()).performItemClick(1);
		waitTitle(day + "184200");
		// Next from 18:42 moves to 18:44; two previous taps then step back through 18:42 to 18:40.
		activity.findViewById(R.id.nextButton).performClick();
		waitTitle(day + "184400");
		activity.findViewById(R.id.previousButton).performClick();
		activity.findViewById(R.id.previousButton).performClick();
		waitTitle(day + "184000");

		// back from playback held in landscape: the portrait change arrives once the player is gone
		RuntimeEnvironment.setQualifiers("+land");
		// configurationChange makes the activity pick up the qualifiers just set, as a real
		// rotation would.
		controller.configurationChange();
		activity.onBackPressed();
		RuntimeEnvironment.setQualifiers("+port");
		controller.configurationChange();
		// After the player closes and the screen turns back, the list still holds the 23 minute
		// items.
		assertEquals(23, rows().size());
	}

	@Test
	public void pauseWhileWaitingForTheNvrLoadsTheListOnceOnResume() throws Exception {
		// Counts the dialogs shown so far, so that only the ones this test opens are checked at
		// the end.
		int dialogs = ShadowDialog.getShownDialogs().size();
		Intent intent = intent("SVIPC-000001");
		// The P2P thread is stopped and joined before the tab is built, so the tab's load starts
		// with no tunnel.
		DeviceList.p2pManager.stopThread(); // the tunnel is down until the test brings it up
		DeviceList.p2pManager.join(5000);
		controller = Robolectric.buildActivity(NvrList.class, intent).setup();
		activity = controller.get();
		// Pausing while the load is blocked on the tunnel; the resume that follows must not start
		// a second load.
		controller.pause();
		Thread.sleep(1500); // the load goes on waiting for the tunnel
		controller.resume();
		// Marking every tunnel connected lets the waiting load go on.
		for (P2pDataStructure p2pData : P2pManager.p2pDataList)
			p2pData.isConnectTunnel = true;

		waitFor(() -> !rows().isEmpty(), 30000);
		// Three taps on the newest row descend month, day and hour, reaching the same 23 minute
		// items as a normal load.
		for (int i = 0; i < 3; i++)
			shadowOf(list()).performItemClick(0);
		assertEquals(23, rows().size());
		// Every dialog opened since the count was taken must have been dismissed.
		for (Dialog dialog : ShadowDialog.getShownDialogs().subList(dialogs, ShadowDialog.getShownDialogs().size()))
			assertFalse(dialog.isShowing());
	}

	@Test
	public void cameraWithoutNvrShowsConnectFail() throws Exception {
		open("SVIPC-000003"); // Garage has no linker
		// Without a linker the tab reports connectFail in a dialog and never sets an adapter on
		// the list.
		waitFor(() -> activity.getString(R.string.connectFail).equals(DemoLogin.latestDialogMessage()), 20000);
		assertEquals(null, list().getAdapter());
	}

	/** Opens the NVR tab of the camera, as TabView does after DeviceList has looked up its linker. */
	private void open(String uid) throws InterruptedException {
		controller = Robolectric.buildActivity(NvrList.class, intent(uid)).setup();
		activity = controller.get();
	}

	/**
	 * Every row whose uid matches has its linker looked up by index, because getLinker takes the
	 * row position in DeviceListStructure.deviceList.
	 */
	private Intent intent(String uid) throws InterruptedException {
		for (int i = 0; i < DeviceListStructure.deviceList.size(); i++) {
			if (DeviceListStructure.deviceList.get(i).deviceUid.equals(uid))
				deviceList.get().getLinker(i);
		}
		return DemoLogin.tabIntent(NvrList.class, uid);
	}

	private ListView list() {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		// The adapter is read again at each step; a null adapter yields an empty list rather than
		// an exception.
		for (int i = 0; list().getAdapter() != null && i < list().getAdapter().getCount(); i++)
			rows.add((String) list().getAdapter().getItem(i));
		return rows;
	}

	/**
	 * Rows must equal their own reverse-order sort. String order matches time order because each
	 * row has the same zero-padded pattern.
	 */
	private void assertNewestFirst(String pattern) {
		List<String> sorted = new ArrayList<String>(rows());
		Collections.sort(sorted, Collections.reverseOrder());
		assertEquals(sorted, rows());
		// The row itself is the assertion message, so a failure names the row that broke the
		// pattern.
		for (String row : rows())
			assertEquals(row, true, row.matches(pattern));
	}

	private void waitTitle(String title) throws InterruptedException {
		// Polls the player title for up to 20 seconds, because switching items completes off the
		// test thread.
		waitFor(() -> title.equals(((TextView) activity.findViewById(R.id.playerTitleTextView)).getText().toString()), 20000);
	}
}
