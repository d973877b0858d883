/*
 * Plays a device's RTSP stream in a shared MediaPlayer and sends PTZ, volume, snapshot, talk-back
 * and fisheye split-mode actions to the camera. onCreate wires the buttons, then on a worker
 * thread opens the static control socket and asks SplitModeManager for the fisheye display mode.
 * onResume builds the stream URL from the device and the P2pDataStructure endpoints and starts
 * playback behind a buffering dialog. onPause undoes that and onDestroy closes the socket. The
 * manager's splitData and ptzStatus decide where PTZ commands go and where the mark zone is drawn,
 * using the size the player last reported.
 */
package org.videolan.vlc.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.almevio.deviceList.DeviceListStructure;
import com.almevio.deviceList.DeviceStructure;
import com.almevio.p2pData.P2pDataStructure;
import com.almevio.socket.MySocket;
import com.almevio.voiceSender.VoiceSender;
import com.jaltanix.vha.R;
import com.jaltavel.sva201.DialogManagement;
import com.syvavio.android.media.MediaPlayer;
import com.syvavio.android.media.Playback;
import com.syvavio.android.media.PlayerState;
import com.syvavio.sat.dm.DeviceClient;
import com.syvavio.sat.dm.PtzCommands;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.videolan.libvlc.LibVLC;

/**
 * The live tab: the device's RTSP stream at the quality picked in QualitySetting, with PTZ (and
 * zoom) lines to the camera's control socket, volume, snapshot, talk-back and, for a fisheye
 * camera, its split modes.
 */
public class TabLiveView extends Activity implements MediaPlayer.MediaPlayerHandler {
	/** control connection to the camera, shared with the event tab */
	public static MySocket socket;

	/**
	 * PTZ_BUTTONS and PTZ_ACTIONS are parallel arrays paired by index in onCreate, so both must
	 * keep the same length and order; for example, entry 9 binds the zoom-in button to ZOOM_IN.
	 */
	private static final int[] PTZ_BUTTONS = { R.id.imageButtonPtzUp, R.id.imageButtonPtzDown, R.id.imageButtonPtzLeft,
			R.id.imageButtonPtzRight, R.id.imageButtonPtzLeftUp, R.id.imageButtonPtzLeftDown, R.id.imageButtonPtzRightUp,
			R.id.imageButtonPtzRightDown, R.id.imageButtonPtzHome, R.id.imageButtonZoomIn, R.id.imageButtonZoomOut };
	private static final PtzCommands.Action[] PTZ_ACTIONS = { PtzCommands.Action.GO_UP, PtzCommands.Action.GO_DOWN,
			PtzCommands.Action.GO_LEFT, PtzCommands.Action.GO_RIGHT, PtzCommands.Action.GO_UPLEFT, PtzCommands.Action.GO_DOWNLEFT,
			PtzCommands.Action.GO_UPRIGHT, PtzCommands.Action.GO_DOWNRIGHT, PtzCommands.Action.GO_HOME,
			PtzCommands.Action.ZOOM_IN, PtzCommands.Action.ZOOM_OUT };

