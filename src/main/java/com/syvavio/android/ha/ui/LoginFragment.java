/*
 * Shows a sign-in form and runs either a username/password login or a Google login through the
 * shared default User, then reports the outcome to a weakly held Callback. A login click checks
 * both fields against a pattern, locks every button, stores the accepted values and starts the
 * login with loginListener. Any failure, whether from the local check or from the listener, goes
 * through mainHandler, which shows the error, clears the stored values and unlocks the buttons.
 * The view fields set in onCreateView are read without null checks by onStart, the handler and the
 * click listeners. onStart prefills the fields from a pending new username or from saved
 * preferences.
 */
package com.syvavio.android.ha.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavio.android.ha.ConfigLoader;
import com.syvavio.android.ha.R;
import com.syvavio.android.ha.UserPreferences;
import com.syvavio.android.ui.ElapsedTimeOnClickListener;
import com.syvavio.android.util.FontManager;
import com.syvavio.sat.user.GoogleLogin;
import com.syvavio.sat.user.LoginMethod;
import com.syvavio.sat.user.SatLogin;
import com.syvavio.sat.user.User;

import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginFragment extends Fragment {
    private static final Logger logger = LoggerFactory.getLogger(LoginFragment.class);

    /**
     * Both fields accept 4 to 32 letters, digits, underscores or hyphens and nothing else, because
     * matches() checks the whole input: "user_01" passes, "abc" is too short and "a.b.c.d" fails
     * on the dots.
     */
    private static final Pattern PATTERN_USERNAME = Pattern.compile("[a-zA-Z0-9_-]{4,32}");
    private static final Pattern PATTERN_PASSWORD = Pattern.compile("[a-zA-Z0-9_-]{4,32}");

    /**
     * Message codes for mainHandler; only MESSAGE_LOGIN_FAIL has its own branch there, and every
     * other code falls through to the unlocking step alone.
     */
    private static final int MESSAGE_LOGIN_SUCCESS = 1;
    private static final int MESSAGE_LOGIN_FAIL = -1;

    private EditText usernameEditText;
    private EditText passwordEditText;
    private TextView messageTextView;
    private Button loginButton;
    private Button forgetPasswordButton;
    private Button createAccountButton;
    private ImageButton googleLoginButton;

    /**
     * Username passed in through setNewUsername; onStart shows it once and then clears it, so
     * later starts fall back to the saved credentials.
     */
    private String newUsername;

    /**
     * Values accepted by the last successful validation; the failure branch of mainHandler sets
     * both back to null.
     */
    private String username;
    private String password;

    /**
     * Held weakly so the fragment does not keep the callback alive; every use goes through
     * getCallback and checks for null.
     */
    private WeakReference<Callback> callbackRef;

    /**
     * Disables the login button and makes every button unclickable before validating, so a second
     * tap cannot start another login; only mainHandler turns them back on. If validation fails, an
     * empty failure message is sent, and its null obj makes the handler show the generic
     * invalid-credentials text.
     */
    private OnClickListener loginButtonOnClickListener = new ElapsedTimeOnClickListener() {
        @Override
        public void onElapsedTimeClick(View v) {
            loginButton.setEnabled(false);

            hideKeyboard();

            lockButtons();

            boolean pass = validateUsernameAndPassword();
            if (pass) {
                // Shows the neutral sign-in status in label colour before the login starts.
                messageTextView.setTextColor(getResources().getColor(R.color.macaron_text_label));
                FontManager fontManager = FontManager.getInstance();
                messageTextView.setTypeface(fontManager.getTypefaceRobotoRegular());
                messageTextView.setText(R.string.sign_in);

                // Each login replaces the login method and listener on the shared default user, so
                // the button pressed last decides what login() runs.
                User user = User.getDefaultUser();
                LoginMethod loginMethod = new SatLogin(username, password);
                user.setLoginMethod(loginMethod);
                user.setOnLoginListener(loginListener);
                user.login();
            } else
                mainHandler.sendEmptyMessage(MESSAGE_LOGIN_FAIL);
        }
    };

    private OnClickListener forgetPasswordButtonOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Callback cb = getCallback();
            if (cb != null)
                cb.onForgetPasswordButtonClick();
        }
    };

    private OnClickListener createAccountButtonOnClickListener = new ElapsedTimeOnClickListener() {
        @Override
        public void onElapsedTimeClick(View v) {
            Callback cb = getCallback();
            if (cb != null)
                cb.onCreateAccountButtonClick();
        }
    };

    /**
     * Unlike the username login, this path does not validate, lock the buttons or show a status;
     * its result still arrives through loginListener.
     */
    private OnClickListener googleLoginButtonOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            User user = User.getDefaultUser();
            LoginMethod loginMethod = new GoogleLogin(getActivity());
            user.setLoginMethod(loginMethod);
            user.setOnLoginListener(loginListener);
            user.login();
        }
    };

    /**
     * Only a failure is routed through mainHandler, with the error text as the message obj, so the
     * view changes run on the handler's thread. The callback hears every result, success or not,
     * directly on the thread that called onLogin.
     */
    private User.OnLoginListener loginListener = new User.OnLoginListener() {
        @Override
        public void onLogin(boolean success, String errorMessage) {
            if (!success) {
                Message message = new Message();
                message.what = MESSAGE_LOGIN_FAIL;
                message.obj = errorMessage;
                mainHandler.sendMessage(message);
            }

            Callback cb = getCallback();
            if (cb != null)
                cb.onLogin(success);
        }
    };

    /**
     * Built with no Looper argument, so it runs messages on the looper of the thread that
     * constructed the fragment. Any message re-enables the login button and unlocks all buttons; a
     * failure also shows the error in error colour, using msg.obj when present and the generic
     * invalid-credentials string when obj is null, and drops the stored username and password.
     */
    private Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_LOGIN_FAIL:
                    messageTextView.setTextColor(
                            getResources().getColor(R.color.macaron_text_label_error));
                    FontManager fontManager = FontManager.getInstance();
                    messageTextView.setTypeface(fontManager.getTypefaceRobotoRegular());
                    if (msg.obj == null)
                        messageTextView.setText(R.string.invalid_username_or_password);
                    else
                        messageTextView.setText((String) msg.obj);
                    username = null;
                    password = null;
                    break;
                default:
                    break;
            }
            loginButton.setEnabled(true);
            unlockButtons();
        }
    };

    /**
     * Clears the status message as soon as either field's text changes, so an old error does not
     * stay next to new input.
     */
    private class EditTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            messageTextView.setText("");
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    public static interface Callback {
        public void onLogin(boolean success);

        public void onCreateAccountButtonClick();

        public void onForgetPasswordButtonClick();
    }

    /**
     * The callback is kept only in a field, not in the fragment arguments, so an instance made
     * through the empty constructor has none until setCallback is called.
     */
    public static LoginFragment newFragment(Callback cb) {
        LoginFragment fragment = new LoginFragment();
        fragment.setCallback(cb);
        return fragment;
    }

    public LoginFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is nothing to attach to, so no view is made and the view fields
        // stay null.
        if (container == null)
            return null;

        View rootView = inflater.inflate(R.layout.fragment_login, container, false);

        usernameEditText = (EditText) rootView.findViewById(R.id.usernameEditText);
        usernameEditText.addTextChangedListener(new EditTextWatcher());
        passwordEditText = (EditText) rootView.findViewById(R.id.passwordEditText);
        passwordEditText.addTextChangedListener(new EditTextWatcher());

        messageTextView = (TextView) rootView.findViewById(R.id.messageTextView);

        loginButton = (Button) rootView.findViewById(R.id.loginButton);
        loginButton.setOnClickListener(loginButtonOnClickListener);

        forgetPasswordButton = (Button) rootView.findViewById(R.id.forgetPassword);
        forgetPasswordButton.setOnClickListener(forgetPasswordButtonOnClickListener);

        createAccountButton = (Button) rootView.findViewById(R.id.createAccountButton);
        createAccountButton.setOnClickListener(createAccountButtonOnClickListener);

        googleLoginButton = (ImageButton) rootView.findViewById(R.id.googleLoginButton);
        googleLoginButton.setOnClickListener(googleLoginButtonOnClickListener);

        boolean googleLoginEnabled = false;

        // Google login stays off unless the config value parses as true; Boolean.parseBoolean
        // gives true only for "true" in any letter case, and a ConfigLoaderException is ignored,
        // which leaves the flag false.
        try {
            ConfigLoader configLoader = ConfigLoader.getInstance();
            googleLoginEnabled = Boolean.parseBoolean(
                    configLoader.get(ConfigLoader.KEY_GOOGLE).toString());
        } catch (ConfigLoader.ConfigLoaderException e) {
        }

        // Hides both the sign-in-with row and the Google button when Google login is off.
        if (!googleLoginEnabled) {
            LinearLayout signInWithLayout = (LinearLayout) rootView.findViewById(R.id.signInWithLayout);
            signInWithLayout.setVisibility(View.GONE);
            googleLoginButton.setVisibility(View.GONE);
        }

        unlockButtons();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // If there is a new username, use it.
        if (newUsername != null) {
            // Setting the password to null empties that field, so a new username is shown with a
            // blank password.
            showUsernameAndPassword(newUsername, null);
            newUsername = null;
        } else {
            // Otherwise, load the saved username/password.
            UserPreferences userPreferences = UserPreferences.getDefault();
            String username = (String) userPreferences.get(UserPreferences.Key.USERNAME);
            String password = (String) userPreferences.get(UserPreferences.Key.PASSWORD);
            // Saved values are shown only when both are present; a username without a password
            // leaves both fields as they are.
            if (username != null && password != null)
                showUsernameAndPassword(username, password);
        }
    }

    /**
     * Reads both fields, checks each against its pattern and logs which one failed; both checks
     * run even when the first fails. The username and password fields are updated only when both
     * pass, so a failure leaves the previous values in place.
     */
    private boolean validateUsernameAndPassword() {
        String tmpUsername = usernameEditText.getText().toString();
        String tmpPassword = passwordEditText.getText().toString();

        boolean pass = true;

        if (!PATTERN_USERNAME.matcher(tmpUsername).matches()) {
            logger.warn("Invalid username");
            pass = false;
        }

        if (!PATTERN_PASSWORD.matcher(tmpPassword).matches()) {
            logger.warn("Invalid password");
            pass = false;
        }

        if (pass) {
            this.username = tmpUsername;
            this.password = tmpPassword;
        }

        return pass;
    }

    private void showUsernameAndPassword(String username, String password) {
        usernameEditText.setText(username);
        passwordEditText.setText(password);
    }

    /**
     * Uses setClickable rather than setEnabled, so the buttons keep their enabled state while
     * ignoring taps; the login button is disabled separately by its click listener.
     */
    private void lockButtons() {
        loginButton.setClickable(false);
        forgetPasswordButton.setClickable(false);
        createAccountButton.setClickable(false);
        googleLoginButton.setClickable(false);
    }

    private void unlockButtons() {
        loginButton.setClickable(true);
        forgetPasswordButton.setClickable(true);
        createAccountButton.setClickable(true);
        googleLoginButton.setClickable(true);
    }

    /**
     * Hide the virtual keyboard.
     */
    private void hideKeyboard() {
        // Does nothing once the fragment is detached and getActivity returns null; the username
        // field's window token picks the window whose keyboard is hidden.
        Activity activity = getActivity();
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(usernameEditText.getWindowToken(), 0);
        }
    }

    /**
     * Takes effect at the next onStart, where it wins over the saved credentials.
     */
    public void setNewUsername(String username) {
        newUsername = username;
    }

    public void setCallback(Callback cb) {
        callbackRef = new WeakReference<Callback>(cb);
    }

    public Callback getCallback() {
        return callbackRef != null ? callbackRef.get() : null;
    }
}
