/*
 * Wraps one LibVLC instance as a process-wide singleton that plays a list of Playback entries onto
 * a SurfaceView inflated from a layout. Call init first: it inflates the view, initialises LibVLC
 * and starts a private handler thread. attachParentView then places that view in an activity and
 * registers for LibVLC events. The bodies of start and stop run on the handler thread. VLC events
 * go to VlcEventHandler, which updates the pause flag, end flag and PlayerState before calling the
 * MediaPlayerHandler. LibVLC reports frame geometry through setSurfaceSize, which posts
 * changeSurfaceSize to the UI thread to resize the surface and its ZoomView frame, scaled by the
 * zoom factor.
 */
package com.syvavio.android.media;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.syvavio.android.R;
import com.syvavio.android.view.sva2.ZoomView;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.videolan.libvlc.EventHandler;
import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;

public class MediaPlayer implements IVideoPlayer, StatefulPlayer {
	/**
	 * Client callbacks. The state callbacks come from VlcEventHandler, mediaPlayerPlayOn comes
	 * from start after playMRL, and mediaPlayerSizeChange comes from changeSurfaceSize with the
	 * unscaled frame size in pixels.
	 */
	public interface MediaPlayerHandler {
		void mediaPlayerPlayOn(final Playback playback);
		
		void mediaPlayerPlaying();
		void mediaPlayerPaused();
		void mediaPlayerStopped();
		void mediaPlayerEndReached();
		void mediaPlayerEncounteredError();
		
		void mediaPlayerSizeChange(int width, int height);
	}
	
	private static final Logger logger = LoggerFactory.getLogger(MediaPlayer.class);
	
	private enum SURFACE_DISPLAY_MODE {
		SURFACE_ORIGINAL,
		SURFACE_FIT_HORIZONTAL,
		SURFACE_FIT_VERTICAL,
		SURFACE_FILL,
		SURFACE_16_9,
		SURFACE_4_3
	}
	
	/**
	 * Null until detectOrientation first runs; changeSurfaceSize calls it before its switch, so
	 * the switch never reads null.
	 */
	private SURFACE_DISPLAY_MODE surfaceDisplayMode;

	/**
	 * Created lazily in getInstance, so all callers share one LibVLC, one view and one playlist.
	 */
	private static MediaPlayer instance = null;
	public LibVLC libVlc;
	/**
	 * Only read when init configures LibVLC, so setLogPath must come before init for verbose mode
	 * to apply.
	 */
	private static boolean libVlcVerboseMode = false;

	private SurfaceView vlcSurfaceView;
	private ZoomView mSurfaceFrame;
	private boolean isePTZenable;
	private SurfaceHolder vlcSurfaceHolder;

	private Activity activity;
	private ViewGroup parentView = null;
	private View rootView = null;
	/**
	 * Receives LibVLC events only between attachParentView, which registers it with the shared
	 * EventHandler, and detachParentView, which removes it.
	 */
	private Handler vlcEventHandler = new VlcEventHandler(this);
	/**
	 * Non-null marks the player as initialised: init returns early while it is set, and destroy
	 * quits it and resets it to null.
	 */
	private HandlerThread mHandlerThread;
	private Handler mHandler;
	
	/**
	 * Set by the Paused event and cleared by the Stopped, Playing, EndReached and Error events;
	 * play uses it to choose between resuming and restarting the current entry.
	 */
	private boolean isMediaPlayerPaused = false;
	/**
	 * Set by EndReached and cleared by Playing; while it is set, the Vout event does not report
	 * playing.
	 */
	private boolean isMediaPlayerEnd = false;
	/**
	 * A copy made in setPlaylist, so later changes to the caller's list do not affect playback.
	 */
	private List<Playback> mediaPlaylist = null;
	private int currentMediaPlaylistIndex = -1;
	private MediaPlayerHandler mediaPlayerHandler;

	/**
	 * Becomes PlayerStatePlay when start issues playMRL, and PlayerStatePlaying only on a Vout
	 * event or a resume; snapshot requires PlayerStatePlaying.
	 */
	private PlayerState playerState = PlayerState.PlayerStateStop;
	
