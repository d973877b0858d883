package org.videolan.vlc.android;

import android.app.Activity;
import android.app.TabActivity;
import android.os.Bundle;
import android.view.View;

/**
 * The tabs of one device, picked by the "datumIndex" extra: live view (TabLiveView), events
 * (TabEventList) and, when the device has a linker, NVR playback (NvrList). Each tab gets the
 * device's live P2pDataStructure as "p2pData". Placeholder: the tabs are not written yet.
 */
public class TabView extends TabActivity {
	/** tag of the selected tab: "live", "event" or "nvr" */
	public static String currentTab = "live";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// not written yet
	}

	private static Runnable pendingHide;

	/** Shows the tab bar at once (cancelling a pending hide), or hides it after delayMs. */
	public static void newShowHideTabThread(Activity activity, boolean show, int delayMs) {
		Activity host = activity.getParent();
		final View tabs = host == null ? null : host.findViewById(android.R.id.tabs);
		if (tabs == null)
			return;
		tabs.removeCallbacks(pendingHide);
		if (show) {
			tabs.setVisibility(View.VISIBLE);
			return;
		}
		pendingHide = new Runnable() {
			public void run() {
				tabs.setVisibility(View.GONE);
			}
		};
		tabs.postDelayed(pendingHide, delayMs);
	}
}
