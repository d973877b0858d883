package com.almevio.addCamera;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds a camera to the account from a scanned QR code or a typed MAC and activation code
 * (layouts add_camera, add_camera_2, add_camera_manual), through RegisterCamera. Placeholder: the
 * screen is not written yet.
 */
public class AddCamera extends Activity {
	/** MACs of cameras just added, which DeviceList watches until they come online. */
	public static List<String> addCameraList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// not written yet
	}

	/** Closes the screen once RegisterCamera has bound the camera. */
	public void exit() {
		finish();
	}
}
