package com.syvavio.android.ha.ui;

import android.content.Context;

/**
 * A busy indicator (layout view_loading) shown over the screen while work runs. show() and
 * dismiss() may be called from any thread.
 * Placeholder: showing and dismissing are not written yet.
 */
public class LoadingView {
	private Context context;

	public LoadingView(Context context) {
		this.context = context;
	}

	public void show() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void dismiss() {
		throw new UnsupportedOperationException("not written yet");
	}
}
