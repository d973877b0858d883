/*
 * Robolectric test of the player screen's playlist. Three empty .avi files in a temporary folder
 * form a playlist, and the screen opens at index 1. The next, previous and pause buttons are then
 * checked through the title text and the visibility of the play and pause buttons. Each step is
 * polled with a 10 s limit, because the screen is not expected to change at the moment of the
 * click.
 */
package com.jaltavel.sva201;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.almevio.DemoLogin;
import com.jaltanix.vha.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerActivityTest {
	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards, so the media files need no
	 * cleanup.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void playlistMovesBetweenItemsAndPauses() throws Exception {
		ArrayList<MediaPlayer.Playback> playlist = new ArrayList<MediaPlayer.Playback>();
		for (String title : new String[] { "one", "two", "three" })
			playlist.add(new MediaPlayer.Playback(title, "file://" + folder.newFile(title + ".avi").getPath()));
		// Index 1 opens the second item, so the first title to expect is two.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaPlayerActivity.class)
				.putParcelableArrayListExtra(MediaPlayerActivity.MEDIA_PLAYER_ACTIVITY_PLAYLIST, playlist)
				.putExtra(MediaPlayerActivity.MEDIA_PLAYER_ACTIVITY_PLAYLIST_INDEX, 1);
		ActivityController<MediaPlayerActivity> controller = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup();
		MediaPlayerActivity activity = controller.get();
		TextView title = (TextView) activity.findViewById(R.id.playerTitleTextView);

		DemoLogin.waitFor(() -> title.getText().toString().equals("two") && shown(activity, R.id.pauseButton), 10000);
		activity.findViewById(R.id.nextButton).performClick();
		DemoLogin.waitFor(() -> title.getText().toString().equals("three"), 10000);
		// Next from the last item wraps around to the first.
		activity.findViewById(R.id.nextButton).performClick();
		DemoLogin.waitFor(() -> title.getText().toString().equals("one"), 10000);
		// Previous from the first item wraps back to the last.
		activity.findViewById(R.id.previousButton).performClick();
		DemoLogin.waitFor(() -> title.getText().toString().equals("three"), 10000);

		activity.findViewById(R.id.pauseButton).performClick();
		DemoLogin.waitFor(() -> shown(activity, R.id.playButton) && !shown(activity, R.id.pauseButton), 10000);
		// Ends the activity's lifecycle before the test finishes.
		controller.pause().stop().destroy();
	}

	/**
	 * True only for VISIBLE; both INVISIBLE and GONE count as not shown.
	 */
	private static boolean shown(MediaPlayerActivity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}
}
