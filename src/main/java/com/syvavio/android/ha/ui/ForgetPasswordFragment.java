/*
 * The apply button disables itself, reads the field and starts a thread that calls
 * SatWebClient.forgetPassword. The reply is reduced to a flag, which is posted through mainHandler
 * to showResult. showResult enables the button again and sets the message's colour and text.
 */
package com.syvavio.android.ha.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syvavio.android.ha.R;
import com.syvavio.android.ui.ElapsedTimeOnClickListener;
import com.syvavio.sat.SatWebClient;

import org.json.JSONObject;

/**
 * Password recovery (layout fragment_forget_password): sends the user name or e-mail to the SAT
 * server on a worker thread and shows whether the server took it.
 */
public class ForgetPasswordFragment extends Fragment {
	private EditText emailOrUsernameEditText;
	private TextView messageTextView;
	private Button applyButton;
	/**
	 * A Handler with no looper argument binds to the thread that creates the fragment, and
	 * showResult relies on running there to touch the views.
	 */
	private Handler mainHandler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_forget_password, container, false);
		emailOrUsernameEditText = (EditText) rootView.findViewById(R.id.email_or_username);
		messageTextView = (TextView) rootView.findViewById(R.id.messageTextView);
		applyButton = (Button) rootView.findViewById(R.id.applyButton);
		applyButton.setOnClickListener(applyButtonOnClickListener);
		return rootView;
	}

	private View.OnClickListener applyButtonOnClickListener = new ElapsedTimeOnClickListener() {
		@Override
		public void onElapsedTimeClick(View v) {
			// This stops a second request while one is running; showResult is the only place that
			// enables the button again.
			applyButton.setEnabled(false);
			// The text is read here, before the thread starts, because views may only be read on
			// the main thread.
			final String nameOrEmail = emailOrUsernameEditText.getText().toString();
			new Thread(new Runnable() {
				@Override
				public void run() {
					JSONObject result = SatWebClient.getInstance().forgetPassword(nameOrEmail);
					// optString gives "" when status is missing, so anything but exactly "success"
					// counts as failure.
					final boolean sent = result.optString("status").equals("success");
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							showResult(sent);
						}
					});
				}
			}).start();
		}
	};

	/**
	 * For example, status "success" shows the confirmation text in the normal label colour, and
	 * status "error" shows the invalid-name text in the error colour.
	 */
	private void showResult(boolean sent) {
		applyButton.setEnabled(true);
		messageTextView.setTextColor(getResources().getColor(
				sent ? R.color.macaron_text_label : R.color.macaron_text_label_error));
		messageTextView.setText(sent ? R.string.change_password_confirm_top : R.string.invalid_email_or_username);
	}
}
