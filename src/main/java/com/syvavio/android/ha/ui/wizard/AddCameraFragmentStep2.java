/*
 * Provides the second wizard page, which has a scan button and a manual-entry button. Both clicks
 * are forwarded to a Callback held only weakly. If no callback was set, or it has been collected,
 * the clicks do nothing.
 */
package com.syvavio.android.ha.ui.wizard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.syvavio.android.ha.R;

import java.lang.ref.WeakReference;

public class AddCameraFragmentStep2 extends Fragment {
	/**
	 * Stays null until setCallback is called, and is set only through newFragment here;
	 * getCallback treats both a null reference and a cleared one as no callback.
	 */
	private WeakReference<Callback> callbackRef;

	private View.OnClickListener scanButtonOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Callback callback = getCallback();
			if (callback != null) {
				callback.onScanButtonClick();
			}

		}

	};

	private View.OnClickListener manualInputButtonOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Callback callback = getCallback();
			if (callback != null) {
				callback.onManualInputButtonClick();
			}
		}

	};

	/**
	 * The callback is attached only here, so an instance the framework recreates without this
	 * factory has no callback and ignores clicks.
	 */
	public static AddCameraFragmentStep2 newFragment(Callback cb) {
		AddCameraFragmentStep2 fragment = new AddCameraFragmentStep2();
		fragment.setCallback(cb);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view;

		view = inflater.inflate(R.layout.fragment_add_camera_step_2, container,
				false);

		Button scanButton = (Button) view.findViewById(R.id.scanCameraButton);
		scanButton.setOnClickListener(scanButtonOnClickListener);

		Button manualInputButton = (Button) view
				.findViewById(R.id.manualCameraButton);
		manualInputButton.setOnClickListener(manualInputButtonOnClickListener);

		return view;
	}

	public void setCallback(Callback cb) {
		this.callbackRef = new WeakReference<Callback>(cb);
	}

	public Callback getCallback() {
		return callbackRef != null ? callbackRef.get() : null;
	}

	public interface Callback {

		void onScanButtonClick();

		void onManualInputButtonClick();

	}

}
