/*
 * Robolectric tests of account creation. Each test opens the create screen from the login screen,
 * fills the form and taps apply, then checks the dialog the attempt ends with. Names built from
 * the current time give the stub server a fresh account on every run, while the fixed name demo is
 * expected to be taken. Messages are compared with the app's string resources, not with literal
 * text, except for the server's own reason.
 */
package com.jaltavel.sva201;

import static com.almevio.DemoLogin.latestDialogMessage;
import static com.almevio.DemoLogin.nextStarted;
import static com.almevio.DemoLogin.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.jaltanix.vha.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CreateAccountTest {

	@BeforeClass
	public static void startServers() {
		stubs.Servers.startAll();
	}

	/** Opens the create screen from the login screen, fills it in and taps the apply button. */
	private static CreateAccount create(SVA200Activity login, String user, String pwd, String mail, boolean privacy)
			throws Exception {
		// Tapping create only records the intent. The create activity is then built from that
		// intent by hand, because Robolectric does not start activities on its own.
		login.findViewById(R.id.buttonCreate).performClick();
		Intent intent = nextStarted(login, CreateAccount.class);
		CreateAccount activity = Robolectric.buildActivity(CreateAccount.class, intent).setup().get();
		((EditText) activity.findViewById(R.id.editTextCreateUser)).setText(user);
		((EditText) activity.findViewById(R.id.editTextCreatePassword)).setText(pwd);
		((EditText) activity.findViewById(R.id.editTextCreateConfirm)).setText(pwd);
		((EditText) activity.findViewById(R.id.editTextCreateMail)).setText(mail);
		((CheckBox) activity.findViewById(R.id.checkBoxPrivacy)).setChecked(privacy);
		// Confirm got the same text as the password, so a mismatch never decides the outcome; this
		// click is what sends or rejects the form.
		activity.findViewById(R.id.buttonCreateApply).performClick();
		return activity;
	}

	@Test
	public void createdAccountFillsLoginScreen() throws Exception {
		ActivityController<SVA200Activity> controller = Robolectric.buildActivity(SVA200Activity.class).setup();
		// A name such as new_ followed by the milliseconds is unique per run.
		String user = "new_" + System.currentTimeMillis();
		final CreateAccount activity = create(controller.get(), user, "pass1234", user + "@example.com", true);

		// The answer comes asynchronously, so the success dialog is polled for up to 20 s.
		waitFor(() -> activity.getString(R.string.accountCreated).equals(latestDialogMessage()), 20000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming the dialog and idling the main looper lets the activity carry out its finish
		// before isFinishing is checked.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());

		// Pausing and resuming the login screen must bring the new account's name and password
		// into its fields.
		controller.pause().resume();
		assertEquals(user, ((EditText) controller.get().findViewById(R.id.editName)).getText().toString());
		assertEquals("pass1234", ((EditText) controller.get().findViewById(R.id.editPW)).getText().toString());
	}

	@Test
	public void mailWithPlusIsRegistered() throws Exception {
		SVA200Activity login = Robolectric.buildActivity(SVA200Activity.class).setup().get();
		String user = "plus_" + System.currentTimeMillis();
		// A plus sign in the local part of the address has to be accepted too.
		final CreateAccount activity = create(login, user, "pass1234", user + "+cam@example.com", true);
		waitFor(() -> activity.getString(R.string.accountCreated).equals(latestDialogMessage()), 20000);
	}

	@Test
	public void nameInUseShowsItsMessage() throws Exception {
		SVA200Activity login = Robolectric.buildActivity(SVA200Activity.class).setup().get();
		final CreateAccount activity = create(login, "demo", "pass1234", "other@example.com", true);

		// String.valueOf turns a missing dialog into the text null, so the poll keeps waiting
		// instead of throwing.
		waitFor(() -> String.valueOf(latestDialogMessage()).contains("Name already in use"), 20000);
		// The server's reason comes after the app's failure text in the same message.
		assertTrue(latestDialogMessage().startsWith(activity.getString(R.string.accountCreateFail)));
	}

	@Test
	public void privacyBoxMustBeTicked() throws Exception {
		SVA200Activity login = Robolectric.buildActivity(SVA200Activity.class).setup().get();
		// With the box unticked, the message is expected right after the click, with no wait for
		// any server answer.
		CreateAccount activity = create(login, "someone", "pass1234", "someone@example.com", false);

		assertEquals(activity.getString(R.string.need2checkPrivacy), latestDialogMessage());
	}
}
