/*
 * Shows one screen with the app version text, made from two string resources joined by a single
 * space.
 */
package com.almevio.setting;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.TextView;

import com.jaltanix.vha.R;

public class VersionInfo extends Activity {
	private TextView version;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.version_info);
		version = (TextView) findViewById(R.id.textViewVersion);
		version.setText(getResources().getString(R.string.versionStr)+" "+getResources().getString(R.string.version));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
	}

}
