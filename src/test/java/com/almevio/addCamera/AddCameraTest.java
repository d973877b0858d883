package com.almevio.addCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import com.almevio.DemoLogin;
import com.almevio.deviceList.DeviceList;
import com.almevio.deviceList.DeviceListStructure;
import com.almevio.deviceList.DeviceStructure;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jaltanix.vha.R;
import com.syvavio.sat.SatWebClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class AddCameraTest {
	private static final String NEW_CAMERA_MAC = "001E8C000005";
	private AddCamera activity;

	@Before
	public void setUp() throws Exception {
		DemoLogin.login();
		// the unbound camera of the seed, whatever an earlier test did with it
		SatWebClient.getInstance().deleteCamera("SVIPC-000005");
		AddCamera.addCameraList.clear();
		DeviceList.checkDeviceOnline = false;
		activity = Robolectric.buildActivity(AddCamera.class).setup().get();
		activity.findViewById(R.id.addCameraNext).performClick();
	}

	@Test
	public void addByScanningQrImage() throws Exception {
		File qr = File.createTempFile("qrcode", ".png");
		BitMatrix matrix = new QRCodeWriter().encode("cid=SV\nmac=" + NEW_CAMERA_MAC + "\nac=AC0000000005",
				BarcodeFormat.QR_CODE, 300, 300);
		BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 300; x++)
			for (int y = 0; y < 300; y++)
				image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xffffff);
		ImageIO.write(image, "png", qr);
		System.setProperty(CaptureActivity.SCAN_FILE_PROPERTY, qr.getAbsolutePath());

		activity.findViewById(R.id.buttonScan).performClick();
		ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
		Activity scanner = Robolectric.buildActivity(CaptureActivity.class, scan.intent).create().get();
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());

		confirmSuccess();
	}

	@Test
	public void addByTypingMacAndCode() throws Exception {
		activity.findViewById(R.id.buttonManual).performClick();
		((EditText) activity.findViewById(R.id.editTextMac)).setText("00:1e:8c:00:00:05");
		((EditText) activity.findViewById(R.id.editTextActivate)).setText("AC0000000005");
		activity.findViewById(R.id.buttonApply).performClick();

		confirmSuccess();
	}

	@Test
	public void wrongActivationCodeShowsItsMessage() throws Exception {
		activity.findViewById(R.id.buttonManual).performClick();
		((EditText) activity.findViewById(R.id.editTextMac)).setText(NEW_CAMERA_MAC);
		((EditText) activity.findViewById(R.id.editTextActivate)).setText("AC9999999999");
		activity.findViewById(R.id.buttonApply).performClick();

		DemoLogin.waitFor(() -> activity.getString(R.string.invalidQrcode).equals(DemoLogin.latestDialogMessage()), 15000);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(!activity.isFinishing());
		assertTrue(AddCamera.addCameraList.isEmpty());
	}

	/** The success message; its OK closes the screen and DeviceList watches the new camera. */
	private void confirmSuccess() throws Exception {
		DemoLogin.waitFor(() -> activity.getString(R.string.registerSuccess).equals(DemoLogin.latestDialogMessage()), 40000);
		boolean listed = false;
		for (DeviceStructure device : DeviceListStructure.deviceList)
			listed |= device.deviceMac.equals(NEW_CAMERA_MAC) && device.deviceOnline == 1;
		assertTrue(listed);

		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
		assertTrue(AddCamera.addCameraList.contains(NEW_CAMERA_MAC));
		assertTrue(DeviceList.checkDeviceOnline);
		assertTrue(DeviceList.forceUpdate);
	}
}
