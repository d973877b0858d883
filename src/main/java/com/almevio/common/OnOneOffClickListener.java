package com.almevio.common;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that lets one click through and swallows the rest until the subclass calls
 * reset(). Even after reset(), a click within ms of the last accepted one is swallowed, so a
 * double tap starts nothing twice.
 */
public abstract class OnOneOffClickListener implements View.OnClickListener {
	private final long ms;
	private long lastClickTime = 0;
	private boolean armed = true;

	public OnOneOffClickListener(long ms) {
		this.ms = ms;
	}

	public abstract void onOneClick(View v);

	@Override
	public final void onClick(View v) {
		long now = SystemClock.elapsedRealtime();
		if (!armed || (lastClickTime != 0 && now - lastClickTime < ms))
			return;
		armed = false;
		lastClickTime = now;
		onOneClick(v);
	}

	/** Lets the next click through (once ms has passed since the last accepted one). */
	public void reset() {
		armed = true;
	}
}
