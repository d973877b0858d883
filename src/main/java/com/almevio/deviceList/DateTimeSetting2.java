/*
 * Displays a Chicony camera's date and time and its GMT offset, and changes them through the
 * ChiconyOperation singleton. onCreate first hands the singleton this activity as context and
 * activity, then reads the current date and time and offset from it. The spinner lists whole-hour
 * offsets from MIN_GMT to MAX_GMT, with position p meaning offset p + MIN_GMT. Sync calls
 * setDatetime and Apply sends the selected offset through setGmt.
 */
package com.almevio.deviceList;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.jaltanix.vha.R;
import com.almevio.common.OnOneOffClickListener;

/**
 * Shows and sets a Chicony camera's date, time and GMT offset (layout date_time_setting2)
 * through ChiconyOperation, which calls updateUi back after setting the date and time.
 */
public class DateTimeSetting2 extends Activity {
	/** The GMT offsets offered, in whole hours. */
	static final int MIN_GMT = -12, MAX_GMT = 12;

	TextView textViewDateTimeNow;
	Spinner spinnerTimeZone;

	ChiconyOperation chiconyOperation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.date_time_setting2);

		// Registering this activity comes before any read, so results the operation reports back
		// reach these views.
		chiconyOperation = ChiconyOperation.getInstance();
		ChiconyOperation.setContext(this);
		ChiconyOperation.setActivity(this);

		textViewDateTimeNow = (TextView) findViewById(R.id.textViewDateTimeNow);
		updateUi(chiconyOperation.getDatetime());

		// 12 - (-12) + 1 = 25 entries, one per whole hour.
		String[] zones = new String[MAX_GMT - MIN_GMT + 1];
		for (int i = 0; i < zones.length; i++)
			zones[i] = String.format("GMT%+d", MIN_GMT + i);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, zones);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerTimeZone = (Spinner) findViewById(R.id.spinnerTimeZone);
		spinnerTimeZone.setAdapter(adapter);
		// Offset to position: an offset of +8 selects 8 - (-12) = 20.
		spinnerTimeZone.setSelection(chiconyOperation.getGmt() - MIN_GMT);

		findViewById(R.id.buttonSyncTime).setOnClickListener(syncClickListener);
		findViewById(R.id.buttonApply).setOnClickListener(applyClickListener);
	}

	/** Shows the date and time the camera now holds. */
	public void updateUi(String datetime) {
		textViewDateTimeNow.setText(datetime);
	}

	private OnOneOffClickListener syncClickListener = new OnOneOffClickListener(1000) {
		public void onOneClick(View v) {
			chiconyOperation.setDatetime();
			reset();
		}
	};

	private OnOneOffClickListener applyClickListener = new OnOneOffClickListener(1000) {
		public void onOneClick(View v) {
			// Position back to offset: position 20 sends 20 + (-12) = +8.
			chiconyOperation.setGmt(spinnerTimeZone.getSelectedItemPosition() + MIN_GMT);
			reset();
		}
	};
}
