package com.syvavio.android.ui;

import android.os.SystemClock;
import android.view.View;

/**
 * Passes a click on only when the previous passed click is at least a second ago, so a quick
 * double tap acts once.
 */
public abstract class ElapsedTimeOnClickListener implements View.OnClickListener {
	private static final long MIN_INTERVAL_MS = 1000;
	private long lastClickTime;
	private boolean clicked = false;

	public abstract void onElapsedTimeClick(View v);

	@Override
	public void onClick(View v) {
		long now = SystemClock.elapsedRealtime();
		if (clicked && now - lastClickTime < MIN_INTERVAL_MS) {
			return;
		}
		clicked = true;
		lastClickTime = now;
		onElapsedTimeClick(v);
	}
}
