/*
 * Binds SettingConfig entries to rows showing an icon, a title, an optional switch and a
 * firmware-update badge. Configs arrive through setSettingConfigs, and the owning fragment
 * supplies the activity used to inflate rows. A ViewHolder stored in each row's tag saves repeated
 * view lookups when the ListView reuses rows.
 */
package com.syvavio.android.ha.ui.setting;

import android.annotation.SuppressLint;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.syvavio.android.ha.FirmwareManager;
import com.syvavio.android.ha.R;

import java.util.Collections;
import java.util.List;

public class SettingsListAdapter extends BaseAdapter {

    /**
     * Starts empty so the count is 0 before any configs are set.
     */
    private List<SettingConfig> settingConfigs = Collections.emptyList();
    private ListFragment listFragment;

    public SettingsListAdapter(ListFragment fragment) {
        listFragment = fragment;
    }

    public void setSettingConfigs(List<SettingConfig> settingConfigs) {
        this.settingConfigs = settingConfigs;
        // Makes the list rebind its rows with the new configs.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return settingConfigs.size();
    }

    @Override
    public Object getItem(int position) {
        return settingConfigs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View rowView = convertView;
      ViewHolder viewHolder = null;

    	if (rowView == null) {
        LayoutInflater inflater = LayoutInflater.from(listFragment.getActivity());
        rowView = inflater.inflate(R.layout.row_settings_list, null);
        viewHolder = new ViewHolder();
        viewHolder.iconImageView = (ImageView) rowView.findViewById(R.id.iconImageView);
        viewHolder.titleTextView = (TextView) rowView.findViewById(R.id.titleTextView);
        viewHolder.itemSwitch = (Switch) rowView.findViewById(R.id.itemSwitch);
        viewHolder.hasNewFirmware = (ImageView) rowView.findViewById(R.id.iconFirmwareUpdateAvailable);
        rowView.setTag(viewHolder);
      } else {
    	  viewHolder = (ViewHolder) rowView.getTag();
      }

    	SettingConfig settingConfig = (SettingConfig) getItem(position);
        viewHolder.iconImageView.setImageResource(settingConfig.iconId);
        viewHolder.titleTextView.setText(settingConfig.titleId);
        // Only configs with a listener show a switch; its checked state is set before the listener
        // is attached.
        if (settingConfig.onCheckedChangeListener != null) {
            viewHolder.itemSwitch.setChecked(settingConfig.isChecked);
            viewHolder.itemSwitch.setVisibility(View.VISIBLE);
            viewHolder.itemSwitch.setOnCheckedChangeListener(settingConfig.onCheckedChangeListener);
        } else {
            viewHolder.itemSwitch.setVisibility(View.GONE);
            viewHolder.itemSwitch.setOnClickListener(null);
        }
        
        // The firmware row is found by its title resource rather than its position, and the badge
        // shows when the manager reports new firmware.
        if (settingConfig.titleId == R.string.fireware_update) {
            FirmwareManager firmwareManager = FirmwareManager.getInstance();
            if (firmwareManager.hasNewFirmware()) {
                viewHolder.hasNewFirmware.setVisibility(View.VISIBLE);
            }
        }
        return rowView;
    }

    /**
     * Holds a row's child views so a reused row skips findViewById.
     */
    private static class ViewHolder {
        public ImageView iconImageView;
        public TextView titleTextView;
        public Switch itemSwitch;
        public ImageView hasNewFirmware;
    }

}
