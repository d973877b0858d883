/*
 * This list adapter shows one row per device map, read from the keys name, mac, version, online,
 * buttonString and clickable. Each row's button asks the hosting FirmwareUpdate activity to update
 * that MAC address. Each holder made when a row view is inflated is also recorded, so that
 * updateAll can start an update for every row whose online label matches the p2pOnline string. The
 * context passed in must be a FirmwareUpdate, because update casts it to that type.
 */
package com.almevio.setting;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.jaltanix.vha.R;
import com.almevio.common.OnOneOffClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FirmwareAdapter extends BaseAdapter
{
    private ArrayList<HashMap<String, Object>> itemList;

    private Context mContext;

    private LayoutInflater mInflater;

    /**
     * This field is reused across getView calls. Each click listener captures its own final copy
     * (rowHolder), so a later getView cannot change which row the click acts on.
     */
    private buttonViewHolder holder;

    private String onlineString;

    private List<buttonViewHolder> devices;

    public FirmwareAdapter( Context c, ArrayList<HashMap<String, Object>> list )
    {
        onlineString = c.getString( R.string.p2pOnline );
        devices = new ArrayList<buttonViewHolder>();
        itemList = list;
        mContext = c;
        mInflater = (LayoutInflater)mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    }

    @Override
    public int getCount()
    {
        return itemList.size();
    }

    @Override
    public Object getItem( int position )
    {
        return itemList.get( position );
    }

    @Override
    public long getItemId( int position )
    {
        return position;
    }

    public void removeItem( int position )
    {
        itemList.remove( position );
        notifyDataSetChanged();
    }

    @Override
    public View getView( final int position, View convertView, ViewGroup parent )
    {
        // A recycled view already carries its holder as a tag, so it is reused without another
        // findViewById pass.
        if ( convertView != null ) {
            holder = (FirmwareAdapter.buttonViewHolder)convertView.getTag();
        } else {
            convertView = mInflater.inflate( R.layout.firmware_item, null );
            holder = new buttonViewHolder();
            holder.name = (TextView)convertView.findViewById( R.id.name );
            holder.mac = (TextView)convertView.findViewById( R.id.mac );
            holder.mac.setTextColor( Color.GRAY );
            holder.version = (TextView)convertView.findViewById( R.id.version );
            holder.version.setTextColor( Color.GRAY );
            holder.online = (TextView)convertView.findViewById( R.id.online );
            holder.online.setTextColor( Color.GRAY );
            holder.button = (Button)convertView.findViewById( R.id.button );
            convertView.setTag( holder );
            // A holder is added only when a new view is inflated. devices therefore holds one
            // entry per created view, and each entry shows whichever row was bound to it last.
            devices.add( holder);
        }

        HashMap<String, Object> info = itemList.get( position );
        if ( info != null ) {
            holder.name.setText( (String)info.get( "name" ) );
            holder.mac.setText( (String)info.get( "mac" ) );
            holder.version.setText( (String)info.get( "version" ) );
            holder.online.setText( (String)info.get( "online" ) );
            holder.button.setText( (String)info.get( "buttonString" ) );
            // clickable must be a non-null Boolean; a missing value would fail when it is unboxed.
            holder.button.setEnabled( (Boolean)info.get( "clickable" ) );
            final buttonViewHolder rowHolder = holder;
            holder.button.setOnClickListener( new OnOneOffClickListener( 1000 )
            {
                @Override
                public void onOneClick( View v )
                {
                    // The MAC is read from itemList when the click happens, using the position
                    // this view was bound with.
                    String mac = (String)itemList.get( position ).get( "mac" );
                    update( rowHolder, mac );
                    reset();
                }
            } );
        }
        return convertView;
    }

    private void update( buttonViewHolder holder, String mac )
    {
        // The enabled check means each button triggers at most one update. Disabling it and
        // showing the install label happen before the activity is called, which also guards
        // repeated updateAll calls.
        if ( holder.button.isEnabled() ) {
            holder.button.setEnabled( false );
            holder.button.setText( mContext.getString( R.string.fwBtnInstall ) );
            FirmwareUpdate context = (FirmwareUpdate)mContext;
            context.update( mac );
        }
    }

    public void updateAll()
    {
        for ( int i = 0; i < devices.size(); i++ ) {
            buttonViewHolder holder = devices.get( i );
            // Online status is taken from the label text shown in the row, compared with the
            // p2pOnline string loaded in the constructor.
            if ( holder.online.getText().equals( onlineString ) ) {
                String mac = (String) holder.mac.getText();
                update( holder, mac );
            }
        }
    }

    private class buttonViewHolder
    {
        TextView name;

        TextView mac;

        TextView version;

        TextView online;

        Button button;
    }

}
