/*
 * Provides a form that takes a MAC address and an activation code and binds the camera through
 * SatWebClient on a new thread. Both fields are checked on Apply, and only valid values are copied
 * into fields that the worker thread reads. The outcome goes to a weakly held Callback on that
 * worker thread, so the receiver must move to the main thread itself.
 */
package com.syvavio.android.ha.ui.wizard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.syvavio.android.ha.R;
import com.syvavio.sat.SatWebClient;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManualAddCameraFragment extends Fragment {
	private static final Logger logger = LoggerFactory
			.getLogger(ManualAddCameraFragment.class);

	private EditText macAddressEditText;
	private EditText activateCodeEditText;
	/**
	 * These hold the values from the last valid Apply and are read by the binding thread.
	 */
	private String macAddress;
	private String activateCode;
	private WeakReference<Callback> callbackRef;

	private View.OnClickListener applyButtonOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			boolean ok = validateInputs();
			if (ok) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						SatWebClient satWebClient = SatWebClient.getInstance();
						boolean result = satWebClient.bindCamera(macAddress,
								activateCode);

						// This runs on the worker thread, and the result is dropped if the
						// callback has been collected.
						Callback callback = getCallback();
						if (callback != null) {
							if (result) {
								callback.bindCameraSuccess();
							} else {
								callback.bindCameraFail();
							}
						}
					}

				}).start();
			} else {
				Toast.makeText(getActivity(), "Invalid Inputs",
						Toast.LENGTH_SHORT).show();
			}
		}

	};

	public static ManualAddCameraFragment newFragment(Callback cb) {
		ManualAddCameraFragment fragment = new ManualAddCameraFragment();
		fragment.setCallback(cb);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = null;

		// With no container, no view is inflated and the edit-text fields stay null.
		if (container != null) {
			view = inflater.inflate(R.layout.fragment_manual_add_camera,
					container, false);

			macAddressEditText = (EditText) view
					.findViewById(R.id.macAddressEditText);
			activateCodeEditText = (EditText) view
					.findViewById(R.id.activateCodeEditText);

			Button applyButton = (Button) view.findViewById(R.id.applyButton);
			applyButton.setOnClickListener(applyButtonOnClickListener);
		}

		return view;
	}

	private boolean validateInputs() {
		boolean validated = false;

		String tmpMacAddress = macAddressEditText.getText().toString();
		String tmpActivateCode = activateCodeEditText.getText().toString();

		// Each input must be exactly 12 characters, and the MAC is checked first, so only one
		// warning is logged. For example, "00a1b2c3d4e5" passes and is stored as "00A1B2C3D4E5".
		// The activation code is kept exactly as typed.
		if (tmpMacAddress.length() != 12) {
			logger.warn("Invalid mac address");
		} else if (tmpActivateCode.length() != 12) {
			logger.warn("Invalid activate code");
		} else {
			macAddress = tmpMacAddress.toUpperCase(Locale.US);
			activateCode = tmpActivateCode;
			validated = true;
		}

		return validated;
	}

	public void setCallback(Callback cb) {
		this.callbackRef = new WeakReference<Callback>(cb);
	}

	public Callback getCallback() {
		return callbackRef != null ? callbackRef.get() : null;
	}

	public interface Callback {

		void bindCameraSuccess();

		void bindCameraFail();

	}

}
