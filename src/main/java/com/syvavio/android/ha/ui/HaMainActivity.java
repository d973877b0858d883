package com.syvavio.android.ha.ui;

import android.support.v4.app.FragmentActivity;

/**
 * Entry of the home automation app: cover, login, account creation and password recovery,
 * then the web UI. Extras: "MainActivity.Args.Uid" (open the events of a device),
 * "NavigationActivity.Args.FirmwareUpdate.Uid" (a firmware update), "MainActivity.Args.Logout".
 * Placeholder: the screen is not written yet.
 */
public class HaMainActivity extends FragmentActivity {
}
