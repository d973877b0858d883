/*
 * Collects a username, password, its confirmation and an email, checks them against fixed
 * patterns, and creates the account on the SAT server from a background thread. The apply button
 * is disabled on click and validation runs at once; each outcome, progress and errors alike, is
 * posted as a message code to mainHandler, which styles the offending field, shows the text and
 * re-enables the button. Text watchers clear the error styling as soon as the user edits a field,
 * and success is also reported to a weakly held Callback.
 */
package com.syvavio.android.ha.ui;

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
import com.syvavio.android.ui.ElapsedTimeOnClickListener;
import com.syvavio.sat.SatWebClient;

import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateAccountFragment extends Fragment {

	private static final Logger logger = LoggerFactory.getLogger(CreateAccountFragment.class);
	/**
	 * Doubles as "no error yet" in validateInputs; mainHandler has no case for it, so sending it
	 * only re-enables the apply button.
	 */
	private static final int MSG_SUCCESS = 0;
	/**
	 * Sent when the server request starts; it is the one code that leaves the apply button
	 * disabled.
	 */
	private static final int MSG_CREATING_ACCOUNT = 0x1001;
	private static final int MSG_CREATE_ACCOUNT_FAIL = 0xF001;
	private static final int MSG_CREATE_ACCOUNT_FAIL_IN_USE = 0xF002;
	private static final int MSG_CREATE_ACCOUNT_EMAIL_IN_USE = 0xF003;
	private static final int MSG_INVALID_USERNAME = 0xF101;
	private static final int MSG_INVALID_PASSWORD = 0xF102;
	private static final int MSG_UNMATCH_PASSWORD = 0xF103;
	private static final int MSG_INVALID_EMAIL = 0xF104;
	/**
	 * Username and password both take 4 to 32 letters, digits, underscores or hyphens: "ab" fails
	 * on length, "user_1" passes, "user 1" fails on the space.
	 */
	private static final Pattern PATTERN_USERNAME = Pattern.compile("[a-zA-Z0-9_-]{4,32}");
	private static final Pattern PATTERN_PASSWORD = Pattern.compile("[a-zA-Z0-9_-]{4,32}");
	private static final Pattern PATTERN_EMAIL = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
	private EditText usernameEditText;
	private EditText passwordEditText;
	private EditText confirmPasswordEditText;
	private EditText emailEditText;
	private TextView messageTextView;
	private Button applyButton;
    private WeakReference<Callback> callbackRef;
	/**
	 * Set only by a successful validateInputs and read by the background thread in createAccount;
	 * null after a failed validation.
	 */
	private String username;
	private String password;
	private String email;
	
    public static CreateAccountFragment newFragment(Callback cb) {
    	CreateAccountFragment fragment = new CreateAccountFragment();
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
    	View rootView = container == null ? null : 
        	inflater.inflate(R.layout.fragment_create_account, container, false);
        
        if (rootView != null) {
	        usernameEditText = (EditText) rootView.findViewById(R.id.usernameEditText);
	        usernameEditText.addTextChangedListener(new EditTextWatcher(usernameEditText));
	        
	        passwordEditText = (EditText) rootView.findViewById(R.id.passwordEditText);
	        confirmPasswordEditText = (EditText) rootView.findViewById(R.id.confirmPasswordEditText);
	        // Each password field's watcher also resets the other, because a mismatch marks both.
	        passwordEditText.addTextChangedListener(new EditTextWatcher(passwordEditText, confirmPasswordEditText));
	        confirmPasswordEditText.addTextChangedListener(new EditTextWatcher(confirmPasswordEditText, passwordEditText));
	        
	        emailEditText = (EditText) rootView.findViewById(R.id.emailEditText);
	        emailEditText.addTextChangedListener(new EditTextWatcher(emailEditText));
	        
	        messageTextView = (TextView) rootView.findViewById(R.id.messageTextView);
	        
	        applyButton = (Button) rootView.findViewById(R.id.applyButton);
        	applyButton.setOnClickListener(applyButtonOnClickListener);
        }

        return rootView;
    }

    /**
     * Every check runs and logs, but only the first failure in the order username, password,
     * match, email is reported: username "ab" with mismatched passwords logs both warnings and
     * sends MSG_INVALID_USERNAME.
     */
    private boolean validateInputs() {
    	int what = MSG_SUCCESS;

    	String tmpUsername = usernameEditText.getText().toString();
    	String tmpPassword = passwordEditText.getText().toString();
    	String tmpConfirmPassword = confirmPasswordEditText.getText().toString();
    	String tmpEmail = emailEditText.getText().toString();
    	
    	if (!PATTERN_USERNAME.matcher(tmpUsername).matches()) {
    		logger.warn("Invalid username");
    		if (what == MSG_SUCCESS) {
    			what = MSG_INVALID_USERNAME;
    		}
    	}
    	
    	if (!PATTERN_PASSWORD.matcher(tmpPassword).matches()) {
    		logger.warn("Invalid password");
    		if (what == MSG_SUCCESS) {
    			what = MSG_INVALID_PASSWORD;
    		}
    	}
    	
    	if (!tmpPassword.equals(tmpConfirmPassword)) {
    		logger.warn("Unmatch password");
    		if (what == MSG_SUCCESS) {
    			what = MSG_UNMATCH_PASSWORD;
    		}
    	}
    	
    	if (!PATTERN_EMAIL.matcher(tmpEmail).matches()) {
    		logger.warn("Invalid email");
    		if (what == MSG_SUCCESS) {
    			what = MSG_INVALID_EMAIL;
    		}
    	}
    	
    	boolean valid;
    	// On failure the stored values are cleared and the error code posted, so the click
    	// listener does not start creation and mainHandler re-enables the button.
    	if (what == MSG_SUCCESS) {
    		username = tmpUsername;
    		password = tmpPassword;
    		email = tmpEmail;
    		valid = true;
    	} else {
    		username = null;
    		password = null;
    		email = null;
    		mainHandler.sendEmptyMessage(what);
    		valid = false;
    	}
    	
    	return valid;
    }
    
    private void createAccount() {
		logger.info("Create account {}", username);
		mainHandler.sendEmptyMessage(MSG_CREATING_ACCOUNT);
		new Thread(new Runnable() {
			@Override
			public void run() {
				SatWebClient satWebClient = SatWebClient.getInstance();
				// A null error message means success; the two exact server strings below select
				// the field-specific errors, and any other text becomes the generic failure.
				String errorMessage = satWebClient.createAccount(username, password, email);
				
				int what = MSG_SUCCESS;
				if (errorMessage == null) {
					// The callback runs on this background thread, not on the thread that owns
					// mainHandler.
					Callback cb = getCallback();
					if (cb != null) {
						cb.onCreateAccountSuccess(username);
					}
				} else if (errorMessage.equals("Name already in use.")) {
					what = MSG_CREATE_ACCOUNT_FAIL_IN_USE;
				} else if (errorMessage.equals("E-mail is already in use.")) {
					what = MSG_CREATE_ACCOUNT_EMAIL_IN_USE;
				} else {
					what = MSG_CREATE_ACCOUNT_FAIL;
				}
				// Sent in every branch, success included as MSG_SUCCESS, so the apply button is
				// re-enabled once the request returns.
				mainHandler.sendEmptyMessage(what);
			}
		}).start();
    }

    private View.OnClickListener applyButtonOnClickListener = new ElapsedTimeOnClickListener() {
        public void onElapsedTimeClick(View v) {
        	// Disabled before validation so a second click cannot start another request while one
        	// is pending; mainHandler re-enables it.
        	applyButton.setEnabled(false);
        	boolean pass = validateInputs();
        	if (pass) {
        		createAccount();
        	}
        }
    };
    
    private void setNormalStyleToEditText(EditText editText) {
    	editText.setBackgroundResource(R.drawable.macaron_edittext_round);
    }
    
    private void setErrorStyleAndFocusOnEditText(EditText editText) {
    	editText.setBackgroundResource(R.drawable.macaron_edittext_round_red);
    	editText.requestFocus();
    }
    
    private void showErrorMessage(int resId) {
        messageTextView.setTextColor(messageTextView.getResources().getColor(R.color.macaron_text_label_error));
        messageTextView.setText(resId);
    }
    
    private void showErrorMessage(String text) {
        messageTextView.setTextColor(messageTextView.getResources().getColor(R.color.macaron_text_label_error));
        messageTextView.setText(text);
    }
    
    private void showMessage(int resId) {
        messageTextView.setTextColor(messageTextView.getResources().getColor(R.color.macaron_text_label));
        messageTextView.setText(resId);
    }

    private void showMessage(String text) {
        messageTextView.setTextColor(messageTextView.getResources().getColor(R.color.macaron_text_label));
        messageTextView.setText("");
    }
    
    private class EditTextWatcher implements TextWatcher {
    	private EditText editText;
    	private EditText otherEditText;
    	public EditTextWatcher(EditText editText) {
    		this.editText = editText;
    		this.otherEditText = null;
    	}
    	
    	public EditTextWatcher(EditText editText, EditText otherEditText) {
    		this.editText = editText;
    		this.otherEditText = otherEditText;
    	}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Any edit clears the error look on this field and, for the password pair, on its
			// partner, and empties the message line.
			setNormalStyleToEditText(editText);
			if (otherEditText != null) {
				setNormalStyleToEditText(otherEditText);
			}
			showMessage("");
		}
    }

    public void setCallback(Callback cb) {
    	callbackRef = new WeakReference<Callback>(cb);
    }
    
    public Callback getCallback() {
    	return callbackRef != null ? callbackRef.get() : null;
    }
    
    public interface Callback {
    	void onCreateAccountSuccess(String username);
    }
    
	/**
	 * Bound to the Looper of the thread that constructs the fragment, so view updates posted from
	 * createAccount's background thread run there instead.
	 */
	private Handler mainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CREATING_ACCOUNT:
				showMessage(R.string.registering);
				break;
			case MSG_CREATE_ACCOUNT_FAIL_IN_USE:
				setErrorStyleAndFocusOnEditText(usernameEditText);
				showErrorMessage(R.string.account_in_use);
				break;
			case MSG_CREATE_ACCOUNT_EMAIL_IN_USE:
				setErrorStyleAndFocusOnEditText(emailEditText);
				showErrorMessage(R.string.email_in_use);
				break;
			case MSG_INVALID_USERNAME:
				setErrorStyleAndFocusOnEditText(usernameEditText);
				showErrorMessage(R.string.invalid_username);
				break;
			case MSG_INVALID_PASSWORD:
				setErrorStyleAndFocusOnEditText(passwordEditText);
				showErrorMessage(R.string.invalid_password);
				break;
			case MSG_UNMATCH_PASSWORD:
				setErrorStyleAndFocusOnEditText(passwordEditText);
				// Both password fields are marked; focus ends on the confirmation field because it
				// is requested last.
				setErrorStyleAndFocusOnEditText(confirmPasswordEditText);
				showErrorMessage(R.string.unmatch_password);
				break;
			case MSG_INVALID_EMAIL:
				setErrorStyleAndFocusOnEditText(emailEditText);
				showErrorMessage(R.string.invalid_email);
				break;
			case MSG_CREATE_ACCOUNT_FAIL:
				showErrorMessage("Error");
				break;
			}
			
			// Every code except the progress one ends the current attempt, so the button becomes
			// usable again.
			if (msg.what != MSG_CREATING_ACCOUNT) {
				applyButton.setEnabled(true);
			}
		}
	};
}
