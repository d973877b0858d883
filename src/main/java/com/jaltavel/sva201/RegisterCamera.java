/*
 * Registers a camera with the server from a scanned QR code, doing the network work off the UI
 * thread and reporting the outcome in a dialog. The constructor parses the scan text into a
 * request URL and appends credentials from makeAuthString. The scan can be a server URL that
 * already names the command, or newline-separated key=value lines containing cid, mac and ac.
 * doInBackground calls register, which maps the reply text to an integer result, and after success
 * polls the device list in checkOnline until the camera shows as online. onPostExecute picks
 * dialog strings from that result, and OK on a success dialog flags the device list for refresh
 * and closes the add-camera screen.
 */
package com.jaltavel.sva201;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import com.jaltanix.vha.R;
import com.almevio.addCamera.AddCamera;
import com.almevio.common.LogManager;
import com.almevio.common.MySSLSocketFactory;
import com.almevio.deviceList.DeviceList;
import com.almevio.deviceList.DeviceListStructure;
import com.almevio.deviceList.GetDeviceList;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class RegisterCamera extends AsyncTask<Void, Void, Void> {
    /**
     * Full request URL including the auth parameters; it stays null when the scan was not
     * recognized, and then doInBackground never sends a request.
     */
    private String url;
    private String scanResult;
    private WifiManager wifiMan;
    /**
     * Outcome code shared by the background and UI steps: -1 before running, 0 success, 1 no
     * reply, 2 to 6 matched server error texts, 99 any other reply. Code 2 is also used for an
     * unrecognized scan.
     */
    private int result = -1;
    private Map<String, String> params;
    ProgressDialog loginDialog;
    String dialogTitle = null, dialogContent = null, dialogPositive = null;

    private AddCamera context;

    /**
     * Records which of the two accepted scan formats parseScanResult matched; UNKNOWN makes
     * doInBackground skip the request and report result 2.
     */
    enum SCAN_RESULT_TYPE{
        SCAN_RESULT_TYPE_UNKNOWN,
        SCAN_RESULT_TYPE_URL,
        SCAN_RESULT_TYPE_PARAMS
    }

    private SCAN_RESULT_TYPE scanResultType = SCAN_RESULT_TYPE.SCAN_RESULT_TYPE_UNKNOWN;

    public boolean isSuccess = false;

    /**
     * Parsing runs here on the calling thread, so url and scanResultType are fixed before execute
     * starts the background work.
     */
    public RegisterCamera(AddCamera context, String scanResult) {
        this.context = context;
        this.scanResult = scanResult;


        parseScanResult();
        wifiMan = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    }

    private void parseScanResult(){
        if (scanResult != null) {
            Log.d("QRcode", scanResult);
            // A scan starting with http is accepted only if it names autobind, or active_device
            // together with com=, and its host matches the configured server. Otherwise the type
            // stays UNKNOWN.
            if (scanResult.startsWith("http")){
                if ((scanResult.contains("autobind") || (scanResult.contains("active_device") && scanResult.contains("com=")))
                        && isServerUrl(scanResult)){
                    scanResultType = SCAN_RESULT_TYPE.SCAN_RESULT_TYPE_URL;
                    if (SVA200Activity.httpsEnable == true) {
                        scanResult = scanResult.replace("http://", "https://");
                    }
                    else {
                        scanResult = scanResult.replace("https://", "http://");
                    }
                    // Credentials are joined with '&', so they extend the query that the scanned
                    // URL already carries.
                    url = scanResult + "&" + makeAuthString();
                    // Log the request without the credentials
                    Log.d("Request URL", scanResult);
                }
            }else {
                Map<String, String> paramsTemp = new HashMap<String, String>();
                String[] lines = scanResult.split("\n");

                for (String line : lines) {
                    // Only lines that split into exactly two pieces are kept, so a line with no
                    // '=' or with several is dropped. Keys and values are trimmed, and a later
                    // duplicate key overwrites an earlier one.
                    String[] pairs = line.split("=");
                    if (pairs.length == 2) {
                        paramsTemp.put(pairs[0].trim(), pairs[1].trim());
                    }
                }


                // cid must be present alongside mac and ac, but only mac and ac go into the URL.
                if (paramsTemp.containsKey("cid")) {
                    if(paramsTemp.containsKey("mac") && paramsTemp.containsKey("ac")) {
                        scanResultType = SCAN_RESULT_TYPE.SCAN_RESULT_TYPE_PARAMS;
                        this.params = paramsTemp;

                        String prefix = "http://";
                        if (SVA200Activity.httpsEnable == true) {
                            prefix = "https://";
                        }

                        // mac and ac are URI-encoded so characters such as ':' or '&' cannot break
                        // the query; getMac later decodes the mac back out of this URL.
                        url = prefix + SVA200Activity.satAddr + "/backstage_device.php?command=active_device&mac_addr=" + Uri.encode(params.get("mac")) + "&active_code=" + Uri.encode(params.get("ac"));
                        // Log the request without the credentials
                        Log.d("Request URL", url);
                        url = url + "&" + makeAuthString();
                    }
                }
            }
        }
    }

    private boolean isServerUrl(String link) {
        try {
            String host = new URI(link.trim()).getHost();
            String serverHost = new URI("http://" + SVA200Activity.satAddr).getHost();
            return host != null && host.equalsIgnoreCase(serverHost);
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * With HTTPS, the user name and password are sent as query parameters. Otherwise the password
     * itself is not sent; key carries the current time in seconds and hash is SVA200Activity.md5
     * of user name, time and password concatenated. For example, user u, time 100 and password p
     * hash the string u100p.
     */
    private String makeAuthString(){
        String authString;

        if (SVA200Activity.httpsEnable == true) {
            authString ="user=" + Uri.encode(SVA200Activity.getUserName()) + "&pwd=" + Uri.encode(SVA200Activity.getPassword());
        }
        else {
            Long tsLong = System.currentTimeMillis()/1000;
            String ts = tsLong.toString();

            String hash = SVA200Activity.md5(SVA200Activity.getUserName() + ts + SVA200Activity.getPassword());

            authString = "user=" + Uri.encode(SVA200Activity.getUserName()) + "&key=" + ts + "&hash=" + hash;
        }

        return authString;
    }

    @Override
    protected void onPreExecute() {
        loginDialog = new ProgressDialog(context, R.style.Oem_dialog);
        loginDialog.setTitle(context.getString(R.string.cameraRegistering));
        loginDialog.setMessage(context.getString(R.string.wait));
        loginDialog.setIndeterminate(true);
        // Not cancelable, so the user waits through the request and any online polling before the
        // result dialog appears.
        loginDialog.setCancelable(false);
        loginDialog.show();
   };

    @Override
    protected Void doInBackground(Void... urls) {
        // An unrecognized scan never touches the network and is shown as an invalid QR code.
        if (scanResultType == SCAN_RESULT_TYPE.SCAN_RESULT_TYPE_UNKNOWN){
            result = 2;
        }
        else{
            register();
            // Only success waits for the camera to appear online, and result stays 0 whether or
            // not it does.
            if(result == 0){
                checkOnline();
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        loginDialog.dismiss();

        getDialogString();
        AlertDialog alertDialog = getAlertDialog();
        alertDialog.show();
    }

    /**
     * Sends one GET to url with 10-second connect and read timeouts and returns the response body.
     * Any caught exception returns null, which register records as result 1. With HTTPS, the
     * client comes from MySSLSocketFactory and the timeouts are applied afterwards through
     * setParams.
     */
    private String httpReq() {
        String retSrc = null;

        HttpParams httpParameters = new BasicHttpParams();
        int timeoutConnection = 10000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = 10000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        DefaultHttpClient httpClient = null;

        if (SVA200Activity.httpsEnable == true) {
            httpClient = MySSLSocketFactory.createMyHttpClient();
            httpClient.setParams(httpParameters);
        }
        else {
            httpClient = new DefaultHttpClient(httpParameters);
        }

        try {
            HttpGet request = new HttpGet(url);
            HttpResponse response = httpClient.execute(request);
            retSrc = EntityUtils.toString(response.getEntity());

        } catch (IllegalArgumentException e) {
            Log.e("RegisterCamera", "" + e.getMessage());
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            Log.e("RegisterCamera", "" + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("RegisterCamera", "" + e.getMessage());
            e.printStackTrace();
        }

        return retSrc;
    }

    private AlertDialog getAlertDialog() {
        AlertDialog alertDialog;

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Oem_dialog);

        builder.setTitle(dialogTitle);
        builder.setMessage(dialogContent);
        builder.setCancelable(false);

        // OK is the only button and the dialog cannot be cancelled, so updateDeviceList runs on
        // every dismissal; it acts only on success.
        builder.setPositiveButton(context.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        updateDeviceList();
                    }

                });

        alertDialog = builder.create();

        return alertDialog;
    }

    /**
     * Matching is by substring in the order below, so a reply containing both success and an error
     * text counts as success. For example, a body reading Authentication failed gives 4, and an
     * empty body gives 99.
     */
    private void register(){
        String retSrc = httpReq();
        if (retSrc == null){
            result = 1;
            LogManager.addLog("RegisterCamera, time out");
        }
        else{
            if (retSrc.contains("success")) {
                result = 0;
            } else if (retSrc.contains("Invalid activation code")) {
                result = 2;
            } else if (retSrc.contains("ip-cam is disconnected")) {
                result = 3;
            } else if (retSrc.contains("Authentication failed")) {
                result = 4;
            } else if (retSrc.contains("The activation code has been used")){
                result = 5;
            } else if (retSrc.contains("No matching device")){
                result = 6;
            } else {
                result = 99;
            }
            LogManager.addLog("RegisterCamera, " + retSrc);
        }

        Log.d("RegisterCamera", "result=" + result);
    }

    /**
     * Several codes share a message: 2, 4 and 5 show invalidQrcode, 3 and 6 show
     * connectCameraFail, and any other code, including 99 and -1, shows unknownError.
     */
    private void getDialogString(){
        if (result == 0) {
            dialogTitle = context.getString(R.string.message);
            dialogContent = context.getString(R.string.registerSuccess);
            dialogPositive = context.getString(R.string.ok);
        }
        else if (result == 1) {
            dialogTitle = context.getString(R.string.message);
            dialogContent = context.getString(R.string.connectFail);
            dialogPositive = context.getString(R.string.ok);
        }
        else if (result == 2) {
            dialogTitle = context.getString(R.string.message);
            dialogContent = context.getString(R.string.invalidQrcode);
            dialogPositive = context.getString(R.string.ok);
        }
        else if (result == 3) {
            dialogTitle = context.getString(R.string.message);
            dialogContent = context.getString(R.string.connectCameraFail);
            dialogPositive = context.getString(R.string.ok);
        }
        else if (result == 4) {
            dialogTitle = context.getString(R.string.message);
            dialogContent = context.getString(R.string.invalidQrcode);
            dialogPositive = context.getString(R.string.ok);
        }
        else if (result == 5) {
            dialogTitle = context.getString(R.string.message);
            dialogContent = context.getString(R.string.invalidQrcode);
            dialogPositive = context.getString(R.string.ok);
        }
        else if (result == 6) {
            dialogTitle = context.getString(R.string.message);
            dialogContent = context.getString(R.string.connectCameraFail);
            dialogPositive = context.getString(R.string.ok);
        }
        else {
            dialogTitle = context.getString(R.string.message);
            dialogContent = context.getString(R.string.unknownError);
            dialogPositive = context.getString(R.string.ok);
        }
    }

    /**
     * Polls at most 10 times. Each round reruns the login through GetDeviceList, then scans the
     * shared DeviceListStructure.deviceList for the registered MAC with deviceOnline equal to 1,
     * and sleeps 3 seconds between misses.
     */
    private void checkOnline() {
        String mac = getMac();
        if (mac != null) {
            boolean isOnline = false;
            for (int count = 0; count < 10; count++) {
                Log.d("count", "count=" + count);
                new GetDeviceList(context, SVA200Activity.getUserName(),
                        SVA200Activity.getPassword(), wifiMan, false,
                        SVA200Activity.loginType).login();

                for (int i = 0; i < DeviceListStructure.deviceList.size(); i++) {
                    // Exact, case-sensitive comparison, so the MAC in the QR code must be written
                    // the way the device list reports it.
                    if (DeviceListStructure.deviceList.get(i).deviceMac.equals(mac)) {
                        Log.d("equals(mac)", "equals");
                        if (DeviceListStructure.deviceList.get(i).deviceOnline == 1) {
                            isOnline = true;
                            break;
                        }
                    }
                }

                if (isOnline) {
                    break;
                }
                else {
                    LogManager.addLog("RegisterCamera, camera is not in the device list");
                }

                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            LogManager.addLog("RegisterCamera, checkOnline() end");
        }
        else {
            // When url has no mac_addr parameter, the task still waits a fixed 10 seconds before
            // finishing.
            LogManager.addLog("RegisterCamera, cannot get camera mac");
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes the first '&'-separated piece containing mac_addr= and decodes it. For example,
     * ...&mac_addr=00%3A11&active_code=9 yields 00:11. Returns null when no piece matches.
     */
    private String getMac(){
        String macValue = null;
        String[] temp;

        temp = url.split("&");
        for (int i = 0; i < temp.length; i++) {
            if (temp[i].contains("mac_addr=")) {
                macValue = Uri.decode(temp[i].replaceAll("mac_addr=", ""));
                break;
            }
        }

        return macValue;
    }

    /**
     * Only success sets DeviceList.forceUpdate and closes the AddCamera screen; after any error
     * the user stays on the add screen to retry.
     */
    private void updateDeviceList(){
        if (result == 0) {
            DeviceList.forceUpdate = true;
            if(result == 0){
                context.exit();
            }
        }
    }
}
