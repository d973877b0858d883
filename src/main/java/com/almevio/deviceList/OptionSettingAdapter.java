/*
 * A list adapter that draws OptionSetting.OptionListItem rows from a list object shared with its
 * caller. Each row shows its name and then either an image or a switch, depending on itemType. A
 * switch click goes through a OnOneOffClickListener to the hosting activity's
 * mySwitchClickFunction, with the row name as the argument, so the context passed in must be an
 * OptionSetting.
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

public class OptionSettingAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;

    List<OptionSetting.OptionListItem> list;
    /**
     * Reused by each getView call and valid only during that call.
     */
    private buttonViewHolder holder;

    public OptionSettingAdapter(Context context, List<OptionSetting.OptionListItem> list) {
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
        // Uses the position as the row id.
        return position;
    }

    /**
     * Removes from the caller's list and then notifies the ListView so it redraws. A position
     * outside the list throws IndexOutOfBoundsException.
     */
    public void removeItem(int position) {
        list.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row already carries its holder in its tag. Only newly inflated rows get the
        // click listener, so each switch is given it once.
        if (convertView != null) {
            holder = (buttonViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.option_item, null);
            holder = new buttonViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.itemName);
            holder.image = (ImageView) convertView.findViewById(R.id.itemImage);
            holder.mySwitch = (Switch) convertView.findViewById(R.id.itemSwitch);
            holder.mySwitch.setOnClickListener(mySwitchOnClickListener);
            convertView.setTag(holder);
        }
        //从list中取出属性实例对象
        OptionSetting.OptionListItem item = list.get(position);
        if (item != null) {
            // 设置list中TextView的显示
            holder.name.setText(item.name);
            // 设置list中ImageView的显示
            if(item.itemType == OptionSetting.ItemType.IMAGE){
                // Both branches set the visibility of the image and the switch, because a recycled
                // row may last have shown the other kind.
                holder.image.setImageResource(item.imageSource);
                holder.image.setVisibility(View.VISIBLE);
                holder.mySwitch.setVisibility(View.GONE);
            }else{
                holder.image.setVisibility(View.GONE);
                holder.mySwitch.setVisibility(View.VISIBLE);
                // The tag tells the shared click listener which row's switch was clicked.
                holder.mySwitch.setTag(item.name);
                // Restores the model's state onto a possibly recycled Switch.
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
     * Forwards the clicked switch's tag as a String to the host activity, then calls reset(). A
     * missing tag becomes "null", which matches no row name. A context that is not an
     * OptionSetting fails with ClassCastException.
     */
    private OnOneOffClickListener mySwitchOnClickListener = new OnOneOffClickListener(1000) {
        @Override
        public void onOneClick(View v) {
            ((OptionSetting)context).mySwitchClickFunction(String.valueOf(v.getTag()));
            reset();
        }
    };

}
