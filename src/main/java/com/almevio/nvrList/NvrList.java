/*
 * Shows the recordings stored for the selected device, reached through the device named in its
 * linker field, as a month, day, hour and minute list, and plays a chosen slot. Each resume starts
 * NvrListTask, which finds the linked device's P2P data, waits for its tunnel, then fetches the
 * recorded spans over HTTP and cuts them into fixed-length items. Those items are appended in step
 * to nvrList and playbacks. Item clicks move nvrList's cursor down and back presses move it up. A
 * leaf click switches to the player layout and hands playbacks, with the leaf's index, to the
 * media player, while player and controller callbacks are relayed and landscape hides the tab
 * menu, controller and title.
 */
package com.almevio.nvrList;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltavel.sva201.DialogManagement;
import com.jaltavel.sva201.MediaPlayer;
import com.jaltavel.sva201.MediaPlayerController;
import com.jaltanix.vha.R;
import com.almevio.deviceList.DeviceListStructure;
import com.almevio.p2pData.P2pDataStructure;
import com.almevio.p2pData.P2pManager;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.vlc.android.P2pInterface;
import org.videolan.vlc.android.TabView;

public class NvrList extends Activity implements P2pInterface,
	MediaPlayer.MediaPlayerHandler,
	MediaPlayerController.MediaPlayerControllerHandler {
	private NvrListStructure	nvrList;
	private P2pDataStructure	p2pData;
	/**
	 * Position of the selected device in DeviceListStructure.deviceList, read from the intent
	 * extra in getP2pData; it is 1 when the extra is absent.
	 */
	private int					datumIndex = 1;
	private ListView			listView;		
	/**
	 * Filled in the same order as nvrList.addItem, so a tree leaf's index is also its position
	 * here; load passes that index to the player.
	 */
	private ArrayList<MediaPlayer.Playback>		playbacks = new ArrayList<MediaPlayer.Playback>();
	String						cameraMac;
	/**
	 * Player URL ending in the mac parameter; getNvrList appends the start and end of each item to
	 * it.
	 */
	private String				playPathHead;
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The adapter's items are the tree keys of the level being shown, so the clicked row's
			// item is the key to descend into.
			String	 		key = (String)parent.getItemAtPosition(position);
			// Moves the tree cursor down to key before the leaf test below. On a leaf the cursor
			// already points at the chosen item, and childList is its empty child set.
			ArrayList<String>	childList = nvrList.getChildList(key);
			
			if (nvrList.isCurrentNodeLeaf() == true) {//is leaf
				load(nvrList.getIndex());
			}
			else {
				NvrAdapter.ImageType type;
				NvrAdapter adapter;

				// Picks the icon for the rows about to be shown: FILE when the new level's
				// children are minute leaves.
				if (nvrList.isChildNodeLeaf() == true) {//leaf
					type = NvrAdapter.ImageType.FILE;
				}
				else {
					type = NvrAdapter.ImageType.DIR;			
				}

				adapter = new NvrAdapter(NvrList.this, childList, type);	
				// The listener stays on the same ListView, so only the adapter is swapped.
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		}
	};
	private	String						linker;
	private int							linkerIndex = 1;
	private TextView					titleTextView = null;
	private MediaPlayer					mediaPlayer = null;
	private	MediaPlayerController		mediaPlayerController = null;
	private	static	boolean			isTouching = false;
	private NvrListTask					nvrListTask;
	private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// Only a press does anything here; moves and releases fall through to the return
			// below.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {//touch MediaPlayer
				if (isTouching == true) {// already touch
					return true;
				}
				
				isTouching = true;
				
				//show tab menu 
				TabView.newShowHideTabThread(NvrList.this, true, 0);
				
				// getOrientation returns the display rotation, so these two values mean the screen
				// is turned sideways.
				if (NvrList.this.getOrientation() == Surface.ROTATION_90 ||
						NvrList.this.getOrientation() == Surface.ROTATION_270) {//if landscape
					//hide tab menu after 3000ms when landscape
					TabView.newShowHideTabThread(NvrList.this, false, 3000);
				}
				
				isTouching = false;
			}

			// Returning false leaves the event unconsumed for the view's own handling.
			return false;
		}
	};
    @Override    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    /**
     * Resets everything a fetch builds, so a repeated resume does not add to the previous results;
     * it runs on the background thread at the start of each task.
     */
    private void initData() {
    	nvrList = new NvrListStructure();
    	p2pData = null;
		datumIndex = 1;
		linker = null;
		playbacks.clear();
		playPathHead = null;
    }
    
    @Override    
    protected void onResume() {
        super.onResume();
        
        //set must portrait
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Set here and not in onCreate because the player may have replaced the content view.
        // Each resume rebuilds the list and fetches again.
        this.setContentView(R.layout.listview);
        listView = (ListView) this.findViewById(android.R.id.list);
        (nvrListTask = new NvrListTask()).execute(); //get list
    }
    
    /**
     * Returns true only when the request answered 200 and its body parsed as a JSON array. A span
     * whose times fail to parse is skipped and the remaining spans are still used. interval is the
     * item length in minutes.
     */
    public boolean getNvrList(int interval) {
    	// The same pattern formats the current time for the end parameter and parses each span's
    	// start and end.
    	SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
    	String currentDateandTime = df.format(new Date());
		DefaultHttpClient	httpclient = new DefaultHttpClient();
		// Asks for every span from the fixed earliest time up to now for this camera's mac.
		HttpGet				request = new HttpGet(DeviceListStructure.deviceList.get(datumIndex).webUrlPrefix +
														p2pData.cameraLocalIp + ":" +
														p2pData.webLocalPort +
														"/cgi-bin/recording_time.cgi?start=19700101000000&end=" +
														currentDateandTime +
														"&mac=" + cameraMac);
		HttpResponse		response;
		String				retSrc = null;
		
		
		try {
			response = httpclient.execute(request);
			retSrc = EntityUtils.toString(response.getEntity());
			
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK	&&
				retSrc != null) {
				try {
					JSONArray ary = new JSONArray(retSrc);
		
					for (int i = 0; i < ary.length(); i++) {
						JSONObject 	obj = ary.getJSONObject(i);
						// A span missing start or end throws JSONException, which stops the parse
						// and makes the method return false, with earlier spans already added.
						String		start = obj.getString("start");
						String		end = obj.getString("end");
						
						try {
							Calendar	timeLineEndCalendar = Calendar.getInstance();
							timeLineEndCalendar.setTime(df.parse(end));
							
							Date timeLineStartDate = df.parse(start);
							
							Calendar	timeLineStartCalendar = Calendar.getInstance();
							timeLineStartCalendar.setTime(timeLineStartDate);
							
							// Example with interval 2 and a span from 10:00:30 to 10:05:00: this
							// item covers 10:00 to 10:02. The loop then adds 10:02 to 10:04 and
							// 10:04 to 10:06, and stops at 10:06, giving three items; the last may
							// run past the span end.
							NvrStructure item = new NvrStructure(timeLineStartCalendar, interval);
							nvrList.addItem(item);
							
							// The start string doubles as the title that mediaPlayerPlayOn shows.
							MediaPlayer.Playback playback = new MediaPlayer.Playback(item.getStartString(),
									playPathHead + "&start=" + item.getStartString() + "&end=" + item.getEndString());
							playbacks.add(playback);

							// Must run after addItem: item holds this calendar by reference, and the
							// tree keys are read from it inside addItem before it moves on.
							// Zeroing seconds aligns later items to whole minutes.
							timeLineStartCalendar.set(Calendar.SECOND, 0);
							timeLineStartCalendar.add(Calendar.MINUTE, interval);
							
							// split the rest of the recording into interval-sized items
							while (true) {
								// Cloned so the new item keeps its own start while
								// timeLineStartCalendar moves on.
								Calendar	timeLineGapStart = (Calendar) timeLineStartCalendar.clone();  
								
								// An item starting before the span end is added, so the tail shorter
								// than interval gets its item too.
								if (timeLineGapStart.compareTo(timeLineEndCalendar) < 0) { 
									timeLineStartCalendar.add(Calendar.MINUTE, interval);
									NvrStructure nextItem = new NvrStructure(timeLineGapStart, interval);
									nvrList.addItem(nextItem);
									
									MediaPlayer.Playback nextPlayback = new MediaPlayer.Playback(nextItem.getStartString(),
											playPathHead + "&start=" + nextItem.getStartString() + "&end=" + nextItem.getEndString());

									playbacks.add(nextPlayback);
								}
								else {
									break;
								}
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					
					return true;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}	

		
		return false;
    }

	/**
	 * Fills datumIndex, linker, p2pData, cameraMac and playPathHead; the URL needs the p2pData
	 * that getLinker sets, so the lookups come first. It returns false when the device has no
	 * usable linker.
	 */
	private boolean getP2pData() {
		datumIndex = this.getIntent().getExtras().getInt("datumIndex", 1);
		boolean isNvr = getLinker();
		
		if (isNvr == true) {
			getCameraMac();
			this.playPathHead = DeviceListStructure.deviceList.get(datumIndex).webUrlPrefix +
								p2pData.cameraLocalIp + ":" +
								p2pData.webLocalPort +
								"/cgi-bin/mjpeg.cgi?mac=" + cameraMac;  
		}
		
		return isNvr;
	}
	
	/**
	 * Finds the deviceList entry whose deviceUid equals this device's linker and takes the P2P
	 * data at that same position in P2pManager.p2pDataList; the first match wins. A missing or
	 * empty linker, or no match, returns false and leaves p2pData null.
	 */
	private boolean getLinker() {
		if (DeviceListStructure.deviceList.get(datumIndex).linker == null ||
			(DeviceListStructure.deviceList.get(datumIndex).linker.equals("")) == true) {
			return false;
		}
		else {
			linker = DeviceListStructure.deviceList.get(datumIndex).linker;
			
			for (int i = 0; i < DeviceListStructure.deviceList.size(); i++) {
				if ((DeviceListStructure.deviceList.get(i).deviceUid.equals(linker)) == true) {
					linkerIndex = i;
					p2pData = P2pManager.p2pDataList.get(linkerIndex);
					
					return true;
				}
			}
		}
		
		return false;
	}
	
	private void getCameraMac() {
		this.cameraMac = DeviceListStructure.deviceList.get(datumIndex).deviceMac;
	}
	
	/**
	 * Polls the tunnel flag before each one-second sleep, at most eleven sleeps as i runs 0 to 10,
	 * and stops as soon as the flag is set. At worst the background thread waits about 11 seconds.
	 * An interrupt only cuts the current sleep short.
	 */
	private boolean checkNvrP2p() {
		for (int i = 0; i <= 10 && p2pData.isConnectTunnel == false; i++)  {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (p2pData.isConnectTunnel == true) {
			return true;
		}
		else {
			return false;
		}
	}
	
    @Override
    public void onBackPressed() {
		// Moves the cursor up one level; null means it was already at the root, so back is handled
		// normally.
		ArrayList<String>	parentList = nvrList.getParentList();
		
    	if (parentList == null) {
    		super.onBackPressed();
    	}
    	else {
    		// The player layout may be showing, so the list view is rebuilt and the click listener
    		// attached again.
    		this.setContentView(R.layout.listview);
            
            //set must portrait        
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            listView = (ListView) this.findViewById(android.R.id.list);	

			NvrAdapter.ImageType type;
			NvrAdapter adapter;
			// The cursor now sits on the parent, so its children are the rows shown.
			if (nvrList.isChildNodeLeaf() == true) {
				type = NvrAdapter.ImageType.FILE;
			}
			else {
				type = NvrAdapter.ImageType.DIR;			
			}
			
			adapter = new NvrAdapter(NvrList.this, parentList, type);	
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
            listView.setOnItemClickListener(onItemClickListener);
            
    		// Non-null when back leaves the player, which is destroyed after its layout has been
    		// replaced.
    		if (mediaPlayer != null) {
    			mediaPlayer.destroy();
    			mediaPlayer = null;
    		}
    	}
    }
    
	/**
	 * Clears the data, then runs lookup, tunnel wait and fetch off the UI thread, each only if the
	 * previous one succeeded. The dialog cannot be cancelled, so the screen stays blocked until
	 * onPostExecute, or onCancelled when onPause cancelled the task.
	 */
	class NvrListTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog	loadingDialog;
		/**
		 * These flags record how far doInBackground got; onPostExecute shows the failure dialog if
		 * any of them is false.
		 */
		boolean			isSuccess = false;
		boolean			isNvr = false;
		boolean 		isConnectTunnel = false;
		
	    @Override    
	    protected void onPreExecute() {  
	    	loadingDialog = new ProgressDialog(NvrList.this, R.style.Oem_dialog);  
	    	loadingDialog.setTitle(NvrList.this.getString(R.string.loading));  
	    	loadingDialog.setMessage(NvrList.this.getString(R.string.wait));  
	    	loadingDialog.setIndeterminate(true);  
	    	loadingDialog.setCancelable(false);  
	    	loadingDialog.show();  
	    }
	    
		@Override
		protected Void doInBackground(Void... arg0) {
			// Tasks run one at a time, so a task cancelled by onPause has ended before this one
			// clears and refills the data it used.
			initData();
			isNvr = getP2pData();
			
			if (isNvr == true) {
				isConnectTunnel = checkNvrP2p();
				
				if (isConnectTunnel == true) {
					// 2 is the item length in minutes.
					isSuccess = getNvrList(2);
				}
			}
			
		    return null;
		}
		
		@Override
	    protected void onPostExecute(Void result){
			loadingDialog.dismiss();
			
	    	if (isNvr	 == false || isConnectTunnel == false || isSuccess == false) {//fail
	    		DialogManagement dialog = new DialogManagement(NvrList.this,
	    				NvrList.this.getString(R.string.message),
	    				NvrList.this.getString(R.string.connectFail),
	    				NvrList.this.getString(R.string.ok),
	    				null);
	    		dialog.showDialog();
	    	}
	    	else {
				// The cursor is at the root here, whose children are months, hence DIR.
				NvrAdapter adapter = new NvrAdapter(NvrList.this, nvrList.getCurrentList(), NvrAdapter.ImageType.DIR);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(onItemClickListener);
	    	}
		}
		
		@Override
		protected void onCancelled() {
			// Runs in place of onPostExecute after cancel, so the dialog still closes.
			loadingDialog.dismiss();
		}
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		rotate(newConfig);
	}	
	
	@Override
	protected void onPause() {
		// Drops a load still running, as onResume fetches afresh. The player is destroyed and the
		// list layout restored.
		nvrListTask.cancel(false);
		
		if (mediaPlayer != null) {
			this.setContentView(R.layout.listview);
			mediaPlayer.destroy();
			mediaPlayer = null;
		}
		
		super.onPause();
	}
		
	/**
	 * index is an nvrList index, which equals the playbacks position, so playback begins at the
	 * chosen item.
	 */
	private void load(int index) {
		this.setContentView(R.layout.activity_media_player);
		//set portrait and landscape
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		
		if (this.getOrientation() == Surface.ROTATION_90 ||
			this.getOrientation() == Surface.ROTATION_270) {
			//hide tab menu after 3000ms
			TabView.newShowHideTabThread(this, false, 3000);
		}

		// The handler callbacks use titleTextView and mediaPlayerController, so both are set up
		// before start.
		initUi();
		initMediaPlayer(index);
		initMediaPlayerController();
		
		mediaPlayer.start();
	}
	
	private void initUi() {
		titleTextView = (TextView)findViewById(R.id.playerTitleTextView);
	}
	
	private void initMediaPlayer(int index) {
		ViewGroup playerLayout = (ViewGroup)findViewById(R.id.playerLayout);
		playerLayout.setOnTouchListener(mTouchListener);
		
		mediaPlayer = MediaPlayer.getInstance();
		mediaPlayer.setParentView(playerLayout, this);
		mediaPlayer.setMediaPlayerHandler(this);
		
		preparePlaylist(index);
	}

	private void preparePlaylist(int playlistIndex) {
		mediaPlayer.setPlaylist(playbacks, playlistIndex);
	}
	
	private  void initMediaPlayerController() {
		ViewGroup controllerLayout = (ViewGroup)findViewById(R.id.controllerLayout);
		mediaPlayerController = new MediaPlayerController(this);
		mediaPlayerController.setParentView(controllerLayout);
		mediaPlayerController.setMediaPlayerControllerHandler(this);	
	}
	
	// ========================================================
	// implement MediaPlayer.MediaPlayerHandler
	@Override
	public void mediaPlayerPlayOn(final MediaPlayer.Playback playback) {
		// Posted to the UI thread because the text view must be changed there, whatever thread the
		// player calls from.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				titleTextView.setText(playback.title);
			}	
		});
	}
	
	@Override
	public void mediaPlayerPlaying() {
		mediaPlayerController.switchPlayAndPauseButton(true);
	}
	
	@Override
	public void mediaPlayerPaused() {
		mediaPlayerController.switchPlayAndPauseButton(false);
	}
	
	@Override
	public void mediaPlayerStopped() {
		mediaPlayerController.switchPlayAndPauseButton(false);	
 	}
	
	@Override
	public void mediaPlayerSizeChange(int width, int height) {
	}
	
	@Override
	public void mediaPlayerEndReached() {	
		mediaPlayerController.switchPlayAndPauseButton(false);
	}
		
	
	@Override
	public void mediaPlayerEncounteredError() {
	}
	
	// ========================================================
	// implement MediaPlayerController.MediaPlayerControllerHandler
	@Override
	public void previous() {
		mediaPlayer.previous();
	}

	@Override
	public void pause() {
		mediaPlayer.pause();
	}

	@Override
	public void play() {
		mediaPlayer.play();
	}
	
	@Override
	public void next() {
		mediaPlayer.next();
	}
	
	/**
	 * Landscape hides the tab menu, controller and title for full-screen video; portrait shows
	 * them. The surface size of a shown player is recomputed either way.
	 */
	private void rotate(Configuration newConfig) {
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {//rotate to landscape
			TabView.newShowHideTabThread(this, false, 0);
			
			if (mediaPlayerController != null) {
				mediaPlayerController.hide();
			}
			
			if (titleTextView != null) {
				titleTextView.setVisibility(View.GONE);
			}
		}
		else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) { //rotate to portrait
			TabView.newShowHideTabThread(this, true, 0);
			
			if (mediaPlayerController != null) {
				mediaPlayerController.show();
			}
			
			if (titleTextView != null) {
				titleTextView.setVisibility(View.VISIBLE);
			}
		}
		
		if (mediaPlayer != null) {
			mediaPlayer.postChangeSurfaceSize();
		}
	}

	/**
	 * Returns the default display's Surface.ROTATION_* value, not the Configuration orientation
	 * that rotate reads.
	 */
	private int getOrientation() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		return display.getRotation();
	}
}
