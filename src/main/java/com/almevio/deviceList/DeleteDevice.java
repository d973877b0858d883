package com.almevio.deviceList;

import android.app.Activity;
import android.os.Bundle;

/**
 * Lets the user tick devices (layout deleteview, rows row_delete_device_list) and deletes them from
 * the account after a confirmation. Placeholder: the screen is not written yet.
 */
public class DeleteDevice extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// not written yet
	}
}
