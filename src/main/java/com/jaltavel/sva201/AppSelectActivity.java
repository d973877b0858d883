/*
 * Shows a screen for choosing between the device list and a web view, and it reads and changes the
 * gateway's security mode. onCreate connects every clickable view to one listener and builds the
 * mode labels. onStart starts a worker thread that waits for the gateway's peer-to-peer service to
 * report a local port, then asks for the mode over HTTP and posts the label back to the UI thread.
 * Picking a label in the dialog sends a SET request on a new thread and then asks for the mode
 * again. gatewayService is filled in by getP2pData and shared by the query and set methods, which
 * send nothing while it is null.
 */
package com.jaltavel.sva201;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.jaltanix.vha.R;
import com.syvavio.android.ha.web.WebViewActivity;
import com.syvavio.net.WebRequest;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.SatService;
import com.syvavio.sat.user.User;
import com.syvavio.util.KeyGenerator;
import com.almevio.common.Logout2root;
import com.almevio.deviceList.DeviceList;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppSelectActivity extends Activity {
    /**
     * Purpose code passed to getSatService to pick the gateway's web service.
     */
    private static final String SAT_SERVICE_PURPOSE_WEB = "WBGW";
    public static final int CODE_ACTIVITY_RESULT_WEBVIEWACTIVITY = 79979;
    public static final int CODE_ACTIVITY_RESULT_SATVIEWER = 79980;

    /**
     * Maps the mode names the gateway uses in requests and replies to localized labels, filled in
     * onCreate; updateModeUi looks replies up here and the dialog listener searches it by label.
     */
    private Map<String, String> securityModeMap = new HashMap<String, String>();
    /**
     * Set on a worker thread by getP2pData and read by the query and set methods; null until a
     * gateway offering the web service is found.
     */
    private SatService gatewayService; 
    /**
     * Animated image loaded into loadingView, which is shown while the gateway is being reached or
     * queried.
     */
    private static final String gifUrl = "file:///android_res/drawable/loading.gif";
    private WebView loadingView;
    /**
     * Item order of the mode dialog; the index the dialog reports is looked up here, so it must
     * hold the same strings that are stored as map values.
     */
    private String[] securityModeCharSequence;

    private TextView currentSecurityModeTextView;
    private TextView securityModeTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_app_select);

        TextView logoutTV = (TextView)findViewById(R.id.logout_button);
        Button vhaBt = (Button)findViewById(R.id.goto_sva_button);
        Button haBt = (Button)findViewById(R.id.goto_ha_button);
        currentSecurityModeTextView = (TextView)this.findViewById(R.id.current_security_mode_textview);
        securityModeTextView = (TextView)this.findViewById(R.id.security_mode_textview);
        loadingView = (WebView)this.findViewById(R.id.loading_webview);
        loadingView.loadUrl(gifUrl);
        loadingView.setBackgroundColor(Color.TRANSPARENT); // 透明

        logoutTV.setOnClickListener(onClickListener);
        vhaBt.setOnClickListener(onClickListener);
        haBt.setOnClickListener(onClickListener);
        currentSecurityModeTextView.setOnClickListener(onClickListener);
        securityModeTextView.setOnClickListener(onClickListener);

        String normalModeStr = getResources().getString(R.string.security_mode_normal);
        String homeModeStr = getResources().getString(R.string.security_mode_home);
        String awayModeStr = getResources().getString(R.string.security_mode_away);
        String sleepModeStr = getResources().getString(R.string.security_mode_sleep);
        String manualModeStr = getResources().getString(R.string.security_mode_manual);
        securityModeCharSequence = new String[]{normalModeStr, homeModeStr, awayModeStr, sleepModeStr, manualModeStr};
        securityModeMap.put("Normal", normalModeStr);
        securityModeMap.put("Home", homeModeStr);
        securityModeMap.put("Away", awayModeStr);
        securityModeMap.put("Sleep", sleepModeStr);	
        securityModeMap.put("Manual", manualModeStr);

        //根據Notification進行跳轉判斷
        Bundle bundle = getIntent().getExtras();
        // When opened from a notification, go straight to the device list and pass every extra on,
        // skipping the choice.
        if(bundle != null) {
            boolean isNotification = bundle.getBoolean("isNotification", false);
            if(isNotification == true) {
                gotoSvaDeviceList(bundle);
            }
        }
    }
    
    /**
     * Runs on every start, so coming back to the screen reads the mode again; the work runs on a
     * worker thread because getP2pData may sleep for about 30 seconds.
     */
    protected void onStart() {
        super.onStart();

        new Thread(new Runnable() {
            public void run() {
                if(getP2pData() == true) {
                    updateModeUi();
                } else {
                    runOnUiThread(new Runnable() {
                        public void run()  {
                            loadingView.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }).start();
    }
    
    /**
     * A null bundle starts the list with no extras; both launch paths use the web view request
     * code, which onActivityResult does not check.
     */
    private void gotoSvaDeviceList(Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(AppSelectActivity.this, DeviceList.class);

        if(bundle != null) {
            intent.putExtras(bundle);
        }

        startActivityForResult(intent, CODE_ACTIVITY_RESULT_WEBVIEWACTIVITY);
    }

    /**
     * Any child that returns the extra vha.logout set to true closes this screen too, whatever
     * request code it came back with.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(data != null) {
            boolean logout = data.getBooleanExtra("vha.logout", false);
            if(logout == true) {
                finish();
            }
        }
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();

            int id = v.getId();
            if(id == R.id.goto_sva_button) {
                gotoSvaDeviceList(null);
            }
            else if(id == R.id.goto_ha_button) {
                intent.setClass(AppSelectActivity.this, WebViewActivity.class);
                startActivityForResult(intent, CODE_ACTIVITY_RESULT_WEBVIEWACTIVITY);
            }
            else if(id == R.id.logout_button) {
                logout();
            }
            else if(id == R.id.current_security_mode_textview || id == R.id.security_mode_textview) {	
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(AppSelectActivity.this);
                alertDialog.setItems(securityModeCharSequence, modeClickListener);
                alertDialog.show();
            }
        }
    };

    private DialogInterface.OnClickListener modeClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Finds the gateway key whose label equals the chosen item, e.g. index 2 gives the
            // away label and so the key Away; the set and query calls then run off the UI thread.
            for(final Map.Entry<String,String> entry : securityModeMap.entrySet()) // check which mode is selected
            {
                if(entry.getValue().equals(securityModeCharSequence[which]) == true) 
                    new Thread(new Runnable() {
                        public void run() {	
                            setSecurityMode(entry.getKey());
                            updateModeUi();
                        }					
                    }).start();
            }
        }
    };

    @Override   
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean hasProcessed = false;
        // Only the first back event logs out and is consumed; repeats of a held key go to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {  

            logout();    

            hasProcessed = true;
        } else {
            hasProcessed = super.onKeyDown(keyCode, event);
        }
        return hasProcessed;
    }

    /**
     * With a p2p manager present, the default user is logged out and Logout2root is only
     * constructed; otherwise Logout2root performs the logout.
     */
    private void logout() {
        if(DeviceList.p2pManager != null) {
            new Logout2root(this);
            User user = User.getDefaultUser();
            user.logout();
        } else {
            new Logout2root(this).logout();
        }
    }

    // 获取设备P2P数据
    private boolean getP2pData() {
        final SatManager satManager = SatManager.getInstance(); 

        List<String> uidList = new ArrayList<String>(satManager.getAllUids()); // get uid of gateway
        String gatewayUid = "";
        // With no gateway UIDs the loading indicator is never shown; whenever this returns false
        // the mode label is left as it is and onStart hides the indicator.
        if(uidList.size() ==0) {
            return false;
        }
        else	{
            runOnUiThread(new Runnable() {
                public void run()  {
                    loadingView.setVisibility(View.VISIBLE);	
                }
            });

            // Leaves gatewayUid as the last uid in list order, so with several gateways only that
            // one is used.
            for(String uid: uidList){
                gatewayUid = uid;
            }

            gatewayService = satManager.getSatDevice(gatewayUid).getSatService(SAT_SERVICE_PURPOSE_WEB);  //获取p2p连接有关信息，如localip和localport
            if(gatewayService !=  null) {
                // A port of 0 means the connection has no local port yet; the loop reads the field
                // again after each sleep.
                int servicePort = gatewayService.localPort;
                // Polls once a second, about 30 s at most; on timeout updateModeUi is not called.
                int p2pWaitingTime = 30;
                int count = 0;

                // wait up to 30 seconds for the p2p connection to get a local port
                while (servicePort == 0) {
                    if (count == p2pWaitingTime) {
                        Log.d("getP2pData", "connect to gateway timeout");
                        return false;
                    }

                    // An interrupt only cuts a sleep short; that pass still counts toward the 30.
                    try {
                        Log.d("getP2pData", "waiting for p2p connection...");
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    servicePort = gatewayService.localPort;
                    count++;
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Called on a worker thread, so the blocking query runs there and only the view updates are
     * posted to the UI thread. Any reply outside the five map keys, including "" and the error
     * strings from parseResponse, looks up to null.
     */
    private void updateModeUi() {
        final String currentMode = getCurrentSecurityMode();
        Log.d("AppSelectActivity.updateModeUi", "update mode ui to " + currentMode);
        final String text = securityModeMap.get(currentMode);
        runOnUiThread(new Runnable() {
            public void run()  {
                currentSecurityModeTextView.setText(text);
                loadingView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Returns "" when there is no service; otherwise it sends GET to the gateway's
     * service_info.cgi at its local address with cmd=QUERY and hands the body to parseResponse.
     */
    private String getCurrentSecurityMode() {
        if(gatewayService == null) 
            return "";
        else {
            runOnUiThread(new Runnable() {
                public void run()  {
                    loadingView.setVisibility(View.VISIBLE);	
                }
            });

            String ip, response = null, queryString;
            int port;
            Map<String, String> params = new HashMap<String, String>();
            params.put("cmd", "QUERY");
            ip = gatewayService.localIp;//获取P2P的localip
            port = gatewayService.localPort;//获取P2P的localport
            String postPath = "http://" + ip + ":" + port + "/cgi-bin/service_info.cgi";
            queryString = makeQueryString(params, false);//params:cmd=QUERY
            response = WebRequest.create().setHttpMethod(WebRequest.HttpMethod.GET).sendHttpRequestForResponse(postPath, queryString);//WebRequest通过HTTP GET方法向服务端发送读取报文
            final String currentMode = parseResponse(response);//JsonData逻辑解析
            Log.d("AppSelectActivity.getCurrentSecurityMode", "current mode is " + currentMode);
            return currentMode;
        }
    }

    private void setSecurityMode(String mode) {
        if(gatewayService != null) {
            Log.d("AppSelectActivity.setSecurityMode", "set mode to " + mode);
            String ip, queryString;
            int port;
            ip = gatewayService.localIp;//获取P2P的localip
            port = gatewayService.localPort;//获取P2P的localport
            String postPath = "http://" + ip + ":" + port + "/cgi-bin/service_info.cgi";
            // Built by hand with no encoding; mode is a key taken from securityModeMap, e.g.
            // cmd=SET&param1=Sleep. The reply is ignored, and the dialog listener calls
            // updateModeUi afterwards to show what the gateway now reports.
            queryString = "cmd=SET&param1=" + mode;
            WebRequest.create().setHttpMethod(WebRequest.HttpMethod.GET).sendHttpRequestForResponse(postPath, queryString);//WebRequest通过HTTP GET方法向服务端发送写入报文
        }	
    }


    /**
     * @return query string in the form of key1=val1&key2=val2...keyN=valN
     */

    private String makeQueryString(Map<String, String> params, boolean needUserKey) {
        // Pairs come out in HashMap order, not insertion order; values are URL-encoded and keys
        // are not, so a params map of cmd=QUERY gives just "cmd=QUERY".
        if(params == null)
            params = new HashMap<String, String>();
        // Adds user, key as Unix seconds and hash as the MD5 of username, key and password run
        // together into the caller's own map; with key "100" the hash covers username + "100" +
        // password.
        if(needUserKey) {
            String username = SatManager.getInstance().getUsername();
            String password = SatManager.getInstance().getPassword();

            Long timestamp = System.currentTimeMillis() / 1000L;
            String key = timestamp.toString();
            String hash = KeyGenerator.md5(username + key + password);
            params.put("user", username);
            params.put("key", key);
            params.put("hash", hash);
        }	

        List<String> paraList = new ArrayList<String>();
        for(Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            String val = entry.getValue();
            // Every Java platform must support UTF-8, so this catch is not expected to leave a
            // value unencoded.
            try {
                val = URLEncoder.encode(val, "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
            }
            paraList.add(key+"="+val);
        }
        return StringUtils.join(paraList, "&");
    }

    // parse the json response and return the type of the enabled mode

    private String parseResponse(String response) {
        // Stays "" when the reply parses but no entry is enabled.
        String mode = "";
        if(response == null) {
            mode = "Null response";
        }
        else {		
            try {
                JSONObject json = new JSONObject(response);
                JSONArray jsonArray = json.getJSONArray("serivce_info");
                // Each element's mode object is checked, and the last enabled one wins:
                // [{mode:{type:Home,status:disable}},{mode:{type:Away,status:enable}}] gives Away.
                // A missing key anywhere throws, which replaces any mode already found with the
                // error string.
                for(int i = 0; i < jsonArray.length(); i++) {
                    JSONObject thisMode = jsonArray.getJSONObject(i).getJSONObject("mode");
                    String status = thisMode.getString("status");
                    if(status.equals("enable"))
                        mode = thisMode.getString("type");
                }
            } catch (JSONException e) {
                mode = "Incorrect format of response";
            }
        }	

        return mode;
    }

}
