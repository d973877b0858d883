/*
 * Wraps libVLC as a process-wide singleton that plays a list of Playback items in a SurfaceView,
 * which it inflates into a caller's ViewGroup. setParentView must come first. It stores the
 * Activity, hooks the surface callbacks, initializes libVLC and registers for libVLC events, and
 * the other calls depend on that. start and stop are posted to one background looper thread, so
 * they run in call order. libVLC events come back through a Handler that updates the pause flag
 * and notifies the MediaPlayerHandler, while setSurfaceSize geometry is turned into view sizes on
 * the UI thread.
 */
package com.jaltavel.sva201;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.ImageFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.syvavio.android.ha.R;
import com.almevio.common.LogManager;

import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.EventHandler;
import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;

public class MediaPlayer implements IVideoPlayer
{
	

	private static final String TAG = "MediaPlayer";
	
	/**
	 * Listener for player events. mediaPlayerPlayOn comes from the looper thread, size changes
	 * from the UI thread, and the rest from the thread the VlcEventHandler is bound to.
	 */
	public static interface MediaPlayerHandler
	{
		public void mediaPlayerPlayOn(Playback media);
		public void mediaPlayerPlaying();
		public void mediaPlayerPaused();
		public void mediaPlayerStopped();
		public void mediaPlayerEndReached();
		public void mediaPlayerEncounteredError();	
		public void mediaPlayerSizeChange(int width, int height);
	}
	
	/**
	 * One playlist entry: a display title and the media location passed to libVLC's playMRL. It is
	 * Parcelable so a list can travel in Intent extras.
	 */
	public static class Playback implements Parcelable
	{
		public String title;
		public String mrl;
		
		public Playback(String title, String mrl)
		{
			this.title = title;
			this.mrl = mrl;
		}
		
		public String toString()
		{
			return title + " [at] " + mrl;
		}
		
		public static final Parcelable.Creator<Playback> CREATOR
		                = new Parcelable.Creator<Playback>() {

		  public Playback createFromParcel(Parcel source) {

		   return new Playback(source);
		  }

		  public Playback[] newArray(int size) {

		   return new Playback[size];
		  }
		 };

		 /**
		  * Reads title, then mrl, which is the order writeToParcel writes them; changing one order
		  * without the other swaps the fields.
		  */
		 public Playback(Parcel source) {

		  this.title = source.readString();
		  this.mrl = source.readString();
		 }

		@Override
		public int describeContents() {

		  return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {

		  dest.writeString(this.title);
		  dest.writeString(this.mrl);
		}
	}
	
	// Static variable
	private static MediaPlayer instance;
	
	/**
	 * Set by setParentView and used for context, window sizes and runOnUiThread, so
	 * postChangeSurfaceSize throws if it is called before that.
	 */
	private	 Activity activity;
	
	/**
	 * VLC media player and the surface view.
	 */
	private final boolean LIBVLC_VERBOSE_MODE = true;
	private LibVLC libVlc;
	/**
	 * Set by a Paused event and cleared by Playing, Stopped, EndReached or Error; play() reads it
	 * to choose between resuming and reloading.
	 */
	private boolean isMediaPlayerPaused;
	private SurfaceView vlcSurfaceView;
	private SurfaceHolder vlcSurfaceHolder;

	/**
	 * Video information.
	 */
	private int videoWidth = 0, videoHeight = 0;
	/**
	 * Visible picture size and sample aspect ratio (numerator over denominator) from the last
	 * setSurfaceSize; all stay 0 until then.
	 */
	private int mVideoVisibleHeight = 0;
	private int mVideoVisibleWidth = 0;
	private int mSarNum = 0;
	private int mSarDen = 0;
	
	/**
	 * UI
	 */
	private FrameLayout mSurfaceFrame;
	private ViewGroup parentView = null;
	private View rootView = null;
	private MediaPlayerHandler mediaPlayerHandler;
	/**
	 * detectOrientation writes it only so changeSurfaceSize can tell the orientation, and
	 * changeSurfaceSize then resets it to SURFACE_BEST_FIT before choosing a size.
	 */
	private SURFACE_DISPLAY_MODE surfaceDisplayMode;
	private enum SURFACE_DISPLAY_MODE
	{
		SURFACE_ORIGINAL, 
		SURFACE_FIT_HORIZONTAL, 
		SURFACE_FIT_VERTICAL, 
		SURFACE_FILL, 
		SURFACE_16_9, 
		SURFACE_4_3, 
		SURFACE_BEST_FIT
	};
	
