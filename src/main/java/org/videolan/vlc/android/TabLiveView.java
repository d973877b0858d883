package org.videolan.vlc.android;

import android.app.Activity;
import android.os.Bundle;

import com.almevio.socket.MySocket;

/**
 * The live tab: the device's RTSP stream with PTZ, talk, volume and snapshot buttons.
 * Placeholder: the screen is not written yet.
 */
public class TabLiveView extends Activity {
	/** control connection to the camera, shared with the event tab */
	public static MySocket socket;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// not written yet
	}
}
