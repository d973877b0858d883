/*
 * Talks to a camera over HTTP to read and change its clock, time zone, motion detection and audio
 * detection. The last known values are cached in one shared instance. queryInfo and each set
 * method start an OptionSettingWorker, which shows a blocking progress dialog and logs in first if
 * no session cookie is held. It sends its request in the background, updates the cached fields
 * only on success, then shows a result or connection-failure dialog. setIpPort and setContext must
 * run before any worker, because the URL and the dialogs depend on them. The session cookie is
 * kept until logout clears it.
 */
package com.almevio.deviceList;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.jaltavel.sva201.DialogManagement;
import com.jaltanix.vha.R;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class ChiconyOperation
{
	/**
	 * Selects which request doInBackground sends and which dialog onPostExecute shows.
	 */
	public static enum WorkerType { GET, SET_DATETIME, SET_GMT, SET_MotionDetection, SET_AudioDetection };
	
	/**
	 * Non-null only after a login that returned 200; doInBackground logs in while it is null, and
	 * logout does nothing while it is null.
	 */
	CookieStore cookieStore = null;
	/**
	 * The same cookies as concatenated "name=value;" pairs, sent as a raw Cookie header by the
	 * HttpURLConnection requests.
	 */
	String cookieStr = null;
	/**
	 * Static and shared by every screen; the last setContext call decides where dialogs appear.
	 */
	private static Context mContext;
	/**
	 * Only read when a SET_DATETIME worker finishes, where it is cast to DateTimeSetting2.
	 */
	private static Activity mActivity;
	private static ChiconyOperation sInstance;
	
	private static String urlHead;
	/**
	 * Cached camera values start at these defaults until a query parses a reply; successful set
	 * requests also update them.
	 */
	String datetime = "";
	String ntp = "";
	int gmt;
	boolean motionDetectionEnable = false;
	int motionDetectionSensitivity = 0;
	boolean audioDetectionEnable = false;
	int audioDetectionSensitivity = 0;
	
	/**
	 * Creating the instance under the class lock means concurrent first calls still share a single
	 * instance.
	 */
	public static ChiconyOperation getInstance()
	{
		synchronized(ChiconyOperation.class)
		{
			if(sInstance == null)
			{
				sInstance = new ChiconyOperation();
			}
		}
		
		return sInstance;
	}
	
	public static void setContext(Context context)
	{
		mContext = context;
	}
	
	public static void setIpPort(String ip, String port)
	{
		urlHead = "http://" + ip + ":" + port + "/";
	}
	
	public static void setActivity(Activity activity)
	{
		mActivity = activity;
	}
	
	public void queryInfo()
	{
		new OptionSettingWorker(WorkerType.GET).execute();
	}
	
	/**
	 * Posts a LOGOUT request on its own thread and ignores the reply and any exception; it then
	 * drops both cookie forms so the next worker logs in again.
	 */
	public void logout() {
		Thread logoutThread = new Thread( new Runnable () {
			@Override
			public void run() {
				try {
		            String content = "<RemoteControl><Action>LOGOUT</Action></RemoteControl>";  
		            String actionUrl = urlHead + "CGI/RemoteControl";  
		            URL url = new URL(actionUrl);  
		            HttpURLConnection con = (HttpURLConnection) url.openConnection();  
		            con.setDoInput(true);  
		            con.setDoOutput(true);  
		            con.setUseCaches(false);  
		            con.setRequestMethod("POST");  
		            con.setRequestProperty("Connection", "Keep-Alive");  
		            con.setRequestProperty("Charset", "UTF-8");  
		            con.setRequestProperty("Content-Type", "text/plain");  
		            con.setRequestProperty("Cookie", cookieStr);  
	
		            DataOutputStream ds = new DataOutputStream(con.getOutputStream());  
		            ds.write(content.getBytes());  
		            InputStream is = con.getInputStream();  
		            StringBuffer b = new StringBuffer();  
		            // The reply is drained but never used.
		            for(int ch; (ch = is.read()) != -1;)  
		                b.append((char)ch);  
	    		} catch (Exception e) {
	    			
	    		}
				
				// Cleared even when the request failed.
				cookieStore = null;
				cookieStr = null;
			}
		});
		if(cookieStore!=null) {
			logoutThread.start();
		}
	}
	
	public String getDatetime()
	{
		return datetime;
	}
	
	public int getGmt()
	{
		return gmt;
	}
	
	/**
	 * Sends the phone's current clock; no value is passed in.
	 */
	public void setDatetime()
	{
		new OptionSettingWorker(WorkerType.SET_DATETIME).execute();
	}
	
	public void setGmt(int gmt)
	{
		OptionSettingWorker worker = new OptionSettingWorker(WorkerType.SET_GMT);
		worker.setData(gmt);
		worker.execute();
	}
	
	public boolean getMotionDetectionEnable()
	{
		return motionDetectionEnable;
	}
	
	public int getMotionDetectionSensitivity()
	{
		return motionDetectionSensitivity;
	}
	
	public void setMotionDetection(boolean enable, int sensitivity)
	{
		OptionSettingWorker worker = new OptionSettingWorker(WorkerType.SET_MotionDetection); 
		worker.setData(enable, sensitivity);
		worker.execute();
	}
	
	public boolean getAudioDetectionEnable()
	{
		return audioDetectionEnable;
	}
	
	public int getAudioDetectionSensitivity()
	{
		return audioDetectionSensitivity;
	}
	
	public void setAudioDetection(boolean enable, int sensitivity)
	{
		OptionSettingWorker worker = new OptionSettingWorker(WorkerType.SET_AudioDetection);
		worker.setData(enable, sensitivity);
		worker.execute();
	}
	
	/**
	 * One-shot AsyncTask, so a new one is made per request; for set types, setData must be called
	 * before execute.
	 */
	class OptionSettingWorker extends AsyncTask<Void, Void, Void>
	{
		WorkerType type;
		
		ProgressDialog loadingDialog;
		/**
		 * Set when a query gets no 200 body or when cameraSetup throws; onPostExecute checks it
		 * first, so the failure dialog replaces the result dialog.
		 */
		boolean showConnectFail = false;
		boolean enable = false;
		int sensitivity;
		boolean isSuccess = false;
		String newDatetime = null;
		int newGmt = 0;
		
		public OptionSettingWorker(WorkerType type)
		{
			this.type = type;
		}
		
		public void setData(boolean enable, int sensitivity) 
		{
			this.enable = enable;
			this.sensitivity = sensitivity;
		}
		
		public void setData(int newGmt) 
		{
			this.newGmt = newGmt;
		}
		
		@Override
		protected void onPreExecute()
		{
			// The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
			// dismisses it.
			loadingDialog = new ProgressDialog(mContext, R.style.Oem_dialog);
			loadingDialog.setTitle(mContext.getString(R.string.loading));
			loadingDialog.setMessage(mContext.getString(R.string.wait));
			loadingDialog.setIndeterminate(true);
			loadingDialog.setCancelable(false);
			loadingDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			// A failed login leaves cookieStore null, and the request below is still sent without
			// a session.
			if(cookieStore == null) 
			{
				cameraLogin();
			} 
			
			if(type==WorkerType.GET)
			{
				// Only a missing body counts as a failure; a body that does not match the pattern
				// leaves the cache unchanged with no error.
				showConnectFail = getSettingContent() == null;
			}
			else if(type==WorkerType.SET_DATETIME)
			{
				isSuccess = setDatetime();
				if(isSuccess)
				{
					// Cache fields are written here on the background thread and read by the
					// getters on the UI thread.
					datetime=newDatetime;
				}
			}
			else if(type==WorkerType.SET_GMT)
			{
				isSuccess = setGmt(newGmt);
				if(isSuccess)
				{
					gmt=newGmt;
				}
			}
			else if(type==WorkerType.SET_MotionDetection)
			{
				isSuccess = setDetection(enable,sensitivity);
				if(isSuccess)
				{
					motionDetectionEnable=enable;
	        		motionDetectionSensitivity=sensitivity;
				}
			}
			else if(type==WorkerType.SET_AudioDetection)
			{
				isSuccess = setDetection(enable,sensitivity);
				if(isSuccess)
				{
					audioDetectionEnable=enable;
	        		audioDetectionSensitivity=sensitivity;
				}
			}
			return null;
		}
		
		@Override
	    protected void onPostExecute(Void unused) 
	    {
	        loadingDialog.dismiss();
	        
	        if(showConnectFail) 
			{
				connectFail();
			} 
			else if(type==WorkerType.SET_DATETIME)
			{
				// Requires setActivity to have been given a DateTimeSetting2.
				if(isSuccess)
				{
					((DateTimeSetting2)mActivity).updateUi(newDatetime);
				}
				showResult(isSuccess?mContext.getString(R.string.success):mContext.getString(R.string.errorOccur));
        		
			}
			else if(type==WorkerType.SET_GMT)
			{
				showResult(isSuccess?mContext.getString(R.string.success):mContext.getString(R.string.errorOccur));
			}
			else if(type==WorkerType.SET_MotionDetection || type==WorkerType.SET_AudioDetection)
			{
				// A rejected detection change shows the noSdCard message rather than errorOccur.
				showResult(isSuccess?mContext.getString(R.string.success):mContext.getString(R.string.noSdCard));
			}
	    }
		
		private void showResult(String content)
		{
			new DialogManagement(mContext, mContext.getString(R.string.option), content, mContext.getString(R.string.ok), null).showDialog();
		}
		
		/**
		 * Posts a login form with a password field; on 200 it copies the client's cookies into
		 * both forms, so cookies a=1 and b=2 give "a=1;b=2;". A non-200 reply or an exception
		 * leaves both unchanged.
		 */
		private void cameraLogin() 
		{	
			DefaultHttpClient client = new DefaultHttpClient();
			HttpPost request = new HttpPost(urlHead + "CGI/CameraLogin");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("password", ""));
			
			try 
			{
				request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));   
			    HttpResponse response = client.execute(request); 
			    int statusCode = response.getStatusLine().getStatusCode();
			    
			    if(statusCode == 200) 
			    {
			    	cookieStr = "";
			    	List<Cookie> cookies = client.getCookieStore().getCookies();
					
			        cookieStore = new BasicCookieStore();
			        for(Cookie cook:cookies)
			        {
			        	cookieStore.addCookie(cook);
			        	cookieStr += cook.getName() + "=" +  cook.getValue() + ";";
			        }
			    } 
			} 
			catch(UnsupportedEncodingException e) 
			{
				e.printStackTrace();
			} 
			catch(ClientProtocolException e) 
			{
				e.printStackTrace();
			} 
			catch(IOException e) 
			{
				e.printStackTrace();
			}
		}
		
		/**
		 * Uses the login cookies for the GET; it returns the body on 200 after parsing it into the
		 * cache, or null otherwise.
		 */
		private String getSettingContent()
		{
			String retSrc = null;
			
			DefaultHttpClient client = new DefaultHttpClient();
			client.setCookieStore(cookieStore);
			HttpGet request = new HttpGet(urlHead + "CGI/CameraSetting?TIME&TIME_ZONE&MOTION_DETECTION&AUDIO_DETECTION");
			
			try {
			    HttpResponse response = client.execute(request);
			    int statusCode = response.getStatusLine().getStatusCode();
			    
			    if(statusCode == 200) 
			    {
			        retSrc = EntityUtils.toString(response.getEntity());  
			        parseSettingContent(retSrc);
			    } 
			} 
			catch(UnsupportedEncodingException e) 
			{
				e.printStackTrace();
			} 
			catch(ClientProtocolException e) 
			{
				e.printStackTrace();
			} 
			catch(IOException e) 
			{
				e.printStackTrace();
			}
			
			return retSrc;
		}
		
		private void parseSettingContent(String setting)
		{
			// All listed elements must appear in this order, or find fails and nothing is updated.
			// Groups 1-5 are the clock, 6-9 are the two detections and 10-11 are the time zone.
			Pattern p = Pattern.compile("<Year>(.*)</Year><Month>(.*)</Month><Day>(.*)</Day><Hour>(.*)</Hour><Minute>(.*)</Minute>"
					+ ".*<MOTION_DETECTION><ENABLE>(.*)</ENABLE><SENSITIVITY>(.*)</SENSITIVITY>"
					+ ".*<AUDIO_DETECTION><ENABLE>(.*)</ENABLE><SENSITIVITY>(.*)</SENSITIVITY>"
					+ ".*<GMT>(.*)</GMT><NTP>(.*)</NTP>");
			Matcher m = p.matcher(setting);
			
			if(m.find())
			{
				// Reorders the parts into "hour:minute year/month/day", the same shape setDatetime
				// builds, so both paths show the same text.
				datetime=m.group(4)+":"+m.group(5)+" "+m.group(1)+"/"+m.group(2)+"/"+m.group(3);
				// Any text other than exactly "ON" counts as disabled.
				motionDetectionEnable=m.group(6).equals("ON")?true:false;;
				motionDetectionSensitivity=Integer.valueOf(m.group(7));
				audioDetectionEnable=m.group(8).equals("ON")?true:false;;
				audioDetectionSensitivity=Integer.valueOf(m.group(9));
				gmt=Integer.valueOf(m.group(10));
				ntp=m.group(11);
			}
		}
		
		private void connectFail()
		{
			new DialogManagement(mContext, mContext.getString(R.string.option), mContext.getString(R.string.connectFail), mContext.getString(R.string.ok), null).showDialog();
		}
		
		private boolean setDatetime()
		{
			Calendar c = Calendar.getInstance();
			// Calendar.MONTH is zero-based, hence +1; the minute is not zero-padded, so 9:05 is
			// sent and shown as "9:5".
			String content = "<CameraSetup><Item><Time><Year>" + c.get(Calendar.YEAR) + "</Year><Month>" + (c.get(Calendar.MONTH)+1) 
					+ "</Month><Day>" + c.get(Calendar.DATE) + "</Day><Hour>" + c.get(Calendar.HOUR_OF_DAY) + "</Hour><Minute>" + c.get(Calendar.MINUTE) + "</Minute></Time></Item></CameraSetup>";		
			newDatetime=c.get(Calendar.HOUR_OF_DAY)+":"+c.get(Calendar.MINUTE)+" "+c.get(Calendar.YEAR)+"/"+(c.get(Calendar.MONTH)+1)+"/"+c.get(Calendar.DATE);
			return cameraSetup(content);
		}
		
		private boolean setGmt(int gmt)
		{
			// Resends the NTP value cached by the last query, so that only GMT is meant to change.
			String content = "<Item><TIME_ZONE><GMT>" + gmt + "</GMT><NTP>" + ntp + "</NTP></TIME_ZONE></Item>";		
			return cameraSetup(content);
		}
		
		private boolean setDetection(boolean enable,int sensitivity)
		{
			String detectionType;
			// Every type other than motion maps to audio, which is why both detection types share
			// this method.
			if(type==WorkerType.SET_MotionDetection)
			{
				detectionType="MOTION_DETECTION";
			}
			else
			{
				detectionType="AUDIO_DETECTION";
			}
			// Enabled audio at sensitivity 3 gives
			// <CameraSetup><Item><AUDIO_DETECTION><ENABLE>ON</ENABLE><SENSITIVITY>3</SENSITIVITY></AUDIO_DETECTION></Item></CameraSetup>.
			String content = "<CameraSetup><Item><"+detectionType+"><ENABLE>" + (enable?"ON":"OFF") + "</ENABLE><SENSITIVITY>" + sensitivity 
					+ "</SENSITIVITY></"+detectionType+"></Item></CameraSetup>";		
			return cameraSetup(content);
		}
		
		/**
		 * Posts raw XML with the cookieStr header and reads the whole reply; success is judged
		 * only by the reply text.
		 */
		private boolean cameraSetup(String content)
		{
			try {  
	            String actionUrl = urlHead + "CGI/CameraSetup";  
	            URL url = new URL(actionUrl);  
	            HttpURLConnection con = (HttpURLConnection) url.openConnection();  
	            con.setDoInput(true);  
	            con.setDoOutput(true);  
	            con.setUseCaches(false);  
	            con.setRequestMethod("POST");  
	            con.setRequestProperty("Connection", "Keep-Alive");  
	            con.setRequestProperty("Charset", "UTF-8");
	            con.setRequestProperty("Content-Type", "text/plain");
	            con.setRequestProperty("Cookie", cookieStr);  
	            
	            DataOutputStream ds = new DataOutputStream(con.getOutputStream());  
	            // getBytes uses the platform default charset.
	            ds.write(content.getBytes());  
	            InputStream is = con.getInputStream();  
	            StringBuffer ret = new StringBuffer();
	            // Reads one byte at a time, and each byte becomes one char.
	            for(int ch;(ch=is.read())!=-1;) 
	            {
	            	ret.append((char)ch);  
	            }
	            
	            // the camera answers with an error code of -8 when the setting was rejected
	            if(!ret.toString().contains("-8"))
	            {
	            	return true;
	            }
	            else
	            {
	            	return false;
	            }
    		} 
	            catch (Exception e) 
	            {
	            	// Any failure, including a bad URL or I/O error, is reported as a connection
	            	// failure rather than a rejected setting.
	            	showConnectFail = true;
	    		}
			return false;
		}
	}
}
