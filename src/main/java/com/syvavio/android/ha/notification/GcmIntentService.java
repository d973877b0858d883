package com.syvavio.android.ha.notification;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.syvavio.android.ha.R;
import com.syvavio.android.ha.ui.HaMainActivity;
import com.syvavio.sat.notification.Notification;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns GCM message intents into status-bar notifications, keyed by device MAC address. Each
 * intent is handled on the IntentService worker thread.
 */
public class GcmIntentService extends IntentService {
	private static final Logger logger = LoggerFactory.getLogger(GcmIntentService.class);
	/**
	 * Maps a device MAC to its notification id. Ids are handed out in order of first sight (0, 1,
	 * 2 ...), so a later event from the same device replaces that device's notification instead of
	 * adding one. The map is shared by all instances, so ids stay apart when the service restarts.
	 */
	private static Map<String, Integer> notificationIdMap = new HashMap<String, Integer>();
    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);
        
        String deviceName = intent.getStringExtra("devicename");
        String deviceUid = intent.getStringExtra("deviceuid");
        String deviceMac = intent.getStringExtra("devicemac");
        String user = intent.getStringExtra("user");
        String openid = intent.getStringExtra("openid");
        String cmd = intent.getStringExtra("cmd");
        String msg = intent.getStringExtra("msg");

        // Only MESSAGE_TYPE_MESSAGE produces a notification. The other types are only logged, and
        // unknown types fall through. Every path still reaches completeWakefulIntent below, which
        // must run once per intent to release the receiver's wake lock.
        if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            logger.debug("Send error: " + extras.toString());
        } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            logger.debug("Deleted messages on server: " + extras.toString());
            // If it's a regular GCM message, do some work.
        } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            // Extras missing from the intent arrive here as null fields.
            Notification notification = new Notification(
            		deviceName, deviceUid, deviceMac, user, openid, cmd, msg);
            createNotification(notification);
        }
        
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        NotificationMessageReceiver.completeWakefulIntent(intent);
    }
    
    private void createNotification(Notification notification)
    {
        // A null MAC yields -1, and then no notification is shown.
        int notificationId = getNotificationId(notification.deviceMac);
        if (notificationId == -1)
        {
        	logger.warn("Fail to create notification.");
        	return;
        }
        
        // For types other than DVEV and INUP, the raw msg is shown and no content intent is
        // attached, so tapping only dismisses the notification.
        String contentText = notification.msg;
        Intent intent = new Intent();
        PendingIntent resultPendingIntent = null;
        Context context = getApplicationContext();
        
        switch (notification.notificationType)
        {
        case DVEV:
            contentText = String.format(context.getString(R.string.eventFrom), notification.deviceName);
            intent = new Intent(context, HaMainActivity.class);
            Bundle args = new Bundle();
            args.putString("deviceName", notification.deviceName);
            args.putString("MainActivity.Args.Uid", notification.deviceUid);
            args.putString("deviceMac", notification.deviceMac);
            args.putString("user", notification.user);
            args.putString("openid", notification.openid);
            intent.putExtras(args);
    
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
    
            // Adds the back stack for the Intent (but not the Intent itself)
            stackBuilder.addParentStack(HaMainActivity.class);
    
            // Adds the Intent that starts the Activity to the top of the stack
            stackBuilder.addNextIntent(intent);
            // Both cases target HaMainActivity with FLAG_UPDATE_CURRENT. The request code is the
            // notification id, so each device's notification keeps its own PendingIntent and extras.
            resultPendingIntent =
                    stackBuilder.getPendingIntent(
                        notificationId,
                        PendingIntent.FLAG_UPDATE_CURRENT
                    );
            break;
        case INUP:
            contentText = "Check me! Check me! " + notification.deviceName + " need to upgrade!";
            intent = new Intent(context, HaMainActivity.class);
            args = new Bundle();
            args.putString("NavigationActivity.Args.FirmwareUpdate.Uid", notification.deviceUid);
            intent.putExtras(args);
    
            stackBuilder = TaskStackBuilder.create(context);
    
            // Adds the back stack for the Intent (but not the Intent itself)
            stackBuilder.addParentStack(HaMainActivity.class);
    
            // Adds the Intent that starts the Activity to the top of the stack
            stackBuilder.addNextIntent(intent);
            resultPendingIntent =
                    stackBuilder.getPendingIntent(
                        notificationId,
                        PendingIntent.FLAG_UPDATE_CURRENT
                    );
            break;
        default:
            break;
        }
        
        String contentTitle = context.getString(R.string.notice);
        issueNotification(contentTitle, contentText, resultPendingIntent, notificationId);
    }
    
    /**
     * Returns -1 for a null MAC. Otherwise it returns the stored id, or for a new MAC the current
     * map size. Entries are never removed, so size-based ids stay unique.
     */
    private int getNotificationId(String deviceMac)
    {
    	if (deviceMac == null)
    	{
    		return -1;
    	}
    	synchronized(notificationIdMap)
    	{
	    	if (notificationIdMap.containsKey(deviceMac))
	    	{
	    		return notificationIdMap.get(deviceMac);
	    	}
	    	else
	    	{
	    		int size = notificationIdMap.size();
	    		notificationIdMap.put(deviceMac, size);
	    		return size;
	    	}
    	}
    }
    
    /**
     * Posting with an id that is already showing replaces that notification. Auto-cancel removes
     * it when tapped.
     */
    private void issueNotification(String contentTitle, String contentText,
            PendingIntent resultPendingIntent, int notificationId)
    {
    	logger.info("You've got an notification. {}", contentText);

        NotificationManager mNotifyMgr = 
                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        
        // Build and issue the notification.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getApplicationContext());
        mBuilder.setContentTitle(contentTitle);
        mBuilder.setContentText(contentText);
        mBuilder.setSmallIcon(R.drawable.ic_launcher);
        mBuilder.setAutoCancel(true);
        
        if (resultPendingIntent != null)
        {
            mBuilder.setContentIntent(resultPendingIntent);
        }
        
    	Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSound(soundUri);
        mNotifyMgr.notify(notificationId, mBuilder.build());
    }
}
