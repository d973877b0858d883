/*
 * Shows and edits motion-detection enable and sensitivity through the shared ChiconyOperation
 * instance. onCreate loads the current values into a switch and a seek bar, and the apply button
 * writes both back in one setMotionDetection call.
 */
package com.almevio.deviceList;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Switch;

import com.jaltanix.vha.R;
import com.almevio.common.OnOneOffClickListener;

public class MotionDetectionSetting2 extends Activity {
	Switch switchEnable;
	SeekBar seekBarSensitivity;
	Button buttonApply;
	
	ChiconyOperation chiconyOperation;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detection);
		
		// The activity is handed to the shared instance as its context before any getter is
		// called.
		chiconyOperation = ChiconyOperation.getInstance();
		ChiconyOperation.setContext(this);
		
		switchEnable = (Switch)findViewById(R.id.switchEnable);
		switchEnable.setChecked(chiconyOperation.getMotionDetectionEnable());
		
		seekBarSensitivity = (SeekBar)findViewById(R.id.seekBarSensitivity);
		// The seek bar counts from 0 while sensitivity starts at 1, so sensitivity 3 shows as
		// progress 2. The apply handler adds the 1 back.
		seekBarSensitivity.setProgress(chiconyOperation.getMotionDetectionSensitivity()-1);
		
		buttonApply = (Button)findViewById(R.id.buttonApply);
		buttonApply.setOnClickListener(applyClickListener);
	}
	
	//////////////////////////////////////////////////////
	
	// Button reaction
    private OnOneOffClickListener applyClickListener = new OnOneOffClickListener(1000) {
        public void onOneClick(View v) {
        	chiconyOperation.setMotionDetection( switchEnable.isChecked(), seekBarSensitivity.getProgress()+1 );
        	
        	reset();
        }
    };
	
}
