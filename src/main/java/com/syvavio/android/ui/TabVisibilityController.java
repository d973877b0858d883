/*
 * Shows or hides a tab host's tab strip, either at once or after a delay on a worker thread that
 * posts the hide to the UI thread. setTab must run first, because every path reads the shared
 * static tab strip and activity it stores.
 */
package com.syvavio.android.ui;

import android.app.Activity;
import android.view.View;
import android.widget.TabHost;

public class TabVisibilityController {

	static TabHost tabHost;
	static View tabs;
	static Activity activity;

	public static void setTab(TabHost tab, Activity act) {
		tabHost = tab;
		activity = act;
		tabs = tab.findViewById(android.R.id.tabs);
	}

	private static HideTabWorker showHideTabThread = null;
	static class HideTabWorker extends Thread {
		volatile boolean terminate = false;
		int sleepTime;
		public HideTabWorker(int sleepTime) {
			this.sleepTime = sleepTime;
		}
		public void run() {
			try {
				if (sleepTime > 0) {
					Thread.sleep(sleepTime);
				}
				if (!terminate) activity.runOnUiThread(new Runnable() {
					public void run() {
						showHideTab(false);
					}

				});
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	public static void showHideTab(boolean showHide, int sleepTime) {
		// Flags any earlier worker so its delayed hide is skipped, so a later call cancels a hide
		// that has not yet been posted.
		if (showHideTabThread != null) showHideTabThread.terminate = true;
		if (showHide) {
			showHideTab(true);
		} else {
			showHideTabThread = new HideTabWorker(sleepTime);
			showHideTabThread.start();
		}
	}
	static void showHideTab(boolean showHide) {
		if (showHide) {
			tabs.setVisibility(View.VISIBLE);
		} else {
			tabs.setVisibility(View.GONE);
		}
	}

}
