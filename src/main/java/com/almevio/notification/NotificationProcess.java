/*
 * Routes a tapped push notification to the right screen, using the device name, device UID, openid
 * and command read from the launching intent's extras. If SVA200Activity.loginType is still null,
 * the extras go to SVA200Activity to log in first. Otherwise the command picks the path: device
 * events go to gatewayEvent or deviceEvent, a firmware notice opens Setting, and a system message
 * is shown in a dialog. Every path ends in finish(), at once or when the dialog's OK is pressed,
 * and other command values start nothing.
 */
package com.almevio.notification;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.jaltavel.sva201.SVA200Activity;
import com.jaltanix.vha.R;
import com.almevio.common.LogManager;
import com.almevio.deviceList.DeviceList;
import com.almevio.deviceList.DeviceListStructure;
import com.almevio.openId.GoogleOpenId;
import com.almevio.setting.InfoSystem;
import com.almevio.setting.Setting;

public class NotificationProcess extends Activity {

	private String deviceName;								//device name
	private String deviceUid;								//device UID
	/**
	 * In deviceEvent this is compared with GoogleOpenId.email when the login type is GOOGLE_LOGIN.
	 */
	private String openid;									//from which id notification sent
	private String cmd;										//command type
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		Bundle extras = getIntent().getExtras();
		deviceName = extras.getString("deviceName");
		deviceUid = extras.getString("deviceUid");
		openid = extras.getString("openid");
        cmd = extras.getString("cmd");
        
        // A null loginType is the only test for "not logged in". The whole bundle is forwarded,
        // openid and msg included, with isNotification set so SVA200Activity can tell it came from
        // a notification.
        if(SVA200Activity.loginType == null){
        	//if app not opened, go to SVA200Activity to login first
        	Intent intent = new Intent(NotificationProcess.this, SVA200Activity.class);
			extras.putBoolean("isNotification", true);
			extras.putString("deviceName", deviceName);
			extras.putString("deviceUid", deviceUid);	
	        extras.putString("cmd", cmd);
	        
	        intent.putExtras(extras);
	        // If SVA200Activity is already in the task, the activities above it are cleared and it
	        // is brought forward instead of stacked again.
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			// Finishing keeps this routing screen out of the back stack.
			finish();
		}
        else 
	        if(cmd.equals("DVEV") || cmd.equals("DOOR")){
				//if device event happened
				if(isGatewayUid(deviceUid)){
					gatewayEvent();
				}
				else{
					deviceEvent(extras);
				}
			}
			else 
				if(cmd.equals("INUP")){
					//if firmware update
					InfoSystem.resetInfoSystemTime();
					// Firmware notices reset the InfoSystem time before the settings screen is
					// opened.
					firmwareUpdate();
				}
				else 
					if(cmd.equals("SMSG")){
						//system message
						AlertDialog.Builder sysMsgDialog = new AlertDialog.Builder(NotificationProcess.this);
						sysMsgDialog.setTitle(getString(R.string.notice));
						sysMsgDialog.setMessage(extras.getString("msg"));
						// Not cancelable, so only OK can close the dialog, and OK also finishes
						// the activity.
						sysMsgDialog.setCancelable(false);
						sysMsgDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
						AlertDialog alert = sysMsgDialog.create();
						alert.show();
					}
	}
	
	/**
	 * Tests only the text before the first '-': "ABCGC-01" gives "ABCGC", which ends in "GC", so
	 * it returns true. A UID with no '-' is tested as a whole.
	 */
	private boolean isGatewayUid(String uid){
		String[] tmp = uid.split("-");
		return tmp[0].endsWith("GC");
	}
	
	private void gatewayEvent(){
		// Opens SVA200Activity with no extras or flags, so the event's details are not passed on.
		Intent intent = new Intent(NotificationProcess.this, SVA200Activity.class);
		startActivity(intent);
		finish();
	}
	
	/**
	 * The checks run in a fixed order: account mismatch, then device missing from the list, then
	 * device offline. Only an online device that is found reaches DeviceList.
	 */
	private void deviceEvent(Bundle extras){
		
		int index = getDeviceIndex();
		
		//if google login and current email not the same with message's openid, alert dialog
		if(SVA200Activity.loginType.equals("GOOGLE_LOGIN") && GoogleOpenId.email != null && !GoogleOpenId.email.equals(openid)){
			AlertDialog.Builder gmailNotMatch = new AlertDialog.Builder(NotificationProcess.this, R.style.Oem_dialog);
			gmailNotMatch.setTitle(getString(R.string.notice));
			gmailNotMatch.setMessage(getString(R.string.accountNotMatch));
			gmailNotMatch.setCancelable(false);
			gmailNotMatch.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			AlertDialog alert = gmailNotMatch.create();
			alert.show();
		}
		else{
			if(index == -1){
				AlertDialog.Builder deviceIndexNot = new AlertDialog.Builder(NotificationProcess.this);
				deviceIndexNot.setTitle(getString(R.string.notice));
				deviceIndexNot.setMessage(getString(R.string.deviceNotMatch));
				deviceIndexNot.setCancelable(false);
				deviceIndexNot.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				AlertDialog alert = deviceIndexNot.create();
				alert.show();
			}
			else{
				// Only deviceOnline == 1 counts as online. Any other value shows the offline
				// dialog.
				if(DeviceListStructure.deviceList.get(index).deviceOnline == 1){
					Intent intent = new Intent(NotificationProcess.this, DeviceList.class);
					// Same keys and flag as the not-logged-in path, so DeviceList gets the same
					// bundle shape.
					extras.putBoolean("isNotification", true);
					extras.putString("deviceName", deviceName);
					extras.putString("deviceUid", deviceUid);	
			        extras.putString("cmd", cmd);
			        
			        intent.putExtras(extras);
					startActivity(intent);				
					finish();
				}
				else{
					AlertDialog.Builder devOffline = new AlertDialog.Builder(NotificationProcess.this, R.style.Oem_dialog);
					devOffline.setTitle(getString(R.string.message));
					devOffline.setMessage(getString(R.string.deviceOffline));
					devOffline.setCancelable(false);
					devOffline.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
					AlertDialog alert = devOffline.create();
					alert.show();
				}
			}
		}	
	}
	
	//get the device index which device UID is the same with the notification device UID
	private int getDeviceIndex(){
		int index = -1;
		for(int i = 0; i < DeviceListStructure.deviceList.size(); i++){
			if(DeviceListStructure.deviceList.get(i).deviceUid.equals(deviceUid)){
				LogManager.addLog("NotificationProcess, get notification device");
				index = i;
				break;
			}
		}
		return index;
	}
	
	private void firmwareUpdate(){
		Intent intent = new Intent(NotificationProcess.this, Setting.class);
		// A fresh bundle holding only cmd "FWUP" is sent, so the notification's own extras are not
		// forwarded.
		Bundle extras = new Bundle();
		extras.putString("cmd", "FWUP");
		intent.putExtras(extras);
		startActivity(intent);
		finish();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