	/**
	 * Full frame size, visible size and sample aspect ratio (numerator over denominator), all from
	 * setSurfaceSize; while the frame size is zero, changeSurfaceSize returns early.
	 */
	private int videoWidth = 0;
	private int videoHeight = 0;
	private int mVideoVisibleHeight = 0;
	private int mVideoVisibleWidth = 0;
	private int  mSarNum = 0;
	private int  mSarDen = 0;
	
	/**
	 * Zoom factor applied to the surface layout size; changed by pinch zoom on the ZoomView or by
	 * setZoom.
	 */
	private float scale = 1.0f; 

	private MediaPlayer() {
	}

	public static MediaPlayer getInstance() {
		synchronized (MediaPlayer.class) {
			if (instance == null) {
				instance = new MediaPlayer();
			}

			return instance;
		}
	}

	/**
	 * Turns on verbose mode and passes the path to LibVLC as a --logfile option; it is static, so
	 * it works before any instance exists.
	 */
	public static void setLogPath(String logPath) {
		libVlcVerboseMode = true;
		LibVLC.setLogPath("--logfile=" + logPath);
	}
	
	/**
	 * Needs the ZoomView that init inflates, because it forwards straight to it.
	 */
	public void setEptz(boolean ePTZ){
		isePTZenable = ePTZ;
		mSurfaceFrame.setePTZ(ePTZ);
	}
	
	public boolean isEptzEnable(){
		return isePTZenable;
	}

	/**
	 * A second call returns at once because the handler thread already exists. If LibVLC init
	 * throws, the error is only logged and the thread still starts.
	 */
	public void init(Context context) {
		if (mHandlerThread != null) {
			logger.warn("MediaPlayer has been initialized");
			return;
		}else{
			mHandlerThread = new HandlerThread(MediaPlayer.class.getName());
		}
		// The throwaway FrameLayout only supplies layout params; with attachToRoot false the view
		// stays without a parent until attachParentView adds it.
		if (rootView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			FrameLayout frameLayout = new FrameLayout(context);

			rootView = inflater.inflate(R.layout.layout_media_player,
					frameLayout, false);
			if (rootView == null) {
				logger.error("Cannot inflate media player layout.");
				return;
			}

			initPlayerView(context);
		}

		try {
			LibVLC.setContext(context);
			libVlc = LibVLC.getInstance();
    		libVlc.setVerboseMode(libVlcVerboseMode);
			libVlc.init(context);
		} catch (LibVlcException e) {
			logger.error("VLC initialize failed.");
		}
		// The thread's looper only exists after start, so the Handler must be created after this
		// call.
		mHandlerThread.start();
		mHandler = new Handler(mHandlerThread.getLooper());
	}

	/**
	 * Sets up the surface callback, matches the surface format to the display, turns ePTZ off and
	 * hooks the zoom listener; the final resize does nothing until an activity is attached.
	 */
	private void initPlayerView(Context context) {
			vlcSurfaceView = (SurfaceView) rootView
					.findViewById(R.id.player_surface);
			vlcSurfaceHolder = vlcSurfaceView.getHolder();
			vlcSurfaceHolder.setKeepScreenOn(true);
			vlcSurfaceHolder.addCallback(vlcSurfaceHolderCallback);
			WindowManager window = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			int pixelformat = window.getDefaultDisplay().getPixelFormat();
			int format = getFormat(pixelformat);
			vlcSurfaceHolder.setFormat(format);
			vlcSurfaceView.setVisibility(View.VISIBLE);
			mSurfaceFrame = (ZoomView)rootView.findViewById(R.id.player_surface_frame);
			setEptz(false);
	        // A pinch resizes only when the scale actually changes, then forwards to any client
	        // listener; pans are forwarded without a resize.
	        mSurfaceFrame.addOnZoomListener(new ZoomView.OnZoomListener() {
				@Override
				public void onTrans(float x, float y) {
					if(listener!=null){
						listener.onTrans(x, y);
					}
				}
				@Override
				public void onScale(float scale) {
		            if (MediaPlayer.this.scale != scale) {
		              MediaPlayer.this.scale = scale;
		              changeSurfaceSize();
		            }
		            if(listener!=null){
						listener.onScale(scale);
					}
				}
	        });
			postChangeSurfaceSize();
	}
	
	public float getZoom(){
		return this.scale;
	}
	
