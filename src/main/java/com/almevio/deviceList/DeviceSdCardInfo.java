/*
 * Shows whether a camera holds an SD card and how much space it has. onCreate looks up the device
 * and its p2p entry from the intent extras and starts SdCardWorker, which queries the camera's CGI
 * at its local IP and web port in the background behind a non-cancelable progress dialog. On the
 * UI thread the filled SdCardArg becomes a two-line list: the SD card row alone when there is no
 * card, plus capacity total and status rows when there is. A connection failure shows a dialog
 * instead and leaves the list unset.
 */
package com.almevio.deviceList;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.SimpleAdapter;

import com.jaltavel.sva201.DialogManagement;
import com.jaltanix.vha.R;
import com.almevio.deviceList.OptionSettingInterface.SdCardArg;
import com.almevio.p2pData.P2pDataStructure;
import com.almevio.p2pData.P2pManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows whether a camera has an SD card and its capacity through
 * OptionSettingInterface.Cgi getDeviceSdCardInfo, for the "deviceIndex" and "p2pIndex" extras.
 */
public class DeviceSdCardInfo extends ListActivity {
	DeviceStructure device = null;
	P2pDataStructure p2pData = null;

	/**
	 * Map keys written by addRow and named in the SimpleAdapter's from array; both must use these
	 * same fields.
	 */
	String listTitle = "listTitle";
	String listContent = "listContent";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview);

		Bundle extras = getIntent().getExtras();
		// A missing extra leaves device and p2pData null, which the worker reports as a connection
		// failure.
		if (extras != null && extras.getInt("deviceIndex", -1) != -1 && extras.getInt("p2pIndex", -1) != -1) {
			device = DeviceListStructure.deviceList.get(extras.getInt("deviceIndex"));
			p2pData = P2pManager.p2pDataList.get(extras.getInt("p2pIndex"));
		}
		new SdCardWorker().execute();
	}

	private void setList(SdCardArg arg) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		// This row is always present and says whether a card is there.
		addRow(list, getString(R.string.sdCard), getString(arg.hasSdCard ? R.string.has : R.string.notHas));
		if (arg.hasSdCard) {
			addRow(list, getString(R.string.capacitySum), arg.capacitySum);
			addRow(list, getString(R.string.capacityStatus), arg.capacityStatus);
		}
		// simple_list_item_2 puts each row's title in text1 and its content in text2.
		setListAdapter(new SimpleAdapter(this, list, android.R.layout.simple_list_item_2,
				new String[] { listTitle, listContent }, new int[] { android.R.id.text1, android.R.id.text2 }));
	}

	private void addRow(List<Map<String, String>> list, String title, String content) {
		Map<String, String> row = new HashMap<String, String>();
		row.put(listTitle, title);
		row.put(listContent, content);
		list.add(row);
	}

	class SdCardWorker extends AsyncTask<Void, Void, Void> {
		SdCardArg arg = new SdCardArg();
		ProgressDialog loadingDialog;

		protected void onPreExecute() {
			loadingDialog = new ProgressDialog(DeviceSdCardInfo.this, R.style.Oem_dialog);
			loadingDialog.setTitle(getString(R.string.loading));
			loadingDialog.setMessage(getString(R.string.wait));
			loadingDialog.setIndeterminate(true);
			loadingDialog.setCancelable(false);
			loadingDialog.show();
		}

		protected Void doInBackground(Void... params) {
			// Without a local IP there is no address to query.
			if ((device != null) && (p2pData != null) && (p2pData.cameraLocalIp != null)) {
				String urlHead = "http://" + p2pData.cameraLocalIp + ":" + p2pData.webLocalPort + "/";
				// A new Cgi is made for this one query and not kept.
				OptionSettingInterface.create(urlHead, device).getDeviceSdCardInfo(arg);
			}
			else
				arg.showConnectFail = true;
			return null;
		}

		protected void onPostExecute(Void result) {
			loadingDialog.dismiss();
			if (arg.showConnectFail == true)
				new DialogManagement(DeviceSdCardInfo.this, getString(R.string.sdCard), getString(R.string.connectFail), getString(R.string.ok), null).showDialog();
			else
				setList(arg);
		}
	}
}
