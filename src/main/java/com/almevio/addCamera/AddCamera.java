package com.almevio.addCamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.zxing.client.android.CaptureActivity;
import com.jaltanix.vha.R;
import com.jaltavel.sva201.DialogManagement;
import com.jaltavel.sva201.RegisterCamera;
import com.almevio.common.LogManager;
import com.almevio.deviceList.DeviceList;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Adds a camera to the account from a scanned QR code or a typed MAC and activation code
 * (layouts add_camera, add_camera_2, add_camera_manual), through RegisterCamera.
 */
public class AddCamera extends Activity {
	/** MACs of cameras just added, which DeviceList watches until they come online. */
	public static List<String> addCameraList = new ArrayList<String>();

	private static final int REQUEST_SCAN = 0;

	/** MAC of the camera being registered, null when the QR text names none */
	private String mac;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_camera);

		((Button) findViewById(R.id.addCameraCancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((Button) findViewById(R.id.addCameraNext)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showChoice();
			}
		});
	}

	private void showChoice() {
		setContentView(R.layout.add_camera_2);

		((Button) findViewById(R.id.buttonScan)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddCamera.this, CaptureActivity.class);
				intent.setAction("com.google.zxing.client.android.SCAN");
				intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
				startActivityForResult(intent, REQUEST_SCAN);
			}
		});
		((Button) findViewById(R.id.buttonManual)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showManual();
			}
		});
	}

	private void showManual() {
		setContentView(R.layout.add_camera_manual);

		((Button) findViewById(R.id.buttonApply)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String typedMac = ((EditText) findViewById(R.id.editTextMac)).getText().toString()
						.replaceAll("[:\\-\\s]", "").toUpperCase(Locale.US);
				String code = ((EditText) findViewById(R.id.editTextActivate)).getText().toString().trim();

				if (!typedMac.matches("[0-9A-F]{12}")) {
					showMessage(R.string.invalidMac);
				} else if (code.length() == 0) {
					showMessage(R.string.invalidActivate);
				} else {
					// the same k=v lines a camera's QR code holds
					register("cid=" + typedMac + "\nmac=" + typedMac + "\nac=" + code);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_SCAN && resultCode == RESULT_OK && data != null) {
			register(data.getStringExtra("SCAN_RESULT"));
		} else {
			LogManager.addLog("add camera, scan canceled");
		}
	}

	private void register(String text) {
		mac = findMac(text);
		LogManager.addLog("add camera, mac: " + mac);
		new RegisterCamera(this, text).execute();
	}

	/** The MAC in QR text: a "mac=" line, or the mac_addr parameter of a binding URL. */
	private static String findMac(String text) {
		if (text == null)
			return null;
		for (String part : text.split("[\\n&?]")) {
			String[] pair = part.split("=");
			if (pair.length == 2 && (pair[0].trim().equals("mac") || pair[0].trim().equals("mac_addr")))
				return pair[1].trim();
		}
		return null;
	}

	private void showMessage(int messageId) {
		DialogManagement dialog = new DialogManagement(this, getString(R.string.message),
				getString(messageId), getString(R.string.ok), null);
		dialog.showDialog();
	}

	/** Closes the screen once RegisterCamera has bound the camera. */
	public void exit() {
		if (mac != null) {
			addCameraList.add(mac);
			DeviceList.checkDeviceOnline = true;
		}
		finish();
	}
}
