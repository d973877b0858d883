/*
 * Returns the user to the app's start screen. The constructor starts ReleaseResource only when
 * DeviceList.p2pManager exists. That task shows a non-cancelable dialog, asks the P2P manager to
 * stop, polls until it has stopped or the time runs out, and clears the static reference. Then, on
 * the UI thread, it dismisses the dialog and calls logout. When no manager exists, the constructor
 * does nothing, and logout runs only if the caller invokes it.
 */
package com.almevio.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;

import com.jaltavel.sva201.SVA200Activity;
import com.jaltanix.vha.R;
import com.almevio.deviceList.DeviceList;

public class Logout2root {

	Activity activity;
	
	public Logout2root(Activity activity) {
		LogManager.addLog("Logout2root, start");
		
		this.activity = activity;
		
		if (DeviceList.p2pManager != null) {
			ReleaseResource task = new ReleaseResource(activity);
			task.execute();
		}
	}
	
	class ReleaseResource extends AsyncTask<Void, Void, Void> {
		
		Activity activity;
		
		ProgressDialog loginDialog;
		
		public ReleaseResource(Activity activity) {
			this.activity = activity;
		}
					
		@Override
		protected void onPreExecute() {
			loginDialog = new ProgressDialog(activity, R.style.Oem_dialog);

			loginDialog.setTitle(activity.getString(com.syvavio.android.ha.R.string.logout));
			loginDialog.setMessage(activity.getString(R.string.wait));
			loginDialog.setIndeterminate(true);
			loginDialog.setCancelable(false);
			loginDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			
			DeviceList.p2pManager.stopThread();
			int count = 0;
			// wait for the P2P thread to stop, giving up after about ten seconds
    		while (DeviceList.p2pManager.getStopped() != true) {
    			try {
    				Thread.sleep(1000);
    				
    				// The break comes after the eleventh one-second sleep, once count has reached
    				// 10.
    				if (count < 10)
    					count++;
    				else
    					break;
    				
    			} catch (InterruptedException e) {
    				e.printStackTrace();
    			}
    		}
    		// The reference is cleared even if the manager never reported stopped, so later code
    		// sees no manager.
    		DeviceList.p2pManager = null;
				
			return null;
		}

		@Override
		protected void onPostExecute(final Void unused) {
			loginDialog.dismiss();
			
			logout();
		}

	}
	
	public void logout() {
		Intent intent = new Intent(activity, SVA200Activity.class);
		// If SVA200Activity is already in the back stack, the activities above it are finished
		// rather than a new one being stacked.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		// Passing false marks this start as a return from logout, not an initial launch.
		intent.putExtra("isInitial", false);
		
		activity.startActivity(intent);
	}
}
