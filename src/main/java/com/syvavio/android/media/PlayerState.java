package com.syvavio.android.media;

/**
 * Stop: nothing playing; Play: playback requested; Playing: the video is showing.
 */
public enum PlayerState {
	PlayerStateStop,
	PlayerStatePlay,
	PlayerStatePlaying
}
