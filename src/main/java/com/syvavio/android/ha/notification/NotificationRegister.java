/*
 * Registers the app for push notifications in two stages, both off the calling thread: get a GCM
 * registration ID, kept in application preferences, then report it with this device's ANDROID_ID
 * to the event server through SatWebClient, recording success as a flag in user preferences.
 * register() skips the GCM stage when an ID is already stored, and skips the server stage while
 * the flag says registered. unregister() only contacts the server and clears that flag.
 */
package com.syvavio.android.ha.notification;

import android.content.Context;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.syvavio.android.ha.ApplicationPreferences;
import com.syvavio.android.ha.UserPreferences;
import com.syvavio.sat.SatWebClient;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationRegister {
	private static final Logger logger = LoggerFactory.getLogger(NotificationRegister.class);

    /**
     * GCM sender ID (the project number from the API Console).
     */
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    
    private Context context;
    /**
     * Read once at construction; the same value identifies the device to both
     * registerEventNotification and unregisterEventNotification.
     */
    private String deviceId;
    
    public NotificationRegister(Context context) {
    	this.context = context;
        deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
    
    /**
     * Register to GCM and server if does not registered. 
     */
    public void register() {
    	// Runs on a new thread because the GCM and server calls below are blocking network
    	// requests; register() returns at once and reports nothing back to its caller.
    	new Thread(new Runnable() {
			@Override
			public void run() {
				// Check device for Play Services APK. If check succeeds, proceed with
		        //  GCM registration.
		        if (checkPlayServices()) {
		        	String regid = getRegistrationId();
		            // An empty string is getRegistrationId's marker for no stored ID, so a first
		            // run goes through GCM and later runs go straight to the server stage.
		            if (regid.isEmpty()) {
		                registerToGcm();
		            } else {
		            	registerToBackend();
		            }
		        } else {
		        	logger.warn("No valid Google Play Services APK found.");
		        }
			}
    	}).start();
    }
    
    public void unregister() {
    	new Thread(new Runnable() {
			@Override
			public void run() {
				unregisterToBackend();
			}
    	}).start();
    }
    
    /**
     * Check the device to make sure it has the Google Play Services APK. 
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * @return Registry ID or empty string if not registered.
     */
    private String getRegistrationId()
    {
    	ApplicationPreferences appPreferences = ApplicationPreferences.getDefault();
    	String registrationId = (String) appPreferences.get(ApplicationPreferences.Key.REGISTRATION_ID);

    	// Turning null into "" lets callers test with isEmpty() alone.
    	if (registrationId == null) {
        	logger.info("Registration not found.");
    		registrationId = "";
    	}
    	return registrationId;
    }
    
    /**
     * Registers the application with GCM servers, stores the registration ID
     * and registers it to the backend.
     */
    private void registerToGcm() {
    	try {
        	GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        	String regid = gcm.register(SENDER_ID);

            // The ID is stored before the server call, so if that call fails the next register()
            // reuses it instead of asking GCM again.
            storeRegistrationId(regid);

            registerToBackend();
        } catch (IOException ex) {
            logger.warn("GCM registration failed.", ex);
        }
    }

    /**
     * Stores the registration ID in the application preferences.
     */
    private void storeRegistrationId(String regid) {
    	ApplicationPreferences appPreferences = ApplicationPreferences.getDefault();
    	appPreferences.put(ApplicationPreferences.Key.REGISTRATION_ID, regid);
    }
    
    private void registerToBackend()
    {
    	UserPreferences userPreferences = UserPreferences.getDefault();
    	boolean isRegistered = (Boolean) userPreferences.get(UserPreferences.Key.IS_EVENT_SERVER_REGISTERED);
    	// The flag is set only when the server reports success, so a failed attempt is tried again
    	// on the next register().
    	if (!isRegistered) {
	    	SatWebClient satWebClient = SatWebClient.getInstance();
	    	boolean success = satWebClient.registerEventNotification(deviceId, getRegistrationId());
	    	if (success) {
	    		userPreferences.put(UserPreferences.Key.IS_EVENT_SERVER_REGISTERED, true);
	    	}
    	}
    }
    
    private void unregisterToBackend()
    {
    	SatWebClient satWebClient = SatWebClient.getInstance();
    	// The flag is cleared only on success; after a failed unregister the flag still reads
    	// registered, so a later register() skips the server.
    	boolean success = satWebClient.unregisterEventNotification(deviceId);
    	if (success) {
        	UserPreferences userPreferences = UserPreferences.getDefault();
    		userPreferences.put(UserPreferences.Key.IS_EVENT_SERVER_REGISTERED, false);
    	}
    }
}
