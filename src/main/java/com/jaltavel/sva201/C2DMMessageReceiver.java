package com.jaltavel.sva201;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.jaltanix.vha.R;
import com.almevio.common.LogManager;
import com.almevio.notification.NotificationProcess;
import com.almevio.setting.InfoSystem;
import com.almevio.versionManagement.VersionFunction;

import java.util.TreeMap;

/**
 * Turns C2DM RECEIVE broadcasts that carry a "cmd" extra into user notifications.
 */
public class C2DMMessageReceiver extends BroadcastReceiver {

	/**
	 * Four-letter codes sent in the "cmd" extra.
	 */
	public static final String simpleMessage = "SMSG";
	public static final String infoSystemUpdate = "INUP";
	public static final String deviceEvent = "DVEV";
	public static final String doorPhoneEvent = "DOOR";
	public static final String fwUpdate = "FWUP";
	public static final String fwError = "FWER";
	public static final String fwFinish = "FWFN";
	
	/**
	 * Device MAC to notification id, handed out in first-seen order 0, 1, 2...; static, as each
	 * broadcast gets a new receiver.
	 */
	static TreeMap<String, Integer> notificationIds = new TreeMap<String, Integer>();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.w("C2DM", "Message Receiver called");
		if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
			Log.w("C2DM", "Received message");
			String cmd = intent.getStringExtra("cmd");
			// Messages without "cmd" are dropped; below, cmd is therefore never null.
			if(cmd != null) {
				String device_name = intent.getStringExtra("devicename");
				String device_uid = intent.getStringExtra("deviceuid");
				String deviceMac = intent.getStringExtra("devicemac");
				String user = intent.getStringExtra("user");
				String openid = intent.getStringExtra("openid");
				String msg = intent.getStringExtra("msg"); 
				
				LogManager.addLog("C2DMMessageReceiver, name: " + device_name);
				LogManager.addLog("C2DMMessageReceiver, uid: " + device_uid);
				LogManager.addLog("C2DMMessageReceiver, user: " + user);
				LogManager.addLog("C2DMMessageReceiver, openid: " + openid);
				LogManager.addLog("C2DMMessageReceiver, cmd: " + cmd);
				LogManager.addLog("C2DMMessageReceiver, msg: " + msg);
				
				NotificationInfo notificationInfo = new NotificationInfo(device_name, device_uid, deviceMac, user, openid, cmd, msg);
				createNotification(context, notificationInfo);
			}
		}
	}

	public void createNotification(Context context, NotificationInfo notificationInfo) {
		// The same MAC always gets the same id, so its notifications share one id.
		int id = getNotificationId(notificationInfo.deviceMac);
		String msg = notificationInfo.msg;
		Intent notificationIntent = new Intent();

		if(notificationInfo.cmd.equals(deviceEvent) || notificationInfo.cmd.equals(doorPhoneEvent) || notificationInfo.cmd.equals(infoSystemUpdate)
				|| notificationInfo.cmd.equals(simpleMessage)) {
			notificationIntent = new Intent(context, NotificationProcess.class);
			Bundle bundle = new Bundle();
			if(notificationInfo.cmd.equals(infoSystemUpdate)) {
				// The server text is replaced by a local firmware message.
				msg = context.getString(R.string.newFirmware);
			}
			else if(notificationInfo.cmd.equals(simpleMessage)) {
				// Only a simple message forwards its text in the extras.
				bundle.putString("msg", msg);
			}
			else {
				msg = String.format(context.getString(R.string.eventFrom), notificationInfo.deviceName) + ". " + msg;
			}
			bundle.putString("cmd", notificationInfo.cmd);
			bundle.putString("deviceName", notificationInfo.deviceName);
			bundle.putString("deviceUid", notificationInfo.deviceUid);
			bundle.putString("deviceMac", notificationInfo.deviceMac);
			bundle.putString("user", notificationInfo.user);
			bundle.putString("openid", notificationInfo.openid);
			notificationIntent.putExtras(bundle);
		}
		else if(notificationInfo.cmd.equals(fwUpdate) || notificationInfo.cmd.equals(fwError)) {
			// nothing to prepare, the notification opens no activity
		}
		else if(notificationInfo.cmd.equals(fwFinish)) {
			// For fwFinish the intent stays empty; the update check runs only while a user is
			// logged in.
			if(SVA200Activity.userName == null) {
				LogManager.addLog("C2DMMessageReceiver, the user does not login, cmd = " + notificationInfo.cmd);
			} else {
				//check FW update
				new InfoSystem.CheckUpdateResult(context, notificationInfo.deviceMac).start();
			}
		}
		
		//產生Notification
		PendingIntent contentIntent = PendingIntent.getActivity(context, id, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		// Every cmd, unknown ones included, gets here; for firmware and unknown codes the intent
		// is empty and msg is the raw text. The request code is the notification id, so
		// FLAG_CANCEL_CURRENT replaces only the earlier pending intent of the same device.
		String notiTitle = context.getString(R.string.notice);
		new VersionFunction().createNotification(context, notiTitle, msg, contentIntent, id);	
	}
	
	// one notification id per device mac
	private int getNotificationId(String deviceMac) {
		// Locked so two calls cannot hand out the same id.
		synchronized(notificationIds) {
			if(deviceMac == null)
				deviceMac = "";
			if(notificationIds.containsKey(deviceMac))
				return notificationIds.get(deviceMac);
			else {
				// The next id equals the map size, so ids stay consecutive; messages without a MAC
				// share the id of "", since TreeMap cannot compare null keys.
				int id = notificationIds.size();
				notificationIds.put(deviceMac, id);
				return id;
			}
		}
	}
	
	/**
	 * Plain holder for the extras of one message.
	 */
	class NotificationInfo {
		String deviceName;
		String deviceUid;
		String deviceMac;
		String user;
		String openid;
		String cmd;
		String msg;
		
		public NotificationInfo(String name, String uid, String deviceMac, String user, String openid, String cmd, String msg) {
			deviceName = name;
			deviceUid = uid;
			this.deviceMac = deviceMac;
			this.user = user;
			this.openid = openid;
			this.cmd = cmd;
			this.msg = msg;
		}
	}
}
