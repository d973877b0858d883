/*
 * Registers the app for push messages with the provider named by SVA200Activity.notificationType,
 * and reports a registration id to the app's server. register() calls JpushUtil.init for "jpush"
 * and otherwise sends the C2DM REGISTER intent. The static sendRegistrationIdToServer builds a GET
 * request from SVA200Activity settings and logs the reply. It makes a blocking HTTP call, so
 * Android requires callers to run it off the main thread.
 */
package com.almevio.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jaltavel.sva201.SVA200Activity;
import com.almevio.common.HttpQuery;
import com.almevio.common.LogManager;
import com.almevio.common.MySSLSocketFactory;
import com.almevio.jpush.JpushUtil;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class NotificationRegister{
	Context context;
	
	public NotificationRegister(Context parentContext){
		context = parentContext;
	}
	
	public void register(){
		// notificationType must be set first, because equals is called on it directly.
		LogManager.addLog("C2DM start registration, type=" + SVA200Activity.notificationType);
		
		if(SVA200Activity.notificationType.equals("jpush")){
			JpushUtil.init(context);
		}
		else{
			gcmRegister();
		}
	}
	
	private void gcmRegister(){
        Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
        // The broadcast PendingIntent lets the registration service identify the calling app.
        registrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        registrationIntent.putExtra("sender", "YOUR_GCM_SENDER_ID");
        context.startService(registrationIntent);
	}
	
    public static void sendRegistrationIdToServer(String did, String rid, String notifyType){

    	DefaultHttpClient httpClient;
		String protocol;
    	// One flag picks both the client and the URL scheme, so https always uses the
    	// MySSLSocketFactory client.
    	if(SVA200Activity.httpsEnable){
    		httpClient = MySSLSocketFactory.createMyHttpClient();
    		protocol = "https://";
    	}
    	else{
    		httpClient = new DefaultHttpClient();
    		protocol = "http://";
    	}
    	
       //Send DeviceToken to Server
	   String retSrc = "";
	   // Only did, rid and the username are URL-encoded. notifyType, oemId and appDomain are
	   // appended raw and must already be URL-safe.
	   HttpGet httpGet = new HttpGet(protocol + SVA200Activity.satAddr + "/push_notify/reg.php?did=" + HttpQuery.urlEncode(did)
				+ "&rid=" + HttpQuery.urlEncode(rid)
				+ "&username=" + HttpQuery.urlEncode(SVA200Activity.getUserName())
				+ "&device_os=android"
				+ "&ver=4"
				+ "&notification_type=" + notifyType
    			+ "&oem_id=" + SVA200Activity.oemId 
    			+ "&domain=" + SVA200Activity.appDomain);	
	   HttpResponse httpResponse;
	   // Failures are only printed. retSrc stays "", an empty reply is logged, and the caller is
	   // not told.
	   try {
		    httpResponse = httpClient.execute(httpGet);
		    retSrc = EntityUtils.toString(httpResponse.getEntity());
	    } catch (ClientProtocolException e) {
		    e.printStackTrace();
	    } catch (IOException e) {
		    e.printStackTrace();
	    }
        
       Log.d("sendRegistrationIdToServer", retSrc);
    }
}
