/*
 * Tests AddCamera binding a camera by scanned QR image or by typed MAC and activation code,
 * covering the success path and the error dialogs. setUp logs in, deletes the camera on the server
 * so each test starts unbound, clears the static addCameraList and checkDeviceOnline, and taps
 * Next to reach the choice of method.
 */
package com.almevio.addCamera;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import com.almevio.DemoLogin;
import com.almevio.deviceList.DeviceList;
import com.almevio.deviceList.DeviceListStructure;
import com.almevio.deviceList.DeviceStructure;
import com.jaltanix.vha.R;
import com.jaltavel.sva201.SVA200Activity;
import com.syvavio.sat.SatWebClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AddCameraTest {
	/**
	 * Typing uses the lower-case, colon form of this MAC, while confirmSuccess compares against
	 * this compact form.
	 */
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
		activity.findViewById(R.id.buttonScan).performClick();
		// The QR text carries cid, mac and ac fields on separate lines.
		DemoLogin.scan(activity, "cid=SV\nmac=" + NEW_CAMERA_MAC + "\nac=AC0000000005");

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

		// Waits up to 15 s for a dialog whose message equals the invalidQrcode string.
		DemoLogin.waitFor(() -> activity.getString(R.string.invalidQrcode).equals(DemoLogin.latestDialogMessage()), 15000);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// After OK on the error, the screen stays open and no MAC is recorded.
		assertTrue(!activity.isFinishing());
		assertTrue(AddCamera.addCameraList.isEmpty());
	}

	@Test
	public void codeWithSpaceReachesTheServer() throws Exception {
		activity.findViewById(R.id.buttonManual).performClick();
		((EditText) activity.findViewById(R.id.editTextMac)).setText(NEW_CAMERA_MAC);
		((EditText) activity.findViewById(R.id.editTextActivate)).setText("AC 0000000005");
		activity.findViewById(R.id.buttonApply).performClick();

		// Passes only when the same invalidQrcode message as for a wrong code appears.
		DemoLogin.waitFor(() -> activity.getString(R.string.invalidQrcode).equals(DemoLogin.latestDialogMessage()), 15000);
	}

	@Test
	public void scannedBindingUrlEndingInANewlineShowsConnectFail() throws Exception {
		activity.findViewById(R.id.buttonScan).performClick();
		DemoLogin.scan(activity, "http://" + SVA200Activity.satAddr + "/backstage_device.php?command=autobind&mac_addr="
				+ NEW_CAMERA_MAC + "&active_code=AC0000000005\n");

		// A binding URL with a trailing newline has to end in the connectFail message.
		DemoLogin.waitFor(() -> activity.getString(R.string.connectFail).equals(DemoLogin.latestDialogMessage()), 15000);
	}

	/** The success message; its OK closes the screen and DeviceList watches the new camera. */
	private void confirmSuccess() throws Exception {
		// The 40 s allows for both the bind and the camera coming online in the list.
		DemoLogin.waitFor(() -> activity.getString(R.string.registerSuccess).equals(DemoLogin.latestDialogMessage()), 40000);
		boolean listed = false;
		for (DeviceStructure device : DeviceListStructure.deviceList)
			listed |= device.deviceMac.equals(NEW_CAMERA_MAC) && device.deviceOnline == 1;
		assertTrue(listed);

		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// OK must close the screen, record the MAC and set both DeviceList flags that make the
		// list check the new camera.
		assertTrue(activity.isFinishing());
		assertTrue(AddCamera.addCameraList.contains(NEW_CAMERA_MAC));
		assertTrue(DeviceList.checkDeviceOnline);
		assertTrue(DeviceList.forceUpdate);
	}
}
