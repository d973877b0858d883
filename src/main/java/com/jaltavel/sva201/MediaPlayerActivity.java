/*
 * Playback screen that reads a playlist and start index from its Intent, puts the shared
 * MediaPlayer into its player layout and a MediaPlayerController into its controller layout, and
 * links the two. Controller buttons call the player, and player events update the play/pause
 * button and the title. Playback starts on each resume and stops on each stop. Rotation hides or
 * shows the controls and relays out the video.
 */
package com.jaltavel.sva201;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaltanix.vha.R;

import java.util.List;

public class MediaPlayerActivity extends Activity implements MediaPlayer.MediaPlayerHandler, MediaPlayerController.MediaPlayerControllerHandler 
{
	public static final String MEDIA_PLAYER_ACTIVITY_PLAYLIST = "MediaPlayerActivity.PLAYLIST";
	public static final String MEDIA_PLAYER_ACTIVITY_PLAYLIST_INDEX = "MediaPlayerActivity.PLAYLIST_INDEX";
	
	private static final String TAG = "MediaPlayerActivity";

	private MediaPlayer mediaPlayer;
	private MediaPlayerController mediaPlayerController;
	
	private TextView titleTextView;
	
	/**
	 * initMediaPlayer gives the player its views and libVLC, and it must run before the start() in
	 * onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_media_player);
		initUi();
		initMediaPlayer();
		initMediaPlayerController();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		mediaPlayer.start();
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
		// Only queues a stop; the player keeps its views until onDestroy.
		mediaPlayer.stop();
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		mediaPlayer.destroy();
	}

	private void initUi()
	{
		titleTextView = (TextView) findViewById(R.id.playerTitleTextView);
	}
	
	private void initMediaPlayer()
	{
		ViewGroup playerLayout = (ViewGroup) findViewById(R.id.playerLayout);
		mediaPlayer = MediaPlayer.getInstance();
		mediaPlayer.setParentView(playerLayout, this);
		mediaPlayer.setMediaPlayerHandler(this);
		
		preparePlaylist();
	}
	
	/**
	 * The Intent must carry extras. A missing index reads as 0, and a missing list arrives as
	 * null, which leaves the player idle.
	 */
	private void preparePlaylist()
	{
		Bundle bundle = getIntent().getExtras();
		List<MediaPlayer.Playback> playlist = bundle.getParcelableArrayList(MEDIA_PLAYER_ACTIVITY_PLAYLIST);
		int playlistIndex = bundle.getInt(MEDIA_PLAYER_ACTIVITY_PLAYLIST_INDEX);
		mediaPlayer.setPlaylist(playlist, playlistIndex);
	}
	
	private void initMediaPlayerController()
	{
		ViewGroup controllerLayout = (ViewGroup) findViewById(R.id.controllerLayout);
		mediaPlayerController = new MediaPlayerController(this);
		mediaPlayerController.setParentView(controllerLayout);
		mediaPlayerController.setMediaPlayerControllerHandler(this);
	}
	
	@Override
	public void mediaPlayerPlayOn(final MediaPlayer.Playback playback) 
	{
		// Called on the player's looper thread.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				titleTextView.setText(playback.title);
			}
		});
	}

	/**
	 * These callbacks run on the thread that created the MediaPlayer singleton; when this activity
	 * created it in onCreate, that is the UI thread, which is why they touch views directly.
	 */
	@Override
	public void mediaPlayerPlaying() 
	{
		mediaPlayerController.switchPlayAndPauseButton(true);
	}
	
	@Override
	public void mediaPlayerPaused() 
	{
		mediaPlayerController.switchPlayAndPauseButton(false);
	}

	@Override
	public void mediaPlayerStopped() 
	{
		mediaPlayerController.switchPlayAndPauseButton(false);
	}
	
	@Override
	public void mediaPlayerEndReached() 
	{
		mediaPlayerController.switchPlayAndPauseButton(false);
	}

	@Override
	public void mediaPlayerEncounteredError() 
	{
		
	}

	@Override
	public void mediaPlayerSizeChange(int width, int height) 
	{
		
	}
	
	@Override
	public void previous() 
	{
		mediaPlayer.previous();
	}
	
	@Override
	public void pause() 
	{
		mediaPlayer.pause();
	}

	@Override
	public void play() 
	{
		mediaPlayer.play();
	}

	@Override
	public void next() 
	{
		mediaPlayer.next();
	}
	
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Landscape hides the controls and title, and portrait shows them; any other orientation
		// leaves them as they are.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			Log.d(TAG, "Rotate to landscape.");
			mediaPlayerController.hide();
			titleTextView.setVisibility(View.GONE);
		}
		else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			Log.d(TAG, "Rotate to portrait.");
			mediaPlayerController.show();
			titleTextView.setVisibility(View.VISIBLE);
		}
		
		// The surface is relaid out after every configuration change.
		mediaPlayer.postChangeSurfaceSize();
	}

}
