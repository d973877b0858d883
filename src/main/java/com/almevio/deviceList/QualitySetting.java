/*
 * Lets the user pick one of three stream qualities for one device and saves the pick; the device's
 * uid arrives in the intent extras. Quality is coded 1 for the high check mark, 2 for the medium
 * one and 3 for the low one. onCreate reads the device's current rtspQuality from the shared
 * DeviceListStructure.deviceList, checks the matching box, then greys out each box whose stream
 * URL is empty. Apply writes the choice into that in-memory list and into a JSON array kept in
 * SharedPreferences, then closes the screen.
 */
package com.almevio.deviceList;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;

import com.jaltanix.vha.R;
import com.almevio.common.OnOneOffClickListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QualitySetting extends ListActivity
{
	CheckedTextView checkedTextViewHigh;
	CheckedTextView checkedTextViewMedium;
	CheckedTextView checkedTextViewLow;
	/**
	 * Starts at 3 (low), so a uid missing from the device list, or no uid at all, shows the low
	 * box checked.
	 */
	int quality = 3;
	Button apply;
	
	/**
	 * Set by getUid from the "uid" extra; it is null when the activity was started without extras,
	 * and a null uid blocks any save.
	 */
	String deviceUid;
	
    SharedPreferences pref;
	String deviceData;

    @Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quality_setting);
        
		checkedTextViewHigh = (CheckedTextView)findViewById(R.id.checkedTextViewHigh);
		// A click only moves the check mark; nothing is stored until Apply is pressed.
		checkedTextViewHigh.setOnClickListener(new View.OnClickListener() {         
			@Override
			public void onClick(View view)
			{
				quality = 1;
				setQualityValue();
			}
		});
		
		checkedTextViewMedium = (CheckedTextView)findViewById(R.id.checkedTextViewMedium);
		checkedTextViewMedium.setOnClickListener(new View.OnClickListener() {         
			@Override
			public void onClick(View view)
			{
				quality = 2;
				setQualityValue();
			}
		});
		
		checkedTextViewLow = (CheckedTextView)findViewById(R.id.checkedTextViewLow);
		checkedTextViewLow.setOnClickListener(new View.OnClickListener() {         
			@Override
			public void onClick(View view)
			{
				quality = 3;
				setQualityValue();
			}
		});
		
		apply = (Button)findViewById(R.id.buttonApply);
		apply.setOnClickListener(applyOnClickListener);
		
		// getQuality must run before setQualityValue so the boxes show the stored value.
		// disableQuality must run last so that a quality with no URL ends up unchecked rather than
		// checked again.
		getQuality();
		setQualityValue();
		disableQuality();
    }
    
	private void getUid()
	{
		Bundle bundle = this.getIntent().getExtras();
    
		if (bundle != null)
		{
			deviceUid = bundle.getString("uid");
		}
		else
		{
			deviceUid = null;
		}	
	}
	
	/**
	 * Scans the whole list without stopping, so if several entries share the uid, the last one's
	 * rtspQuality wins; no match keeps the current value.
	 */
	private void getQuality()
	{
		getUid();
		
		for (int i = 0; i < DeviceListStructure.deviceList.size(); i++)
		{
			if (deviceUid != null)
			{
				if (deviceUid.equals(DeviceListStructure.deviceList.get(i).deviceUid))
				{
					quality = DeviceListStructure.deviceList.get(i).rtspQuality;
				}
			}
		}
	}
	
	/**
	 * Quality is read back from the check marks, not the field. If disableQuality left nothing
	 * checked, quality becomes 0 and nothing is stored; nor is anything without a uid.
	 */
	private OnOneOffClickListener applyOnClickListener = new OnOneOffClickListener(1000)
	{
		@Override
		public void onOneClick(View v)
		{
			if (checkedTextViewHigh.isChecked())
			{
				quality = 1;
			}
			else if (checkedTextViewMedium.isChecked())
			{
				quality = 2;
			}
			else if (checkedTextViewLow.isChecked())
			{
				quality = 3;
			}
			else
			{
				quality = 0;
			}
			
			if (quality > 0 && deviceUid != null)
			{
				updateDeviceList();
				writeQualityData();
			}
			
			reset();
			finish();
		}        
	};
	
	/**
	 * Leaves exactly one box checked. Any value other than 1 or 2 falls to the low box; for
	 * example, quality 0 or 7 checks Low.
	 */
	private void setQualityValue()
	{
		if (quality == 1)
		{
			checkedTextViewHigh.setChecked(true);
			checkedTextViewMedium.setChecked(false);
			checkedTextViewLow.setChecked(false);
		}
		else if (quality == 2)
		{
			checkedTextViewHigh.setChecked(false);
			checkedTextViewMedium.setChecked(true);
			checkedTextViewLow.setChecked(false);
		}
		else
		{
			checkedTextViewHigh.setChecked(false);
			checkedTextViewMedium.setChecked(false);
			checkedTextViewLow.setChecked(true);
		}
	}
	
	// Grey out qualities for which the device has no stream URL
	private void disableQuality()
	{
		for (int i = 0; i < DeviceListStructure.deviceList.size(); i++)
		{
			// A null URL and an empty URL are both treated as missing. Unchecking here is what can
			// leave the screen with no box checked.
			if (deviceUid != null && deviceUid.equals(DeviceListStructure.deviceList.get(i).deviceUid))
			{
				if (DeviceListStructure.deviceList.get(i).rtspUrlHigh == null
					|| DeviceListStructure.deviceList.get(i).rtspUrlHigh.equals(""))
				{
					checkedTextViewHigh.setClickable(false);
					checkedTextViewHigh.setTextColor(Color.GRAY);
					checkedTextViewHigh.setChecked(false);
				}

				if (DeviceListStructure.deviceList.get(i).rtspUrlMedium == null
					|| DeviceListStructure.deviceList.get(i).rtspUrlMedium.equals(""))
				{
					checkedTextViewMedium.setClickable(false);
					checkedTextViewMedium.setTextColor(Color.GRAY);
					checkedTextViewMedium.setChecked(false);
				}
				
				if (DeviceListStructure.deviceList.get(i).rtspUrlLow == null
					|| DeviceListStructure.deviceList.get(i).rtspUrlLow.equals(""))
				{
					checkedTextViewLow.setClickable(false);
					checkedTextViewLow.setTextColor(Color.GRAY);
					checkedTextViewLow.setChecked(false);
				}
			}
		}
	}
	
	/**
	 * Only reached with a non-null deviceUid. It updates the first entry with that uid, so other
	 * screens reading the shared list see the new quality at once.
	 */
	private void updateDeviceList()
	{
		for (int i = 0; i < DeviceListStructure.deviceList.size(); i++)
		{
			if (deviceUid.equals(DeviceListStructure.deviceList.get(i).deviceUid))
			{
				DeviceListStructure.deviceList.get(i).rtspQuality = quality;
				break;
			}
		}
	}
	
	/**
	 * Stores the choice as a JSON array of {uid, quality} objects under "deviceData". For example,
	 * stored [{"uid":"a","quality":1}] with deviceUid "b" and quality 2 becomes
	 * [{"uid":"a","quality":1},{"uid":"b","quality":2}]. With deviceUid "a", the first entry's
	 * quality becomes 2 instead.
	 */
	private void writeQualityData()
	{
	    pref = getSharedPreferences("MyPrefsFile", 0);
	    deviceData = pref.getString("deviceData", "");
	    
	    // With nothing stored yet, a fresh array holding only this device is written.
	    if (deviceData.equals(""))
	    {	        
	    	JSONArray deviceList = new JSONArray();
			JSONObject device = new JSONObject();
			
			try
			{
				device.put("uid", deviceUid);
				device.put("quality", quality);
				
				deviceList.put(device);
				
		    	writeData(deviceList.toString());
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
	    }
	    else
	    {
			try
			{
				// If the stored string is malformed, or an entry lacks "uid", this line or the
				// loop throws and control reaches the catch, so nothing is written and the old
				// data stays.
				JSONArray deviceList = new JSONArray(deviceData);
				
				JSONObject device = null;
				
				int index = -1;
				
				for (int i = 0; i < deviceList.length(); i++)
				{
					JSONObject tempDevice = deviceList.getJSONObject(i);
					
					String tempUid = tempDevice.getString("uid");
					
					if (deviceUid != null)
					{
						if (deviceUid.equals(tempUid))
						{
							device = tempDevice;
							index = i;
							break;
						}
					}
				}
				
				// put changes the found object in place, and putting it back at the same index
				// replaces the entry, so no second entry for this uid is added.
				if (device != null)
				{
					device = device.put("quality", quality);
					deviceList = deviceList.put(index, device);
				}
				else
				{
					JSONObject newDevice = new JSONObject();
					
					newDevice.put("uid", deviceUid);
					newDevice.put("quality", quality);
					
					deviceList.put(newDevice);
				}
				
		    	writeData(deviceList.toString());
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
	    }
	}
	
	/**
	 * commit() writes synchronously and replaces the whole stored array in one step.
	 */
	private void writeData(String data)
	{
		SharedPreferences.Editor edit = getSharedPreferences("MyPrefsFile", 0).edit();
		edit.putString("deviceData", data);
		edit.commit();
	}
}
