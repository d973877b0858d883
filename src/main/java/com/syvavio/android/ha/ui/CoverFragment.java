/*
 * Runs an automatic sign-in when the fragment starts, using the username and password saved in
 * user preferences, and reports the outcome to a Callback. The login method is Google or SAT
 * according to the stored login type; either way it is set on the shared default User together
 * with a listener that logs out on failure before passing the result on.
 */
package com.syvavio.android.ha.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvavio.android.ha.R;
import com.syvavio.android.ha.UserPreferences;
import com.syvavio.sat.user.GoogleLogin;
import com.syvavio.sat.user.LoginMethod;
import com.syvavio.sat.user.SatLogin;
import com.syvavio.sat.user.User;

import java.lang.ref.WeakReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoverFragment extends Fragment {

    private static final Logger logger = LoggerFactory.getLogger(CoverFragment.class);
    /**
     * Held weakly so the fragment does not keep its callback alive; getCallback() yields null once
     * it is collected or if none was set.
     */
    private WeakReference<Callback> callbackRef;

    public static CoverFragment newFragment(Callback cb) {
    	CoverFragment fragment = new CoverFragment();
    	fragment.setCallback(cb);
    	return fragment;
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Without a container to attach to, no view is inflated.
        return container == null ? null : 
        	inflater.inflate(R.layout.fragment_cover, container, false);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        UserPreferences userPreferences = UserPreferences.getDefault();
        String username = (String) userPreferences.get(UserPreferences.Key.USERNAME);
        String password = (String) userPreferences.get(UserPreferences.Key.PASSWORD);
        
        // Both stored values must be present even for Google login, which does not use them;
        // otherwise no login starts and the callback is never called.
        if (username != null && password != null) {
        	User user = User.getDefaultUser();
        	LoginMethod loginMethod;
        	if (isGoogleLogin()) {
        		loginMethod = new GoogleLogin(getActivity());
        	} else {
        	    loginMethod = new SatLogin(username, password);
        	}
        	user.setLoginMethod(loginMethod);
            user.setOnLoginListener(onLoginListener);
            user.login();
        } else {
        	logger.warn("Username and password cannot be null.");
        }
    }
    
    private boolean isGoogleLogin() {
    	UserPreferences prefs = UserPreferences.getDefault();
    	return ((String) prefs.get(UserPreferences.Key.LOGIN_TYPE)).equals(UserPreferences.LOGIN_TYPE_GOOGLE);
    }
    
    private User.OnLoginListener onLoginListener = new User.OnLoginListener() {
    	@Override
    	public void onLogin(boolean success, String errorMessage) {
            // On failure the default User is logged out first; the callback then gets the same
            // success value in both cases.
            if (!success) {
            	User user = User.getDefaultUser();
            	user.logout();
            }
            
            Callback callback = getCallback();
            if (callback != null) {
            	callback.onLogin(success);
            }
    	}
    };
    
    public void setCallback(Callback cb) {
    	callbackRef = new WeakReference<Callback>(cb);
    }
    
    public Callback getCallback() {
    	return callbackRef != null ? callbackRef.get() : null;
    }
    
    public interface Callback {
    	public void onLogin(boolean success);
    }
}