	/**
	 * VLC event handler
	 */
	private Handler vlcEventHandler = new VlcEventHandler(this);
	/**
	 * Reads the libVLC event id stored under "event" in each Message's data. Its no-argument
	 * Handler constructor binds it to the Looper of the thread that first calls getInstance, so
	 * the callbacks run on that thread.
	 */
	private static class VlcEventHandler extends Handler
	{
		private MediaPlayer mediaPlayer;
		
		public VlcEventHandler(MediaPlayer mp)
		{
			mediaPlayer = mp;
		}
		
		public void handleMessage(Message msg)
		{
			int eventId = msg.getData().getInt("event");
			switch (eventId)
			{
			// mediaPlayerPlaying is sent when a video output appears; the Playing event below only
			// clears the pause flag.
			case EventHandler.MediaPlayerVout:
				Log.d(TAG, "MediaPlayerVout");
				if (mediaPlayer.mediaPlayerHandler != null)
				{
					mediaPlayer.mediaPlayerHandler.mediaPlayerPlaying();
				}
				break;
			case EventHandler.MediaPlayerPlaying:
				Log.d(TAG, "MediaPlayerPlaying");
				mediaPlayer.isMediaPlayerPaused = false;
				break;
			case EventHandler.MediaPlayerPaused:
				Log.d(TAG, "MediaPlayerPaused");
				mediaPlayer.isMediaPlayerPaused = true;
				if (mediaPlayer.mediaPlayerHandler != null)
				{
					mediaPlayer.mediaPlayerHandler.mediaPlayerPaused();
				}
				break;
			case EventHandler.MediaPlayerStopped:
				Log.d(TAG, "MediaPlayerStopped");
				mediaPlayer.isMediaPlayerPaused = false;
				if (mediaPlayer.mediaPlayerHandler != null)
				{
					mediaPlayer.mediaPlayerHandler.mediaPlayerStopped();
				}
				break;
			case EventHandler.MediaPlayerEndReached:
				Log.d(TAG, "MediaPlayerEndReached");
				mediaPlayer.isMediaPlayerPaused = false;
				if (mediaPlayer.mediaPlayerHandler != null)
				{
					mediaPlayer.mediaPlayerHandler.mediaPlayerEndReached();
				}
				break;
			case EventHandler.MediaPlayerEncounteredError:
				Log.w(TAG, "MediaPlayerEncounteredError");
				mediaPlayer.isMediaPlayerPaused = false;
				if (mediaPlayer.mediaPlayerHandler != null)
				{
					mediaPlayer.mediaPlayerHandler.mediaPlayerEncounteredError();
				}
				break;
			// Position updates are ignored without logging.
			case EventHandler.MediaPlayerPositionChanged:
				break;
			default:
				Log.w(TAG, "Unhandle VLC event 0x"+ Integer.toHexString(eventId));
				break;
			}
		}
	}
	
	
	/**
	 * Playlist
	 */
	private int  currentMediaPlaylistIndex = -1;
	private List<Playback> mediaPlaylist = null;
	
	/**
	 * Looper thread to start play.
	 */
	LooperThread thread = new LooperThread();
	/**
	 * Single background looper thread that runs the libVLC stop and play calls. mHandler stays
	 * null until run() has called Looper.prepare(); the constructor waits for it.
	 */
	public class LooperThread extends Thread {
		
        public volatile Handler mHandler;
        
        @SuppressLint("HandlerLeak")
        public void run() {      
            Looper.prepare();

            // Work reaches this handler only through post(), so handleMessage has nothing to do.
            mHandler = new Handler() {
                public void handleMessage(Message msg) {
                }
            };

            Looper.loop();
        }
    }
	
