/*
 * Drives the camera settings screens under Robolectric. Each test logs in through DemoLogin and
 * builds the device list, then taps a row's quality icon to reach its options screen and clicks an
 * options row to open a settings screen. It then changes a value, waits for the progress dialog to
 * close, checks the success dialog, and reopens the screen to read the change back from the
 * camera. The later tests call SmaxOperation, PixordFisheye and ChiconyOperation directly against
 * Fixture, a local HTTP server with canned replies that records POST bodies. setUp saves the
 * static SVA200Activity.oemId and tearDown restores it; tearDown also destroys the shared
 * DeviceList controller and stops P2P.
 */
package com.almevio.deviceList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.almevio.DemoLogin;
import com.almevio.deviceList.OptionSettingInterface.EnableArg;
import com.almevio.deviceList.OptionSettingInterface.SdCardArg;
import com.almevio.deviceList.OptionSettingInterface.TimeZoneArg;
import com.almevio.p2pData.P2pDataStructure;
import com.almevio.p2pData.P2pManager;
import com.jaltanix.vha.R;
import com.jaltavel.sva201.SVA200Activity;
import com.sun.net.httpserver.HttpServer;
import com.syvavio.sat.SatWebClient;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Camera settings reached from the quality icon of a device row, against the camera stand-ins:
 * Porch (Smax) and Fisheye (Pixord) under the license's H02, Garage (Chicony) under S02. The
 * stand-ins keep what is set, so each check reads a value, changes it and reads it back changed.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {
	/**
	 * Device list row names whose quality icon opens OptionSetting; the tests loop over both, so
	 * every check runs once per camera.
	 */
	private static final String[] H02_CAMERAS = { "Porch", "Fisheye" };
	/**
	 * Built lazily by deviceList(), so tests that never open the list leave it null and tearDown
	 * skips it.
	 */
	private ActivityController<DeviceList> controller;
	/**
	 * The static OEM id as it was at setUp, written back in tearDown so a test that sets "S02"
	 * does not carry it into the next test.
	 */
	private String oemId;

	@Before
	public void setUp() throws Exception {
		// A fresh login per test; device() and the screens read records from
		// DeviceListStructure.deviceList after it.
		DemoLogin.login();
		oemId = SVA200Activity.oemId;
	}

	@After
	public void tearDown() throws InterruptedException {
		SVA200Activity.oemId = oemId;
		// Null when the test built its screens without the device list.
		if (controller != null)
			controller.pause().stop().destroy();
		DemoLogin.stopP2p();
	}

	@Test
	public void qualityIconOpensOptionsWhoseSwitchesReadAndChangeTheCamera() throws Exception {
		for (String name : H02_CAMERAS) {
			// settle() waits for the options to finish reading the camera before the switches are
			// inspected.
			OptionSetting options = (OptionSetting) tapQualityIcon(name, OptionSetting.class);
			settle();
			boolean[] before = new boolean[3];
			// Rows 6, 7 and 8 of the options list hold the switches; all three states are captured
			// before any click.
			for (int i = 0; i < 3; i++)
				before[i] = switchAt(options, 6 + i).isChecked();
			for (int i = 0; i < 3; i++) {
				// Each click sends its change at once, so each must end in the success dialog
				// before the next switch is clicked.
				switchAt(options, 6 + i).performClick();
				assertSuccess(options);
			}
			// Reopening builds a fresh screen that reads the camera again, so matching the inverse
			// of before shows the camera stored each change, not only the view.
			options = (OptionSetting) tapQualityIcon(name, OptionSetting.class);
			settle();
			for (int i = 0; i < 3; i++)
				assertEquals(name + " switch " + i, !before[i], switchAt(options, 6 + i).isChecked());
		}
	}

	@Test
	public void renameGoesToTheServer() throws Exception {
		// Row 0 of the options screen starts the rename screen.
		ModifyDeviceName rename = open(tapQualityIcon("Porch", OptionSetting.class), 0, ModifyDeviceName.class);
		try {
			((EditText) rename.findViewById(R.id.editTextDeviceName)).setText("Front Porch");
			rename.findViewById(R.id.buttonApply).performClick();
			assertSuccess(rename);
			// The rename updates the in-memory record at once; logging in again reloads the list
			// from the server, so the second check shows that the server kept the name.
			assertEquals("Front Porch", device("SVIPC-000006").deviceName);
			DemoLogin.login();
			assertEquals("Front Porch", device("SVIPC-000006").deviceName);
		} finally {
			// Restores the name through the web client even when an assertion failed, so later
			// tests still find the row as Porch.
			SatWebClient.getInstance().renameCamera("SVIPC-000006", "Porch");
		}
	}

	@Test
	public void emptyTooLongOrUnchangedNameShowsItsMessage() throws Exception {
		ModifyDeviceName rename = open(tapQualityIcon("Porch", OptionSetting.class), 0, ModifyDeviceName.class);
		EditText edit = (EditText) rename.findViewById(R.id.editTextDeviceName);
		// Each pair is an input and the dialog message it must produce: empty text, a 33-character
		// name, and the text the screen opened with, which equals the current name.
		String[][] cases = { { "", rename.getString(R.string.invalidDeviceName) },
				{ "Porch at the back door, left side", rename.getString(R.string.deviceNameTooLong) },
				{ edit.getText().toString(), rename.getString(R.string.nameDuplicate) } };
		for (String[] c : cases) {
			edit.setText(c[0]);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the Apply button takes one click a second
			rename.findViewById(R.id.buttonApply).performClick();
			// The input is the assertion message, so a failure names the case.
			assertEquals(c[0], c[1], DemoLogin.latestDialogMessage());
		}
	}

	@Test
	public void sdCardInfoShowsCapacity() throws Exception {
		for (String name : H02_CAMERAS) {
			// Row 1 of the options screen starts the SD card screen.
			DeviceSdCardInfo info = open(tapQualityIcon(name, OptionSetting.class), 1, DeviceSdCardInfo.class);
			settle();
			// Three rows: whether a card is present, the total, and used against total.
			assertEquals(3, info.getListAdapter().getCount());
			assertEquals(info.getString(R.string.has), ((Map<?, ?>) info.getListAdapter().getItem(0)).get("listContent"));
			// The used part of the third row can vary, so only its " / 29.7 GB" suffix is checked.
			assertEquals("29.7 GB", ((Map<?, ?>) info.getListAdapter().getItem(1)).get("listContent"));
			assertTrue(((String) ((Map<?, ?>) info.getListAdapter().getItem(2)).get("listContent")).endsWith(" / 29.7 GB"));
		}
	}

	@Test
	public void warningSettingReadAndChanged() throws Exception {
		for (String name : H02_CAMERAS) {
			// Row 2 of the options screen starts the warning screen.
			WarningSetting warning = open(tapQualityIcon(name, OptionSetting.class), 2, WarningSetting.class);
			settle();
			boolean rule = ((CompoundButton) warning.findViewById(R.id.radioRule)).isChecked();
			// Clicks whichever radio is not checked, so the setting changes whatever the camera
			// held.
			warning.findViewById(rule ? R.id.radioOff : R.id.radioRule).performClick();
			assertSuccess(warning);
			warning = open(tapQualityIcon(name, OptionSetting.class), 2, WarningSetting.class);
			settle();
			assertEquals(name, !rule, ((CompoundButton) warning.findViewById(R.id.radioRule)).isChecked());
		}
	}

	@Test
	public void dateTimeZoneAndNtpReadAndChanged() throws Exception {
		for (String name : H02_CAMERAS) {
			DateTimeSetting dateTime = open(tapQualityIcon(name, OptionSetting.class), 3, DateTimeSetting.class);
			settle();
			String shown = ((TextView) dateTime.findViewById(R.id.textViewDateTimeNow)).getText().toString();
			// The current date and time is shown as yyyy/MM/dd HH:mm:ss.
			assertTrue(shown, shown.matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}"));
			Spinner zone = (Spinner) dateTime.findViewById(R.id.spinnerTimeZone);
			CompoundButton ntp = (CompoundButton) dateTime.findViewById(R.id.switchAutoNtp);
			// Picks 41 when the zone is already 42 and 42 otherwise, so the selection always
			// differs from what was read.
			int target = zone.getSelectedItemPosition() == 42 ? 41 : 42;
			boolean wasNtp = ntp.isChecked();
			zone.setSelection(target);
			// Zone and NTP are both sent by the single Apply click below.
			ntp.setChecked(!wasNtp);
			dateTime.findViewById(R.id.buttonApply).performClick();
			assertSuccess(dateTime);

			dateTime = open(tapQualityIcon(name, OptionSetting.class), 3, DateTimeSetting.class);
			settle();
			assertEquals(name, target, ((Spinner) dateTime.findViewById(R.id.spinnerTimeZone)).getSelectedItemPosition());
			assertEquals(name, !wasNtp, ((CompoundButton) dateTime.findViewById(R.id.switchAutoNtp)).isChecked());
		}
	}

	@Test
	public void systemFlipsAndReboots() throws Exception {
		for (String name : H02_CAMERAS) {
			// Row 4 of the options screen starts the system screen, whose row 1 holds the flip
			// switch.
			SystemSetting system = open(tapQualityIcon(name, OptionSetting.class), 4, SystemSetting.class);
			settle();
			boolean flip = switchAt(system, 1).isChecked();
			switchAt(system, 1).performClick();
			assertSuccess(system);

			// Row 0 asks for a reboot through a confirm dialog with the rebootCamera message; its
			// positive button sends the reboot, which must also report success.
			shadowOf(system.getListView()).performItemClick(0);
			AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(system.getString(R.string.rebootCamera), shadowOf(confirm).getMessage().toString());
			confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertSuccess(system);

			// Reading after the reboot shows that the flip change survived it.
			system = open(tapQualityIcon(name, OptionSetting.class), 4, SystemSetting.class);
			settle();
			assertEquals(name, !flip, switchAt(system, 1).isChecked());
		}
	}

	@Test
	public void qualityOfPlainCameraIsKeptInPreferences() throws Exception {
		// Living Room has no extra settings: its icon opens the quality screen itself
		QualitySetting quality = (QualitySetting) tapQualityIcon("Living Room", QualitySetting.class);
		// Chooses Medium unless Medium is already checked, then Low; the expected stored values
		// are 2 for Medium and 3 for Low, as the branch on the next line and the assertion at the
		// end pair them.
		int target = ((CheckedTextView) quality.findViewById(R.id.checkedTextViewMedium)).isChecked() ? 3 : 2;
		quality.findViewById(target == 2 ? R.id.checkedTextViewMedium : R.id.checkedTextViewLow).performClick();
		quality.findViewById(R.id.buttonApply).performClick();
		// Apply closes the screen at once, with no camera request to wait for.
		assertTrue(quality.isFinishing());

		// The quality is kept as a JSON array in the deviceData preference; its first entry must
		// belong to SVIPC-000001.
		JSONArray saved = new JSONArray(quality.getSharedPreferences("MyPrefsFile", 0).getString("deviceData", ""));
		assertEquals("SVIPC-000001", saved.getJSONObject(0).getString("uid"));
		assertEquals(target, saved.getJSONObject(0).getInt("quality"));
		// After a fresh login the record's rtspQuality comes back with the saved value, so the
		// preference outlives a reload.
		DemoLogin.login();
		assertEquals(target, device("SVIPC-000001").rtspQuality);
	}

	@Test
	public void cameraThatDoesNotAnswerShowsConnectFail() throws Exception {
		deviceList();
		// the server calls Backyard online, but nothing answers at its addresses
		device("SVIPC-000004").deviceOnline = 1;
		// Waits up to 10 seconds until the P2P list holds a local IP for Backyard, so the options
		// screen has an address to try.
		DemoLogin.waitFor(() -> {
			for (P2pDataStructure p2pData : P2pManager.p2pDataList)
				if (p2pData.deviceUid.equals("SVIPC-000004") && p2pData.cameraLocalIp != null)
					return true;
			return false;
		}, 10000);
		// OptionSettingInterface holds the camera type statically, so it is set before the screen
		// is built from the bare uid intent.
		OptionSettingInterface.setCameraType(OptionSettingInterface.CameraType.COMMON);
		OptionSetting options = Robolectric.buildActivity(OptionSetting.class, new Intent().putExtra("uid", "SVIPC-000004")).setup().get();
		settle();
		assertEquals(options.getString(R.string.connectFail), DemoLogin.latestDialogMessage());
	}

	@Test
	public void optionsWithoutUidShowConnectFailAndStillOpenQuality() throws Exception {
		deviceList();
		// At least one P2P entry must exist before the screens are built without a uid.
		DemoLogin.waitFor(() -> !P2pManager.p2pDataList.isEmpty(), 10000);
		Class<?>[] screens = { OptionSetting.class, OptionSetting2.class };
		// The row that opens the quality screen: 5 on OptionSetting, 1 on OptionSetting2.
		int[] qualityRows = { 5, 1 };
		for (int i = 0; i < screens.length; i++) {
			// An intent with no uid extra, so no camera is resolved and connectFail is shown on
			// open.
			ListActivity options = (ListActivity) Robolectric.buildActivity(screens[i].asSubclass(Activity.class), new Intent()).setup().get();
			settle();
			assertEquals(options.getString(R.string.connectFail), DemoLogin.latestDialogMessage());
			if (i == 0) {
				// Only OptionSetting is checked for rename: with no camera, Apply must raise a new
				// connectFail dialog, not leave the one shown on open.
				ModifyDeviceName rename = open(options, 0, ModifyDeviceName.class);
				((EditText) rename.findViewById(R.id.editTextDeviceName)).setText("Porch");
				AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
				rename.findViewById(R.id.buttonApply).performClick();
				settle();
				assertNotSame(failed, ShadowAlertDialog.getLatestAlertDialog());
				assertEquals(options.getString(R.string.connectFail), DemoLogin.latestDialogMessage());
			}
			QualitySetting quality = open(options, qualityRows[i], QualitySetting.class);
			// With no device, the quality screen opens on Low.
			assertTrue(((CheckedTextView) quality.findViewById(R.id.checkedTextViewLow)).isChecked());
			quality.findViewById(R.id.buttonApply).performClick();
			assertTrue(quality.isFinishing());
			// deviceData reads back as the empty default, so nothing was stored for a missing uid.
			assertEquals("", quality.getSharedPreferences("MyPrefsFile", 0).getString("deviceData", ""));
		}
	}

	@Test
	public void optionRowRecycledBetweenImageAndSwitchShowsItsOwn() throws Exception {
		// Built with no intent, since only the row views are inspected.
		ListActivity options = Robolectric.buildActivity(OptionSetting.class).setup().get();
		settle();
		ListView list = options.getListView();
		// Row 0's view shows an image; handing it to row 6 as the recycled view must make the
		// switch visible, and handing it back to row 0 must show the image again.
		View row = list.getAdapter().getView(6, list.getAdapter().getView(0, null, list), list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.itemSwitch).getVisibility());
		row = list.getAdapter().getView(0, row, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.itemImage).getVisibility());
	}

	@Test
	public void chiconyCameraThatDoesNotAnswerShowsConnectFail() throws Exception {
		// A bare activity gives the dialogs a context without any settings screen.
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		ServerSocket closed = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
		closed.close();
		ChiconyOperation.setContext(screen);
		ChiconyOperation.setIpPort("127.0.0.1", String.valueOf(closed.getLocalPort()));
		ChiconyOperation chicony = ChiconyOperation.getInstance();
		chicony.queryInfo();
		settle();
		assertEquals(screen.getString(R.string.connectFail), DemoLogin.latestDialogMessage());
		// Kept so the setter's failure can be shown to raise a dialog of its own.
		AlertDialog queried = ShadowAlertDialog.getLatestAlertDialog();
		boolean enable = chicony.getMotionDetectionEnable();
		// Sends the inverted enable with sensitivity 2; after the refused request the enable must
		// read as before.
		chicony.setMotionDetection(!enable, 2);
		settle();
		assertNotSame(queried, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(screen.getString(R.string.connectFail), DemoLogin.latestDialogMessage());
		assertEquals(enable, chicony.getMotionDetectionEnable());
	}

	@Test
	public void chiconyDateTimeAndTimeZoneReadAndChanged() throws Exception {
		// The Garage screens run with the OEM id set to S02; tearDown puts the saved one back.
		SVA200Activity.oemId = "S02";
		DateTimeSetting2 dateTime = open(chiconyOptions(), 0, DateTimeSetting2.class);
		TextView shown = (TextView) dateTime.findViewById(R.id.textViewDateTimeNow);
		// The camera's date and time is shown as H:M yyyy/M/d, with no padding.
		assertTrue(shown.getText().toString(), shown.getText().toString().matches("\\d+:\\d+ \\d{4}/\\d+/\\d+"));
		Spinner zone = (Spinner) dateTime.findViewById(R.id.spinnerTimeZone);
		// Spinner position plus MIN_GMT is the GMT offset. The target is +7 when the camera is at
		// +8 and +8 otherwise; subtracting MIN_GMT turns it back into a position.
		int target = zone.getSelectedItemPosition() + DateTimeSetting2.MIN_GMT == 8 ? 7 : 8;
		zone.setSelection(target - DateTimeSetting2.MIN_GMT);
		dateTime.findViewById(R.id.buttonApply).performClick();
		assertSuccess(dateTime);
		// Clearing the text first shows that the sync wrote the date back, matching what
		// ChiconyOperation now holds.
		shown.setText("");
		dateTime.findViewById(R.id.buttonSyncTime).performClick();
		assertSuccess(dateTime);
		assertEquals(ChiconyOperation.getInstance().getDatetime(), shown.getText().toString());

		// Reopening reads the camera again, so the zone shown is the one it stored.
		dateTime = open(chiconyOptions(), 0, DateTimeSetting2.class);
		assertEquals(target, ((Spinner) dateTime.findViewById(R.id.spinnerTimeZone)).getSelectedItemPosition() + DateTimeSetting2.MIN_GMT);
	}

	@Test
	public void chiconyMotionAndAudioDetectionWithSensitivity() throws Exception {
		SVA200Activity.oemId = "S02";
		for (int row = 2; row <= 3; row++) {
			// Row 2 opens motion detection and row 3 audio detection; both share the switch, seek
			// bar and Apply ids.
			Class<? extends Activity> screen = row == 2 ? MotionDetectionSetting2.class : AudioDetectionSetting2.class;
			Activity detection = open(chiconyOptions(), row, screen);
			CompoundButton enable = (CompoundButton) detection.findViewById(R.id.switchEnable);
			SeekBar sensitivity = (SeekBar) detection.findViewById(R.id.seekBarSensitivity);
			boolean wasOn = enable.isChecked();
			// Moves sensitivity to 1 when it is 3 and to 3 otherwise, so it always changes.
			int target = sensitivity.getProgress() == 3 ? 1 : 3;
			enable.setChecked(!wasOn);
			sensitivity.setProgress(target);
			detection.findViewById(R.id.buttonApply).performClick();
			assertSuccess(detection);

			detection = open(chiconyOptions(), row, screen);
			assertEquals(screen.getSimpleName(), !wasOn, ((CompoundButton) detection.findViewById(R.id.switchEnable)).isChecked());
			assertEquals(screen.getSimpleName(), target, ((SeekBar) detection.findViewById(R.id.seekBarSensitivity)).getProgress());
		}
	}

	@Test
	public void smaxReadsKeyValueLines() throws Exception {
		// SmaxOperation aimed at Fixture, with Porch's device record.
		SmaxOperation smax = new SmaxOperation(Fixture.urlHead(), device("SVIPC-000006"));
		// the first line holding the key counts, and "on" anywhere in it
		Fixture.reply("/cgi/admin/param.cgi?action=list&group=ImageSource.IO.Sensor", "Flip=off\nOverlayDate=on-screen\nOverlayDate=off\n");
		EnableArg arg = new EnableArg(false);
		smax.getOsd(arg);
		assertTrue(arg.isEnable);
		// no line with the key: the value passed in stays
		Fixture.reply("/cgi/motion/md.cgi?action=listall", "sensitivity=50\n");
		arg = new EnableArg(true);
		smax.getMotionDetection(arg);
		assertTrue(arg.isEnable);
		assertFalse(arg.showConnectFail);
		// no answer: connectFail, and a setter gives back the state before
		arg = new EnableArg(true);
		// No reply is registered for this path, so Fixture answers 404.
		smax.setScheduleRecording(arg);
		assertTrue(arg.showConnectFail);
		assertFalse(arg.isEnable);
		// date and time in fixed lines
		Fixture.reply("/cgi/admin/param.cgi?action=list&group=Time",
				"DateFormat=yyyy/mm/dd\nServerDate=2026/01/02\nServerTime=03:04:05\nSyncSource=manually\nTimeZone=42\n");
		TimeZoneArg time = new TimeZoneArg();
		smax.getDateTime(time);
		assertEquals("2026/01/02 03:04:05", time.dateTime);
		assertFalse(time.isNtp);
		assertEquals(42, time.timeZoneIndex);
		// SD card: a status holding 1, then "total|used|free" in KB
		Fixture.reply("/sdcard.cgi?action=status&", "status=1\n");
		// 1048576 KB total prints as 1.0 GB; 1024 KB used prints as 1.0 MB and 1047552 KB free as
		// 1023.0 MB, giving used / free.
		Fixture.reply("/sdcard.cgi?action=space&", "1048576|1024|1047552\n");
		SdCardArg sd = new SdCardArg();
		smax.getDeviceSdCardInfo(sd);
		assertTrue(sd.hasSdCard);
		assertEquals("1.0 GB", sd.capacitySum);
		assertEquals("1.0 MB / 1023.0 MB", sd.capacityStatus);
	}

	@Test
	public void pixordWritesBackTheXmlItRead() throws Exception {
		// PixordFisheye aimed at Fixture, with Fisheye's device record.
		PixordFisheye pixord = new PixordFisheye(Fixture.urlHead(), device("SVIPC-000002"));
		// schedule recording changes the Enable of SCH only, the warning setting that of MOTION
		String events = "<EvtdVideo><SCH><Enable>off</Enable></SCH><MOTION><Enable>off</Enable></MOTION></EvtdVideo>";
		Fixture.reply("/cgi-bin/admin/param.cgi?action=list&EvtdVideo", events);
		// The setter reads the XML from the list URL, changes one Enable and posts the whole
		// document back; lastPost returns that body.
		pixord.setScheduleRecording(new EnableArg(true));
		assertEquals("<EvtdVideo><SCH><Enable>on</Enable></SCH><MOTION><Enable>off</Enable></MOTION></EvtdVideo>", Fixture.lastPost());
		// The setter reads the same all-off reply again, so only MOTION differs in this post.
		pixord.setWarningSetting(new EnableArg(true));
		assertEquals("<EvtdVideo><SCH><Enable>off</Enable></SCH><MOTION><Enable>on</Enable></MOTION></EvtdVideo>", Fixture.lastPost());
		// flip writes 2 in place of whichever of 0..3 the camera held, and reads 2 or 3 as on
		Fixture.reply("/cgi-bin/admin/param.cgi?action=list&Video", "<Video><MirrorFlip>3</MirrorFlip></Video>");
		EnableArg flip = new EnableArg(false);
		pixord.getFlipStatus(flip);
		assertTrue(flip.isEnable);
		// flip still holds true from the read, so 2 replaces the 3 the camera reported.
		pixord.setFlipStatus(flip);
		assertEquals("<Video><MirrorFlip>2</MirrorFlip></Video>", Fixture.lastPost());
		// date and time: set_time is MMDDhhmmYYYY.ss, the zone string maps to an index
		String system = "<system><timezone>CET-1CEST,M3.5.0,M10.5.0/3</timezone><time_mode>ntp</time_mode><set_time>010203042026.05</set_time></system>";
		// 010203042026.05 splits as month 01, day 02, hour 03, minute 04, year 2026, second 05.
		Fixture.reply("/cgi-bin/admin/system.lua", system);
		TimeZoneArg time = new TimeZoneArg();
		pixord.getDateTime(time);
		assertEquals("2026/01/02 03:04:05", time.dateTime);
		assertEquals(22, time.timeZoneIndex);
		assertTrue(time.isNtp);
		// writing puts the index's zone and keep (NTP off) in place
		time.timeZoneIndex = 42;
		time.gmt = 8;
		time.isNtp = false;
		pixord.setDateTime(time);
		// Only the zone and the time mode change; set_time is posted as it was read.
		assertEquals(system.replace("CET-1CEST,M3.5.0,M10.5.0/3", "CST-8").replace(">ntp<", ">keep<"), Fixture.lastPost());
		// an index without a zone of its own takes one of the same GMT; an unknown zone reads as 0
		time.timeZoneIndex = 9;
		time.gmt = -6;
		pixord.setDateTime(time);
		assertTrue(Fixture.lastPost(), Fixture.lastPost().contains("<timezone>CST6CDT,M3.2.0,M11.1.0</timezone>"));
		Fixture.reply("/cgi-bin/admin/system.lua", system.replace("CET-1CEST,M3.5.0,M10.5.0/3", "XYZ-1"));
		pixord.getDateTime(time);
		assertEquals(0, time.timeZoneIndex);
	}

	@Test
	public void chiconyReadsOneLineReply() throws Exception {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		ChiconyOperation.setContext(screen);
		ChiconyOperation.setIpPort("127.0.0.1", Fixture.urlHead().replaceAll(".*:|/", ""));
		ChiconyOperation chicony = ChiconyOperation.getInstance();
		String query = "/CGI/CameraSetting?TIME&TIME_ZONE&MOTION_DETECTION&AUDIO_DETECTION";
		String line = "<CameraSetting><TIME><Year>2026</Year><Month>1</Month><Day>2</Day><Hour>3</Hour><Minute>4</Minute></TIME>"
				+ "<MOTION_DETECTION><ENABLE>ON</ENABLE><SENSITIVITY>4</SENSITIVITY></MOTION_DETECTION>"
				+ "<AUDIO_DETECTION><ENABLE>On</ENABLE><SENSITIVITY>2</SENSITIVITY></AUDIO_DETECTION>"
				+ "<TIME_ZONE><GMT>-5</GMT><NTP>ON</NTP></TIME_ZONE></CameraSetting>";
		// A login result of 0 lets the query go on.
		Fixture.reply("/CGI/CameraLogin", "<CameraLogin><Result>0</Result></CameraLogin>");
		// The whole reply sits on one line.
		Fixture.reply(query, line);
		chicony.queryInfo();
		settle();
		// Hour 3, minute 4, year 2026, month 1 and day 2 print as 3:4 2026/1/2.
		assertEquals("3:4 2026/1/2", chicony.getDatetime());
		assertTrue(chicony.getMotionDetectionEnable());
		assertEquals(4, chicony.getMotionDetectionSensitivity());
		assertFalse(chicony.getAudioDetectionEnable()); // only ON is on
		assertEquals(2, chicony.getAudioDetectionSensitivity());
		assertEquals(-5, chicony.getGmt());
		// the reply broken over two lines is not read at all
		Fixture.reply(query, line.replace("<TIME_ZONE><GMT>-5", "\n<TIME_ZONE><GMT>7").replace("<Minute>4", "<Minute>9"));
		chicony.queryInfo();
		settle();
		assertEquals("3:4 2026/1/2", chicony.getDatetime());
		assertEquals(-5, chicony.getGmt());
		// a detection setting the camera refuses with -8 keeps the old values and says noSdCard
		Fixture.reply("/CGI/CameraSetup", "<CameraSetup><Result>-8</Result></CameraSetup>");
		// Inverting the enable would turn it off; the -8 refusal must leave it on.
		chicony.setMotionDetection(false, 1);
		settle();
		assertEquals(screen.getString(R.string.noSdCard), DemoLogin.latestDialogMessage());
		assertTrue(chicony.getMotionDetectionEnable());
		// a date, time or zone it refuses keeps the old values too and says errorOccur
		DateTimeSetting2 dateTime = Robolectric.buildActivity(DateTimeSetting2.class).setup().get();
		dateTime.findViewById(R.id.buttonSyncTime).performClick();
		settle();
		assertEquals(screen.getString(R.string.errorOccur), DemoLogin.latestDialogMessage());
		// The time shown stays the one held from the earlier query.
		assertEquals("3:4 2026/1/2", ((TextView) dateTime.findViewById(R.id.textViewDateTimeNow)).getText().toString());
		// Kept so the zone Apply can be shown to raise a dialog of its own.
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) dateTime.findViewById(R.id.spinnerTimeZone)).setSelection(8 - DateTimeSetting2.MIN_GMT);
		dateTime.findViewById(R.id.buttonApply).performClick();
		settle();
		assertNotSame(refused, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(screen.getString(R.string.errorOccur), DemoLogin.latestDialogMessage());
		assertEquals(-5, chicony.getGmt());
		chicony.logout(); // the next screen logs in to its own camera
		// Waits up to 10 seconds for logout to clear cookieStore before the test ends.
		DemoLogin.waitFor(() -> chicony.cookieStore == null, 10000);
	}

	/** Taps the quality icon of the named row of the device list and opens the screen it starts, of class cls. */
	private Activity tapQualityIcon(String name, Class<? extends Activity> cls) throws Exception {
		DeviceList activity = deviceList();
		ListView list = activity.getListView();
		// A one-element array lets the lambda hand back the row index it found.
		int[] row = { -1 };
		// Polls for up to 20 seconds until the adapter holds a row of that name with the p2pOnline
		// status; rows still connecting or offline are passed over.
		DemoLogin.waitFor(() -> {
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				Map<?, ?> item = (Map<?, ?>) list.getAdapter().getItem(i);
				if (name.equals(item.get("ItemWinName")) && activity.getString(R.string.p2pOnline).equals(item.get("ItemWinStatus")))
					return (row[0] = i) >= 0;
			}
			return false;
		}, 20000);
		// The row's view is built through the adapter so its quality icon can be clicked without
		// laying out the list.
		list.getAdapter().getView(row[0], null, list).findViewById(R.id.imageViewQuality).performClick();
		Intent intent = DemoLogin.nextStarted(activity, cls);
		// A null intent means the tap started no screen of class cls; the failure names the row
		// and the screen.
		assertNotNull(name + " opens no " + cls.getSimpleName(), intent);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The options of Garage, its camera's settings read. */
	private ListActivity chiconyOptions() throws Exception {
		// settle() waits until the Garage camera's settings have been read, so callers see loaded
		// values.
		ListActivity options = (ListActivity) tapQualityIcon("Garage", OptionSetting2.class);
		settle();
		return options;
	}

	private DeviceList deviceList() {
		// Later calls in the same test reuse the one controller, so the list is built once per
		// test.
		if (controller == null)
			controller = Robolectric.buildActivity(DeviceList.class).setup();
		return controller.get();
	}

	/** Clicks a row of an options screen and opens the screen it starts. */
	private static <T extends Activity> T open(Activity options, int row, Class<T> cls) {
		// A row click is expected to start exactly the settings screen named by cls; the class
		// check fails before a wrong screen is built.
		shadowOf(((ListActivity) options).getListView()).performItemClick(row);
		Intent intent = shadowOf(options).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static CompoundButton switchAt(ListActivity screen, int row) {
		ListView list = screen.getListView();
		// Builds a fresh row view each call, so the switch reflects the adapter's current data.
		return (CompoundButton) list.getAdapter().getView(row, null, list).findViewById(R.id.itemSwitch);
	}

	private static DeviceStructure device(String uid) {
		for (DeviceStructure device : DeviceListStructure.deviceList)
			if (uid.equals(device.deviceUid))
				return device;
		// Fails the test, naming the uid, when no record carries it.
		throw new AssertionError("no device " + uid);
	}

	/** Waits until the loading dialog of the screen's request has gone. */
	private static void settle() throws InterruptedException {
		// Passes once the latest dialog is not a showing ProgressDialog, waiting up to 40 seconds;
		// when no dialog has been shown, the check passes at once.
		DemoLogin.waitFor(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			return !(dialog instanceof ProgressDialog && dialog.isShowing());
		}, 40000);
	}

	private static void assertSuccess(Activity screen) throws InterruptedException {
		settle();
		// The latest dialog's message must be the success string.
		assertEquals(screen.getString(R.string.success), DemoLogin.latestDialogMessage());
	}

	/** A camera that answers each path and query with the text given for it (404 otherwise), and keeps what is posted. */
	private static class Fixture {
		/**
		 * Replies are keyed by path plus "?" and the raw query, the same form the handler builds
		 * from each request.
		 */
		private static final Map<String, String> replies = new ConcurrentHashMap<String, String>();
		/**
		 * Handler threads add to this list, so every access synchronizes on it.
		 */
		private static final List<String> posts = new ArrayList<String>();
		/**
		 * Created on the first urlHead call and reused by all later tests, along with the
		 * registered replies.
		 */
		private static HttpServer server;

		static synchronized String urlHead() throws Exception {
			if (server == null) {
				// Port 0 takes a free port on loopback; a backlog of 0 leaves the system default.
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
				server.createContext("/", x -> {
					// The raw query is used, so keys match the request text as sent, undecoded.
					String key = x.getRequestURI().getPath() + (x.getRequestURI().getRawQuery() == null ? "" : "?" + x.getRequestURI().getRawQuery());
					// A POST body is read and recorded before the reply is sent.
					if (x.getRequestMethod().equals("POST"))
						synchronized (posts) {
							posts.add(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
						}
					String reply = replies.get(key);
					byte[] body = (reply == null ? "" : reply).getBytes(StandardCharsets.UTF_8);
					// An unknown key answers 404; an empty body is sent with length -1, which
					// tells HttpServer there is no body.
					x.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
					try (OutputStream out = x.getResponseBody()) {
						out.write(body);
					}
				});
				server.start();
			}
			// The URL ends in a slash, so callers append paths without one.
			return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		}

		static void reply(String pathAndQuery, String text) {
			// A later reply for the same key replaces the earlier one.
			replies.put(pathAndQuery, text);
		}

		static String lastPost() {
			synchronized (posts) {
				// Null when nothing has been posted yet.
				return posts.isEmpty() ? null : posts.get(posts.size() - 1);
			}
		}
	}
}
