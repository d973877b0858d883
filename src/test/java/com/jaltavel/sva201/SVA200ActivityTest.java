package com.jaltavel.sva201;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;


import com.jaltanix.vha.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SVA200ActivityTest {

	@Test
	public void launcherRestoresRememberedAccount() {
		RuntimeEnvironment.getApplication().getSharedPreferences(SVA200Activity.PREFS_NAME, Context.MODE_PRIVATE)
				.edit().putString("username", "alice").putString("password", "secret1").putBoolean("remember", true)
				.commit();

		SVA200Activity activity = Robolectric.buildActivity(SVA200Activity.class).setup().get();

		assertEquals("alice", ((EditText) activity.findViewById(R.id.editName)).getText().toString());
		assertEquals("secret1", ((EditText) activity.findViewById(R.id.editPW)).getText().toString());
		assertTrue(((CheckBox) activity.findViewById(R.id.cbRemember)).isChecked());
		assertEquals(false, ((CheckBox) activity.findViewById(R.id.cbAuto)).isChecked());
	}
}
