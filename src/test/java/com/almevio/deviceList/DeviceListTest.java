/*
 * Exercises DeviceList, the screen listing the account's cameras, under Robolectric. setUp logs in
 * through DemoLogin and builds the activity; each test then waits on row states, taps rows, menu
 * items or overlay buttons, and checks the started intents, results and dialogs. The row, online
 * and click helpers pass this activity to DemoLogin. tearDown destroys the activity and stops P2P,
 * so each test starts with a fresh list.
 */
package com.almevio.deviceList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;

import com.almevio.DemoLogin;
import com.almevio.setting.Setting;
import com.jaltanix.vha.R;
import com.syvavio.sat.SatWebClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.videolan.vlc.android.TabView;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
	private ActivityController<DeviceList> controller;
	private DeviceList activity;

	@Before
	public void setUp() throws Exception {
		DemoLogin.login();
		controller = Robolectric.buildActivity(DeviceList.class).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() throws InterruptedException {
		controller.pause().stop().destroy();
		DemoLogin.stopP2p();
	}

	@Test
	public void rowsShowDevicesWithStatusAndSnapshot() throws Exception {
		// Waits until Living Room is online and its snapshot has arrived as a Bitmap.
		DemoLogin.waitFor(() -> online("Living Room") && row("Living Room").get("ItemImage") instanceof Bitmap, 15000);

		assertEquals(activity.getString(R.string.addCamera), row(DeviceList.ADD_CAMERA).get("ItemWinName"));
		// The add row and offline rows carry a drawable resource id instead of a snapshot.
		assertEquals(R.drawable.icon_add, row(DeviceList.ADD_CAMERA).get("ItemImage"));
		assertEquals(activity.getString(R.string.p2pOffline), row("Backyard").get("ItemWinStatus"));
		assertEquals(R.drawable.icon_camera_g_android2, row("Backyard").get("ItemImage"));
		assertTrue(online("Garage"));
		// The NVR device gets no row.
		assertEquals(null, row("NVR"));
	}

	@Test
	public void refreshPicksUpServerChange() throws Exception {
		// The server is renamed first; the finally block restores the name even on failure.
		assertTrue(SatWebClient.getInstance().renameCamera("SVIPC-000002", "Fisheye Hall"));
		try {
			activity.updateCount = 12; // a minute of 5-second ticks has passed
			DemoLogin.waitFor(() -> row("Fisheye Hall") != null, 15000);
			assertEquals(null, row("Fisheye"));
		} finally {
			SatWebClient.getInstance().renameCamera("SVIPC-000002", "Fisheye");
		}
	}

	@Test
	public void overlayAndMenuOpenTheirScreens() {
		View overlay = null;
		// The overlay is a view added to the window manager, picked out by holding the setting
		// button.
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
			if (view.findViewById(R.id.buttonSetting) != null)
				overlay = view;
		}
		overlay.findViewById(R.id.buttonSetting).performClick();
		assertEquals(Setting.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		shadowOf(activity).clickMenuItem(R.id.action_setting);
		assertEquals(Setting.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.action_delete);
		assertEquals(DeleteDevice.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		overlay.findViewById(R.id.buttonSignOut).performClick();
		// Sign-out sets the result code and the vha.logout flag for the caller, then finishes.
		assertEquals(79980, shadowOf(activity).getResultCode());
		assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("vha.logout", false));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tappingOnlineCameraOpensTabView() throws Exception {
		DemoLogin.waitFor(() -> online("Living Room"), 15000);
		click("Living Room");

		Intent[] started = new Intent[1];
		// A one-element array captures the started intent from the lambda; the start comes after
		// connecting, so it is polled.
		DemoLogin.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null, 15000);
		assertEquals(TabView.class.getName(), started[0].getComponent().getClassName());
		// datumIndex is an index into DeviceListStructure.deviceList.
		int index = started[0].getIntExtra("datumIndex", -1);
		assertEquals("SVIPC-000001", DeviceListStructure.deviceList.get(index).deviceUid);
		// Building TabView from the intent checks that it can start with the extras given.
		Robolectric.buildActivity(TabView.class, started[0]).setup();
	}

	@Test
	public void tappingOfflineCameraShowsDeviceOffline() throws Exception {
		click("Backyard");
		assertEquals(activity.getString(R.string.deviceOffline), DemoLogin.latestDialogMessage());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void cameraThatDoesNotAnswerShowsResponseFail() throws Exception {
		// the server calls Backyard online, but nothing answers at its addresses
		for (DeviceStructure device : DeviceListStructure.deviceList) {
			if (device.deviceUid.equals("SVIPC-000004"))
				device.deviceOnline = 1;
		}
		// Redraws the rows from the changed record, so Backyard shows as connecting.
		activity.updateDeviceUi();
		assertEquals(activity.getString(R.string.p2pConnecting), row("Backyard").get("ItemWinStatus"));

		int timeout = DeviceList.liveConnectingTimeout;
		// The timeout is static, so it is shortened to 3 seconds and restored in finally for later
		// tests.
		DeviceList.liveConnectingTimeout = 3000;
		try {
			click("Backyard");
			// Moving the main looper 4 seconds ahead passes the 3-second timeout.
			ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
			DemoLogin.waitFor(() -> activity.getString(R.string.deviceResponseFail).equals(DemoLogin.latestDialogMessage()), 5000);
			assertEquals(null, shadowOf(activity).getNextStartedActivity());
		} finally {
			DeviceList.liveConnectingTimeout = timeout;
		}
	}

	@Test
	public void deleteRemovesCameraFromAccount() throws Exception {
		// Binds an extra camera and logs in again, so it appears in the delete list.
		SatWebClient.getInstance().bindCamera("001E8C000005", "AC0000000005");
		DemoLogin.login();

		ActivityController<DeleteDevice> delete = Robolectric.buildActivity(DeleteDevice.class).setup();
		ListView list = (ListView) delete.get().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// The row to delete is found by its shown name, New Camera.
			if (((android.widget.TextView) row.findViewById(R.id.uid_textview)).getText().toString().equals("New Camera"))
				((android.widget.CheckBox) row.findViewById(R.id.delete_checkbox)).setChecked(true);
		}
		delete.get().findViewById(R.id.btnDelete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		DemoLogin.waitFor(() -> delete.get().isFinishing(), 10000);
		// forceUpdate is set so the list reloads after the delete.
		assertTrue(DeviceList.forceUpdate);
		DemoLogin.login();
		for (DeviceStructure device : DeviceListStructure.deviceList)
			assertFalse(device.deviceUid.equals("SVIPC-000005"));
	}

	@Test
	public void recycledRowShowsStatusAndDropsTheQualityTapOfItsLastDevice() throws Exception {
		DemoLogin.waitFor(() -> online("Living Room"), 15000);
		ListView list = activity.getListView();
		View view = list.getAdapter().getView(position("Living Room"), null, list);
		// Living Room's view is reused for the add row; its quality tap must start nothing.
		view = list.getAdapter().getView(position(DeviceList.ADD_CAMERA), view, list);
		shadowOf(activity).clearNextStartedActivities();
		view.findViewById(R.id.imageViewQuality).performClick();
		assertEquals(null, shadowOf(activity).getNextStartedActivity());

		view = list.getAdapter().getView(position("Living Room"), view, list);
		// Measuring at a width of 480 shows whether the status line takes up height after reuse.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		View status = view.findViewById(R.id.ItemWinStatus);
		assertEquals(View.VISIBLE, status.getVisibility());
		assertTrue(status.getMeasuredHeight() > 0);
	}

	private int position(String name) {
		for (int i = 0; i < activity.getListView().getAdapter().getCount(); i++) {
			// Compares by identity against the map that row(name) returns.
			if (activity.getListView().getAdapter().getItem(i) == row(name))
				return i;
		}
		throw new AssertionError("no row " + name);
	}

	private HashMap<String, Object> row(String name) {
		return DemoLogin.row(activity, name);
	}

	private boolean online(String name) {
		return DemoLogin.online(activity, name);
	}

	private void click(String name) {
		DemoLogin.click(activity, name);
	}

}
