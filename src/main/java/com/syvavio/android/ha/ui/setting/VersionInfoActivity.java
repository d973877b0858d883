/*
 * Shows a full-screen page with the app's version and release text, hiding the top bar and drawing
 * the text in typefaces from FontManager.
 */
package com.syvavio.android.ha.ui.setting;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.syvavio.android.ha.R;
import com.syvavio.android.ui.UiUtils;
import com.syvavio.android.util.FontManager;

public class VersionInfoActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_version_info);
		
		UiUtils.hideTopBar(this);
		
		TextView version = (TextView) findViewById(R.id.version);
		TextView date = (TextView) findViewById(R.id.date);
		
		version.setText(R.string.version_string);
		// The version number and release text are fixed strings here rather than read from the
		// package.
		version.append(" 1.0.28");
		date.setText("2016.04.20");
		
		FontManager fontManager = FontManager.getInstance();
		// The context is set before any typeface is requested from the manager.
		fontManager.setContext(this);
		version.setTypeface(fontManager.getTypefaceRobotoBold());
		date.setTypeface(fontManager.getTypefaceRobotoRegular());
	}	
	
}
