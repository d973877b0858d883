package org.videolan.vlc.android;

import android.content.Context;

/** A screen that plays a device's stream over its tunnel. */
public interface P2pInterface {
	Context getContext();
}
