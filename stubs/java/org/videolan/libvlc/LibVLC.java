// Stand-in for libVLC (outside code that can't be had here): nothing is decoded. A readable MRL
// (file:// of an existing file, an rtsp url whose server answers OPTIONS with 200, or an
// http/https url) reports Playing then Vout; anything else reports EncounteredError. The video
// is taken to be VIDEO_WIDTH x VIDEO_HEIGHT, which is told to the IVideoPlayer when a surface is
// attached and when the video output appears. snapshot writes a PNG of that size.
package org.videolan.libvlc;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Surface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

public class LibVLC {
	public static final int VIDEO_WIDTH = 640;
	public static final int VIDEO_HEIGHT = 480;

	/** Volume in percent given to setVolume before each play. */
	public static int defaultVolume = 100;

	private static LibVLC instance;
	private static Context context;
	private static String logPath;

	private boolean verboseMode;
	private int networkCaching;
	private int volume = defaultVolume;
	private String mrl;
	private boolean playing;
	private long time;
	private IVideoPlayer videoPlayer;

	public static synchronized void setContext(Context ctx) {
		context = ctx;
	}

	/** Takes a VLC option "--logfile=<path>". */
	public static synchronized void setLogPath(String option) {
		logPath = option.startsWith("--logfile=") ? option.substring(10) : option;
	}

	public static synchronized LibVLC getInstance() throws LibVlcException {
		if (instance == null)
			instance = new LibVLC();
		return instance;
	}

	public void init(Context ctx) throws LibVlcException {
		if (ctx == null)
			throw new LibVlcException("no context");
	}

	public synchronized void destroy() {
		stop();
		synchronized (LibVLC.class) {
			if (instance == this)
				instance = null;
		}
	}

	public void setVerboseMode(boolean verbose) {
		verboseMode = verbose;
	}

	public void setNetworkCaching(int ms) {
		networkCaching = ms;
	}

	public int getNetworkCaching() {
		return networkCaching;
	}

	public void setVolume(int percent) {
		volume = percent;
	}

	public void setAudioVolume(int percent) {
		volume = percent;
	}

	public synchronized void playMRL(String mrl) {
		if (!isReadable(mrl)) {
			this.mrl = null;
			playing = false;
			EventHandler.getInstance().callback(EventHandler.MediaPlayerEncounteredError);
			return;
		}
		this.mrl = mrl;
		time = 0;
		playing = true;
		EventHandler.getInstance().callback(EventHandler.MediaPlayerPlaying);
		if (videoPlayer != null)
			sendSize(videoPlayer);
		EventHandler.getInstance().callback(EventHandler.MediaPlayerVout);
	}

	private static boolean isReadable(String mrl) {
		if (mrl == null)
			return false;
		if (mrl.startsWith("file://")) {
			File file = new File(mrl.substring(7));
			return file.isFile() && file.canRead();
		}
		if (mrl.startsWith("rtsp://"))
			return rtspAnswers(mrl);
		return mrl.startsWith("http://") || mrl.startsWith("https://");
	}

	/** Asks the RTSP server for the stream's OPTIONS; true when it answers 200. */
	private static boolean rtspAnswers(String mrl) {
		try (Socket socket = new Socket()) {
			URI uri = new URI(mrl);
			socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 554 : uri.getPort()), 5000);
			socket.setSoTimeout(5000);
			socket.getOutputStream().write(("OPTIONS " + mrl + " RTSP/1.0\r\nCSeq: 1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			String status = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
			return status != null && status.startsWith("RTSP/1.0 200");
		} catch (IOException | URISyntaxException e) {
			return false;
		}
	}

	/** 0 while media is loaded (live or of unknown length), -1 when idle. */
	public synchronized long getLength() {
		return mrl == null ? -1 : 0;
	}

	public synchronized void setTime(long ms) {
		time = ms;
	}

	public synchronized boolean isPlaying() {
		return playing;
	}

	public synchronized void play() {
		if (mrl != null && !playing) {
			playing = true;
			EventHandler.getInstance().callback(EventHandler.MediaPlayerPlaying);
		}
	}

	public synchronized void pause() {
		if (playing) {
			playing = false;
			EventHandler.getInstance().callback(EventHandler.MediaPlayerPaused);
		}
	}

	public synchronized void stop() {
		if (mrl != null) {
			mrl = null;
			playing = false;
			EventHandler.getInstance().callback(EventHandler.MediaPlayerStopped);
		}
	}

	public synchronized void attachSurface(Surface surface, IVideoPlayer player) {
		videoPlayer = player;
		sendSize(player);
	}

	public synchronized void detachSurface() {
		videoPlayer = null;
	}

	private static void sendSize(IVideoPlayer player) {
		player.setSurfaceSize(VIDEO_WIDTH, VIDEO_HEIGHT, VIDEO_WIDTH, VIDEO_HEIGHT, 1, 1);
	}

	/** Writes a PNG picture of the video to path; 0 on success, -1 when not playing or on error. */
	public synchronized int snapshot(String path) {
		if (mrl == null)
			return -1;
		Bitmap bitmap = Bitmap.createBitmap(VIDEO_WIDTH, VIDEO_HEIGHT, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff000000);
		OutputStream out = null;
		try {
			out = new FileOutputStream(path);
			return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) ? 0 : -1;
		} catch (IOException e) {
			return -1;
		} finally {
			bitmap.recycle();
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
