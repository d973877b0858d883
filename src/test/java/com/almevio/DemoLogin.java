package com.almevio;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.almevio.deviceList.DeviceList;
import com.almevio.p2pData.P2pManager;
import com.jaltanix.vha.R;
import com.jaltavel.sva201.AppSelectActivity;
import com.jaltavel.sva201.SVA200Activity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** Test helpers: the stand-ins running and an account logged in through the login screen. */
public class DemoLogin {
	/** Starts the stand-ins and logs demo/demo1234 in on the login screen, as a user does. */
	public static void login() throws InterruptedException {
		stubs.Servers.startAll();
		SVA200Activity activity = Robolectric.buildActivity(SVA200Activity.class).setup().get();
		assertNotNull(login(activity, "demo", "demo1234"));
	}

	/** Types the account into the login screen and taps Log in; returns the home screen's intent (null if none). */
	public static Intent login(SVA200Activity activity, String user, String pwd) throws InterruptedException {
		tapLogin(activity, user, pwd);
		return nextStarted(activity, AppSelectActivity.class);
	}

	public static void tapLogin(SVA200Activity activity, String user, String pwd) {
		((EditText) activity.findViewById(R.id.editName)).setText(user);
		((EditText) activity.findViewById(R.id.editPW)).setText(pwd);
		activity.findViewById(R.id.buttonLogin).performClick();
	}

	/** Waits for the activity to start the given class (20 s at most) and returns that intent, or null. */
	public static Intent nextStarted(Activity activity, Class<?> cls) throws InterruptedException {
		final Intent[] started = new Intent[1];
		try {
			waitFor(() -> {
				Intent next = shadowOf(activity).getNextStartedActivity();
				if (next != null && cls.getName().equals(next.getComponent().getClassName()))
					started[0] = next;
				return started[0] != null;
			}, 20000);
		} catch (AssertionError e) {
			return null;
		}
		return started[0];
	}

	public static String latestDialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/**
	 * Logs in, opens the device list and taps the camera once it is online; returns the intent of
	 * the TabView it starts. The list then stops, as under the new screen.
	 */
	public static Intent tapCamera(String name) throws InterruptedException {
		login();
		org.robolectric.android.controller.ActivityController<DeviceList> list = Robolectric.buildActivity(DeviceList.class).setup();
		waitFor(() -> online(list.get(), name), 15000);
		click(list.get(), name);
		Intent tabView = nextStarted(list.get(), org.videolan.vlc.android.TabView.class);
		list.pause().stop();
		return tabView;
	}

	/** The device list's adapter row with this name, null when there is none. */
	@SuppressWarnings("unchecked")
	public static java.util.HashMap<String, Object> row(DeviceList list, String name) {
		android.widget.ListAdapter adapter = list.getListView().getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			java.util.HashMap<String, Object> row = (java.util.HashMap<String, Object>) adapter.getItem(i);
			if (name.equals(row.get("ItemWinName")))
				return row;
		}
		return null;
	}

	public static boolean online(DeviceList list, String name) {
		java.util.HashMap<String, Object> row = row(list, name);
		return row != null && list.getString(R.string.p2pOnline).equals(row.get("ItemWinStatus"));
	}

	public static void click(DeviceList list, String name) {
		android.widget.ListView view = list.getListView();
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			if (view.getAdapter().getItem(i) == row(list, name)) {
				shadowOf(view).performItemClick(i);
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** Stops the P2P manager a device list left running. */
	public static void stopP2p() throws InterruptedException {
		P2pManager.isP2PReset = false;
		P2pManager manager = DeviceList.p2pManager;
		DeviceList.p2pManager = null;
		if (manager != null) {
			manager.stopThread();
			manager.join(5000);
		}
	}

	/** Runs the main looper until the condition holds. */
	public static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}
}
