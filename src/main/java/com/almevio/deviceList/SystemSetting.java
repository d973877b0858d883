/*
 * Shows two camera system actions, a reboot item and a flip switch, and runs each camera request
 * on a background worker. Each onResume starts a GET worker that reads the current flip state and
 * then builds the list. A confirmed reboot starts a worker of the matching WorkerType, and so does
 * a toggle of the flip switch. Each worker finds the device and its P2P record from indices in the
 * intent extras, builds the camera's local URL and calls the shared Cgi object. Results reach the
 * UI through the isFlip field and the worker's failure flag, both read in onPostExecute.
 */
package com.almevio.deviceList;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.jaltavel.sva201.DialogManagement;
import com.jaltanix.vha.R;
import com.almevio.deviceList.OptionSetting.ItemType;
import com.almevio.deviceList.OptionSettingInterface.Cgi;
import com.almevio.deviceList.OptionSettingInterface.EnableArg;
import com.almevio.p2pData.P2pDataStructure;
import com.almevio.p2pData.P2pManager;

import java.util.ArrayList;
import java.util.List;

public class SystemSetting extends ListActivity
{
	DeviceStructure device = null;
	P2pDataStructure p2pData = null;
	
	public enum WorkerType
	{
		GET,
		SET_REBOOT,
		SET_FLIP
	}
	
	/**
	 * Flipped by clickFlip before a SET_FLIP worker runs. The worker then overwrites it with the
	 * camera's reply, or with the reverted value after a failed request.
	 */
	boolean isFlip = false;
	
	String listTitle = "listTitle";
	String listContent = "listContent";
	
