/*
 * Shows a list of recorded events fetched over a peer connection and plays a chosen event inside
 * the same activity, swapping the content view between the list and a player layout. onCreate
 * reads the peer data from the launching intent and registers four broadcast receivers. onResume
 * starts GetEventList, which waits for the peer ports, fetches the list and rebuilds the adapter.
 * A tapped row goes through showEventVideo and playEventVideo, which either load a local file,
 * stream an rtsp path, or start a download whose completion broadcast calls playEventVideo again.
 * load starts the shared player, and VlcEventDetection waits for its playing callback; inListView
 * and dispose tie the back key, pause and refresh handling to whichever view is shown.
 */
package org.videolan.vlc.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltavel.sva201.DialogManagement;
import com.jaltavel.sva201.DownloadFile;
import com.jaltavel.sva201.MediaPlayer;
import com.jaltavel.sva201.SVA200Activity;
import com.jaltanix.vha.R;
import com.almevio.common.LogManager;
import com.almevio.eventList.EventListAdapter;
import com.almevio.eventList.EventListManager;
import com.almevio.eventList.EventListStructure;
import com.almevio.p2pData.P2pDataStructure;
import com.almevio.setting.GoogleInfo;
import com.almevio.socket.MySocket;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class TabEventList extends Activity implements P2pInterface, MediaPlayer.MediaPlayerHandler{
	
	public static final String TAG = "VLC/VideoPlayerActivity";
	
	private TabEventListReceiver p2pServiceReceiver;
	private DownloadEventReceiver downloadServiceReceiver;
	private VlcListenReceiver vlcListenReceiver;
	private RefreshReceiver refreshListenReceiver;
	private ListView eventListView;
	private P2pDataStructure p2pData;
	private EventListStructure event;
	/**
	 * True while eventListView is the content view and false while the player layout is shown; the
	 * back key and onConfigurationChanged branch on it.
	 */
	private boolean inListView=true;
	/**
	 * Static, so every instance of this activity shares it; it is set and cleared within one
	 * ACTION_DOWN handling.
	 */
	private static boolean isTouching = false;
	/**
	 * Makes sure the replay overlay is added to the window manager only once; onDestroy removes it
	 * only when this is set.
	 */
	private boolean isCreateReplay = false ;
	
	private ImageButton mReplay;
	private LinearLayout mReplayOverlay;
	private WindowManager.LayoutParams replayParam;
	
	/**
	 * Hides the replay button and restarts the playlist already set on the shared player.
	 */
	private View.OnClickListener mReplayListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mReplayOverlay.setVisibility(View.GONE);
			if (mediaPlayer != null) {
				mediaPlayer.start();
			}
		}
	};
	
	/**
	 * On a press the tabs are shown at once, and in landscape a hide is scheduled after 3000 ms.
	 * Returning false leaves the event unconsumed, so Android sends no later events of that
	 * gesture to this listener.
	 */
	private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				if(isTouching==true){
					return true;
				}
				isTouching = true;
				TabView.newShowHideTabThread(TabEventList.this, true, 0);
				if( getOrientation() == Surface.ROTATION_90 || getOrientation() == Surface.ROTATION_270 ){
					TabView.newShowHideTabThread(TabEventList.this, false, 3000);
				}
				isTouching = false;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			}
			return false;
		}	
	};
	
	private String replayPath = null;
	/**
	 * Index into event.combineList of the last tapped row, read later by the source dialog buttons
	 * and showEventVideo; -1 until the first tap.
	 */
	private int clickEventInd = -1;
	/**
	 * Caps rtsp playback for relay and cloud negotiation; null whenever no limit is running.
	 */
	CountDownTimer countDownTimer;
		
	// below responsible for media player
	private TextView titleTextView = null;
	private MediaPlayer mediaPlayer=null;
	/**
	 * Written by the player callbacks, and read by the VlcEventDetection background loop and by
	 * the replay overlay logic.
	 */
	boolean isMediaPlayerPlaying=false;
	/**
	 * Last video size reported through mediaPlayerSizeChange.
	 */
	int displayWidth=0;
	int displayHeight=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Makes the hardware volume keys adjust the media stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Built in code and kept for the whole life of the activity, so the back key, the fail
		// dialog and updateEventList can switch back to it with setContentView.
		eventListView = new ListView(this);
		setContentView( eventListView );
		inListView = true;
		registerMessage();
		// Must run in onCreate, which comes before onResume, because the event fetch started in
		// onResume reads p2pData.
		getP2pData();
	}
	
	/**
	 * Inflates the replay button layout and attaches it directly to the window manager as a
	 * floating view, hidden until playback ends or the time limit fires. Later calls do nothing,
	 * so repeated loads reuse the same view.
	 */
	private void createOverlay(){
		if( isCreateReplay == false ){
			LayoutInflater overlayInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mReplayOverlay = (LinearLayout)overlayInflater.inflate(R.layout.replay, null);
			
			// FLAG_NOT_FOCUSABLE keeps key input such as the back key going to the activity window
			// instead of the overlay.
			replayParam = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_APPLICATION, 
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSPARENT);
			
			getWindowManager().addView(mReplayOverlay, replayParam);

			mReplay = (ImageButton)mReplayOverlay.findViewById(R.id.imageButtonReplay);
			mReplay.setOnClickListener(mReplayListener);
			mReplayOverlay.setVisibility(View.GONE);
		}
		isCreateReplay = true;
	}
	/**
	 * Leaves the player state: returns to portrait, destroys and drops the player so the next load
	 * calls initMediaPlayer against the freshly set player layout, hides the overlay and cancels
	 * the time limit. It can run repeatedly because each step checks for null first.
	 */
	private void dispose(){
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		if( mediaPlayer != null ){
			mediaPlayer.destroy();
			mediaPlayer = null;
		}
		if( mReplayOverlay != null ){
			mReplayOverlay.setVisibility(View.GONE);
		}
		if( countDownTimer != null ){//the playback it limits ends here
			countDownTimer.cancel();
			countDownTimer = null;
		}
		isMediaPlayerPlaying =false;
	}
	/**
	 * Registers one receiver per action string. All four are unregistered in onDestroy, so this
	 * runs once, from onCreate.
	 */
	private void registerMessage(){
		p2pServiceReceiver = new TabEventListReceiver();
        IntentFilter p2pServiceFilter = new IntentFilter();
        p2pServiceFilter.addAction("org.videolan.vlc.android.p2pReceiver.BROADCAST_ACTION");
        registerReceiver(p2pServiceReceiver , p2pServiceFilter);
        downloadServiceReceiver = new DownloadEventReceiver();
        IntentFilter downloadServiceFilter = new IntentFilter();
        downloadServiceFilter.addAction("com.syvavio.sva201.DownloadFileReceiver.BROADCAST_ACTION");
        registerReceiver(downloadServiceReceiver , downloadServiceFilter);
        vlcListenReceiver = new VlcListenReceiver();
        IntentFilter vlcListenFilter = new IntentFilter();
        vlcListenFilter.addAction("org.videolan.vlc.android.VlcListenReceiver.BROADCAST_ACTION");
        registerReceiver(vlcListenReceiver , vlcListenFilter);
        refreshListenReceiver = new RefreshReceiver();
        IntentFilter refreshListenFilter = new IntentFilter();
        refreshListenFilter.addAction("org.videolan.vlc.android.refreshTabReceiver.BROADCAST_ACTION");
        registerReceiver(refreshListenReceiver , refreshListenFilter);
	}
	
		/**
		 * While the player is shown, back tears it down, restores the list and reveals the tabs,
		 * and the key is consumed; in list view the default handling runs.
		 */
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean result = true;
			switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					if( inListView == false ){
						dispose();
						setContentView( eventListView );
						inListView=true;
						TabView.newShowHideTabThread(TabEventList.this, true, 0);
					}else{
						result = super.onKeyDown(keyCode, event);
					}
					break;
				default:
					result = super.onKeyDown(keyCode, event);
			}
			return result;
		}
		
	@Override
	protected void onPause() {
		LogManager.addLog("event list, onPause");
		// Disposing before super.onPause stops playback whenever the activity leaves the
		// foreground.
		dispose();
		super.onPause();
	}
	@Override
	protected void onResume() {
		LogManager.addLog("event list, onResume");
		// Switches to the list straight away using the event data already held, which may be null
		// or stale; GetEventList rebuilds it again when its fetch completes.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getEventList();
		updateEventList();
		TabView.newShowHideTabThread(TabEventList.this, true, 0);
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		LogManager.addLog("event list, onDestory");
		unregisterReceiver(p2pServiceReceiver);
		unregisterReceiver(downloadServiceReceiver);
		unregisterReceiver(vlcListenReceiver);
		unregisterReceiver(refreshListenReceiver);
		dispose();//stop and free the media player
		// The overlay was added to the window manager only if createOverlay ran, so it is removed
		// only in that case.
		if (isCreateReplay) {
			getWindowManager().removeView(mReplayOverlay);
		}
		super.onDestroy();
	}
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Tab visibility follows orientation only while the player is shown: landscape hides the
        // tabs and portrait shows them.
        if( inListView == false ){
            if( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ){
            	TabView.newShowHideTabThread(TabEventList.this, false, 0);		
            }else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ){
            	TabView.newShowHideTabThread(TabEventList.this, true, 0);	  
            }
        }
        
        // resize the video surface to the new configuration
        if( mediaPlayer !=null ){
            mediaPlayer.postChangeSurfaceSize();
        }
    }
	/**
	 * Returns the display rotation as a Surface.ROTATION_* value, not a Configuration orientation.
	 */
	private int getOrientation(){
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
        return display.getRotation();
	}
	/**
	 * A null or empty path is ignored. Otherwise the player layout replaces the list, and
	 * sensor-driven rotation is allowed for playback only.
	 */
	private void load( String path ) {
		if( path==null || path.length()<=0 ){
			return ;
		}

		setContentView(R.layout.activity_media_player);
		inListView=false;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);//can auto rotation
		// If the device is already sideways when playback starts, the tabs are hidden after 3 s.
		if( getOrientation() == Surface.ROTATION_90 || getOrientation() == Surface.ROTATION_270 ){
			TabView.newShowHideTabThread(TabEventList.this, false, 3000);
		}
		
		LogManager.addLog("event list, vlc load: " + path);
		// initMediaPlayer looks up views in activity_media_player, so it has to run after the
		// setContentView above.
		if( mediaPlayer == null ){
			initMediaPlayer();
		}
		   // Only rtsp streams get a time limit, chosen by negotiationType: containing "relay"
		   // gives 120000 ms and "cloud" gives 180000 ms. Any other type streams without a limit,
		   // and local files never get one.
		   if( path.matches("^rtsp.*") ){
			   replayPath = path;
			   if( p2pData.negotiationType.contains("relay") ){
				   newCountDownTimer(120000);//max 120 second
			   }else if( p2pData.negotiationType.contains("cloud") ){
				   newCountDownTimer(180000);//max 180 second
			   }
		   }else{
			   replayPath = "file://" + path;
		   }
		   // The playback title is the last path segment; for example "/x/y/clip.mp4" gives
		   // "clip.mp4".
		   String[] pathParts = path.split("/");
		   ArrayList<MediaPlayer.Playback> playbacks = new ArrayList<MediaPlayer.Playback>();
		    playbacks.add( new MediaPlayer.Playback( pathParts[ pathParts.length-1 ], replayPath ) );
		    mediaPlayer.setPlaylist(playbacks,0);		    		    
		    mediaPlayer.start();
		    // Started after start() so it can wait for the playing callback while a buffering
		    // dialog is shown.
		    new VlcEventDetection().execute();
		    
		    //create button overlay
		    createOverlay();
	}
	/**
	 * The limit is in milliseconds, with a tick every 1000 ms that does nothing. When it ends, the
	 * player is stopped and the replay button is shown if the flag still reads playing after
	 * stop() returns.
	 */
	private void newCountDownTimer( int limit){//milliseconds
		 countDownTimer = new CountDownTimer( limit, 1000) {
				
				public void onTick(long millisUntilFinished) {
				}

				public void onFinish() {
					LogManager.addLog("event list, count down finish");
					//Show retry and that's it...
					if( mediaPlayer != null ){
						mediaPlayer.stop();
					}
					if( isMediaPlayerPlaying == true  ){
						mReplayOverlay.setVisibility(View.VISIBLE);
					}
					// Clearing the field keeps dispose and mediaPlayerEndReached from cancelling a
					// timer that has already finished.
					countDownTimer = null;
				}
			}.start();
	}
	//below class to respond to play event list
	class VlcEventDetection extends AsyncTask<Void, Void, Void> {
        /**
         * A non-cancelable dialog, shown on the UI thread in onPreExecute and dismissed in
         * onPostExecute.
         */
        ProgressDialog loadingDialog ;
        /**
         * Number of one-second waits taken so far.
         */
        int count = 0;
		@Override
		protected void onPreExecute() {
	    	loadingDialog = new ProgressDialog(TabEventList.this, R.style.Oem_dialog) ;
	    	loadingDialog.setTitle(getString(R.string.streamBuffering));
	    	loadingDialog.setMessage( getString(R.string.wait) );
	    	loadingDialog.setIndeterminate(true);
	    	loadingDialog.setCancelable(false);
	    	loadingDialog.show();
		}
		@Override
		protected Void doInBackground(Void... voids) {
			// Exits when the playing flag is set, when dispose nulls the player, or once count
			// exceeds 5. count rises from 0 to 6 with one sleep each, so about 6 s pass before the
			// seventh check gives up.
			while( mediaPlayer != null ){
				if( isMediaPlayerPlaying == true  ){
					Log.d( "VlcEventDetection" , "playing");
					LogManager.addLog("event list, vlc loads successfully");
					break;
				}else{
					if( count > 5 ){
						break;
					}
					count++;
					Log.d( "VlcEventDetection" , "cannot play");
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void voids) {
			loadingDialog.dismiss();
			
			// On failure the tabs are shown again, the player is stopped and the buffering-timeout
			// dialog is shown; its OK returns to the list.
			if( isMediaPlayerPlaying == false ){
				LogManager.addLog("event list, vlc loads failed");
				TabView.newShowHideTabThread(TabEventList.this, true, 0);
				if( mediaPlayer != null ){
					mediaPlayer.stop();
				}
				showVlcPlayFailDialog();
			}
		}
	}
	//below class to respond to get event list 
	class GetEventList extends AsyncTask<Void, Void, Void> {
        ProgressDialog loadingDialog ;
        @Override
		protected void onPreExecute() {
         	loadingDialog = new ProgressDialog(TabEventList.this, R.style.Oem_dialog) ;
         	loadingDialog.setTitle(getString(R.string.queryEvent));
         	loadingDialog.setMessage(getString(R.string.wait));
         	loadingDialog.setIndeterminate(true);
         	loadingDialog.setCancelable(false);
         	loadingDialog.show();
		}
		@Override
		protected Void doInBackground(Void... voids) {
			// Polls once a second until the peer data has an rtsp port. count goes from 0 to 31
			// with 31 sleeps, so after about 31 s it logs and returns, leaving event unchanged.
			int timeout=30;
			int count=0;
			while( p2pData==null || p2pData.rtspLocalPort==null ){
				if( count <= timeout ){
					count++;
				}else{
					LogManager.addLog("event list, p2p connect failed in 30s"); 	
					return null;
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// The socket is a static field of TabLiveView, created here only if absent. parseInt
			// throws NumberFormatException on a non-numeric control port.
			if( TabLiveView.socket == null ){
				TabLiveView.socket = new MySocket( p2pData.cameraLocalIp, Integer.parseInt(p2pData.cameraControlLocalPort) );
			}
			// The result replaces the event field; a null result is reported in onPostExecute.
			event = EventListManager.getEventList("", p2pData);
			return null;
		}
		@Override
		protected void onPostExecute(Void voids) {
			loadingDialog.dismiss();
			// The list is rebuilt even after a failure; a null event produces an empty list.
			if( event==null ){
				showGetEventFailDialog();
			}
			updateEventList();		
			TabView.newShowHideTabThread(TabEventList.this, true, 0);
		}
	}
	/**
	 * Reacts only while TabView.currentTab is "event": it refetches when the web port is known and
	 * otherwise just shows the tabs.
	 */
	private class TabEventListReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if( TabView.currentTab.equals("event") ){
				if( p2pData!=null && p2pData.webLocalPort!=null ){
						getEventList();
				}else{
					TabView.newShowHideTabThread(TabEventList.this, true, 0);
				}
			}
		}
	}
	/**
	 * Interprets the downloadSuccess extra. The three failure values each show a dialog, and any
	 * other value counts as success: filePath is played with needDownload false, so a missing file
	 * cannot start another download.
	 */
	private class DownloadEventReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if( TabView.currentTab.equals("event") ){
				if(intent.getStringExtra("downloadSuccess").equals("downaload_fail")){
					DialogManagement dialog = new DialogManagement(TabEventList.this, getString(R.string.message), getString(R.string.errorOccur), getString(R.string.ok), null);
					dialog.showDialog();
				}else if(intent.getStringExtra("downloadSuccess").equals("no_sd_card")){
					DialogManagement dialog = new DialogManagement(TabEventList.this, getString(R.string.message), getString(R.string.noSdCard), getString(R.string.ok), null);
					dialog.showDialog();
				}else if(intent.getStringExtra("downloadSuccess").equals("unknown_fail")){
					DialogManagement dialog = new DialogManagement(TabEventList.this, getString(R.string.message), getString(R.string.errorOccur), getString(R.string.ok), null);
					dialog.showDialog();
				}else{//download success or file exist
					String filePath=intent.getStringExtra("filePath");
					playEventVideo(false ,null ,null ,filePath ,null ,null ,null);
				}
			}
		}
	}
	/**
	 * A play failure broadcast shows the same dialog as the buffering timeout, but only while the
	 * event tab is current.
	 */
	private class VlcListenReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if( TabView.currentTab.equals("event") ){
				Log.d( "VlcListenReceiver" , "Vedio play failed");
				showVlcPlayFailDialog();
			}
		}
	}
	/**
	 * Runs only when the refreshTab extra is "event"; it tears down playback and repeats the
	 * onResume steps of portrait, refetch and list.
	 */
	private class RefreshReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if( intent.getStringExtra("refreshTab").equals("event") ){
				dispose();
				onResume();
			}
		}
	}
	private void getEventList(){
		new GetEventList().execute();
	}
	/**
	 * Tries sources in order: an existing local file is loaded directly. Otherwise, if
	 * needDownload is set, an rtsp remote path is streamed and any other path is handed to
	 * DownloadFile, whose result returns through DownloadEventReceiver. For example, with
	 * needDownload false and no local file, nothing happens.
	 */
	private void playEventVideo(boolean needDownload, String downloadType, String downloadPath, String filePath, String fileName, String user, String password){
		if( filePath != null ){//exist in local disk(sd card)
			File localFile=new File( filePath );
			if( localFile.exists() == true && localFile.isFile() == true ){
				Log.d("playEventVideo", "file exist:"+filePath);
				load( filePath );//file exist, directly play it
				return;
			}else{
				LogManager.addLog("event list, play inexist file: " + filePath);
				Log.d("playEventVideo", "file inexist:"+filePath);
			}
		}
		if( needDownload == true ){//not exist in local disk(sd card)
			if( downloadPath!=null && downloadPath.matches("^rtsp.*") ){
				load( downloadPath );
			}else{
				new DownloadFile( this, downloadType, downloadPath, filePath, fileName, user, password, p2pData).execute(); //download the file
			}
		}
		// otherwise nothing to play, do nothing
	}
	/**
	 * Builds a fresh adapter on each call. The icon is chosen this way: a null source with
	 * googleEnable gives the drive icon, "both" gives its own icon, "Google" gives the drive icon,
	 * and anything else gives the camera icon. ItemCloseWin is the constant string "int".
	 */
	private void setEventListItem(){
		ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
		if( event == null ){
			Log.d("TabEventList", "event == null");
		}else{	
			for(int i=0 ;i<event.combineList.size(); i++){
				HashMap<String, Object> map = new HashMap<String, Object>();
				
				if( event.combineList.get(i).supportSource == null && SVA200Activity.googleEnable == true  ){
					map.put("ItemImage", R.drawable.film_drive);

				}else if( "both".equals( event.combineList.get(i).supportSource ) ){
					map.put("ItemImage", R.drawable.film_both);
				}else if( "Google".equals( event.combineList.get(i).supportSource ) ){
					map.put("ItemImage", R.drawable.film_drive);				
				}else{//IP_Camera
					map.put("ItemImage", R.drawable.film_cam);					
				}
				map.put("ItemWinName", formatDate( event.combineList.get(i) ) );
				map.put("ItemCloseWin", "int");
				listItem.add(map);
			}
		}
		EventListAdapter listItemAdapter = new EventListAdapter(this, listItem,
			R.layout.lvitem,
			new String[] { "ItemImage","ItemWinName","ItemCloseWin" },
			new int[] { R.id.ItemImage,R.id.ItemWinName,R.id.ItemCloseWin}
		);
		
		eventListView.setAdapter( listItemAdapter );
		eventListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long id) {
				
				// A row whose camera file name equals GoogleInfo.activateGoogle opens the
				// GoogleInfo activity instead of a video.
				if(	event.combineList.get(position).cameraFileName!=null && 
						event.combineList.get(position).cameraFileName.equals(GoogleInfo.activateGoogle) ){//click to enable google service
					LogManager.addLog("event list, click enable google");
					Intent intent = new Intent(TabEventList.this, GoogleInfo.class);
					startActivity(intent);					
				}else{
					clickEventInd = position;
					
					String sourceType = event.combineList.get(position).supportSource;
					// Source values other than these three do nothing. subDir records the chosen
					// source, and showEventVideo later uses it in the local path.
					if( sourceType.equals("both") ){
						showEventSourceDialog();
					}else if( sourceType.equals("Google") ){
						event.combineList.get(clickEventInd).subDir = "Google";
						showEventVideo();
					}else if( sourceType.equals("IP_Camera") ){
						event.combineList.get(clickEventInd).subDir = "IP_Camera";
						showEventVideo();
					}
				}
			}
		});
		
		// The background colour is applied only when the oemStyle string resource is "true".
		if( getString(R.string.oemStyle).equals("true") == true ){
			eventListView.setBackgroundColor( Color.parseColor(getString(R.color.oemBackgroundColor)) );
		}
	}
	
	/**
	 * Builds the row label. A 14-character date is split 4/2/2 then 2:2:2, so "12345678901234"
	 * becomes "1234/56/78/90:12:34", and any other non-empty date is shown as is. Without a date
	 * it falls back to the camera file name, then the Google file name, then "Unknown"; a null
	 * entry gives "".
	 */
	private String formatDate( EventListStructure.EventEntry entry ){
		if( entry == null ){
			return "";
		}else if( entry.date != null && !entry.date.equals("") ){
			if( entry.date.length() == 14 ){
				return entry.date.substring(0, 4)+"/"+entry.date.substring(4, 6)+"/"+entry.date.substring(6, 8)+"/"+
						entry.date.substring(8, 10)+":"+entry.date.substring(10, 12)+":"+entry.date.substring(12, 14);
			}else{
				return entry.date;
			}
		}else if( entry.cameraFileName != null && !entry.cameraFileName.equals("") ){
			return entry.cameraFileName;
		}else if( entry.googleFileName != null && !entry.googleFileName.equals("") ){
			return entry.googleFileName;
		}else{
			return "Unknown";
		}
	}
	
	/**
	 * The positive button selects the cloud copy (Google) and the neutral button the camera copy
	 * (IP_Camera). There is no negative button, so the dialog can only be dismissed without
	 * choosing.
	 */
	private void showEventSourceDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(TabEventList.this, R.style.Oem_dialog);
		builder.setTitle( getString(R.string.eventPlaybackFrom) );
		builder.setPositiveButton( getString(R.string.cloud), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				event.combineList.get(clickEventInd).subDir = "Google";
				showEventVideo();
			}
		});
		builder.setNeutralButton( getString(R.string.camera), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				event.combineList.get(clickEventInd).subDir = "IP_Camera";
				showEventVideo();
			}
		});
		builder.create();
		builder.show();
	}
	/**
	 * Acts only when checkP2pConnect passes. The fixed token in localFilePath is replaced with the
	 * chosen subDir, giving a per-source local path. The file name comes from the Google or camera
	 * field to match that source.
	 */
	private void showEventVideo(){
		if( checkP2pConnect() ){
			String filePath = event.combineList.get( clickEventInd ).localFilePath;
			filePath = filePath.replaceAll("syvavio_event_source", event.combineList.get( clickEventInd ).subDir );
			String fileName;
			if( event.combineList.get( clickEventInd ).subDir.equals("Google") ){
				fileName = event.combineList.get( clickEventInd ).googleFileName;
			}else{//subDir.equals("IP_Camera")
				fileName = event.combineList.get( clickEventInd ).cameraFileName;
			}
			playEventVideo( event.needDownload, event.combineList.get( clickEventInd ).subDir, event.combineList.get( clickEventInd ).remoteFilePath, 
					filePath, fileName, event.user, event.password );
		}
	}
	/**
	 * Also forces the list back on screen, so a fetch that finishes during playback switches the
	 * view to the list.
	 */
	private void updateEventList(){
		setEventListItem();
		setContentView( eventListView );
		inListView = true;
	}
	private void showGetEventFailDialog( ){
		DialogManagement dialog;
		dialog = new DialogManagement(TabEventList.this, getString(R.string.message), getString(R.string.cannotGetEvent), getString(R.string.ok), null);
		dialog.showDialog();
	}
	@Override
	public Context getContext() {
		return this;
	}
	private void getP2pData(){
		// Reads the serialized peer data stored under "p2pData" in the launching intent's extras.
		Bundle bundle = getIntent().getExtras();
		p2pData = (P2pDataStructure)bundle.getSerializable("p2pData");
	}
       	 /**
       	  * Clears downloaded event files under Event_Backup/IP_Camera and Event_Backup/Google on
       	  * external storage.
       	  */
       	 public static void deleteDownloadFile(){
    	 File file = Environment.getExternalStorageDirectory();
            if (file != null){
        		String tmpFile = file.getAbsolutePath() + "/Event_Backup/";
             	delFile( tmpFile + "IP_Camera" );
            	delFile( tmpFile + "Google" );
            }
         }

    /**
     * Deletes files recursively below filePath but leaves the directories themselves in place. A
     * path that is missing or is not a directory is ignored.
     */
    private static void delFile( String filePath){
    	File temp = null;
    	File f = new File(filePath);
    	if(f.exists() == false  || f.isDirectory() == false ){
    		return;
    	}
        String[] tempList = f.list();
        for (int i = 0; i < tempList.length; i++) {
             temp = new File(filePath + "/" + tempList[i]);
             if (temp.isDirectory()) {
            	 delFile(temp.getAbsolutePath());
             } else {
                 File delFile = new File(f, tempList[i]);
                 delFile.delete();
             }
        }
    }
    /**
     * OK hides the replay button and shows the list; it does not dispose the player.
     */
    private void showVlcPlayFailDialog(){
    	AlertDialog.Builder dialog = new AlertDialog.Builder(TabEventList.this, R.style.Oem_dialog);
		dialog.setTitle( getString(R.string.message) );
		dialog.setMessage( getString(R.string.bufferingTimeout) );
		dialog.setPositiveButton( getString(R.string.ok), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				mReplayOverlay.setVisibility(View.GONE);
				setContentView( eventListView );
				inListView=true;
			}
		});
		dialog.create().show();
    }
	/**
	 * Returns true only when p2pData exists and is marked connected. Disconnected data is cleared
	 * with deleteP2p before the reconnect prompt.
	 */
	private boolean checkP2pConnect(){
		if( p2pData != null ){
			if( p2pData.isConnect == true ){
				return true;
			}else{
				p2pData.deleteP2p();
				askP2pReconnect();
				return false;
			}
		}else{
			askP2pReconnect();
			return false;
		}
	}
	/**
	 * Non-cancelable prompt: OK repeats the onResume steps to fetch again, and NO finishes the
	 * activity.
	 */
	private void askP2pReconnect(){
		AlertDialog.Builder builder = new AlertDialog.Builder(TabEventList.this, R.style.Oem_dialog);
		builder.setTitle("Message");
		builder.setMessage("P2P is disconnected. Reconnect now?");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				LogManager.addLog("event list, re-connect p2p");
				onResume();
			}
		});
		builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				LogManager.addLog("event list, don't connect p2p");
				TabEventList.this.finish();			
			}
		});
		builder.create();
		builder.setCancelable(false);
		builder.show();
	}
	@Override
	public void mediaPlayerPlayOn(final MediaPlayer.Playback playback) {
		// The title update is posted to the UI thread because the view can only be touched there,
		// whichever thread the callback arrives on.
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				titleTextView.setText(playback.title);
			}
		});
	}
	@Override
	public void mediaPlayerPlaying() {
		isMediaPlayerPlaying = true;
	}
	@Override
	public void mediaPlayerPaused() {
		isMediaPlayerPlaying = false;
	}
	@Override
	public void mediaPlayerStopped() {
		 isMediaPlayerPlaying = false;
		
	}
	@Override
	public void mediaPlayerEndReached() {
		// The replay button appears only if playback was running; the time limit is cancelled
		// because the stream has ended on its own.
		if( isMediaPlayerPlaying == true  ){
			mReplayOverlay.setVisibility(View.VISIBLE);
		}
		if( countDownTimer != null ){//end reached, cancel countdown timer
			countDownTimer.cancel();
			countDownTimer = null;
		}
		isMediaPlayerPlaying = false;
	}
	@Override
	public void mediaPlayerEncounteredError() {
		isMediaPlayerPlaying = false;
		
	}
	@Override
	public void mediaPlayerSizeChange(int width, int height) {
		displayWidth = width;
		displayHeight = height;
	}
	/**
	 * Looks up views of the player layout, so the caller must set that layout first. The shared
	 * instance from getInstance is attached to playerLayout, with this activity receiving its
	 * callbacks.
	 */
	private void initMediaPlayer(){
		titleTextView = (TextView)findViewById( R.id.playerTitleTextView );
		ViewGroup playerLayout = (ViewGroup)findViewById( R.id.playerLayout );
		playerLayout.setOnTouchListener(mTouchListener);
		mediaPlayer = MediaPlayer.getInstance();
		mediaPlayer.setParentView( playerLayout, this );
		mediaPlayer.setMediaPlayerHandler(this);	
	}
}
