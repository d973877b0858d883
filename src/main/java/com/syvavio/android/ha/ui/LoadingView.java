package com.syvavio.android.ha.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;

import com.syvavio.android.ha.R;

/**
 * A busy indicator (layout view_loading) shown over the screen while work runs. show() and
 * dismiss() may be called from any thread; both run on the main thread, in the order called.
 */
public class LoadingView {
	private Context context;
	private Dialog dialog;
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	public LoadingView(Context context) {
		this.context = context;
	}

	public void show() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (dialog == null) {
					dialog = new Dialog(context);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.view_loading);
					dialog.setCancelable(false);
				}
				dialog.show();
			}
		});
	}

	public void dismiss() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});
	}
}
