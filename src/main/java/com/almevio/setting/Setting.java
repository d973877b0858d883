/*
 * Shows the settings menu as a list whose rows each run an action, mostly opening another screen.
 * The row actions are built once in onCreate into list, and onResume rebuilds the adapter from
 * that same list, so the row labels and the update-count badge are refreshed on every return. A
 * click uses the row position to pick the matching entry of list, so both must keep the same
 * order. On resume, a "FWUP" cmd extra in the launching intent opens the firmware update screen
 * once.
 */
package com.almevio.setting;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.jaltavel.sva201.SVA200Activity;
import com.jaltanix.vha.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Setting extends ListActivity{
	InfoSystem infoSystem;
	/**
	 * Rows in display order; a position in this list equals the ListView position that
	 * onListItemClick receives.
	 */
	List<ListItem> list = new ArrayList<ListItem>();
	/**
	 * The row that shows the device count from FirmwareUpdate; it stays -1 until setList sets it.
	 */
	int fwUpdateIndex = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		infoSystem = new InfoSystem(Setting.this);
		infoSystem.start();
		setContentView(R.layout.listview);
		
		setList();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
	}

	private void setList() {
		
		// account setting
		list.add(new ListItem(getString(R.string.satAccountSetting)){

			@Override
			public void execute() {
				// If loginType matches neither value, tapping this row does nothing.
				if(SVA200Activity.loginType.equals("SAT_LOGIN")){
					openActivity(SatSetting.class);
					
				}else if(SVA200Activity.loginType.equals("GOOGLE_LOGIN")){
					openActivity(UnlinkGoogle.class);
				}
			}
			
		});
		
		// if google enable
		if(SVA200Activity.googleEnable){
			// google account
			list.add(new ListItem(getString(R.string.googleAccountSetting)){

				@Override
				public void execute() {
					openActivity(GoogleInfo.class);
				}
				
			});
			
			// With the Google row the order is account 0, Google 1, notice 2, version info 3;
			// without it version info moves to 2, so the badge always lands on the version info
			// row.
			fwUpdateIndex = 3;
		}else{
			fwUpdateIndex = 2;
		}
		
		// notice setting
		list.add(new ListItem(getString(R.string.noticeSetting)){
			@Override
			public void execute() {
				openActivity(NotificationSetting.class);
			}
			
		});
		
		// version info
		list.add(new ListItem(getString(R.string.versionInfo)){

			@Override
			public void execute() {
				openActivity(VersionInfo.class);
			}
			
		});
		
        list.add(new ListItem(getString(R.string.contactUs)) {
            @Override
            public void execute() {
                sendMail();
            }
        });
        
        list.add(new ListItem(getString(R.string.support)){

			@Override
			public void execute() {
				openActivity(Feedback.class);
			}
			
		});

	}

	private void openActivity(Class<?> cls){
		Intent i = new Intent(Setting.this,cls);
		startActivity(i);
	}

	public void setSettingList(){		
		ListView lv =(ListView) findViewById(android.R.id.list);
		
		ArrayList<HashMap<String, Object>> RemoteWindowItem =new ArrayList<HashMap<String,Object>>();
		// Builds one map per entry of list; the from keys line up with the to view ids by
		// position, so itemImage goes to R.id.itemImage, itemName to R.id.itemName and
		// updateNumber to R.id.updateNumber.
		for(int i=0;i<list.size();i++){
			HashMap<String,Object> map = new HashMap<String, Object>();
			map.put("itemName", list.get(i).name);
			map.put("itemImage",R.drawable.enter);
			// Only the row at fwUpdateIndex gets the live count; every other row gets 0.
			if(i==fwUpdateIndex){
				map.put("updateNumber", FirmwareUpdate.getDeviceNum());
			}else{
				map.put("updateNumber", 0);
			}
			RemoteWindowItem.add(map);
		}
		SettingListAdapter listItemAdapter = new SettingListAdapter(
				Setting.this, RemoteWindowItem,R.layout.lvitem,
				new String[] {"itemImage","itemName","updateNumber"},
				new int[] {R.id.itemImage,R.id.itemName,R.id.updateNumber}	);

		lv.setAdapter(listItemAdapter);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Position indexes list directly, which works because setSettingList adds its rows in list
		// order.
		ListItem item = list.get(position);
		item.execute();
	}
	
	/**
	 * A row label plus the action run when the row is tapped; each entry in setList supplies
	 * execute as an anonymous subclass.
	 */
	abstract class ListItem{
		String name; 
		public ListItem(String name) {
			this.name = name;
		}
		
		public abstract void execute();
	}
	
    private void sendMail() {
        Intent emailIntent = new Intent(
                android.content.Intent.ACTION_SEND);

        // Passed as an array because EXTRA_EMAIL takes a list of recipients.
        String[] TO = { "support@company.example" };

        emailIntent.setType("plain/text");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, TO);
        startActivity(emailIntent);
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilt here rather than in onCreate so the update count reflects the state after
		// returning from another screen.
		setSettingList();
        checkNotification();
	}

    private void checkNotification() {

        Bundle b = getIntent().getExtras();
        if (b != null) {
            String cmd = b.getString("cmd");
            if (cmd != null) {
                if (cmd.equals("FWUP")) {
                    // Clears cmd in the intent's extras before starting the screen, so a later
                    // onResume of this activity does not open the update screen again.
                    b.putString("cmd", null);
                    getIntent().putExtras(b);

                    Intent i = new Intent(this, FirmwareUpdate.class);
                    startActivity(i);
                }
            }
        }
    }
}
