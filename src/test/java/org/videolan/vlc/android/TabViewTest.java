/*
 * Opens TabView from the device list and checks the live tab: its RTSP URL and shared P2P data,
 * the failure dialog for a stream the camera does not serve, PTZ and zoom buttons, talk-back
 * audio, a fisheye camera's split modes, snapshots, and showing, hiding and switching tabs.
 * Effects are checked by sending a line to the camera's control socket over a short-lived
 * connection and waiting until the JSON reply matches, since commands take effect asynchronously.
 * It also round-trips a Playback through a Parcel and drives ZoomView's pinch zoom with synthetic
 * touch events. tearDown destroys the activity and stops P2P.
 */
package org.videolan.vlc.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TabWidget;

import com.almevio.DemoLogin;
import com.almevio.deviceList.DeviceList;
import com.almevio.deviceList.DeviceListStructure;
import com.almevio.p2pData.P2pManager;
import com.almevio.socket.MySocket;
import com.almevio.voiceSender.VoiceSender;
import com.jaltanix.vha.R;
import com.syvavio.android.media.MediaPlayer;
import com.syvavio.android.media.Playback;
import com.syvavio.android.media.PlayerState;
import com.syvavio.android.view.sva2.ZoomView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

/** The device's tabs and the live view, opened from the device list with the stand-ins running. */
@RunWith(RobolectricTestRunner.class)
public class TabViewTest {
	private ActivityController<TabView> controller;
	private TabLiveView live;

	@After
	public void tearDown() throws InterruptedException {
		if (controller != null)
			controller.pause().stop().destroy();
		DemoLogin.stopP2p();
	}

	@Test
	public void livingRoomPlaysItsStreamAtTheChosenQuality() throws Exception {
		Intent intent = DemoLogin.tapCamera("Living Room");
		// datumIndex picks the device entry the tab reads, so changes made here before open alter
		// what plays; quality 2 leads to the live2.sdp path checked below.
		DeviceListStructure.deviceList.get(intent.getIntExtra("datumIndex", -1)).rtspQuality = 2;
		open(intent);

		assertEquals("rtsp://127.0.0.1:18102/live2.sdp", live.rtspUrl);
		// the tabs get the object P2pManager fills in, not a copy; this camera has an NVR
		assertSame(P2pManager.p2pDataList.get(DeviceList.p2pManager.getP2PIndex("SVIPC-000001")), live.getIntent().getSerializableExtra("p2pData"));
		// Three tabs appear because this camera has an NVR.
		assertEquals(3, tabs().getTabCount());
	}

	@Test
	public void streamThatFailsShowsTheFailureDialog() throws Exception {
		Intent intent = DemoLogin.tapCamera("Living Room");
		// a stream the camera does not serve
		DeviceListStructure.deviceList.get(intent.getIntExtra("datumIndex", -1)).rtspUrlHigh = "/live9.sdp";
		// The activity is built directly rather than through open, which would wait for a playing
		// state that never comes.
		controller = Robolectric.buildActivity(TabView.class, intent).setup();

		String message = RuntimeEnvironment.getApplication().getString(R.string.bufferingTimeout);
		DemoLogin.waitFor(() -> message.equals(DemoLogin.latestDialogMessage()), 10000);
		// After the buffering timeout the shared player is left stopped.
		assertEquals(PlayerState.PlayerStateStop, MediaPlayer.getInstance().getPlayerState());
	}

	@Test
	public void ptzButtonsSendTheirLinesToTheCamera() throws Exception {
		open(DemoLogin.tapCamera("Living Room"));
		// The PTZ button shows the controller layout that holds the move buttons.
		live.findViewById(R.id.buttonPtz).performClick();
		assertEquals(View.VISIBLE, live.findViewById(R.id.controllerLayout).getVisibility());

		// The current position is read first so the expected values can be relative to it; each
		// step moves 100.
		JSONObject before = camera(18103, "rpt,0,0,0");
		// the eight moves add up to nothing; one more up-right and a zoom in
		for (int id : new int[] { R.id.imageButtonPtzUp, R.id.imageButtonPtzDown, R.id.imageButtonPtzLeft, R.id.imageButtonPtzRight,
				R.id.imageButtonPtzLeftUp, R.id.imageButtonPtzLeftDown, R.id.imageButtonPtzRightUp, R.id.imageButtonPtzRightDown,
				R.id.imageButtonPtzRightUp, R.id.imageButtonZoomIn })
			live.findViewById(id).performClick();
		waitForPtz(18103, "0", before.getInt("pan") + 100, before.getInt("tilt") + 100, before.getInt("zoom") + 100);

		live.findViewById(R.id.imageButtonPtzHome).performClick();
		live.findViewById(R.id.imageButtonZoomOut).performClick();
		// Home sets pan and tilt back to 0, and the zoom out undoes the zoom in, leaving the first
		// zoom reading.
		waitForPtz(18103, "0", 0, 0, before.getInt("zoom"));
	}

