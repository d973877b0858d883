/*
 * Shows settings rows through SettingsListAdapter and passes row clicks, by position, to a
 * Callback. Configs set before onCreate are kept and handed to the adapter when onCreate builds
 * it; configs set later go straight to the adapter. The callback is held through a WeakReference,
 * so the fragment does not keep it alive.
 */
package com.syvavio.android.ha.ui.setting;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.syvavio.android.ha.R;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

public class SettingsListFragment extends ListFragment {
    public interface Callback {
        void onSettingsListItemClick(int position);
    }

    /**
     * Empty by default so the adapter has a list even if no configs are given.
     */
    private List<SettingConfig> settingConfigs = Collections.emptyList();
    private SettingsListAdapter settingsListAdapter;
    private WeakReference<Callback> callbackRef;

    /**
     * Leaves the configs empty until setSettingConfigs is called.
     */
    public static SettingsListFragment newFragment(Callback cb) {
        SettingsListFragment fragment = new SettingsListFragment();
        fragment.setCallback(cb);
        return fragment;
    }

    public static SettingsListFragment newFragment(List<SettingConfig> configs, Callback cb) {
        SettingsListFragment fragment = new SettingsListFragment();
        fragment.setSettingConfigs(configs);
        fragment.setCallback(cb);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingsListAdapter = new SettingsListAdapter(this);
        settingsListAdapter.setSettingConfigs(settingConfigs);
        setListAdapter(settingsListAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;
        if (container != null) {
            rootView = inflater.inflate(R.layout.fragment_settings_list, container, false);
        }
        return rootView;
    }

    public void setSettingConfigs(List<SettingConfig> configs) {
        this.settingConfigs = configs;
        // Before onCreate there is no adapter yet, and onCreate then passes the stored configs.
        if (settingsListAdapter != null) {
            settingsListAdapter.setSettingConfigs(settingConfigs);
        }
    }

    public void setCallback(Callback cb) {
        // A null cb still makes a reference, whose get() returns null, so clicks are ignored.
        callbackRef = new WeakReference<SettingsListFragment.Callback>(cb);
    }

    public Callback getCallback() {
        return (callbackRef != null) ? callbackRef.get() : null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Callback callback = getCallback();
        // Clicks are dropped when the callback was never set or has since been collected.
        if (callback != null) {
            callback.onSettingsListItemClick(position);
        }
    }
}