	/**
	 * Created once from the first urlHead. Later workers reuse it even if the address they compute
	 * differs.
	 */
	Cgi cgi = null;
	
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.listview);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
      super.onConfigurationChanged(newConfig);
    }
    
    private void queryInfo()
    {
    	new SystemSettingWorker(WorkerType.GET).execute();
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	
    	// Runs on every return to the screen, so the flip state is read again from the camera each
    	// time.
    	queryInfo();
    }
    
    /**
     * Rebuilds the adapter from scratch. Position 0 is the reboot item and position 1 the flip
     * switch, and onListItemClick relies on that order.
     */
    private void setList()
	{
		List<SystemListItem> list = new ArrayList<SystemListItem>();
		
        list.add(new SystemListItem(getString(R.string.rebootCamera), ItemType.IMAGE));
        
        SystemListItem item = new SystemListItem(getString(R.string.flipCamera), ItemType.SWITCH);
        item.setSwitchValue(isFlip);
        list.add(item);
		
		ListView listView = (ListView)findViewById(android.R.id.list);
		SystemSettingAdapter adapter = new SystemSettingAdapter(this, list);
		listView.setAdapter(adapter);
	}
	
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);
        
        // Only the reboot row reacts to a row click; the flip row is driven by its switch through
        // mySwitchClickFunction.
        if (position == 0)
        {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Oem_dialog);
	        
	        builder.setTitle(this.getString(R.string.system));
	        builder.setMessage(this.getString(R.string.rebootCamera));
	        builder.setCancelable(false);
	        
	        builder.setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener()
	        {
		    	@Override
				public void onClick(DialogInterface dialog, int which)
		    	{
		    		new SystemSettingWorker(WorkerType.SET_REBOOT).execute();
		    	}
    		});
	        
	        builder.setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener()
	        {
		    	@Override
				public void onClick(DialogInterface dialog, int which)
		    	{
		        }
    		});

	        AlertDialog theAlertDialog = builder.create();
	        theAlertDialog.show();
        }
    }
	
	private void clickFlip()
	{
		// Toggled before the worker starts, so the worker sends the new state; if the request
		// fails, the Cgi call flips the state back.
		isFlip = !isFlip;
		new SystemSettingWorker(WorkerType.SET_FLIP).execute();
	}
	
	/**
	 * Matches by the displayed label, so the name passed in must equal the text of the flipCamera
	 * string.
	 */
	public void mySwitchClickFunction(String name)
	{
		if (name.equals(this.getString(R.string.flipCamera)))
		{
			clickFlip();
		}
	}
	
	public class SystemListItem
	{
		int imageSource = R.drawable.transparent;
		String name;
		ItemType itemType;
		boolean switchOn = false;
		
		public SystemListItem(String name, ItemType itemType)
		{
			this.name = name;
			this.itemType = itemType;
		}
		
		public void setSwitchValue(boolean switchOn)
		{
			this.switchOn = switchOn; 
		}
	}
	
	class SystemSettingWorker extends AsyncTask<Void, Void, Void>
	{
		ProgressDialog loadingDialog;
		WorkerType type;
		String urlHead;
		/**
		 * Set when the device cannot be resolved or a reboot request fails. onPostExecute then
		 * shows the failure dialog instead of rebuilding the list.
		 */
		boolean showConnectFail = false;
		
		public SystemSettingWorker(WorkerType type)
		{
			this.type = type;
		}
        
        @Override
		protected void onPreExecute()
        {   
        	loadingDialog = new ProgressDialog(SystemSetting.this, R.style.Oem_dialog);
        	loadingDialog.setTitle(SystemSetting.this.getString(R.string.loading));
        	loadingDialog.setMessage(SystemSetting.this.getString(R.string.wait));
        	loadingDialog.setIndeterminate(true);
        	loadingDialog.setCancelable(false);
        	loadingDialog.show();
        }
        
        @Override
		protected Void doInBackground(Void... params)
        {
        	getDevice();
    		
    		// The URL needs both records and a local IP; without them the worker stops early and
    		// reports a connection failure.
    		if (device != null && p2pData != null && p2pData.cameraLocalIp != null)
    		{
    			urlHead = "http://" + p2pData.cameraLocalIp + ":" + p2pData.webLocalPort + "/";
    		}
    		else
    		{
    			showConnectFail = true;
    			return null;
    		}
    		
    		// The first worker to get this far creates the Cgi; every later worker reuses that
    		// same object.
    		if (cgi == null)
        	{
        		cgi = OptionSettingInterface.create(urlHead, device);
        	}
    		
    		if (type == WorkerType.GET)
        	{
    			getFlipStatus();
        	}
    		else if (type == WorkerType.SET_REBOOT)
        	{
        		reboot();
        	}
    		else if (type == WorkerType.SET_FLIP)
        	{
        		setFlipStatus();
        	}
    		
            return null;
        }
    		
		@Override
		protected void onPostExecute(Void result)
		{
            // The spinner closes whether or not the request succeeded.
            loadingDialog.dismiss();
            
            if (showConnectFail)
            {
            	connectFail();
            }
            else
            {
            	// A GET only refreshes the list; a reboot or a flip also shows a success dialog
            	// first.
            	if (type == WorkerType.SET_REBOOT || type == WorkerType.SET_FLIP)
            	{
            		new DialogManagement(SystemSetting.this, SystemSetting.this.getString(R.string.system), SystemSetting.this.getString(R.string.success), SystemSetting.this.getString(R.string.ok), null).showDialog();
            	}
            	
            	setList();
            }
        }
		
		private void getDevice()
		{
			Bundle bundle = SystemSetting.this.getIntent().getExtras();
	    
			if (bundle != null)
			{
		    	// getInt returns 0 for a missing key, so absent indices select the first entries.
		    	// Only -1 means no selection, and then device and p2pData keep whatever values
		    	// they held before.
		    	int deviceIndex = bundle.getInt("deviceIndex");
		    	int p2pIndex = bundle.getInt("p2pIndex");
		    	
		    	if (deviceIndex != -1 && p2pIndex != -1)
		    	{
		    		device = DeviceListStructure.deviceList.get(deviceIndex);
		    		p2pData = P2pManager.p2pDataList.get(p2pIndex);
		    	}
			}
			else
			{
		    	device = null;
		    	p2pData = null;
			}	
		}
		
		private void getFlipStatus()
	    {
	    	// isFlip is passed in as the fallback, so a reply without a Flip line keeps the
	    	// current state.
	    	EnableArg arg = new EnableArg(isFlip);
			cgi.getFlipStatus(arg);
			isFlip = arg.isEnable;
	    }
	    
	    private void setFlipStatus()
	    {
	    	EnableArg arg = new EnableArg(isFlip);
			cgi.setFlipStatus(arg);
			isFlip = arg.isEnable;
	    }
	    
	    private void reboot()
	    {
	    	EnableArg arg = new EnableArg(true);
	    	cgi.reboot(arg);
	    	showConnectFail = arg.showConnectFail;
	    }
		
		private void connectFail()
		{
			new DialogManagement(SystemSetting.this, SystemSetting.this.getString(R.string.system), SystemSetting.this.getString(R.string.connectFail), SystemSetting.this.getString(R.string.ok), null).showDialog();
		}
	}
}