	@Test
	public void talkBackSendsAudioFramesToTheCamera() throws Exception {
		open(DemoLogin.tapCamera("Living Room"));
		// The status reply counts audio received by the camera, and talk-back must raise that
		// count.
		long before = camera(18103, "status").getLong("audio");

		live.findViewById(R.id.buttonMicrophone).performClick();
		assertTrue(live.findViewById(R.id.buttonMicrophone).isSelected());
		DemoLogin.waitFor(() -> camera(18103, "status").optLong("audio") > before, 20000);
	}

	@Test
	public void talkBackConnectsOnceTheCameraListensAndEndsWhenStoppedThoughAnotherStarts() throws Exception {
		open(DemoLogin.tapCamera("Living Room"));
		// Binding port 0 picks a free port, and closing it leaves a port that nothing listens on
		// yet.
		ServerSocket camera = new ServerSocket(0);
		String port = String.valueOf(camera.getLocalPort());
		camera.close(); // not listening yet: the first attempt is refused
		// The accept below only succeeds if the sender tries again after its refused first
		// attempt.
		VoiceSender first = new VoiceSender("127.0.0.1", port, true);
		Thread.sleep(1000);
		camera = new ServerSocket(Integer.parseInt(port));
		try {
			camera.setSoTimeout(10000);
			InputStream in = camera.accept().getInputStream();
			assertEquals('a', in.read()); // "audio,…"
			// Stopping the first sender and starting a second must still end the first connection:
			// the read loop expects end of stream within 10 s.
			first.isTerminate = true;
			VoiceSender second = new VoiceSender("127.0.0.1", port, true);
			camera.accept();
			long end = System.currentTimeMillis() + 10000;
			while (in.read() != -1)
				assertTrue("the stopped sender streams on", System.currentTimeMillis() < end);
			second.isTerminate = true;
		} finally {
			camera.close();
		}
	}

	@Test
	public void splitModesChangeThroughFeCgiAndPtzFollowsTheMarkedWindow() throws Exception {
		open(DemoLogin.tapCamera("Fisheye"));
		ImageButton split = (ImageButton) live.findViewById(R.id.imageButtonSplitMode);
		DemoLogin.waitFor(() -> split.getVisibility() == View.VISIBLE, 10000);

		// each tap moves the camera to its next display mode, and the button shows the mode
		do {
			String mode = live.splitModeManager.displayMode;
			split.performClick();
			// The test waits for the button to be enabled again before it checks the new mode.
			DemoLogin.waitFor(() -> split.isEnabled(), 15000);
			assertNotEquals(mode, live.splitModeManager.displayMode);
			assertEquals(live.splitModeManager.displayMode, camera(18113, "status").getString("displaymode"));
			assertEquals(live.splitModeManager.splitData.buttonUpImage, shadowOf(split.getDrawable()).getCreatedFromResId());
		} while (!live.splitModeManager.displayMode.equals("quad"));

		// in the quad view PTZ marks the windows in turn and moves the marked one's channel
		live.findViewById(R.id.buttonPtz).performClick();
		// A second tap moves the mark to the next window, so the checks below read channel 1.
		live.findViewById(R.id.buttonPtz).performClick();
		assertEquals(View.VISIBLE, live.findViewById(R.id.controllerLayout).getVisibility());
		JSONObject before = camera(18113, "rpt,0,0,1");
		live.findViewById(R.id.imageButtonPtzUp).performClick();
		// Tilt is capped at 1000, so Math.min keeps the expected value right when the channel
		// starts near the top.
		waitForPtz(18113, "1", before.getInt("pan"), Math.min(1000, before.getInt("tilt") + 100), before.getInt("zoom"));
	}

	@Test
	public void snapshotWritesAnImageFile() throws Exception {
		open(DemoLogin.tapCamera("Living Room"));
		live.findViewById(R.id.buttonSnap).performClick();

		// The toast text is the snapshot file's path.
		File file = new File(ShadowToast.getTextOfLatestToast());
		assertTrue(file.getName().startsWith("001E8C000001_"));
		// The saved image must decode with a width of 640.
		assertEquals(640, BitmapFactory.decodeFile(file.getPath()).getWidth());
	}

	@Test
	public void tabsSwitchAndTheTabBarHidesAndShows() throws Exception {
		open(DemoLogin.tapCamera("Garage"));
		assertEquals(2, tabs().getTabCount()); // no NVR for this camera

		// With delay 0 the hide is applied through a thread, so it is awaited, while a show with
		// delay 0 applies at once.
		TabView.newShowHideTabThread(live, false, 0);
		DemoLogin.waitFor(() -> tabs().getVisibility() == View.GONE, 5000);
		TabView.newShowHideTabThread(live, true, 0);
		assertEquals(View.VISIBLE, tabs().getVisibility());
		// a show cancels the pending hide
		TabView.newShowHideTabThread(live, false, 1000);
		TabView.newShowHideTabThread(live, true, 0);
		// Sleeping past the 1000 ms delay and then idling the looper would apply the hide if the
		// show had not cancelled it.
		Thread.sleep(1500);
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, tabs().getVisibility());

