/*
 * Adds a second gateway through the camera wizard, both by QR scan and by typed MAC and code, and
 * checks how ActivationCode handles each code form. Each test starts logged in as demo with the
 * gateway unbound, and unbinds it again afterwards, so the seeded gateway stays free for other
 * test classes. open moves the pager to its second page, where the scan and manual buttons are.
 * confirmAdded waits for the success toast, then checks the started web view and the new uid in
 * the manager.
 */
package com.syvavio.android.ha.ui.wizard;

import static com.almevio.DemoLogin.nextStarted;
import static com.almevio.DemoLogin.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;

import com.almevio.DemoLogin;
import com.jaltanix.vha.R;
import com.syvavio.android.ha.ui.setting.SettingConfig;
import com.syvavio.android.ha.ui.setting.SettingsActivity;
import com.syvavio.android.ha.web.WebViewActivity;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.SatWebClient;
import com.syvavio.sat.code.ActivationCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddCameraActivityTest {
	/**
	 * The uid the server gives the gateway bound with MAC and CODE below.
	 */
	private static final String NEW_GATEWAY = "SVGC-000002";
	private static final String MAC = "001E8C000022";
	private static final String CODE = "AC0000000022";

	@Before
	public void setUp() throws Exception {
		DemoLogin.login();
		SatWebClient.getInstance().deleteCamera(NEW_GATEWAY);
	}

	/** The seed's unbound gateway stays unbound for other tests. */
	@After
	public void unbind() {
		// A fresh demo session comes first, so the delete runs under demo whatever session the
		// test left behind.
		SatManager.getInstance().initSatService("demo", "demo1234");
		SatWebClient.getInstance().deleteCamera(NEW_GATEWAY);
	}

	private static AddCameraActivity open() {
		AddCameraActivity activity = Robolectric.buildActivity(AddCameraActivity.class).setup().get();
		((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1);
		ShadowLooper.idleMainLooper();
		return activity;
	}

	private static void typeMacAndCode(AddCameraActivity activity, String mac, String code) {
		((EditText) activity.findViewById(R.id.macAddressEditText)).setText(mac);
		((EditText) activity.findViewById(R.id.activateCodeEditText)).setText(code);
		// No idling follows: length checks show their toast at once, and the caller waits for
		// server replies.
		activity.findViewById(R.id.applyButton).performClick();
	}

	/** The success toast, a fresh login with the new gateway, then the web view. */
	private static void confirmAdded(AddCameraActivity activity) throws Exception {
		waitFor(() -> activity.getString(R.string.add_device_success_toast_message).equals(ShadowToast.getTextOfLatestToast()), 20000);
		assertTrue(nextStarted(activity, WebViewActivity.class) != null);
		assertTrue(SatManager.getInstance().getAllUids().contains(NEW_GATEWAY));
	}

	@Test
	public void addByScanningTheQrCodeFromTheSettings() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ListView list = (ListView) settings.findViewById(android.R.id.list);
		// Add camera must be the first settings row; clicking row 0 must then start the wizard.
		assertEquals(R.string.add_camera, ((SettingConfig) list.getItemAtPosition(0)).titleId);
		shadowOf(list).performItemClick(0);
		assertTrue(nextStarted(settings, AddCameraActivity.class) != null);

		// The wizard is built anew here, not from the started intent.
		AddCameraActivity activity = open();
		activity.findViewById(R.id.scanCameraButton).performClick();
		// The scan content is newline-separated key=value lines carrying the MAC and the code.
		DemoLogin.scan(activity, "cid=SV\nmac=" + MAC + "\nac=" + CODE);
		confirmAdded(activity);
	}

	@Test
	public void addByTypingMacAndCode() throws Exception {
		AddCameraActivity activity = open();
		activity.findViewById(R.id.manualCameraButton).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(activity.getString(R.string.add_camera), activity.getTitle().toString());
		// A lowercase MAC is accepted too.
		typeMacAndCode(activity, MAC.toLowerCase(), CODE);
		confirmAdded(activity);
	}

	@Test
	public void afterRotationsTheWizardAndManualEntryStillWork() throws Exception {
		org.robolectric.android.controller.ActivityController<AddCameraActivity> controller =
				Robolectric.buildActivity(AddCameraActivity.class).setup().recreate();
		((ViewPager) controller.get().findViewById(R.id.viewPager)).setCurrentItem(1);
		ShadowLooper.idleMainLooper();
		controller.get().findViewById(R.id.manualCameraButton).performClick();
		ShadowLooper.idleMainLooper();
		AddCameraActivity activity = controller.recreate().get();
		ShadowLooper.idleMainLooper();
		assertEquals(activity.getString(R.string.add_camera), activity.getTitle().toString());
		typeMacAndCode(activity, MAC, CODE);
		confirmAdded(activity);
	}

	@Test
	public void inputsOfOtherLengthsOrAWrongCodeAddNothing() throws Exception {
		AddCameraActivity activity = open();
		activity.findViewById(R.id.manualCameraButton).performClick();
		ShadowLooper.idleMainLooper();
		// An 11-character MAC, one short of the 12 in MAC, is refused with a toast, and so is the
		// 13-character code after it.
		typeMacAndCode(activity, "001E8C00002", CODE);
		assertEquals("Invalid Inputs", ShadowToast.getTextOfLatestToast());
		typeMacAndCode(activity, MAC, "AC00000000220");
		assertEquals("Invalid Inputs", ShadowToast.getTextOfLatestToast());

		// Both lengths are right, but the code is not CODE: the fail toast shows and nothing is
		// bound.
		typeMacAndCode(activity, MAC, "AC0000000099");
		waitFor(() -> activity.getString(R.string.add_device_fail_toast_message).equals(ShadowToast.getTextOfLatestToast()), 20000);
		assertFalse(SatManager.getInstance().getAllUids().contains(NEW_GATEWAY));
	}

	@Test
	public void qrCodesOfEachFormBindOnlyOnTheSatServer() throws Exception {
		String url = "http://127.0.0.1:18000/backstage_device.php?com=%s&mac_addr=" + MAC.toLowerCase() + "&active_code=" + CODE;
		assertTrue(new ActivationCode(String.format(url, "autobind")).activate());
		// Each successful delete shows that the activation before it bound the gateway.
		assertTrue(SatWebClient.getInstance().deleteCamera(NEW_GATEWAY));
		assertTrue(new ActivationCode(String.format(url, "active_device")).activate());
		assertTrue(SatWebClient.getInstance().deleteCamera(NEW_GATEWAY));

		// The same query on another host, bare MAC and code text, and free text all fail.
		assertFalse(new ActivationCode(String.format(url, "autobind").replace("127.0.0.1", "example.com")).activate());
		assertFalse(new ActivationCode("mac=" + MAC + "\nac=" + CODE).activate());
		assertFalse(new ActivationCode("not a code").activate());
		// false shows that none of the three refused codes bound the gateway.
		assertFalse(SatWebClient.getInstance().deleteCamera(NEW_GATEWAY));
	}
}
