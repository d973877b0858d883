package com.syvavio.android.ha.ui.wizard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvavio.android.ha.R;

/**
 * First wizard page: tells how to connect the camera. It has no controls.
 */
public class AddCameraFragmentStep1 extends Fragment {

	public static AddCameraFragmentStep1 newFragment() {
		return new AddCameraFragmentStep1();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_add_camera_step_1, container, false);
	}
}
