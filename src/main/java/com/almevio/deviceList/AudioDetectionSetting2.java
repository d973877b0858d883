/*
 * Shows the camera's audio detection switch and sensitivity bar, filled from the shared
 * ChiconyOperation cache. Apply sends the chosen values back through that shared instance. The bar
 * is zero-based while the stored sensitivity starts at 1, so stored 1 shows as progress 0.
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

//音频操作
public class AudioDetectionSetting2 extends Activity {
	ChiconyOperation chiconyOperation;
	Switch switchEnable;
	SeekBar seekBarSensitivity;
	Button buttonApply;
	 
@Override 
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detection);
		
		chiconyOperation = ChiconyOperation.getInstance();
		// Registers this screen as the shared context, so the worker's progress and result dialogs
		// open over it.
		ChiconyOperation.setContext(this);
		 
		switchEnable = (Switch)findViewById(R.id.switchEnable);
		switchEnable.setChecked(chiconyOperation.getAudioDetectionEnable());
		
		seekBarSensitivity = (SeekBar)findViewById(R.id.seekBarSensitivity);
		seekBarSensitivity.setProgress(chiconyOperation.getAudioDetectionSensitivity()-1);
		
		buttonApply = (Button)findViewById(R.id.buttonApply);
		buttonApply.setOnClickListener(applyClickListener);
	}
	
	private OnOneOffClickListener applyClickListener = new OnOneOffClickListener(1000) {
		@Override
		public void onOneClick(View paramView) {
			// Adding 1 undoes the offset from onCreate: progress 4 sends sensitivity 5.
			chiconyOperation.setAudioDetection(switchEnable.isChecked(), seekBarSensitivity.getProgress()+1);
			reset();
		}
	};
}
