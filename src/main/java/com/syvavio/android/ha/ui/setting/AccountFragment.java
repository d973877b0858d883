/*
 * Shows the signed-in account's username and e-mail, logs the user out, and lets accounts that are
 * not Google logins change their password. onStart calls updateAccountInfo, which reads
 * UserPreferences and, for non-Google logins, fetches the e-mail on a worker thread and posts it
 * back to the UI thread. Pressing Apply disables the button and runs validatePassword; if that
 * passes, changePassword calls the web client on a worker thread. Each path after Apply ends with
 * a message code sent to mainHandler, which shows any error and re-enables the button. A
 * successful change stores the new password and finishes the activity through logout.
 */
package com.syvavio.android.ha.ui.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syvavio.android.ha.R;
import com.syvavio.android.ha.UserPreferences;
import com.syvavio.sat.SatWebClient;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountFragment extends Fragment {

    private static final Logger logger = LoggerFactory.getLogger(AccountFragment.class);

    /**
     * Result codes passed to mainHandler; MSG_SUCCESS matches no case there, so it only re-enables
     * the Apply button.
     */
    private static final int MSG_SUCCESS = 0;
    private static final int MSG_CHANGE_PASSWORD_FAIL = 0xF001;
    private static final int MSG_INVALID_PASSWORD = 0xF102;
    private static final int MSG_UNMATCH_PASSWORD = 0xF103;

    /**
     * matches() needs the whole input to fit: 4 to 32 letters, digits, underscores or hyphens.
     * "ab-1" passes, "abc" is too short and "ab cd" fails on the space.
     */
    private static final Pattern PATTERN_PASSWORD = Pattern.compile("[a-zA-Z0-9_-]{4,32}");

    private TextView usernameTextView;
    private TextView emailTextView;
    private Button logoutButton;
    private EditText passwordEditText;
    private EditText confirmPasswordEditText;
    private Button applyButton;
    private TextView messageTextView;

    /**
     * Set by validatePassword to the accepted password, or null when validation fails;
     * changePassword's worker thread reads it.
     */
    private String password;

    private View.OnClickListener logoutButtonOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            logout(getActivity());
        }
    };

    private View.OnClickListener applyButtonOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Disabled before anything else so repeated taps cannot start a second change while
            // one is pending; mainHandler turns it back on for every outcome.
            applyButton.setEnabled(false);
            if (validatePassword()) {
                changePassword();
            }
        }
    };

    /**
     * A Handler built with no Looper argument runs on the Looper of the thread that creates the
     * fragment, so worker threads can post results here and the views are updated on that thread.
     */
    private Handler mainHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_CHANGE_PASSWORD_FAIL:
                showErrorMessage("Error");
                break;
            case MSG_INVALID_PASSWORD:
                setErrorStyleAndFocusOnEditText(passwordEditText);
                showErrorMessage(R.string.invalid_password);
                break;
            case MSG_UNMATCH_PASSWORD:
                setErrorStyleAndFocusOnEditText(passwordEditText);
                setErrorStyleAndFocusOnEditText(confirmPasswordEditText);
                showErrorMessage(R.string.unmatch_password);
                break;
            }
            // Runs for every code, including MSG_SUCCESS and codes with no case, so the button is
            // never left disabled once a message arrives.
            applyButton.setEnabled(true);
        }
    };

    public static AccountFragment newFragment() {
        AccountFragment fragment = new AccountFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No parent means the fragment shows no view, so null is returned and no fields are bound.
        if (container == null) {
            return null;
        }

        View rootView = inflater.inflate(R.layout.fragment_account, container, false);
        usernameTextView = (TextView) rootView.findViewById(R.id.usernameTextView);
        emailTextView = (TextView) rootView.findViewById(R.id.emailTextView);
        logoutButton = (Button) rootView.findViewById(R.id.logoutButton);
        logoutButton.setOnClickListener(logoutButtonOnClickListener);
        passwordEditText = (EditText) rootView.findViewById(R.id.passwordEditText);
        confirmPasswordEditText = (EditText) rootView.findViewById(R.id.confirmPasswordEditText);
        // Each watcher also gets the other field, so editing either one clears the red style on
        // both, which matters after a mismatch marks both fields.
        passwordEditText.addTextChangedListener(new EditTextWatcher(passwordEditText, confirmPasswordEditText));
		confirmPasswordEditText.addTextChangedListener(new EditTextWatcher(confirmPasswordEditText, passwordEditText));
		applyButton = (Button) rootView.findViewById(R.id.applyButton);
		applyButton.setOnClickListener(applyButtonOnClickListener);
		messageTextView = (TextView) rootView.findViewById(R.id.messageTextView);
		return rootView;
	}

	@Override
    public void onStart() {
        super.onStart();
        // Runs each time the fragment starts, so the shown account details are reloaded whenever
        // the screen becomes visible again.
        updateAccountInfo();
    }

	private void updateAccountInfo() {
        UserPreferences userPreferences = UserPreferences.getDefault();
        String username;
        // The stored login type is compared with the Google constant as a string; every other type
        // goes down the username path.
        if (userPreferences.get(UserPreferences.Key.LOGIN_TYPE).toString().equals(UserPreferences.LOGIN_TYPE_GOOGLE)) {
            // Google accounts are shown by e-mail and cannot change their password here
            username = (String) userPreferences.get(UserPreferences.Key.EMAIL);
            emailTextView.setText(username);
            passwordEditText.setEnabled(false);
            confirmPasswordEditText.setEnabled(false);
            applyButton.setEnabled(false);
        } else {
            username = (String) userPreferences.get(UserPreferences.Key.USERNAME);
    		// The account info request goes through the web client, so it runs off the UI thread;
    		// the e-mail field is only filled if the response has a "reg_email" key.
    		new Thread(new Runnable() {

    			@Override
    			public void run() {
    				SatWebClient satWebClient = SatWebClient.getInstance();
    				try {
                        final JSONObject accountInfoObject = satWebClient.getAccountInfo();
                        if (accountInfoObject.has("reg_email")) {
                            final String email = accountInfoObject.getString("reg_email");
                            Activity activity = getActivity();
                            // The fragment may have been detached while the request ran; then
                            // there is no activity and the e-mail is dropped.
                            if (activity == null) return;
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    emailTextView.setText(email);
                                }
                            });
                        }
                    } catch (JSONException e) {
                    }
    			}
    		}).start();
        }
        // The username is set at once on both paths, while the e-mail for non-Google logins
        // arrives later from the worker thread.
        usernameTextView.setText(username);
	}

	/**
	 * Both checks always run, but errorMessage keeps only the first failure, so an invalid
	 * password wins over a mismatch. For example, "abc" and "abd" give MSG_INVALID_PASSWORD, while
	 * "abcd" and "abce" give MSG_UNMATCH_PASSWORD.
	 */
	private boolean validatePassword() {
        boolean isPasswordValid = true;
        int errorMessage = 0;

        String tmpPassword = passwordEditText.getText().toString();
        String tmpConfirmPassword = confirmPasswordEditText.getText().toString();

		if (!PATTERN_PASSWORD.matcher(tmpPassword).matches()) {
			logger.warn("Invalid password");
			isPasswordValid = false;
			if (errorMessage == 0) {
				errorMessage = MSG_INVALID_PASSWORD;
			}
		}

        if (!tmpPassword.equals(tmpConfirmPassword)) {
            logger.warn("Unmatch password");
            isPasswordValid = false;
			if (errorMessage == 0) {
				errorMessage = MSG_UNMATCH_PASSWORD;
			}
        }

        if (isPasswordValid) {
            this.password = tmpPassword;
        } else {
            this.password = null;
            mainHandler.sendEmptyMessage(errorMessage);
        }

		return isPasswordValid;
	}

	/**
	 * On success the new password is stored and the activity is finished through logout() before
	 * the result message is sent. The activity is taken at the start, so a user who has left the
	 * screen meanwhile is still logged out.
	 */
	private void changePassword() {
        logger.info("Change password");
        final Activity activity = getActivity();

		new Thread(new Runnable() {

			@Override
			public void run() {
				SatWebClient satWebClient = SatWebClient.getInstance();
                boolean result = satWebClient.changePassword(password);
                logger.info("{} to change password", result ? "Success" : "Fail");
                if (result) {
                    // Stored before the activity finishes, so later logins that read PASSWORD from
                    // UserPreferences use the new value.
                    writeNewPasswordToPreference(password);
                    logout(activity);
                }
				int message = (result) ? MSG_SUCCESS : MSG_CHANGE_PASSWORD_FAIL;
				// Sent for both outcomes; a failure shows the plain "Error" text, and either way
				// mainHandler re-enables Apply.
				mainHandler.sendEmptyMessage(message);
			}
		}).start();
	}

    private void writeNewPasswordToPreference(String newPw) {
        UserPreferences userPreferences = UserPreferences.getDefault();
        userPreferences.put(UserPreferences.Key.PASSWORD, newPw);
    }

    /**
     * Hands result code 55688 back to the calling activity, with the extra flag set, and finishes
     * it.
     */
    private void logout(Activity activity) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // The calling activity can check this extra to tell a logout from this screen apart from
        // other results.
        bundle.putBoolean("logout.from.account.fragment", true);
        intent.putExtras(bundle);
        activity.setResult(55688, intent);
        activity.finish();
    }

    private void setNormalStyleToEditText(EditText editText) {
        editText.setBackgroundResource(R.drawable.macaron_edittext_round);
    }

    private void setErrorStyleAndFocusOnEditText(EditText editText) {
        // The red background marks the field, and requestFocus moves the cursor there; on a
        // mismatch the confirm field is handled last and ends up with focus.
        editText.setBackgroundResource(R.drawable.macaron_edittext_round_red);
        editText.requestFocus();
    }

    private void showErrorMessage(int rid) {
        messageTextView.setTextColor(messageTextView.getResources().getColor(R.color.macaron_text_label_error));
        messageTextView.setText(rid);
    }

    private void showErrorMessage(String text) {
        messageTextView.setTextColor(messageTextView.getResources().getColor(R.color.macaron_text_label_error));
        messageTextView.setText(text);
    }

    /**
     * Restores the normal label colour and empties the message line.
     */
    private void showMessage(String text) {
        messageTextView.setTextColor(messageTextView.getResources().getColor(R.color.macaron_text_label));
        messageTextView.setText("");
    }

    /**
     * Resets the error styling when either password field is edited. otherEditText may be null, and
     * then only the first field is reset.
     */
    private class EditTextWatcher implements TextWatcher {

        private EditText editText;
        private EditText otherEditText;

        public EditTextWatcher(EditText editText, EditText otherEditText) {
            this.editText = editText;
            this.otherEditText = otherEditText;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            setNormalStyleToEditText(editText);
            if (otherEditText != null) {
                setNormalStyleToEditText(otherEditText);
            }
            // Clears any error text as soon as the user types in either field.
            showMessage("");
        }
    }
}
