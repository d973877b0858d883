/*
 * Turns a list of device rows, each stored as a HashMap, into list item views with an icon, a
 * name, a status and a per-camera quality button. The constructor copies the key and view-ID
 * arrays, and getView reads them by position to fill a view holder kept in each view's tag.
 * Placeholder rows (add-camera, shared-camera or blank names) get a hidden status and an inactive
 * button. Real devices get a button that either opens a quality screen directly or, when options
 * are enabled and certain features are present, first runs CheckOnline to wait for a peer-to-peer
 * connection before opening an option screen.
 */
package com.jaltavel.sva201;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltanix.vha.R;
import com.almevio.deviceList.DeviceList;
import com.almevio.deviceList.DeviceStructure;
import com.almevio.deviceList.OptionSetting;
import com.almevio.deviceList.OptionSetting2;
import com.almevio.deviceList.OptionSettingInterface;
import com.almevio.deviceList.QualitySetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class lvButtonAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Holds the caller's list by reference, so removeItem also shrinks the caller's list.
     */
    private ArrayList<HashMap<String, Object>> mAppList;
    /**
     * Overwritten on each getView call and used only within that call.
     */
    private buttonViewHolder holder;
    /**
     * Positions: 0 icon value, 1 name, 2 icon kind ('int' for a drawable resource ID, otherwise a
     * Bitmap), 3 status text.
     */
    private String[] keyString;
    private int[] valueViewID;

    /**
     * Enabled only when the optionEnable string resource reads exactly true.
     */
    private boolean isOptionEnable = false;

    public lvButtonAdapter(Context c, ArrayList<HashMap<String, Object>> appList,
                           int resource, String[] from, int[] to) {
        mAppList = appList;
        mContext = c;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Both arrays need at least four entries, because index 3 is read from each in getView.
        keyString = new String[from.length];
        valueViewID = new int[to.length];
        System.arraycopy(from, 0, keyString, 0, from.length);
        System.arraycopy(to, 0, valueViewID, 0, to.length);

        if (mContext.getString(R.string.optionEnable).equals("true")){
            isOptionEnable = true;
        }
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

    /**
     * Shared-camera rows cannot be selected; the row must hold a non-null name under keyString[1]
     * for the comparison.
     */
    @Override
    public boolean isEnabled(int position) {
        boolean flag = true;

        HashMap<String, Object> appInfo = mAppList.get(position);
        if (appInfo != null) {
            String aname = (String) appInfo.get(keyString[1]);
            if (aname.equals(DeviceList.SHARED_CAMERA)) {
                flag = false;
            }
        }
        return flag;
    }

    public void removeItem(int position) {
        mAppList.remove(position);
        // Tells the attached list to redraw with the shortened data.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView != null) {
            // A recycled view already carries its holder in the tag set when it was first
            // inflated.
            holder = (buttonViewHolder) convertView.getTag();
        } else {
            convertView = mInflater.inflate(R.layout.lvitem, null);
            holder = new buttonViewHolder();

            holder.appIcon = (ImageView) convertView
                    .findViewById(valueViewID[0]);
            holder.appName = (TextView) convertView
                    .findViewById(valueViewID[1]);
            holder.appStatus = (TextView) convertView
                    .findViewById(valueViewID[3]);



            convertView.setTag(holder);
        }

        HashMap<String, Object> appInfo = mAppList.get(position);
        if (appInfo != null) {
            String aname = (String) appInfo.get(keyString[1]);
            String astatus = (String) appInfo.get(keyString[3]);
            // 'int' means keyString[0] holds a drawable resource ID; any other kind is cast to
            // Bitmap, and a value of another type throws ClassCastException.
            if (((String) appInfo.get(keyString[2])).equals("int")) {
                int mid = (Integer) appInfo.get(keyString[0]);
                holder.appIcon.setImageDrawable(holder.appIcon.getResources()
                        .getDrawable(mid));
            } else {
                Bitmap bitmap = (Bitmap) appInfo.get(keyString[0]);
                holder.appIcon.setImageBitmap(bitmap);
            }

            holder.appName.setText(aname);
            holder.appStatus.setText(astatus);

            // Looked up by fixed resource IDs on every call rather than kept in the holder.
            final ImageView imageQuality = (ImageView) convertView.findViewById(R.id.imageViewQuality);
            TextView textName = (TextView) convertView.findViewById(R.id.ItemWinName);
            TextView textStatus = (TextView) convertView.findViewById(R.id.ItemWinStatus);

            // Rows named ADD_CAMERA, SHARED_CAMERA or empty are placeholders without a quality
            // control. Their status view is collapsed with zero height and GONE.
            if(aname.equals(DeviceList.ADD_CAMERA) || aname.equals(DeviceList.SHARED_CAMERA) || aname.equals("")) {
                imageQuality.setImageResource(R.drawable.transparent);
                imageQuality.setOnClickListener(null);
                imageQuality.setOnTouchListener(null);
                imageQuality.setClickable(false);
                textStatus.setHeight(0);
                textStatus.setGravity(Gravity.BOTTOM);
                textStatus.setVisibility(View.GONE);
                textName.setHeight(50);
                textName.setGravity(Gravity.BOTTOM);
            }
            else {
                textName.setHeight(50);
                textName.setGravity(Gravity.BOTTOM);
                // undo what a placeholder row set on a recycled view
                textStatus.setMinLines(0);
                textStatus.setMaxLines(Integer.MAX_VALUE);
                textStatus.setVisibility(View.VISIBLE);

                // Device rows must also carry a DeviceStructure under the literal key device,
                // which is separate from the keyString keys.
                final DeviceStructure deviceStructure = (DeviceStructure)mAppList.get(position).get("device");

                if (checkQualityEnable(deviceStructure)) {
                    imageQuality.setImageResource(R.drawable.quality);

                    imageQuality.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final String uid = deviceStructure.deviceUid;
                            // A missing or empty UID makes the tap do nothing.
                            if (uid != null && !uid.equals("")){
                                if (isOptionEnable == false){
                                    startAc(QualitySetting.class, uid);
                                }
                                else{
                                    // Features are lowercased first, so matching ignores case. For
                                    // example, Extra-Settings takes the option path as a COMMON
                                    // camera, and FISHEYE_MULTIWINDOW selects FISHEYE, which wins
                                    // when both are present.
                                    String features = deviceStructure.features.toLowerCase(Locale.US);
                                    if (!features.contains("extra-settings") && !features.contains("fisheye_multiwindow")){
                                        startAc(QualitySetting.class, uid);
                                    }
                                    else {
                                        if (features.contains("fisheye_multiwindow")){
                                            OptionSettingInterface.setCameraType(OptionSettingInterface.CameraType.FISHEYE);
                                        }
                                        else{
                                            OptionSettingInterface.setCameraType(OptionSettingInterface.CameraType.COMMON);
                                        }

                                        boolean deviceOnlineFlag = true;
                                        if (deviceStructure.deviceOnline != 1) {
                                            deviceOnlineFlag = false;
                                        }

                                        // Passing the online flag lets CheckOnline skip waiting
                                        // for a device the list already shows as offline.
                                        CheckOnline checkOnline = new CheckOnline(uid, deviceOnlineFlag);
                                        checkOnline.execute();
                                    }
                                }
                            }
                        }
                    });

                    // Swaps to the pressed image on down and back on up; returning false leaves
                    // the event unconsumed, so the click listener still fires.
                    imageQuality.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {

                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    imageQuality.setImageResource(R.drawable.quality_click);
                                    break;
                                case MotionEvent.ACTION_UP:
                                    imageQuality.setImageResource(R.drawable.quality);
                                    break;
                            }
                            return false;
                        }
                    });

                } else{
                    imageQuality.setImageResource(R.drawable.quality_disabled);
                    // An empty listener rather than null keeps the view clickable while taps do
                    // nothing.
                    imageQuality.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {}
                    });
                    imageQuality.setOnTouchListener(null);
                }
            }
        }
        return convertView;
    }

    /**
     * Opens the given screen with the device UID as the uid extra.
     */
    private void startAc(Class<?> cls, String uid) {
        Intent intent = new Intent(mContext, cls);
        intent.putExtra("uid", uid);
        mContext.startActivity(intent);
    }

    /**
     * Waits in the background for DeviceList.p2pManager to report a connection to uid behind a
     * non-cancelable progress dialog, then opens an option screen or shows why it could not.
     */
    private class CheckOnline extends AsyncTask<Integer, Void, Void> {
        ProgressDialog connectingDialog;

        boolean isConnected = false;
        boolean deviceOnline = false;

        String uid;

        public CheckOnline(String uid, boolean deviceOnline) {
            this.uid = uid;
            this.deviceOnline = deviceOnline;
        }

        @Override
        protected void onPreExecute() {
            connectingDialog = new ProgressDialog(mContext, R.style.Oem_dialog);
            connectingDialog
                    .setTitle(mContext.getString(R.string.p2pConnecting));
            connectingDialog.setMessage(mContext.getString(R.string.wait));
            connectingDialog.setIndeterminate(true);
            connectingDialog.setCancelable(false);
            connectingDialog.show();
        }

        @Override
        protected Void doInBackground(Integer... position) {
            int count = 0;

            checkConnection();
            // Checks once immediately and then up to 11 more times a second apart, so an online
            // device waits about 11 seconds at most. An offline device gets only the first check.
            while (deviceOnline == true && count < 11 && isConnected == false){
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                count++;

                checkConnection();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            connectingDialog.dismiss();

            // Offline is reported first, even if the initial check found a connection.
            if (deviceOnline == false) {
                DialogManagement dialog = new DialogManagement(mContext,
                        mContext.getString(R.string.message),
                        mContext.getString(R.string.deviceOffline),
                        mContext.getString(R.string.ok), null);
                dialog.showDialog();
            }
            else if (isConnected == true) {
                // With a connection, the screen depends on oemId: H02 or H03 open OptionSetting,
                // S02 opens OptionSetting2, and any other value, including null, opens nothing.
                if (SVA200Activity.oemId != null &&
                        (SVA200Activity.oemId.equals("H02") || SVA200Activity.oemId.equals("H03"))) {
                    startAc(OptionSetting.class, uid);
                }
                else if ("S02".equals(SVA200Activity.oemId)){
                    startAc(OptionSetting2.class, uid);
                }
            }
            else {
                DialogManagement dialog = new DialogManagement(mContext,
                        mContext.getString(R.string.message),
                        mContext.getString(R.string.connectFail),
                        mContext.getString(R.string.ok), null);
                dialog.showDialog();
            }
        }

        private void checkConnection(){
            // A null p2pManager counts as not connected.
            if (DeviceList.p2pManager != null && DeviceList.p2pManager.getConnectionStatus(uid)) {
                isConnected = true;
            } else {
                isConnected = false;
            }
        }
    }

    private class buttonViewHolder {
        ImageView appIcon;
        TextView appName;
        TextView appStatus;
    }

    /**
     * Returns true only when rtspQualityEnabled is set and at least two of the high, medium and
     * low RTSP URLs are non-empty. For example, high and low set with medium empty gives a count
     * of 2 and enables the button; high alone gives 1 and disables it.
     */
    private boolean checkQualityEnable(DeviceStructure deviceStructure){
        boolean ret = false;

        if (deviceStructure.rtspQualityEnabled == true){
            int qualityNum = 0;
            if (deviceStructure.rtspUrlHigh != null && !deviceStructure.rtspUrlHigh.equals("")) {
                qualityNum++;
            }
            if (deviceStructure.rtspUrlMedium != null && !deviceStructure.rtspUrlMedium.equals("")) {
                qualityNum++;
            }
            if (deviceStructure.rtspUrlLow != null && !deviceStructure.rtspUrlLow.equals("")) {
                qualityNum++;
            }

            if (qualityNum > 1) {
                ret = true;
            }
        }

        return ret;
    }
}