	/**
	 * Unlike a pinch, this does not resize the surface; the new scale takes effect on the next
	 * changeSurfaceSize.
	 */
	public void setZoom(float scale){
		this.scale = scale;
		if (this.listener != null) {
			this.listener.onScale(scale);
		}
	}
	
	/**
	 * Holds one client listener; each addOnZoomListener call replaces the previous one.
	 */
	private ZoomView.OnZoomListener listener;
	public void addOnZoomListener(ZoomView.OnZoomListener listener){
		this.listener = listener;
	}

	// Maps the display pixel format to the format used for the surface
	private int getFormat(int pixelformat) {
		int format;
		// Most values map to themselves and a few are folded onto another listed value; any value
		// not listed passes through unchanged.
		switch (pixelformat) {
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
		case 36:
			format = 842094169;
			break;
		default:
			format = pixelformat;
		}

		return format;
	}

	/**
	 * LibVLC renders only while a surface is attached. Each surface change reattaches the current
	 * surface, with this player as the IVideoPlayer that gets setSurfaceSize, and destroying the
	 * surface detaches it.
	 */
	private SurfaceHolder.Callback vlcSurfaceHolderCallback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			libVlc.attachSurface(holder.getSurface(), MediaPlayer.this);
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			libVlc.detachSurface();
		}

	};

	private void addVlcEventHandler() {
		EventHandler eventHandler = EventHandler.getInstance();
		eventHandler.addHandler(vlcEventHandler);
	}

	private void removeVlcEventHandler() {
		EventHandler eventHandler = EventHandler.getInstance();
		eventHandler.removeHandler(vlcEventHandler);
	}

	/**
	 * Moves the single root view into the given parent, first removing it from any earlier parent
	 * because a view can have only one. It then registers for VLC events. The activity is kept for
	 * UI-thread posts and screen metrics.
	 */
	public void attachParentView(ViewGroup parentView, Activity activity) {
		this.activity = activity;
		
		ViewGroup originParentView = (ViewGroup)rootView.getParent();
		if (originParentView != null) {
			originParentView.removeView(rootView);
		}
		
		parentView.addView(rootView);
		this.parentView = parentView;
		addVlcEventHandler();
	}

	/**
	 * With activity set to null, later size changes are skipped until the view is attached again.
	 */
	public void detachParentView() {
		removeVlcEventHandler();
		
		if (parentView != null) {
			parentView.removeView(rootView);
			this.parentView = null;
		}
		
		this.activity = null;
	}
	
	/**
	 * Does nothing if init never ran or destroy already ran. The view, playlist and singleton
	 * remain, and because mHandlerThread is null again, init can run again and reuses the inflated
	 * view.
	 */
	public void destroy() {
		if(mHandlerThread!=null){
			mHandlerThread.quit();
			mHandlerThread = null;
			LibVLC.setContext(null);
			this.activity = null;
			this.libVlc.destroy();
			this.libVlc = null;
		}
	}

	public void setMediaPlayerHandler(MediaPlayerHandler handler) {
		this.mediaPlayerHandler = handler;
	}
	
	/**
	 * Does not start playback; play or replay starts the entry at the stored index.
	 */
	public void setPlaylist(final List<Playback> playlist, int playlistIndex) {
		currentMediaPlaylistIndex = playlistIndex;
		mediaPlaylist = new ArrayList<Playback>(playlist);
		
		logger.info("Add {} media(s) with index {}", mediaPlaylist.size(), currentMediaPlaylistIndex);
	}
	
	/**
	 * True when the playlist is null, the index is negative or the list has no entries.
	 */
	private boolean emptyPlaylist() {
		if (validatePlaylist() == true && mediaPlaylist.size() != 0){
			return false;
		}
		return true;
	}

	private boolean validatePlaylist() {
		if (mediaPlaylist == null || currentMediaPlaylistIndex < 0)
			return false;
		return true;
	}

	/**
	 * Reposts itself when called off the handler thread, so loading media always happens there. It
	 * stops any loaded media, plays the entry's MRL, seeks to its start time if positive, marks
	 * PlayerStatePlay and notifies the handler.
	 */
	private void start() {
		// if this function is called from another thread, post it
		// to the handler thread
		if(Looper.myLooper()!=mHandlerThread.getLooper()){
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					start();
				}
			});
			return;
		}
		
		if (emptyPlaylist()) {
			logger.warn("No media");
			return;
		}
		
		// A length of -1 means nothing is loaded; otherwise the old media is stopped before the
		// new one is played.
		if (hasLoadedMedia())
			libVlc.stop();
		
		Playback playback = mediaPlaylist.get(currentMediaPlaylistIndex);
		logger.info("Media: play [{}] {}", currentMediaPlaylistIndex, playback);
	
		if(playback.mrl == null){
			logger.warn("playback.mrl == null");
			return;
		}

		
		libVlc.setVolume(LibVLC.defaultVolume);
		libVlc.playMRL(playback.mrl);
		if(playback.startTime > 0)
			libVlc.setTime(playback.startTime);
		playerState = PlayerState.PlayerStatePlay;
		
		if (mediaPlayerHandler != null) {
			mediaPlayerHandler.mediaPlayerPlayOn(playback);
		}
	}
	
	public void setAudioVolume(int percent) {
		libVlc.setAudioVolume(percent);
	}
	
	public void snapshot(String snapshotPath) {
		// A snapshot needs video output, which only the PlayerStatePlaying state reflects;
		// otherwise a warning is logged.
		if (this.playerState != PlayerState.PlayerStatePlaying) {
			logger.warn("Media player is not ready to take a snapshot");
		} else {
			logger.info("Media: snapshot");
			libVlc.snapshot(snapshotPath);
		}
	}

	private boolean hasLoadedMedia() {
		return libVlc.getLength() != -1;
	}

	
	public void previous() {
		if (emptyPlaylist())
			return;

		// Wraps from the first entry to the last; with 3 entries, index 0 becomes 2 and index 2
		// becomes 1.
		currentMediaPlaylistIndex = (currentMediaPlaylistIndex <= 0) ? 
				mediaPlaylist.size() - 1 : currentMediaPlaylistIndex - 1;
		start();
	}

	public void pause() {
		if (libVlc.isPlaying()) {
			logger.info("Media: pause");
			libVlc.pause();
		}
	}

	public void play() {
		// Resumes in place after a Paused event; otherwise it restarts the current entry from its
		// start time through start.
		if (isMediaPlayerPaused) {
			logger.info("Media: play");
			libVlc.play();
		} else {
			start();
		}
	}

	public void next() {
		 if(emptyPlaylist())
			 return;
		 
		 // Wraps from the last entry to the first; with 3 entries, index 2 becomes 0.
		 currentMediaPlaylistIndex = 
				 (currentMediaPlaylistIndex == mediaPlaylist.size() - 1) ?
				 0 : currentMediaPlaylistIndex + 1;
		 start();
	}
	
	public void replay() {
		start();
	}
	
	public void stop() {
		// Posting to the same queue as start means a stop issued from another thread runs after
		// any pending start.
		if(Looper.myLooper()!=mHandlerThread.getLooper()){
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					stop();
				}
			});
			return;
		}
		
		if (libVlc != null) {
			logger.info("Media: stop");
			libVlc.stop();
		}
	}
	
	public boolean isReachEnd(){
		return isMediaPlayerEnd;
	}

	/**
	 * Static, with an explicit player reference; it writes the player's flags directly and reads
	 * the event code from the message bundle's event key.
	 */
	private static class VlcEventHandler extends Handler {
		private MediaPlayer mediaPlayer;

		public VlcEventHandler(MediaPlayer mediaPlayer) {
			this.mediaPlayer = mediaPlayer;
		}

		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			int event = b.getInt("event");

			switch (event) {
			case EventHandler.MediaPlayerStopped:
				logger.debug("MediaPlayerStopped");
				mediaPlayer.isMediaPlayerPaused = false;
				mediaPlayer.playerState = PlayerState.PlayerStateStop;
				if (mediaPlayer.mediaPlayerHandler != null) {
					mediaPlayer.mediaPlayerHandler.mediaPlayerStopped();
				}
				break;
			// Reports mediaPlayerPlaying here only when resuming from pause; for fresh playback
			// the Vout event reports it.
			case EventHandler.MediaPlayerPlaying:
				logger.debug("MediaPlayerPlaying");
				if (mediaPlayer.isMediaPlayerPaused) {
					mediaPlayer.playerState = PlayerState.PlayerStatePlaying;
					if (mediaPlayer.mediaPlayerHandler != null) {
						mediaPlayer.mediaPlayerHandler.mediaPlayerPlaying();
					}
				}
				mediaPlayer.isMediaPlayerPaused = false;
				mediaPlayer.isMediaPlayerEnd = false;
				break;
			case EventHandler.MediaPlayerPaused:
				logger.debug("MediaPlayerPaused");
				mediaPlayer.isMediaPlayerPaused = true;
				if (mediaPlayer.mediaPlayerHandler != null) {
					mediaPlayer.mediaPlayerHandler.mediaPlayerPaused();
				}
				break;
			case EventHandler.MediaPlayerEndReached:
				logger.debug("MediaPlayerEndReached");
				mediaPlayer.isMediaPlayerPaused = false;
				mediaPlayer.isMediaPlayerEnd = true;
				mediaPlayer.playerState = PlayerState.PlayerStateStop;
				if (mediaPlayer.mediaPlayerHandler != null) {
					mediaPlayer.mediaPlayerHandler.mediaPlayerEndReached();
				}
				break;
			case EventHandler.MediaPlayerEncounteredError:
				logger.warn("MediaPlayerEncounteredError");
				mediaPlayer.isMediaPlayerPaused = false;
				mediaPlayer.playerState = PlayerState.PlayerStateStop;
				if (mediaPlayer.mediaPlayerHandler != null) {
					mediaPlayer.mediaPlayerHandler.mediaPlayerEncounteredError();
				}
				break;
			// Vout means video output is ready. It reports playing unless EndReached has set the
			// end flag and no Playing event has cleared it since.
			case EventHandler.MediaPlayerVout:
				logger.debug("MediaPlayerVout");
				if (mediaPlayer.isMediaPlayerEnd == false) {
					mediaPlayer.playerState = PlayerState.PlayerStatePlaying;
					if (mediaPlayer.mediaPlayerHandler != null) {
						mediaPlayer.mediaPlayerHandler.mediaPlayerPlaying();
					}

					mediaPlayer.isMediaPlayerEnd = false;
				}
				break;
			case EventHandler.MediaPlayerTimeChanged:
				// do nothing
				break;
			case EventHandler.MediaPlayerPositionChanged:
				// do nothing
				break;
			// Any other event is only logged, with its code in hex.
			default:
				logger.warn("Unhandle VLC event 0x{}", Integer.toHexString(event));
				break;
			}
		}
	}

	/**
	 * Stores the geometry LibVLC reports and posts the resize to the UI thread, because
	 * changeSurfaceSize changes views.
	 */
	@Override
	public void setSurfaceSize(int width, int height, int visible_width,
			int visible_height, int sar_num, int sar_den) {
		logger.debug("Surface, frame width: {} x {}", width, height);
		logger.debug("Surface, visible frame width: {} x {}", visible_width, visible_height);
		logger.debug("Surface, aspect ratio: num = {}, den = {}", sar_num, sar_den);
		videoWidth = width;
		videoHeight = height;
		
		mVideoVisibleHeight = visible_height;
		mVideoVisibleWidth = visible_width;
		mSarNum = sar_num;
		mSarDen = sar_den;
		
		postChangeSurfaceSize();
	}

	/**
	 * Does nothing without an attached activity, so sizes stored before attachParentView take
	 * effect on a later call.
	 */
	public void postChangeSurfaceSize() {
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					changeSurfaceSize();
				}
			});
		}
	}

	/**
	 * Starts from the display size and fits the video's display aspect ratio into it according to
	 * the orientation mode. It then sizes the surface view so its visible part fills that frame,
	 * times the zoom scale.
	 */
	private void changeSurfaceSize() {
		if (activity != null) {
			logger.trace("Change surface size:");
			
			// get screen size
			DisplayMetrics displaymetrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			int dw = displaymetrics.widthPixels;
			int dh = displaymetrics.heightPixels;
			
			// Force to set display mode as SURFACE_FIT_HORIZONTAL 
			// in portrait and SURFACE_FIT_VERTICAL in landscape
			detectOrientation();
			
			if ((dw * dh == 0) || videoWidth * videoHeight == 0) {
				logger.warn("Invalid surface size.");
				return;
			}
			
			// Stretches the visible width by the sample aspect ratio; for example, 4/3 widens a
			// visible width of 720 to 960 before the aspect ratio is taken.
			double density = (double)mSarNum/(double)mSarDen;
			double vw;
			double ar;
			double displayAspectRatio;
			
			if (density == 1.0) {
				// No need to apply the density
				vw = mVideoVisibleWidth;
				ar = (double)mVideoVisibleWidth/(double)mVideoVisibleHeight;
			} else {
				vw = mVideoVisibleWidth * density;
				ar = vw/(double)mVideoVisibleHeight;
			}
			
			logger.trace("Density: {}", density);
			logger.trace("Aspect ratio: {}", ar);
			displayAspectRatio = (double)dw/(double)dh;
			
			// detectOrientation only ever picks the two FIT modes, so the other cases are not
			// reached.
			switch (surfaceDisplayMode) {
			case SURFACE_ORIGINAL:
				dh = mVideoVisibleHeight;
				dw = (int) vw;
				break;
				
			case SURFACE_FIT_HORIZONTAL:
				// Portrait keeps the display width and derives the height; for example, a width of
				// 1080 at ratio 16/9 gives a height of 607.
				dh = (int) (dw / ar);
				break;
			
			case SURFACE_FIT_VERTICAL: {
				// Landscape tries full height first and falls back to full width if that is too
				// wide; for example, a 1920x1080 display at ratio 4/3 gives w 1440, which fits, so
				// the frame is 1440x1080.
				int w = (int) (dh * ar);
				
				if (w > dw) {
					dh = (int) (dw / ar);
				} else {
					dw = w;
				}
				break;
			}
			
			case SURFACE_FILL:
				break;
			
			case SURFACE_16_9:
				ar = 16.0 / 9.0;
				
				if (displayAspectRatio < ar)
					dh = (int) (dw / ar);
				else
					dw = (int) (dh * ar);
				break;
			
			case SURFACE_4_3:
				ar = 4.0 / 3.0;
				
				if (displayAspectRatio < ar)
					dh = (int) (dw / ar);
				else
					dw = (int) (dh * ar);
				break;
			}

			// force surface buffer size
			vlcSurfaceHolder.setFixedSize(videoWidth, videoHeight);
			
			// set display size
			ViewGroup.LayoutParams lp = vlcSurfaceView.getLayoutParams();

			// Make relative screen size at original size
			if (videoWidth == mVideoVisibleWidth) {
				lp.width = (int)(dw * scale);
			} else {
				lp.width = (int)(videoWidth * dw/mVideoVisibleWidth * scale);
			}
			if (videoHeight == mVideoVisibleHeight) {
				lp.height = (int)(dh * scale);
			} else {
				lp.height = (int)(videoHeight * dh/mVideoVisibleHeight * scale);
			}
			
			vlcSurfaceView.setLayoutParams(lp);
			// The ZoomView frame gets the unscaled size, so zooming enlarges the surface inside a
			// fixed frame.
			lp = mSurfaceFrame.getLayoutParams();
			lp.width = dw;
			lp.height = dh;
			mSurfaceFrame.setLayoutParams(lp);
			vlcSurfaceView.invalidate();

			if (mediaPlayerHandler != null) {
				mediaPlayerHandler.mediaPlayerSizeChange(dw, dh);
			}
		}
	}
	
	/**
	 * Uses the activity's current metrics: wider than tall counts as landscape.
	 */
	private void detectOrientation() {
		Resources res = activity.getResources();
		DisplayMetrics metrics = res.getDisplayMetrics();
		if (metrics.widthPixels > metrics.heightPixels) {
			surfaceDisplayMode = SURFACE_DISPLAY_MODE.SURFACE_FIT_VERTICAL; // Landscape
		} else {
			surfaceDisplayMode = SURFACE_DISPLAY_MODE.SURFACE_FIT_HORIZONTAL; // Portrait
		}
		
		logger.trace("Display mode: {}", surfaceDisplayMode.name());
	}
	
	@Override
	public PlayerState getPlayerState() {
		return playerState;
	}
}
