/*
 * Runs a loop on the IntentService worker thread that keeps broadcasting two heartbeat intents,
 * pausing between rounds.
 */
package com.jaltavel.sva201;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

/**
 * Sends heartbeat broadcasts once a minute, indefinitely.
 */
public class NotifyIntentService extends IntentService {
    public static final String TAG = "NotifyIntentService";
    
    public NotifyIntentService() {
        super("NotifyIntentService");
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i(TAG, "onHandleIntent...");
		

        // The loop never exits, so onHandleIntent never returns. The worker thread stays busy, and
        // later intents to this service wait in its queue.
        while (true) {
        	Log.i(TAG, "Heartbeat sent...");
        	try {
        		getApplicationContext().sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
        		getApplicationContext().sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));
        		SystemClock.sleep(1 * 60 * 1000);	
        	} catch (Exception e) {
        		Log.i(TAG, e.getMessage());
        	}
        }
	}
}
