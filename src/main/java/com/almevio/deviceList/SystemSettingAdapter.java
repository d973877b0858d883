/*
 * Feeds a list view with SystemSetting rows, each showing a name and either an image or a switch,
 * picked by the item's type. Every row's switch shares one click listener. getView stores the
 * row's item name as the switch's tag, and the listener hands that name to
 * SystemSetting.mySwitchClickFunction, so the activity decides what each switch does.
 */
package com.almevio.deviceList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.jaltanix.vha.R;
import com.almevio.common.OnOneOffClickListener;

import java.util.List;

/**
 * Binds SystemSetting rows to the option_item layout. context must be a SystemSetting, because
 * the switch listener casts it.
 */
public class SystemSettingAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;

    /**
     * Held by reference and not copied, so getCount and getView always read the caller's current
     * list.
     */
    List<SystemSetting.SystemListItem> list;
    /**
     * A single holder field is reused by every getView call and is only meaningful during the call
     * that set it.
     */
    private buttonViewHolder holder;

    public SystemSettingAdapter(Context context, List<SystemSetting.SystemListItem> list) {
        this.context = context;
        this.list = list;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the row's place in the list, not the
        // item.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row brings its holder back in its tag, so findViewById runs only once per new
        // row.
        if (convertView != null) {
            holder = (buttonViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.option_item, null);
            holder = new buttonViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.itemName);
            holder.image = (ImageView) convertView.findViewById(R.id.itemImage);
            holder.mySwitch = (Switch) convertView.findViewById(R.id.itemSwitch);
            // The listener is attached only when a row is first inflated; a recycled row keeps it,
            // and the switch tag set below tells it which item the row now shows.
            holder.mySwitch.setOnClickListener(mySwitchOnClickListener);
            convertView.setTag(holder);
        }
        SystemSetting.SystemListItem item = list.get(position);
        if (item != null) {
            holder.name.setText(item.name);
            // IMAGE items show their picture and hide the switch; every other type hides the image
            // and shows the item's stored on/off state.
            if(item.itemType == OptionSetting.ItemType.IMAGE){
                holder.image.setImageResource(item.imageSource);
                holder.mySwitch.setVisibility(View.GONE);
            }else{
                holder.image.setVisibility(View.GONE);
                // The listener reads this tag with String.valueOf, so an item named "Wi-Fi"
                // arrives as "Wi-Fi", and a null name would arrive as the text "null".
                holder.mySwitch.setTag(item.name);
                holder.mySwitch.setChecked(item.switchOn);
            }
        }

        return convertView;
    }

    private class buttonViewHolder {
        TextView name;
        ImageView image;
        Switch mySwitch;
    }

    /**
     * One listener instance serves the switches of all rows.
     */
    private OnOneOffClickListener mySwitchOnClickListener = new OnOneOffClickListener(1000) {
        @Override
        public void onOneClick(View v) {
            ((SystemSetting)context).mySwitchClickFunction(String.valueOf(v.getTag()));
            reset();
        }
    };

}