	/**
	 * Creates the single shared instance under the class lock; every caller gets the same object,
	 * so each setParentView replaces the previous views.
	 */
	public static MediaPlayer getInstance()
	{
		synchronized(MediaPlayer.class)
		{
			if (instance == null)
			{
				instance = new MediaPlayer();
			}
		}
		return instance;
	} 
	
	/**
	 * Each surface change reattaches libVLC with this object as the IVideoPlayer, and surface
	 * destruction detaches it.
	 */
	private SurfaceHolder.Callback vlcSurfaceHolderCallback = new SurfaceHolder.Callback()
	{
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) 
		{
			libVlc.detachSurface();
		}
		
		@Override
		public void surfaceCreated(SurfaceHolder holder) 
		{
		}
		
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) 
		{
			libVlc.attachSurface(holder.getSurface(), MediaPlayer.this);
		}
	};
	
	/**
	 * Spins until run() has created mHandler, so start() and stop() can post to it as soon as
	 * getInstance returns.
	 */
	private MediaPlayer()
	{
		thread.start();
		while (thread.mHandler == null)
		{
			Thread.yield();
		}
	}
	
	/**
	 * Call on the UI thread before any playback call. Each call inflates a fresh layout, wires its
	 * surface, initializes libVLC and registers for events, then adds the layout to parentView.
	 */
	public void setParentView(ViewGroup parentView, Activity activity)
	{		
		this.activity = activity;
		
		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.rootView = inflater.inflate(R.layout.layout_media_player, null);
		if (this.rootView != null)
		{
			// addView rejects a child that already has a parent, so the new root is detached
			// first.
			if (this.rootView.getParent() != null)
			{
				((ViewGroup)this.rootView.getParent()).removeView(this.rootView);
			}
			initPlayerView();
			initVlc();
		}
		
		parentView.addView(rootView);
		this.parentView = parentView;
	}

	private void initPlayerView()
	{
		vlcSurfaceView = (SurfaceView) rootView.findViewById(R.id.player_surface);
		vlcSurfaceHolder = vlcSurfaceView.getHolder();
		vlcSurfaceHolder.setKeepScreenOn(true);
		vlcSurfaceHolder.addCallback(vlcSurfaceHolderCallback);
		vlcSurfaceView.setVisibility(View.VISIBLE);
		
		mSurfaceFrame = (FrameLayout) rootView.findViewById(R.id.player_surface_frame);
		
		// No video size is known yet, so this pass only logs an invalid size; the real layout
		// follows setSurfaceSize.
		postChangeSurfaceSize();
	}

	private void initVlc()
	{
		try
		{
			LibVLC.setContext(activity);
			libVlc = LibVLC.getInstance();
			int pixelFormat = activity.getWindowManager().getDefaultDisplay().getPixelFormat();
			vlcSurfaceHolder.setFormat(getFormat(pixelFormat));
			libVlc.setVerboseMode(LIBVLC_VERBOSE_MODE);
			// Shorter network caching on S02 devices
			if (SVA200Activity.oemId != null && SVA200Activity.oemId.startsWith("S02"))
			{
				libVlc.setNetworkCaching(2000);
			}
			// init runs after the verbose and caching settings. If it throws, the exception is
			// only logged and no event handler is registered.
			libVlc.init(activity);
			addVlcEventHandler();
		} catch (LibVlcException e)
		{
			Log.e(TAG, "VLC initial failed: " + e.toString());
		}
	}
	
	/**
	 * Logs the display format and translates it. Most listed values map to themselves; 5 becomes
	 * 1, 22 becomes 20, 32 to 34 become 17, 35 becomes 16 and 36 becomes ImageFormat.YV12.
	 * Unlisted values are returned unchanged.
	 */
	private int getFormat(int pixelFormat)
	{
		LogManager.addLog("PixelFormat=" + pixelFormat);
		// Map the display pixel format to a surface format; unknown values pass through.
		int format = pixelFormat;
		switch (pixelFormat)
		{
			case 1:
				format = 1;
				break;
			case 2:
				format = 2;
				break;
			case 3:
				format = 3;
				break;
			case 4:
				format = 4;
				break;
			case 5:
				format = 1;
				break;
			case 6:
				format = 6;
				break;
			case 7:
				format = 7;
				break;
			case 16:
				format = 16;
				break;
			case 17:
				format = 17;
				break;
			case 20:
				format = 20;
				break;
			case 22:
				format = 20;
				break;
			case 32:
				format = 17;
				break;
			case 33:
				format = 17;
				break;
			case 34:
				format = 17;
				break;
			case 35:
				format = 16;
				break;
			case 36: format = ImageFormat.YV12;break; 
		}
		return format;
	}
	
	private void addVlcEventHandler()
	{
		// Registered once per initVlc; destroy removes it, and a later setParentView on the same
		// instance registers it again.
		EventHandler.getInstance().addHandler(vlcEventHandler);
	}
	
	private void removeVlcEventHandler()
	{
		EventHandler.getInstance().removeHandler(vlcEventHandler);
	}
	
	public void setMediaPlayerHandler(MediaPlayerHandler handler)
	{
		mediaPlayerHandler = handler;
	}
	
	/**
	 * Copies the list so later changes by the caller do not affect playback, and null clears it.
	 * The index is stored without a range check and must be below the list size, or the get in
	 * start() throws on the looper thread.
	 */
	public void setPlaylist(List<Playback> playlist, int playlistIndex)
	{
		currentMediaPlaylistIndex = playlistIndex;
		mediaPlaylist = playlist != null ? new ArrayList<Playback>(playlist) : null;
		if (mediaPlaylist != null)
		{
			Log.i(TAG, "Add "+ mediaPlaylist.size() + " media(s) to playlist with index " + currentMediaPlaylistIndex);
		}
		else
		{
			Log.w(TAG, "No playlist.");
		}
	}
	
	/**
	 * True when there is no list, the index is negative or the list is empty; start, previous and
	 * next then do nothing.
	 */
	private boolean emptyPlaylist()
	{
		if (!validatePlaylist()
			|| mediaPlaylist.size() == 0)
		{
			return true;
		}
		return false;
	}
	
	private boolean validatePlaylist()
	{
		if (mediaPlaylist == null
			|| currentMediaPlaylistIndex < 0)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * The Thread object is never started. The looper thread runs its run(), so loads and stops
	 * execute one at a time in posting order.
	 */
	public void start()
	{
		Thread playTask = new Thread()
		{
			public void run() 
			{
				if (!emptyPlaylist())
				{
					if (hasLoadedMedia())
					{
						libVlc.stop();
					}
					Playback media = mediaPlaylist.get(currentMediaPlaylistIndex);
					// Restores the level that stop() sets to 0 for network streams.
					libVlc.setVolume(LibVLC.defaultVolume);
					libVlc.playMRL(media.mrl);
					if (mediaPlayerHandler != null)
					{
						mediaPlayerHandler.mediaPlayerPlayOn(media);
					}
				}
			}
		};
		thread.mHandler.post(playTask);
	}
	
	public void setAudioVolume(int volume)
	{
		libVlc.setAudioVolume(volume);
	}
	
	public int snapshot(String fileName)
	{
		return libVlc.snapshot(fileName);
	}
	
	/**
	 * A length of -1 from libVLC is taken as no media loaded; any other value, including 0, counts
	 * as loaded.
	 */
	private boolean hasLoadedMedia()
	{
		boolean status = false;
		if (libVlc.getLength() != -1)
		{
			status = true;
		}
		return status;
	}
	
	/**
	 * Steps back with wraparound: with 3 items, index 2 goes to 1 and index 0 goes to 2. The new
	 * entry is then loaded.
	 */
	public void previous()
	{
		if (!emptyPlaylist())
		{
			currentMediaPlaylistIndex = (currentMediaPlaylistIndex <= 0) 
					? (mediaPlaylist.size() - 1) : (--currentMediaPlaylistIndex);
			start();
		}
	}
	
	public void pause()
	{
		if (libVlc.isPlaying())
		{
			libVlc.pause();
		}
	}

	/**
	 * Resumes in place after a pause; otherwise start() reloads the current entry from its
	 * beginning.
	 */
	public void play()
	{
		if (isMediaPlayerPaused)
		{
			libVlc.play();
		}
		else
		{
			start();
		}
	}
	
	/**
	 * Steps forward with wraparound: with 3 items, index 0 becomes 1 and index 2 becomes 0.
	 */
	public void next()
	{
		if (!emptyPlaylist())
		{
			currentMediaPlaylistIndex = (currentMediaPlaylistIndex == (mediaPlaylist.size() - 1)) 
					? 0 : (++currentMediaPlaylistIndex);
			start();
		}
	}
	
	/**
	 * Runs on the looper thread after any pending start, so calling stop right after start() stops
	 * the media that start just loaded.
	 */
	public void stop()
	{
		Thread stopTask = new Thread()
		{
			public void run() 		
			{
				if (libVlc != null)
				{
					if (libVlc.getNetworkCaching() > 0)
					{
						// Set volume to 0 before calling stop() for network stream.
						libVlc.setVolume(0);
					}
					libVlc.stop();
				}
			}
		};
		thread.mHandler.post(stopTask);
	}
	
	/**
	 * Removes the layout from whichever parent holds it, queues a stop on the looper thread and
	 * unregisters from libVLC events at once.
	 */
	public void destroy()
	{
		if (parentView != null
			&& rootView != null)
		{
			parentView.removeView(rootView);
			parentView = null;
		}
		else if (rootView != null)
		{
			if (rootView.getParent() != null)
			{
				((ViewGroup)rootView.getParent()).removeView(rootView);
			}
		}
		stop();
		removeVlcEventHandler();
	}
	

	/**
	 * Only stores the sizes and posts the layout work to the UI thread, so it may be called from
	 * any thread.
	 */
	public void setSurfaceSize(int width, int height, int visible_width, int visible_height, int sar_num, int sar_den)
	{
		videoWidth = width;
		videoHeight = height;
		mVideoVisibleHeight = visible_height;
		mVideoVisibleWidth  = visible_width;
		mSarNum = sar_num;
		mSarDen = sar_den;
		postChangeSurfaceSize();
	}
	
	public void postChangeSurfaceSize()
	{
		activity.runOnUiThread(new Runnable()
		{
			public void run() 
			{
				changeSurfaceSize();
			}
		});
	}
	
	/**
	 * Fits the video inside the window while keeping its display aspect ratio, then sizes the
	 * SurfaceView and its frame and reports the fitted size.
	 */
	private void changeSurfaceSize()
	{
		/* Check screen orientation and adjust surface size accordingly. */
		int screenWidth = activity.getWindow().getDecorView().getWidth();
		int screenHeight = activity.getWindow().getDecorView().getHeight();
		boolean isPortrait = false;
		
		detectOrientation();
		if (surfaceDisplayMode == SURFACE_DISPLAY_MODE.SURFACE_FIT_HORIZONTAL)
		{
			isPortrait = true;
		}
		// Swaps the window sides when they disagree with the display-metrics orientation, so the
		// width is the longer side in landscape and the shorter side in portrait.
		if (screenWidth > screenHeight && isPortrait 
			|| screenWidth < screenHeight && !isPortrait)
		{
			int tmp = screenHeight;
			screenHeight = screenWidth;
			screenWidth = tmp;
		}
		
		if (screenWidth * screenHeight == 0 || videoWidth * videoHeight == 0)
		{
			Log.e(TAG, "Invalid surface size");
			return;
		}
		
		// Here change surface size
		double aspectRatio;
		double video_w;
		
		// A sample aspect ratio other than 1 scales the visible width. A 720x576 picture with SAR
		// 16/15 counts as 768 wide, giving 768/576 = 1.333.
		double sar = (double) mSarNum / (double) mSarDen;
		if (sar == 1.0)
		{
			// Really a normal video.
			video_w = mVideoVisibleWidth;
			aspectRatio = (double) mVideoVisibleWidth / (double) mVideoVisibleHeight;
		}
		else
		{
			// An anamorphic video, need to fix it!
			video_w = (double) mVideoVisibleWidth * sar;
			aspectRatio = video_w / (double) mVideoVisibleHeight;
		}
		
		double ar = (double) screenWidth / (double) screenHeight;
		// The mode is forced to best fit here, so only that branch of the switch runs.
		surfaceDisplayMode = SURFACE_DISPLAY_MODE.SURFACE_BEST_FIT;
		int surface_width = screenWidth;
		int surface_height = screenHeight;
		switch (surfaceDisplayMode)
		{
		case SURFACE_BEST_FIT:
			// Example: a 1080x1920 portrait window gives ar 0.5625. A 1280x720 video has ratio
			// 1.778, so the width stays 1080 and the height becomes (int)(1080 / 1.778) = 607.
			if (ar < aspectRatio)
			{
				surface_height = (int) ((double) surface_width / aspectRatio);
			}
			else
			{
				surface_width = (int) ((double) surface_height * aspectRatio);
			}
			break;
		case SURFACE_FIT_HORIZONTAL:
			surface_height = (int) ((double) surface_width / aspectRatio);
			break;
		case SURFACE_FIT_VERTICAL:
			surface_width = (int) ((double) surface_height * aspectRatio);
			break;
		case SURFACE_FILL:
			break;
		case SURFACE_16_9:
			aspectRatio = 16.0 / 9.0;
			if (ar < aspectRatio)
			{
				surface_height = (int) ((double) surface_width / aspectRatio);
			}
			else
			{
				surface_width = (int) ((double) surface_height * aspectRatio);
			}
			break;
		case SURFACE_4_3:
			aspectRatio = 4.0 / 3.0;
			if (ar < aspectRatio)
			{
				surface_height = (int) ((double) surface_width / aspectRatio);
			}
			else
			{
				surface_width = (int) ((double) surface_height * aspectRatio);
			}
			break;
		case SURFACE_ORIGINAL:
			surface_height = mVideoVisibleHeight;
			surface_width  = (int) video_w;
			break;
		}

		// The buffer keeps the full decoded size, and the view is scaled by decoded/visible so
		// that the visible part matches the fitted size.
		vlcSurfaceHolder.setFixedSize(videoWidth, videoHeight);
		ViewGroup.LayoutParams lp = vlcSurfaceView.getLayoutParams();
		if (videoWidth == mVideoVisibleWidth)
		{
			lp.width = surface_width;
		}
		else
		{
			// Integer math: a decoded width of 1296, a visible width of 1280 and a fitted width of
			// 1080 give 1296 * 1080 / 1280 = 1093.
			lp.width = videoWidth * surface_width / mVideoVisibleWidth;
		}
		
		if (videoHeight == mVideoVisibleHeight)
		{
			lp.height = surface_height;
		}
		else
		{
			// P02 devices get the height stretched by 10%
			if (SVA200Activity.oemId != null && SVA200Activity.oemId.startsWith("P02"))
			{
				// The integer quotient comes before the 1.1 factor: 736 * 607 / 720 = 620, and 620
				// * 1.1 gives 682.
				lp.height = (int) (videoHeight * surface_height / mVideoVisibleHeight * 1.1);
			}
			else
			{
				lp.height = videoHeight * surface_height / mVideoVisibleHeight;
			}
		}
		vlcSurfaceView.setLayoutParams(lp);
		
		lp = mSurfaceFrame.getLayoutParams();
		lp.width = surface_width;
		lp.height = surface_height;
		mSurfaceFrame.setLayoutParams(lp);
		
		vlcSurfaceView.invalidate();
		
		if (mediaPlayerHandler != null)
		{
			mediaPlayerHandler.mediaPlayerSizeChange(surface_width, surface_height);
		}
	}
	
	/**
	 * Landscape metrics map to FIT_VERTICAL; portrait or square metrics map to FIT_HORIZONTAL,
	 * which changeSurfaceSize reads as portrait.
	 */
	private void detectOrientation()
	{
		Resources res = activity.getResources();
		DisplayMetrics metric = res.getDisplayMetrics();
		if (metric.widthPixels > metric.heightPixels)
		{
			surfaceDisplayMode = SURFACE_DISPLAY_MODE.SURFACE_FIT_VERTICAL;
		}
		else
		{
			surfaceDisplayMode = SURFACE_DISPLAY_MODE.SURFACE_FIT_HORIZONTAL;
		}
	}
	
}
