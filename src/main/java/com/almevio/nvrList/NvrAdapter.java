/*
 * Adapter for a ListView that shows one text row per string, each with a folder or camera icon.
 * The icon is fixed for the whole adapter by the ImageType given to the constructor. Rows are
 * recycled through the ViewTag holder, so findViewById runs only when a row is first inflated.
 */
package com.almevio.nvrList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltanix.vha.R;

import java.util.ArrayList;
import java.util.HashMap;

public class NvrAdapter extends BaseAdapter {
	private LayoutInflater myInflater;
	private ArrayList<String> myData;
	private ArrayList<HashMap<Integer, HashMap>> myMonth;
	private Context myContext;
	private ArrayList<String> myPrefix;
	
	/**
	 * DIR shows the folder icon and FILE shows film_cam on every row.
	 */
	enum ImageType{
		DIR, FILE
	}
	
	ImageType imageType;
	
	public NvrAdapter(Context c, ArrayList<String> data, ImageType type){
		myInflater = LayoutInflater.from(c);
		myData = new ArrayList<String>();
		myMonth = new ArrayList<HashMap<Integer,HashMap>>();
		// The caller's list is kept, not copied, so changes to it appear after
		// notifyDataSetChanged.
		myData = data;
		myContext = c;
		imageType = type;
	}
	
	public int getCount(){
		return myData.size();
	}
	
	public Object getItem(int position){
		return myData.get(position);
	}
	
	public long getItemId(int position){
		// The row position doubles as the id, so ids are not stable when the list changes.
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent){		
		ViewTag myViewTag;
		// A null convertView means no row can be reused: one is inflated and its child views are
		// cached in the tag. Otherwise the cached views are reused.
		if (convertView == null){
			convertView = myInflater.inflate(R.layout.nvr_list_item, null);
			myViewTag = new ViewTag();
			myViewTag.myImageView = (ImageView)convertView.findViewById(R.id.nvr_img);
			myViewTag.myTextView = (TextView)convertView.findViewById(R.id.nvr_text);
			convertView.setTag(myViewTag);
		}
		else{
			myViewTag = (ViewTag)convertView.getTag();
		}				

		if(imageType.equals(ImageType.DIR)){
			myViewTag.myImageView.setImageResource(R.drawable.folder);
		}
		else{
			myViewTag.myImageView.setImageResource(R.drawable.film_cam);
		}
		myViewTag.myTextView.setText(myData.get(position));
		return convertView;
	}
		
	/**
	 * Row holder stored in each row's tag to skip repeated view lookups.
	 */
	public static class ViewTag{
		public ImageView myImageView;
		public TextView myTextView;
	}

}
