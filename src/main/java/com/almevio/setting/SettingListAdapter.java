package com.almevio.setting;

import android.content.Context;
import android.view.View;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.jaltanix.vha.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Binds Setting rows to the setting_item layout (whatever resource is passed, as lvButtonAdapter
 * does): icon, name and the updateNumber badge, which is hidden while its count is 0.
 */
public class SettingListAdapter extends SimpleAdapter {

	public SettingListAdapter(Context context, ArrayList<HashMap<String, Object>> data,
			int resource, String[] from, int[] to) {
		super(context, data, R.layout.setting_item, from, to);
	}

	@Override
	public void setViewText(TextView v, String text) {
		super.setViewText(v, text);
		if (v.getId() == R.id.updateNumber)
			v.setVisibility("0".equals(text) ? View.INVISIBLE : View.VISIBLE);
	}
}
