/*
 * Builds a media control bar with previous, pause, play and next buttons from a layout, adds it to
 * a given parent, and passes each button press to a MediaPlayerControllerHandler. The
 * constructor's context is used to inflate the layout. Until setParentView has run, rootView is
 * null and the visibility methods do nothing. The handler may be set at any time, and presses are
 * ignored while it is null.
 */
package com.jaltavel.sva201;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.syvavio.android.R;

public class MediaPlayerController {
	
	private Context context;
	private View rootView;
	private Button pauseButton;
	private Button playButton;
	
	
	
	public MediaPlayerController(Context context){
		this.context = context;
	}

	/**
	 * Each call inflates a new view and points rootView and the two button fields at it.
	 */
	public void setParentView(ViewGroup viewGroup){
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(R.layout.layout_media_player_controller, null);
		
		if(rootView != null){
			initControllerView();
			viewGroup.addView(rootView);
		}
	}
	
	private void initControllerView(){
		Button previousButton = (Button)rootView.findViewById(R.id.previousButton);
		previousButton.setOnClickListener(previousButtonOnClickListener);
		
		pauseButton = (Button)rootView.findViewById(R.id.pauseButton);
		pauseButton.setOnClickListener(pauseButtonOnClickListener);
		
		playButton = (Button)rootView.findViewById(R.id.playButton);
		playButton.setOnClickListener(playButtonOnClickListener);
		
		Button nextButton = (Button)rootView.findViewById(R.id.nextButton);
		nextButton.setOnClickListener(nextButtonOnClickListener);
		
		// The bar starts in the stopped state, with play visible and pause invisible.
		switchPlayAndPauseButton(false);
	}
	private View.OnClickListener previousButtonOnClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			if(mediaPlayerControllerHandler != null)
				mediaPlayerControllerHandler.previous();
		}
	};
	
	private View.OnClickListener pauseButtonOnClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			if(mediaPlayerControllerHandler != null)
				mediaPlayerControllerHandler.pause();
		}
	};
	
	private View.OnClickListener playButtonOnClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			if(mediaPlayerControllerHandler != null)
				mediaPlayerControllerHandler.play();
		}
	};
	
	private View.OnClickListener nextButtonOnClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			if(mediaPlayerControllerHandler != null)
				mediaPlayerControllerHandler.next();
		}
	};
	/**
	 * Exactly one of play and pause is visible. INVISIBLE keeps the hidden button's space in the
	 * layout, so the bar does not shift when the two swap.
	 */
	public void switchPlayAndPauseButton(boolean isPlaying){
		if(rootView != null){
			if(isPlaying){
				pauseButton.setVisibility(View.VISIBLE);
				playButton.setVisibility(View.INVISIBLE);
			}else{
				playButton.setVisibility(View.VISIBLE);
				pauseButton.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * GONE removes the whole bar from layout, unlike the INVISIBLE used for single buttons.
	 */
	public void hide(){
		if(rootView != null)
			rootView.setVisibility(View.GONE);
	}
	
	public void show(){
		if(rootView != null)
			rootView.setVisibility(View.VISIBLE);
	}
	
	
	private MediaPlayerControllerHandler mediaPlayerControllerHandler;
	public void setMediaPlayerControllerHandler(MediaPlayerControllerHandler mediaPlayerControllerHandler){
		this.mediaPlayerControllerHandler = mediaPlayerControllerHandler;
	}
	
	public interface MediaPlayerControllerHandler{
		void previous();
		void pause();
		void play();
		void next();
	}
}
