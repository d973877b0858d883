/*
 * Lets the user rename one camera picked from the shared device list by an index passed in the
 * launching intent. onCreate finds the device and fills the text box with its name. The apply
 * button runs setDeviceName, which shows a dialog for an empty name, a name over 32 bytes or a
 * name equal to the current one. Any other name starts ModifyDeviceNameWorker. The worker sends
 * the rename as an HTTP GET to the server address held in SVA200Activity, over https with user and
 * password or over http with a time-based md5 hash. On success it stores the new name on the
 * shared DeviceStructure and broadcasts a list refresh.
 */
package com.almevio.deviceList;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jaltavel.sva201.DialogManagement;
import com.jaltavel.sva201.SVA200Activity;
import com.jaltanix.vha.R;
import com.almevio.common.HttpQuery;
import com.almevio.common.OnOneOffClickListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ModifyDeviceName extends Activity {
	EditText editTextDeviceName;
	Button buttonApply;
	
	/**
	 * Entry of DeviceListStructure.deviceList being edited. It stays null when no extras arrive,
	 * and the worker then reports a connection failure without sending a request.
	 */
	DeviceStructure device = null;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_device_name);
		
		// get intent
		getDevice();
		
		editTextDeviceName = (EditText)findViewById(R.id.editTextDeviceName);
		// The box is filled only when a device was found, so a missing device leaves it empty.
		if (device != null)
			editTextDeviceName.setText(device.deviceName);
		
		buttonApply = (Button)findViewById(R.id.buttonApply);
		buttonApply.setText(getString(R.string.apply));
		buttonApply.setOnClickListener(applyOnClickListener);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
    }
	
	//////////////////////////////////////////////////////
	
	private void getDevice() {
		// get intent
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			int index = -1;
			// Bundle.getInt returns 0 for a missing key, so the -1 set above is always
			// overwritten. Only a caller that explicitly passes -1, as OptionSetting does when its
			// uid has no match, skips the lookup. The index is used directly on the shared list.
			index = extras.getInt("deviceIndex");
			if (index != -1)
				device = DeviceListStructure.deviceList.get(index);
		}
		else {
			device = null;
		}
	}
	
	//////////////////////////////////////////////////////
	
	// Button reaction
    private OnOneOffClickListener applyOnClickListener = new OnOneOffClickListener(1000) {
        public void onOneClick(View v) {
        	String newDeviceName = editTextDeviceName.getText().toString();
        	// setDeviceName only starts the request, and the rename's outcome is shown later by a
        	// dialog from the worker's onPostExecute.
        	if (setDeviceName(newDeviceName) == true)
        		finish();
        	// reset() is called on the listener after every click, whatever the validation result.
        	reset();
        }
    };
    
    private boolean setDeviceName(String newDeviceName) {
    	// Checks run in order: empty, too long, unchanged. Only a name that passes all three
    	// reaches the network worker, and each rejection shows one dialog titled with the
    	// camera-name string.
    	if ((newDeviceName == null) || (newDeviceName.isEmpty() == true)) {
        	DialogManagement dialog = new DialogManagement(this, getString(R.string.cameraName), getString(R.string.invalidDeviceName), getString(R.string.ok), null);
        	dialog.showDialog();
        }
        else {
        	// check name length
        	boolean correctLength = checkDeviceNameLength(newDeviceName);
        	if (correctLength == false) {
        		DialogManagement dialog = new DialogManagement(this, getString(R.string.cameraName), getString(R.string.deviceNameTooLong), getString(R.string.ok), null);
            	dialog.showDialog();
        	}
        	else {
        		// check name duplicate
        		boolean sameName = device != null && newDeviceName.equals(device.deviceName);
        		if (sameName == true) {
        			DialogManagement dialog = new DialogManagement(this, getString(R.string.cameraName), getString(R.string.nameDuplicate), getString(R.string.ok), null);
                	dialog.showDialog();
        		}
        		else {
        			// A new AsyncTask is created for each attempt because an AsyncTask instance
        			// can be executed only once.
        			ModifyDeviceNameWorker modifyDeviceNameWorker = new ModifyDeviceNameWorker(newDeviceName);
            		modifyDeviceNameWorker.execute();
        		}
        	}
        }
    	return false;
    }
    
    // length <= 32 bytes
    private boolean checkDeviceNameLength(String newDeviceName) {
    	int stringSize;
    	byte[] data;
    	
    	// getBytes() uses the platform default charset, UTF-8 on Android, so the limit counts
    	// bytes, not characters. "Garage" is 6 bytes and passes; 11 characters of 3 bytes each
    	// make 33 and fail.
    	data = newDeviceName.getBytes();
    	stringSize = data.length;
    	
    	if (stringSize <= 32)
    		return true;
    	else
    		return false;
    }
	
	//////////////////////////////////////////////////////
    
    class ModifyDeviceNameWorker extends AsyncTask<Void, Void, Void> {
    	
    	/**
    	 * Written in doInBackground and read in onPostExecute to choose between the failure and
    	 * the success dialog.
    	 */
    	boolean showConnectFail = false;
    	String urlHead;
    	String newDeviceName;
    	
    	ProgressDialog loadingDialog;
    	
    	public ModifyDeviceNameWorker(String newDeviceName) {
    		this.newDeviceName = newDeviceName;
    	}
    	
        protected void onPreExecute() {
        	// The dialog is non-cancelable, so Back cannot dismiss it. onPostExecute dismisses it
        	// on both failure and success.
        	loadingDialog = new ProgressDialog(ModifyDeviceName.this, R.style.Oem_dialog);
			loadingDialog.setTitle(getString(R.string.loading));
			loadingDialog.setMessage(getString(R.string.wait));
			loadingDialog.setIndeterminate(true);
			loadingDialog.setCancelable(false);
			loadingDialog.show();
        }

        protected Void doInBackground(Void... params) {
        	// The base URL is built on the worker thread from the shared server address, and
        	// setDeviceName adds the path and query to it.
        	urlHead = "http://" + SVA200Activity.satAddr;
        	setDeviceName();
            return null;
        }

        protected void onPostExecute(Void result) {
        	loadingDialog.dismiss();
        	if (showConnectFail == true)
        		connectFail();
        	else
        		new DialogManagement(ModifyDeviceName.this, getString(R.string.cameraName), getString(R.string.success), getString(R.string.ok), null).showDialog();
        }
        
        private void setDeviceName() {
        	// Without a device there is no uid or credentials to send, so the worker goes straight
        	// to the failure dialog.
        	if (device == null) {
        		showConnectFail = true;
        		return;
        	}
        	String uid = device.deviceUid;
    		String userName = SVA200Activity.userName;
    		
        	String result = null;
        	String url = null;
        	String ts;
        	String hash;
        	String key;
        	String pwd;

        	// encode the name so characters like '&' or spaces keep the query intact
        	String encodedName;
        	try {
        		// For example, "Front Door&1" becomes "Front+Door%261", so the '&' is not read as
        		// the start of a new parameter. Java always supports UTF-8, so the catch branch
        		// simply keeps the raw name.
        		encodedName = URLEncoder.encode(newDeviceName, "UTF-8");
        	} catch (UnsupportedEncodingException e) {
        		encodedName = newDeviceName;
        	}

    		if (SVA200Activity.httpsEnable == true) {
    			url = urlHead.replace("http", "https");
            	url += "/backstage_device.php?command=modify_device&uid=" + uid + "&name=" + encodedName + "&user=" + SVA200Activity.getUserName() + "&pwd=" + SVA200Activity.getPassword();
    		}
    		else {
    			// The key is the current Unix time in whole seconds. The hash is md5 over user
    			// name, key and password joined in that order; with user "u", key "1000" and
    			// password "p", md5 is taken over "u1000p".
    			Long tsLong = System.currentTimeMillis()/1000;
                ts = tsLong.toString();
        		key = ts;
        		pwd = SVA200Activity.pwd;
        		
                String data = SVA200Activity.userName + key + pwd;
                hash = SVA200Activity.md5(data);
                
                url = urlHead + "/backstage_device.php?command=modify_device&uid=" + uid + "&name=" + encodedName + "&user=" + userName + "&key=" + key + "&hash=" + hash;
    		}
        	
        	// send HTTP Request
            result = HttpQuery.httpGet(url, device.defaultId, device.defaultPw);
            // A null reply from HttpQuery.httpGet counts as a connection failure and leaves the
            // stored name unchanged. Any non-null reply is taken as success without its content
            // being checked.
            if (result == null)
            	showConnectFail = true;
            else {
            	// set device.deviceName
            	device.deviceName = newDeviceName;
            	// update device list
            	updateDeviceList();
            }
        }
        
        private void connectFail() {
        	new DialogManagement(ModifyDeviceName.this, getString(R.string.cameraName), getString(R.string.connectFail), getString(R.string.ok), null).showDialog();
        }
        
        /**
         * The shared entry is renamed before this broadcast, so anything refreshing on this action
         * reads the new name. The intent carries no extras.
         */
        private void updateDeviceList() {
        	Intent intent = new Intent();
            intent.setAction("com.syvavio.deviceList.updateDeviceReceiver.BROADCAST_ACTION");
            sendBroadcast(intent);  // notify the device list to refresh
        }
    }
	
}