	private DeviceStructure device;
	private P2pDataStructure p2pData;
	/** the stream being played */
	String rtspUrl;
	/**
	 * Its ptzStatus is 0 when PTZ drives the whole view, and that sends channel "0". Above 0 it
	 * selects a split window, so commands use the manager's channel and the mark zone is shown.
	 */
	final SplitModeManager splitModeManager = new SplitModeManager();
	private MediaPlayer mediaPlayer;
	private VoiceSender voiceSender;
	private ProgressDialog bufferingDialog;
	private ViewGroup playerLayout;
	private View ptzPanel, markZone, ptzButton, volumeButton, microphoneButton;
	private ImageButton splitModeButton;
	/**
	 * Filled in by mediaPlayerSizeChange and read by showPtz to place the mark zone; both stay 0
	 * until the player reports a size.
	 */
	private int displayWidth, displayHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.liveview);
		Bundle extras = getIntent().getExtras();
		// The index only has meaning against the static list as it stood when the launching intent
		// was built.
		device = DeviceListStructure.deviceList.get(extras.getInt("datumIndex"));
		p2pData = (P2pDataStructure) extras.getSerializable("p2pData");

		((TextView) findViewById(R.id.textViewDeviceName)).setText(device.deviceName);
		playerLayout = (ViewGroup) findViewById(R.id.playerLayout);
		// Inflated without attaching and then added by hand, so the zone sits in playerLayout
		// above the video.
		markZone = getLayoutInflater().inflate(R.layout.mark_zone, playerLayout, false);
		playerLayout.addView(markZone);
		ptzPanel = findViewById(R.id.controllerLayout);
		ptzButton = findViewById(R.id.buttonPtz);
		volumeButton = findViewById(R.id.buttonVolume);
		microphoneButton = findViewById(R.id.buttonMicrophone);
		splitModeButton = (ImageButton) findViewById(R.id.imageButtonSplitMode);

		View.OnClickListener functions = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Views are matched by identity, and anything unmatched, which is only the snap
				// button here, takes a snapshot.
				if (v == ptzButton)
					switchPtz();
				else if (v == volumeButton)
					switchVolume();
				else if (v == microphoneButton)
					switchTalk();
				else if (v == splitModeButton)
					changeSplitMode();
				else
					snapshot();
			}
		};
		for (View v : new View[] { ptzButton, volumeButton, microphoneButton, splitModeButton, findViewById(R.id.buttonSnap) })
			v.setOnClickListener(functions);
		// Each listener captures its own final copy of the action, so button i always sends
		// PTZ_ACTIONS[i].
		for (int i = 0; i < PTZ_BUTTONS.length; i++) {
			final PtzCommands.Action action = PTZ_ACTIONS[i];
			findViewById(PTZ_BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendPtz(action);
				}
			});
		}

		// Runs on a worker thread; showSplitMode touches views, so it is posted back through
		// runOnUiThread.
		new Thread() {
			@Override
			public void run() {
				socket = new MySocket(p2pData.cameraLocalIp, Integer.parseInt(p2pData.cameraControlLocalPort));
				// Short-circuit: only a device listing "fisheye_multiwindow" queries the display
				// mode. For other devices the split button is left as the layout sets it.
				if (device.features.contains("fisheye_multiwindow") && splitModeManager.getDisplayMode(socket)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showSplitMode();
						}
					});
				}
			}
		}.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A quality of 2 picks the medium path, 3 picks the low path, and any other value, 1 or 0
		// included, picks the high one. The URL is then the prefix, the local IP, a colon, the
		// local RTSP port and that path.
		String path = device.rtspQuality == 2 ? device.rtspUrlMedium : device.rtspQuality == 3 ? device.rtspUrlLow : device.rtspUrlHigh;
		rtspUrl = device.rtspUrlPrefix + p2pData.cameraLocalIp + ":" + p2pData.rtspLocalPort + path;

		// The player is set up again on every resume, because onPause stops it, clears its handler
		// and detaches it.
		mediaPlayer = MediaPlayer.getInstance();
		mediaPlayer.init(this);
		mediaPlayer.setEptz(true);
		mediaPlayer.attachParentView(playerLayout, this);
		// attachParentView puts the video into playerLayout, so the mark zone has to be raised
		// again to stay visible.
		markZone.bringToFront();
		mediaPlayer.setMediaPlayerHandler(this);
		mediaPlayer.setPlaylist(Collections.singletonList(new Playback(device.deviceName, rtspUrl)), 0);
		// Selected means sound on in switchVolume, so each resume starts with the button in that
		// state.
		volumeButton.setSelected(true);

		bufferingDialog = new ProgressDialog(this, R.style.Oem_dialog);
		bufferingDialog.setTitle(getString(R.string.streamBuffering));
		bufferingDialog.setMessage(getString(R.string.wait));
		bufferingDialog.setIndeterminate(true);
		// The dialog is closed by mediaPlayerPlaying, by mediaPlayerEncounteredError or by
		// onPause, whichever comes first.
		bufferingDialog.show();
		mediaPlayer.replay();
	}

	@Override
	protected void onPause() {
		// The dialog is dismissed first so it does not outlive the paused window. The handler is
		// cleared after stop so that no later callback reaches this screen.
		bufferingDialog.dismiss();
		mediaPlayer.stop();
		mediaPlayer.setMediaPlayerHandler(null);
		mediaPlayer.detachParentView();
		// Talk-back is ended by setting isTerminate and dropping the reference, so the next tap in
		// switchTalk builds a fresh VoiceSender. The button is reset to match.
		if (voiceSender != null) {
			voiceSender.isTerminate = true;
			voiceSender = null;
			microphoneButton.setSelected(false);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mediaPlayer.destroy();
		// The socket is static, so it is closed and nulled here to stop a later screen from seeing
		// a closed connection.
		if (socket != null) {
			socket.close();
			socket = null;
		}
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Lets the player recompute its surface for the new orientation.
		mediaPlayer.postChangeSurfaceSize();
	}

	/**
	 * A fisheye view split into windows moves the window under PTZ control on each tap (then none);
	 * a view that is not split shows or hides the PTZ buttons.
	 */
	private void switchPtz() {
		if (splitModeManager.splitData == null) {
			showPtz(ptzPanel.getVisibility() != View.VISIBLE);
		} else if (splitModeManager.getSupportPtz()) {
			// ptzStatus cycles from 0 to ptzMaxNum: with ptzMaxNum 2, taps give 1, 2, 0, 1 and so
			// on, and 0 hides the panel.
			splitModeManager.ptzStatus = (splitModeManager.ptzStatus + 1) % (splitModeManager.splitData.ptzMaxNum + 1);
			showPtz(splitModeManager.ptzStatus > 0);
		} else {
			Toast.makeText(this, R.string.functionNotSupport, Toast.LENGTH_SHORT).show();
		}
	}

	private void showPtz(boolean show) {
		ptzPanel.setVisibility(show ? View.VISIBLE : View.GONE);
		ptzButton.setSelected(show);
		if (splitModeManager.ptzStatus > 0) {
			// The zone's x and y are offsets of its centre from the centre of the video.
			WindowManager.LayoutParams zone = new WindowManager.LayoutParams();
			splitModeManager.setMarkZoneParam(displayWidth, displayHeight, zone);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(zone.width, zone.height);
			// Example: with a 1280x720 display, a 640x360 zone and x = 100, leftMargin = (1280 -
			// 640) / 2 + 100 = 420.
			params.leftMargin = (displayWidth - zone.width) / 2 + zone.x;
			params.topMargin = (displayHeight - zone.height) / 2 + zone.y;
			markZone.setLayoutParams(params);
		}
		markZone.setVisibility(splitModeManager.ptzStatus > 0 ? View.VISIBLE : View.GONE);
	}

	private void sendPtz(PtzCommands.Action action) {
		String channel = splitModeManager.ptzStatus > 0 ? splitModeManager.getChannel() : "0";
		// Each command opens its own DeviceClient to the control port and does not use the static
		// socket.
		new DeviceClient(p2pData.cameraLocalIp, Integer.parseInt(p2pData.cameraControlLocalPort)).invoke(new PtzCommands(action, channel));
	}

	private void switchVolume() {
		volumeButton.setSelected(!volumeButton.isSelected());
		// A value of 0 mutes; otherwise the volume is LibVLC.defaultVolume.
		mediaPlayer.setAudioVolume(volumeButton.isSelected() ? LibVLC.defaultVolume : 0);
	}

	/** Talk-back over the control port; turning it off sends the last recorded chunk. */
	private void switchTalk() {
		boolean talk = !microphoneButton.isSelected();
		microphoneButton.setSelected(talk);
		if (voiceSender == null) {
			// The first tap creates the sender with the new state. Later taps only flip isEnable
			// and, when turning off, set needFlush. The port is passed as text here, while
			// DeviceClient takes it parsed.
			voiceSender = new VoiceSender(p2pData.cameraLocalIp, p2pData.cameraControlLocalPort, talk);
		} else {
			voiceSender.isEnable = talk;
			voiceSender.needFlush = !talk;
		}
	}

	private void snapshot() {
		File dir = new File(Environment.getExternalStorageDirectory(), "Snapshot");
		dir.mkdirs();
		// Locale.US keeps the digits ASCII. The file is named from the device MAC, an underscore
		// and a 14-digit stamp to the second.
		String stamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
		String path = new File(dir, device.deviceMac + "_" + stamp + ".png").getPath();
		mediaPlayer.snapshot(path);
		// The snapshot is requested in any state, but the path is only shown as a toast while the
		// player is playing.
		if (mediaPlayer.getPlayerState() == PlayerState.PlayerStatePlaying)
			Toast.makeText(this, path, Toast.LENGTH_LONG).show();
	}

	private void showSplitMode() {
		splitModeButton.setVisibility(splitModeManager.splitData == null ? View.GONE : View.VISIBLE);
		if (splitModeManager.splitData != null)
			splitModeButton.setImageResource(splitModeManager.splitData.buttonUpImage);
	}

	/** Asks the camera for its next display mode (fe.cgi); the pressed image shows while it answers. */
	private void changeSplitMode() {
		if (splitModeManager.splitData != null)
			splitModeButton.setImageResource(splitModeManager.splitData.buttonDownImage);
		// The button is disabled until the worker's result is posted back, which blocks a second
		// request while one is pending.
		splitModeButton.setEnabled(false);
		final String urlHead = device.webUrlPrefix + p2pData.cameraLocalIp + ":" + p2pData.webLocalPort;
		new Thread() {
			@Override
			public void run() {
				final boolean changed = splitModeManager.changeSplitMode(urlHead, device.defaultId, device.defaultPw);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						splitModeButton.setEnabled(true);
						// After any attempt, changed or not, ptzStatus is reset and the panel and
						// mark zone are hidden, because the split windows may now be different.
						splitModeManager.ptzStatus = 0;
						showPtz(false);
						showSplitMode();
						if (!changed)
							new DialogManagement(TabLiveView.this, getString(R.string.message), getString(R.string.errorOccur), getString(R.string.ok), null).showDialog();
					}
				});
			}
		}.start();
	}

	@Override
	public void mediaPlayerPlayOn(Playback playback) {
	}

	@Override
	public void mediaPlayerPlaying() {
		bufferingDialog.dismiss();
	}

	@Override
	public void mediaPlayerPaused() {
	}

	@Override
	public void mediaPlayerStopped() {
	}

	@Override
	public void mediaPlayerEndReached() {
	}

	@Override
	public void mediaPlayerEncounteredError() {
		bufferingDialog.dismiss();
		// Any playback error closes the buffering dialog and reports it with the buffering-timeout
		// message.
		new DialogManagement(this, getString(R.string.message), getString(R.string.bufferingTimeout), getString(R.string.ok), null).showDialog();
	}

	@Override
	public void mediaPlayerSizeChange(int width, int height) {
		displayWidth = width;
		displayHeight = height;
	}
}