		// Switching tabs updates the static currentTab and gives the event tab the same P2P data
		// object as the live tab.
		controller.get().getTabHost().setCurrentTabByTag("event");
		assertEquals("event", TabView.currentTab);
		assertSame(live.getIntent().getSerializableExtra("p2pData"),
				controller.get().getLocalActivityManager().getActivity("event").getIntent().getSerializableExtra("p2pData"));
		// tapping the selected tab again asks it to refresh
		tabs().getChildTabViewAt(1).performClick();
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals("event", sent.get(sent.size() - 1).getStringExtra("refreshTab"));
		// the event tab queries its list again; the test ends once that query is over
		DemoLogin.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 60000);
	}

	@Test
	public void aPlaybackKeepsItsStartAndCredentialsThroughAParcel() {
		// The parcel is written and read back from position 0. The password holds & and a space to
		// show it passes through unchanged.
		Parcel parcel = Parcel.obtain();
		Playback playback = new Playback("Porch", "rtsp://127.0.0.1:18162/live1.sdp", "admin", "a&b c");
		playback.startTime = 5000;
		playback.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Playback copy = Playback.CREATOR.createFromParcel(parcel);
		assertEquals(Arrays.asList(5000, "admin", "a&b c"), Arrays.asList(copy.startTime, copy.username, copy.password));
	}

	@Test
	public void aSecondPinchKeepsThePointUnderItsFocus() {
		ZoomView zoom = new ZoomView(RuntimeEnvironment.getApplication());
		View child = new View(RuntimeEnvironment.getApplication());
		zoom.addView(child);
		zoom.layout(0, 0, 1000, 1000);
		zoom.setePTZ(true);
		pinch(zoom, 500, 0); // x2 about (500, 500): the content's (500, 500) stays there
		pinch(zoom, 400, 1000); // x4 about (400, 400): the content's (450, 450) stays there
		// At scale 4 about focus 400, content point 450 must sit at 400, so the translation is 400
		// - 450 * 4 = -1400 on each axis.
		assertEquals(400 - 450 * 4, child.getTranslationX(), 0.01);
		assertEquals(400 - 450 * 4, child.getTranslationY(), 0.01);
	}

	/** Two fingers about (focus, focus) move apart diagonally, doubling their span. */
	private static void pinch(ZoomView zoom, float focus, long time) {
		// The second pointer's down and up actions carry pointer index 1 in the action's index
		// bits.
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
				MotionEvent.ACTION_UP };
		// These are half-spans for the events in turn. The span grows from 400 at the first move
		// to 800 at the second, which doubles the scale.
		float[] offsets = { 150, 150, 200, 400, 400, 400 };
		for (int i = 0; i < actions.length; i++) {
			// Only the first down and the last up carry a single pointer.
			int count = i == 0 || i == 5 ? 1 : 2;
			MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
			MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
			for (int p = 0; p < count; p++) {
				properties[p] = new MotionEvent.PointerProperties();
				properties[p].id = p;
				coords[p] = new MotionEvent.PointerCoords();
				// Pointer 0 sits below-left of the focus and pointer 1 above-right, both on the
				// diagonal.
				coords[p].x = coords[p].y = focus + (p == 0 ? -offsets[i] : offsets[i]);
			}
			// Event times are 10 ms apart from the given down time, so a second pinch needs a
			// later base time.
			zoom.onTouchEvent(MotionEvent.obtain(time, time + 10 * i, actions[i], count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		}
	}

	/** Sets the tab view up and waits until its live tab plays. */
	private void open(Intent intent) throws InterruptedException {
		controller = Robolectric.buildActivity(TabView.class, intent).setup();
		// The live tab's activity comes from the tab host's LocalActivityManager under the tag
		// "live".
		live = (TabLiveView) controller.get().getLocalActivityManager().getActivity("live");
		DemoLogin.waitFor(() -> MediaPlayer.getInstance().getPlayerState() == PlayerState.PlayerStatePlaying, 10000);
	}

	private TabWidget tabs() {
		return (TabWidget) controller.get().findViewById(android.R.id.tabs);
	}

	/** The camera stand-in's reply to one control line. */
	private static JSONObject camera(int port, String line) {
		// Each call opens a new socket and closes it in finally; a reply that is not JSON fails
		// the test.
		MySocket socket = new MySocket("127.0.0.1", port);
		try {
			return new JSONObject(socket.sendMsg(line, 1));
		} catch (org.json.JSONException e) {
			throw new AssertionError(e);
		} finally {
			socket.close();
		}
	}

	/** Waits until the camera stand-in reports this position of the channel. */
	private static void waitForPtz(int port, String channel, int pan, int tilt, int zoom) throws InterruptedException {
		// The reply's JSON text must equal this string exactly, key order included.
		String reply = "{\"channel\":\"" + channel + "\",\"pan\":" + pan + ",\"tilt\":" + tilt + ",\"zoom\":" + zoom + "}";
		DemoLogin.waitFor(() -> camera(port, "rpt,0,0," + channel).toString().equals(reply), 20000);
	}
}
