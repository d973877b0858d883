package org.videolan.vlc.android;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;

import com.almevio.deviceList.DeviceList;
import com.almevio.deviceList.DeviceListStructure;
import com.almevio.deviceList.DeviceStructure;
import com.almevio.nvrList.NvrList;
import com.almevio.p2pData.P2pDataStructure;
import com.almevio.p2pData.P2pManager;
import com.jaltanix.vha.R;
import com.syvavio.android.ui.TabVisibilityController;

/**
 * The tabs of one device, picked by the "datumIndex" extra: live view (TabLiveView), events
 * (TabEventList) and, when the device has a linker, NVR playback (NvrList). Each tab gets the
 * device's live P2pDataStructure as "p2pData", the object P2pManager fills in place.
 */
public class TabView extends TabActivity {
	/** tag of the selected tab: "live", "event" or "nvr" */
	public static String currentTab = "live";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_event_live);
		int datumIndex = getIntent().getExtras().getInt("datumIndex");
		DeviceStructure device = DeviceListStructure.deviceList.get(datumIndex);
		P2pDataStructure p2pData = P2pManager.p2pDataList.get(DeviceList.p2pManager.getP2PIndex(device.deviceUid));

		final TabHost tabHost = getTabHost();
		addTab(tabHost, "live", R.string.liveStr, TabLiveView.class, datumIndex, p2pData);
		addTab(tabHost, "event", R.string.eventStr, TabEventList.class, datumIndex, p2pData);
		if (device.linker != null && !device.linker.equals(""))
			addTab(tabHost, "nvr", R.string.nvrPlayback, NvrList.class, datumIndex, p2pData);

		currentTab = "live";
		tabHost.setCurrentTabByTag(currentTab);
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				currentTab = tabId;
			}
		});
		// Tapping the selected tab again asks its screen to refresh.
		for (int i = 0; i < tabHost.getTabWidget().getTabCount(); i++) {
			final int index = i;
			tabHost.getTabWidget().getChildTabViewAt(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (tabHost.getCurrentTab() == index)
						sendBroadcast(new Intent("org.videolan.vlc.android.refreshTabReceiver.BROADCAST_ACTION").putExtra("refreshTab", currentTab));
					else
						tabHost.setCurrentTab(index);
				}
			});
		}
	}

	private void addTab(TabHost tabHost, String tag, int label, Class<?> tabClass, int datumIndex, P2pDataStructure p2pData) {
		// The extras hold the object itself: the tab's activity is started in this process
		// without parceling, so it sees the endpoints P2pManager fills in later.
		Intent intent = new Intent(this, tabClass);
		intent.putExtra("datumIndex", datumIndex);
		intent.putExtra("p2pData", p2pData);
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(getString(label)).setContent(intent));
	}

	/**
	 * Shows the tab bar of the activity's TabView at once (cancelling a pending hide), or hides it
	 * after delayMs. An activity started on its own, outside a TabView, has no tab bar.
	 */
	public static void newShowHideTabThread(Activity activity, boolean show, int delayMs) {
		if (activity.getParent() instanceof TabActivity) {
			TabVisibilityController.setTab(((TabActivity) activity.getParent()).getTabHost(), activity.getParent());
			TabVisibilityController.showHideTab(show, delayMs);
		}
	}
}
