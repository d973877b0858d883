/*
 * Chooses notification and display-size APIs by the running SDK level. createNotification posts a
 * notification with the given title, text and tap intent under id nId, using a builder with a
 * custom layout on level 14 and up and the older Notification constructor below that. getSize
 * fills a Point with the display width and height using whichever method the level allows.
 */
package com.almevio.versionManagement;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Point;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.view.Display;
import android.widget.RemoteViews;

import com.jaltanix.vha.R;

public class VersionFunction {
	
	public int getVersion(){
		return Build.VERSION.SDK_INT;
	}
	

	@SuppressLint("NewApi")
	public void createNotification(Context context,String title,String text,PendingIntent intent,int nId){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if(getVersion()>=14){
			Notification.Builder builder = new Notification.Builder(context);
			builder.setSmallIcon(R.drawable.viewer_icon_size_1);
			builder.setContentIntent(intent);
			builder.setAutoCancel(true);

			RemoteViews contentV = new RemoteViews(context.getPackageName(),
					R.layout.notification_marquee);
			contentV.setImageViewResource(R.id.icon,
					R.drawable.viewer_icon_size_1);
			contentV.setTextViewText(R.id.title, title);
			contentV.setTextViewText(R.id.content, text);
			builder.setContent(contentV);

            Uri uri;
            // The string resource acts as a switch: exactly "true" selects the bundled raw sound,
            // and any other value selects the system default notification tone.
            if(context.getString(R.string.notificationSound).equals("true")){
                //user define by raw file
                uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification);
            }else{
                //default
                uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }

            builder.setSound(uri);

			// The null tag keys this by nId alone, so posting again with the same nId replaces the
			// earlier notification.
			notificationManager.notify(null, nId,
					this.getNotification(builder));
		}else{
			Notification notification = new Notification(R.drawable.viewer_icon_size_1,
					text,System.currentTimeMillis());
			notification.defaults = Notification.DEFAULT_SOUND;
			// Auto-cancel mirrors setAutoCancel on the builder path, so a tap removes the
			// notification at every level.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			notification.setLatestEventInfo(context,
					title, text, intent);
			notificationManager.notify(nId, notification);
		}
	}
	
	@SuppressLint("NewApi")
	private Notification getNotification(Notification.Builder b) {
		  
        // build() exists from level 16; below that, getNotification() produces the same
        // Notification.
        if (this.getVersion() >= 16) {  
          return b.build();  
        }else{
          return b.getNotification();  
        } 
	}
	
	@SuppressLint("NewApi")
	public Point getSize(Display display){
		Point p = new Point();
		if(getVersion()>=14){
			display.getSize(p);
		}else{
			p.x = display.getWidth();
			p.y = display.getHeight();
		}
		
		return p;
	}
}
