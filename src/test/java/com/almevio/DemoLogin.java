package com.almevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;

import com.almevio.deviceList.DeviceList;
import com.almevio.deviceList.DeviceListStructure;
import com.almevio.p2pData.P2pManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jaltanix.vha.R;
import com.jaltavel.sva201.AppSelectActivity;
import com.jaltavel.sva201.SVA200Activity;
import com.syvavio.android.ha.ConfigLoader;
import com.syvavio.android.ha.ServiceLoader;
import com.syvavio.android.ha.StorageCenter;
import com.syvavio.sat.SatManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Test helpers: the stand-ins running and an account logged in through the login screen. */
public class DemoLogin {
	/** Starts the stand-ins and logs demo/demo1234 in on the login screen, as a user does. */
	public static void login() throws InterruptedException {
		stubs.Servers.startAll();
		SVA200Activity activity = Robolectric.buildActivity(SVA200Activity.class).setup().get();
		assertNotNull(login(activity, "demo", "demo1234"));
	}

	/**
	 * Starts the stand-ins, loads the app's services (ServiceLoader, as the HA login does) and signs
	 * demo/demo1234 in to the SAT client with all its devices connected; returns the client.
	 */
	public static SatManager satLogin() {
		stubs.Servers.startAll();
		Context context = RuntimeEnvironment.getApplication();
		ConfigLoader.setContext(context);
		StorageCenter.setContext(context);
		ServiceLoader.setContext(context);
		ServiceLoader.getInstance().load();
		SatManager satManager = SatManager.getInstance();
		satManager.initSatService("demo", "demo1234");
		assertEquals(0, satManager.loadDevices(null, false));
		satManager.startP2pService(null);
		return satManager;
	}

	/** Types the account into the login screen and taps Log in; returns the home screen's intent (null if none). */
	public static Intent login(SVA200Activity activity, String user, String pwd) throws InterruptedException {
		tapLogin(activity, user, pwd);
		return nextStarted(activity, AppSelectActivity.class);
	}

	public static void tapLogin(SVA200Activity activity, String user, String pwd) {
		// A device has an ANDROID_ID; push registrations name the device by it.
		if (Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID) == null)
			Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a7b3c2d4e6f");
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

	/** Delivers a push as the push service does: a RECEIVE broadcast with the message's extras. */
	public static void push(String category, String user, String cmd, String name, String uid, String mac, String msg) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.addCategory(category).putExtra("cmd", cmd).putExtra("devicename", name).putExtra("deviceuid", uid)
				.putExtra("devicemac", mac).putExtra("user", user).putExtra("msg", msg));
		ShadowLooper.idleMainLooper();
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

	/** Shows the scanner stand-in a QR image of text for the activity's scan request and hands its result back. */
	public static void scan(Activity activity, String text) throws Exception {
		File qr = File.createTempFile("qrcode", ".png");
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 300; x++)
			for (int y = 0; y < 300; y++)
				image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xffffff);
		ImageIO.write(image, "png", qr);
		System.setProperty(CaptureActivity.SCAN_FILE_PROPERTY, qr.getAbsolutePath());

		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		Activity scanner = Robolectric.buildActivity(CaptureActivity.class, request.intent).create().get();
		assertTrue(shadowOf(scanner).getResultCode() == Activity.RESULT_OK);
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
	}

	/** The intent TabView gives its tab for device uid (a device list running): its index in the list and its live p2pData. */
	public static Intent tabIntent(Class<?> tab, String uid) throws InterruptedException {
		waitFor(() -> DeviceList.p2pManager.getP2PIndex(uid) >= 0, 20000);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), tab);
		for (int i = 0; i < DeviceListStructure.deviceList.size(); i++) {
			if (DeviceListStructure.deviceList.get(i).deviceUid.equals(uid))
				intent.putExtra("datumIndex", i);
		}
		return intent.putExtra("p2pData", P2pManager.p2pDataList.get(DeviceList.p2pManager.getP2PIndex(uid)));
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
