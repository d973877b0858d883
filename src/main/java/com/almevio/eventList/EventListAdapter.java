/*
 * Adapts a list of maps to rows of the lvitem layout. The from keys pick the values out of each
 * map, and the to ids name the icon and label views inside the row. Each row's holder is kept in
 * its tag, so views are looked up only when a row is first inflated.
 */
package com.almevio.eventList;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltanix.vha.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Binds event rows to the lvitem layout: from[0] the icon (a drawable id when from[2] holds
 * "int", else a Bitmap) and from[1] the name. The status and quality views of lvitem are hidden.
 */
public class EventListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private ArrayList<HashMap<String, Object>> mAppList;
    /**
     * Must hold at least three keys, and valueViewID at least two ids, or getView throws
     * ArrayIndexOutOfBoundsException.
     */
    private String[] keyString;
    private int[] valueViewID;

    public EventListAdapter(Context c, ArrayList<HashMap<String, Object>> appList,
                            int resource, String[] from, int[] to) {
        mAppList = appList;
        mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Both arrays are cloned, so later changes to the caller's arrays do not reach the
        // adapter; the list itself is kept by reference.
        keyString = from.clone();
        valueViewID = to.clone();
    }

    @Override
    public int getCount() {
        return mAppList.size();
    }

    @Override
    public Object getItem(int position) {
        return mAppList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        buttonViewHolder holder;
        if (convertView != null) {
            holder = (buttonViewHolder) convertView.getTag();
        } else {
            convertView = mInflater.inflate(R.layout.lvitem, null);
            holder = new buttonViewHolder();
            holder.appIcon = (ImageView) convertView.findViewById(valueViewID[0]);
            holder.appName = (TextView) convertView.findViewById(valueViewID[1]);
            // Looked up by fixed ids and hidden once, when the row is created; if a view is absent
            // it is skipped.
            View status = convertView.findViewById(R.id.ItemWinStatus);
            if (status != null)
                status.setVisibility(View.GONE);
            View quality = convertView.findViewById(R.id.imageViewQuality);
            if (quality != null)
                quality.setVisibility(View.GONE);
            convertView.setTag(holder);
        }

        HashMap<String, Object> appInfo = mAppList.get(position);
        if (appInfo != null) {
            // "int".equals also handles a missing or null type. For example, {icon: 123, type:
            // "int"} calls setImageResource(123), while any other type makes the icon value be
            // used as a Bitmap.
            if ("int".equals(appInfo.get(keyString[2]))) {
                holder.appIcon.setImageResource((Integer) appInfo.get(keyString[0]));
            } else {
                holder.appIcon.setImageBitmap((Bitmap) appInfo.get(keyString[0]));
            }
            // The label value must be a String or null.
            holder.appName.setText((String) appInfo.get(keyString[1]));
        }
        return convertView;
    }

    private class buttonViewHolder {
        ImageView appIcon;
        TextView appName;
    }
}
