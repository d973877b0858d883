/*
 * Singleton HTTP client for a SAT account and camera server. Each public method fills a parameter
 * map and turns it into a URL-encoded query string with makeQueryString, which can add the stored
 * credentials. It builds the target with makeRequestUrl from SatManager's server address and port,
 * and POSTs through WebRequest. The JSON reply is read by its "status" and "error_msg" fields, and
 * failures become a null, false or {"status":"fail"} result. The static httpsEnabled flag is
 * shared by every call: it picks the URL scheme and whether credentials travel as plain user/pwd
 * or as a time-keyed hash, so enableHttps must run before requests that should use it.
 */
package com.syvavio.sat;

import com.syvavio.net.WebRequest;
import com.syvavio.util.KeyGenerator;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;


import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SatWebClient {
    private static final Logger logger = LoggerFactory.getLogger(SatWebClient.class);

    /**
     * Path constants that getSatUrlFor recognizes and treats specially. OEM_URL_PATH_CONTACT_US is
     * for callers to pass to getOemUrlFor.
     */
    public static final String SAT_URL_PATH_AUTO_LOGIN = "/auto_login.php";
    public static final String ISAT_URL_PATH_DOWNLOAD_EVENT = "/backstage_cloud_event.php";
    public static final String OEM_URL_PATH_CONTACT_US = "/contact_us.php";

    /**
     * Created lazily by getInstance under the class lock and never replaced afterwards.
     */
    private static SatWebClient instance = null;
    /**
     * Static, so one call to enableHttps switches the scheme in makeRequestUrl and getOemUrlFor
     * and the credential format in makeQueryString for all later requests. Nothing shown sets it
     * back to false.
     */
    private static boolean httpsEnabled = false;

    /**
     * Null until updateAuthenticationToken gets a "success" reply. A later failed update keeps the
     * previous token.
     */
    private String publicStreamAuthenticationToken;
    /**
     * Filled by fetchOemHost only with a non-empty host from the server, so a fallback to the
     * default host is not cached and the lookup is repeated next time.
     */
    private String oemHost = null;

    /**
     * Immutable pair of a base URL and an optional query string, joined on demand by getFullUrl.
     */
    public static class QueryInfo {
        public final String url;
        public final String queryString;

        public QueryInfo(String url, String queryString)
        {
            this.url = url;
            this.queryString = queryString;
        }

        public String getFullUrl()
        {
            // A null url yields the empty string even when a query string is present.
            String fullUrl = "";
            if (url != null) {
                fullUrl = url;

                if (queryString != null && queryString.length() > 0) {
                    fullUrl += "?" + queryString;
                }
            }

            return fullUrl;
        }
    }//end of QueryInfo

    //static functions
    public static void enableHttps()
    {
        logger.info("Enable https");

        // Only flips the static flag; URLs and query strings already built keep their old scheme
        // and credential format.
        httpsEnabled = true;
    }//end of enableHttps

    public static SatWebClient getInstance()
    {
        // Locking on the class object makes concurrent first callers share one instance instead of
        // each creating its own.
        synchronized (SatWebClient.class) {
            if (instance == null) { instance = new SatWebClient(); }
        }
        return instance;
    }

    //private functions
    private SatWebClient()
    {
        //nothing
    }

    //public functions
    public String registerAccount(String name, String password, String email, int policyId)
    {
        logger.info("Web Request: register account");

        String oemId = SatManager.getInstance().getOemId();
        Map<String, String> paramPairs = new HashMap<>();
        paramPairs.put("command", "mobileregister");
        paramPairs.put("name", name);
        paramPairs.put("pwd", password);
        paramPairs.put("reg_email", email);
        paramPairs.put("oem_id", oemId);
        paramPairs.put("platform", "Android");
        paramPairs.put("version", "1");
        // policy_id is sent only for positive ids, so 0 or a negative value registers without
        // naming a policy.
        if (policyId > 0) {
            paramPairs.put("policy_id", String.valueOf(policyId));
        }

        String url = makeRequestUrl("/backstage_user_register.php");
        String queryString = makeQueryString(paramPairs, false);
        String response = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.POST)
                .sendHttpRequestForResponse(url, queryString);

        return parseResponse(response);
    }//end of registerAccount

    public String createAccount(String name, String password, String email)
    {
        logger.info("Web Request: create account");

        // The name, password and email are joined with two fixed strings in that order and
        // digested by KeyGenerator.md5. The digest is sent as "content" next to the same raw
        // fields, so changing the order or the fixed strings changes the value the server
        // receives.
        String hash = name + "SALT_PLACEHOLDER_A" + password + "SALT_PLACEHOLDER_B" + email;
        hash = KeyGenerator.md5(hash);

        String oemId = SatManager.getInstance().getOemId();
        Map<String, String> paramPairs = new HashMap<>();
        paramPairs.put("command", "mobileadd");
        paramPairs.put("content", hash);
        paramPairs.put("name", name);
        paramPairs.put("pwd", password);
        paramPairs.put("reg_email", email);
        paramPairs.put("oem_id", oemId);
        paramPairs.put("platform", "Android");

        String url = makeRequestUrl("/backstage_user_register.php");
        String queryString = makeQueryString(paramPairs, false);
        String response = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.POST)
                .sendHttpRequestForResponse(url, queryString);

        return parseResponse(response);
    }//end of createAccount

    @SuppressWarnings("unused")
    public String resendRegistrationEmail(String name, String email)
    {
        logger.info("Web Request: resend registration email");

        Map<String, String> paramPairs = new HashMap<>();
        paramPairs.put("command", "resend");
        paramPairs.put("name", name);
        paramPairs.put("reg_email", email);
        paramPairs.put("version", "1");

        String url = makeRequestUrl("/backstage_user_register.php");
        String queryString = makeQueryString(paramPairs, false);
        String response = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.POST)
                .sendHttpRequestForResponse(url, queryString);

        return parseResponse(response);
    }//end of resendRegistrationEmail

    /**
     * Has three outcomes. With no response it returns {"status":"fail"}. With a parsed reply it
     * returns that object when status is "success" or when a failing reply carries error_msg. It
     * returns null when the body is not JSON or lacks status, or when a failing reply lacks
     * error_msg.
     */
    public JSONObject getPolicy(String purpose)
    {
        logger.info("Web Request: get policy");

        SatManager satManager = SatManager.getInstance();
        String oemId = satManager.getOemId();
        Map<String, String> paramPairs = new HashMap<>();
        paramPairs.put("command", "get");
        paramPairs.put("oem_id", oemId);
        paramPairs.put("purpose", purpose);

        String url = makeRequestUrl("/backstage_policy.php");
        String queryString = makeQueryString(paramPairs, true);
        String response = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.POST)
                .sendHttpRequestForResponse(url, queryString);

        JSONObject result = new JSONObject();

        try
        {
            // A missing response is reported as a fail object rather than null, so callers can
            // tell "no reply" apart from "unreadable reply".
            if (response == null) {
                result.put("status", "fail");
                return result;
            }

            result = new JSONObject(response);
            try
            {
                // With org.json, getString throws JSONException when error_msg is absent, and the
                // inner catch then turns the result into null. A failing reply that does have
                // error_msg is returned whole.
                if (!result.getString("status").equals("success"))
                {
                    if (result.getString("error_msg") == null) {
                        result = null;
                    }
                }
            }
            catch (JSONException e) {
                result = null;
            }
        }
        catch (JSONException e) {
            result = null;
        }

        return result;
    }//end of getPolicy

    /**
     * True only when parseResponse finds status "success". A null response or malformed JSON
     * counts as failure.
     */
    public boolean acceptPolicy(int policyId)
    {
        logger.info("Web Request: accept policy");

        Map<String, String> paramPairs = new HashMap<>();
        paramPairs.put("command", "accept");
        paramPairs.put("policy_id", String.valueOf(policyId));

        String url = makeRequestUrl("/backstage_policy.php");
        String queryString = makeQueryString(paramPairs, true);
        String response = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.POST)
                .sendHttpRequestForResponse(url, queryString);

        String errorMessage = parseResponse(response);

        return errorMessage == null;
    }//end of acceptPolicy

    /**
     * The new password is sent alongside the current credentials that makeQueryString appends.
     * SatManager's stored password is not updated here.
     */
    public boolean changePassword(String newPassword)
    {
        logger.info("Web Request: change password");

        Map<String, String> paramPairs = new HashMap<>();
        paramPairs.put("command", "change_pwd");
        paramPairs.put("new_pwd", newPassword);

        String url = makeRequestUrl("/backstage_my_account.php");
        String queryString = makeQueryString(paramPairs, true);
        String response = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.POST)
                .sendHttpRequestForResponse(url, queryString);

        String errorMessage = parseResponse(response);

        return errorMessage == null;
    }//end of changePassword

    /**
     * Same three-way result as getPolicy: a fail object when there is no reply, the parsed reply,
     * or null for unreadable JSON or a failing reply without error_msg.
     */
    public JSONObject getAccountInfo()
    {
        logger.info("Web Request: get account informations");

        Map<String, String> paramPairs = new HashMap<>();
        paramPairs.put("command", "info");

        String url = makeRequestUrl("/backstage_user.php");
        String queryString = makeQueryString(paramPairs, true);
        String response = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.POST)
                .sendHttpRequestForResponse(url, queryString);

        JSONObject result = new JSONObject();

        try
        {
            if (response == null) {
                result.put("status", "fail");
                return result;
            }

            result = new JSONObject(response);
            try
            {
                if (!result.getString("status").equals("success"))
                {
                    if (result.getString("error_msg") == null) {
                        result = null;
                    }
                }
            }
            catch (JSONException e) {
                result = null;
            }
        }
        catch (JSONException e) {
            result = null;
        }

        return result;
    }//end of getAccountInfo

    /**
     * Differs from getPolicy only in that a missing response returns null instead of a fail
     * object. No stored credentials are appended, because the token itself is the proof of
     * identity sent.
     */
    public JSONObject sendGoogleAccessToken(String accessToken)
    {
        logger.info("Web Request: sendGoogleAccessToken");

        Map<String, String> paramPairs = new HashMap<>();
        paramPairs.put("access_token", accessToken);

        String url = makeRequestUrl("/google_oauth.php");
        String queryString = makeQueryString(paramPairs, false);
        String response = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.POST)
                .sendHttpRequestForResponse(url, queryString);

        JSONObject result = null;

        if (response == null) {
            return null;
        }

        try
        {
            result = new JSONObject(response);
            try
            {
                if (!result.getString("status").equals("success"))
                {
                    if (result.getString("error_msg") == null) {
                        result = null;
                    }
                }
            }
            catch (JSONException e) {
                result = null;
            }
        }
        catch (JSONException e) {
            result = null;
        }

        return result;
    }//end of sendGoogleAccessToken

    /**
     * Converts parseResponse's answer into a status object. Example: a null response gives
     * {"status":"fail","error_msg":"Null response"}, and a success reply gives
     * {"status":"success"}.
     */
    public JSONObject forgetPassword(String nameOrEmail)
    {
        logger.info("Web Request: forget password");

        Map<String, String> paramPairs = new HashMap<>();
        paramPairs.put("command", "password_recovery");
        paramPairs.put("name", nameOrEmail);

        String url = makeRequestUrl("/backstage_user_register.php");
        String queryString = makeQueryString(paramPairs, false);
        String response = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.POST)
                .sendHttpRequestForResponse(url, queryString);

        JSONObject result = new JSONObject();

        try
        {
            String errorMessage = parseResponse(response);
            if (errorMessage == null) {
                result.put("status", "success");
            } else {
                result.put("status", "fail");
                result.put("error_msg", errorMessage);
            }
        }
        catch (JSONException ignored) {}

        return result;
    }//end of forgetPassword

    /**
     * Sends only the command plus appended credentials. The result is true when the server reports
     * success.
     */
    public boolean unbindCloud()
    {
        logger.info("Web Request: unbind cloud");

        Map<String, String> paramPairs = new HashMap<>();
        paramPairs.put("command", "unbind_cloud");

        String url = makeRequestUrl("/backstage_user.php");
        String queryString = makeQueryString(paramPairs, true);
        String response = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.POST)
                .sendHttpRequestForResponse(url, queryString);

        String errorMessage = parseResponse(response);
        return errorMessage == null;
    }//end of unbindCloud

    /**
     * Sends the MAC address and activation code as given; URL encoding in makeQueryString takes
     * care of any separators such as ':'.
     */
    public boolean bindCamera(String macAddress, String activateCode)
    {
        logger.info("Web Request: bind camera");

        Map<String, String> paramPairs = new HashMap<>();
        paramPairs.put("command", "active_device");
        paramPairs.put("mac_addr", macAddress);
        paramPairs.put("active_code", activateCode);

        String url = makeRequestUrl("/backstage_device.php");
        String queryString = makeQueryString(paramPairs, true);
        String response = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.POST)
                .sendHttpRequestForResponse(url, queryString);

        String errorMessage = parseResponse(response);
        return errorMessage == null;
    }//end of bindCamera

    /**
     * Example: uid "ABC", newName "Front door" is sent as name=Front+door, because URLEncoder
     * encodes spaces as '+'.
     */
    public boolean renameCamera(String uid, String newName)
    {
        logger.info("Web Request: rename camera");

        Map<String, String> paramPairs = new HashMap<>();
        paramPairs.put("command", "modify_device");
        paramPairs.put("uid", uid);
        paramPairs.put("name", newName);

        String url = makeRequestUrl("/backstage_device.php");
        String queryString = makeQueryString(paramPairs, true);
        String response = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.POST)
                .sendHttpRequestForResponse(url, queryString);

        String errorMessage = parseResponse(response);
        return errorMessage == null;
    }//end of renameCamera

    /**
     * Same request shape as renameCamera, but with the "delete" command and only the uid.
     */
    public boolean deleteCamera(String uid)
    {
        logger.info("Web Request: delete camera");

        Map<String, String> paramPairs = new HashMap<>();
        paramPairs.put("command", "delete");
        paramPairs.put("uid", uid);

        String url = makeRequestUrl("/backstage_device.php");
        String queryString = makeQueryString(paramPairs, true);
        String response = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.POST)
                .sendHttpRequestForResponse(url, queryString);

        String errorMessage = parseResponse(response);
        return errorMessage == null;
    }//end of deleteCamera

    public boolean registerEventNotification(String uid, String registrationId)
    {
        logger.info("Web Request: register event notification");

        // Push registration needs the account name as a plain parameter, so without a logged-in
        // username the method returns false without any network request.
        String username = SatManager.getInstance().getUsername();
        if (username == null) {
            logger.error("Error to register notification. (SAT username is not available.)");
            return false;
        }

        Map<String, String> paramPairs = new HashMap<>();
        paramPairs.put("did", uid);
        paramPairs.put("rid", registrationId);
        paramPairs.put("username", username);
        paramPairs.put("device_os", "android");
        paramPairs.put("ver", "3");
        // reset=true and ver=3 go with every registration. Only the
        // updateEventNotificationBlockUids request repeats the ver value.
        paramPairs.put("reset", "true");

        String url = makeRequestUrl("/push_notify/reg.php");
        String queryString = makeQueryString(paramPairs, true);
        String response = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.POST)
                .sendHttpRequestForResponse(url, queryString);

        String errorMessage = parseResponse(response);
        return errorMessage == null;
    }//end of registerEventNotification

    @SuppressWarnings("UnusedReturnValue")
    public boolean unregisterEventNotification(String uid)
    {
        logger.info("Web Request: unregister event notification");

        // Like registration, unregistering needs the username and returns false early when it is
        // missing.
        String username = SatManager.getInstance().getUsername();
        if (username == null) {
            logger.error("Error to register notification. (SAT username is not available.)");
            return false;
        }

        Map<String, String> paramPairs = new HashMap<>();
        paramPairs.put("unreg", "1");
        paramPairs.put("did", uid);
        paramPairs.put("username", username);
        paramPairs.put("device_os", "android");

        String url = makeRequestUrl("/push_notify/reg.php");
        String queryString = makeQueryString(paramPairs, true);
        String response = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.POST)
                .sendHttpRequestForResponse(url, queryString);

        String errorMessage = parseResponse(response);
        return errorMessage == null;
    }//end of unregisterEventNotification

    public boolean updateEventNotificationBlockUids(String uid, Collection<String> blockUids)
    {
        logger.info("Web Request: update event notification block list");

        String myAccount = SatManager.getInstance().getUsername();
        if (myAccount == null) {
            logger.error("Error to update notification block list. (SAT username is not available.)");
            return false;
        }
        // Example: blockUids ["A","B"] becomes "A,B", and an empty collection becomes an empty
        // string, which clears the list sent to the server.
        String blockUidString = StringUtils.join(blockUids, ",");

        Map<String, String> paramPairs = new HashMap<>();
        paramPairs.put("username", myAccount);
        paramPairs.put("device_os", "android");
        paramPairs.put("did", uid);
        paramPairs.put("ver", "3");
        paramPairs.put("block_uids", blockUidString);

        String url = makeRequestUrl("/push_notify/update.php");
        String queryString = makeQueryString(paramPairs, true);
        String response = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.POST)
                .sendHttpRequestForResponse(url, queryString);

        String errorMessage = parseResponse(response);

        return errorMessage == null;
    }//end of updateEventNotificationBlockUids

    public JSONArray getFirmwareUpdateList()
    {
        logger.info("Web Request: get firmware update list");

        String url = makeRequestUrl("/backstage_info_system.php");
        // Passing null lets makeQueryString start from an empty map, so the request carries only
        // the credential parameters.
        String queryString = makeQueryString(null, true);
        String response = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.POST)
                .sendHttpRequestForResponse(url, queryString);

        // Stays null for a missing response, unreadable JSON, a non-success status or a missing
        // "devices" array. Callers cannot tell these cases apart.
        JSONArray result = null;

        if (response != null)
        {
            try
            {
                JSONObject rootResult = new JSONObject(response);
                if (rootResult.getString("status").equals("success")) {
                    result = rootResult.getJSONArray("devices");
                }
            }
            catch (JSONException ignored) {}
        }

        return result;
    }//end of getFirmwareUpdateList

    public JSONArray getInboxMessages(long latestTimestamp)
    {
        logger.info("Web Request: get inbox message list");

        SatManager satManager = SatManager.getInstance();
        String name = satManager.getUsername();

        // Only logged at debug level, because without a username there is no inbox to query and
        // null is the normal failure value.
        if (name == null)
        {
            logger.debug("Error to get inbox messages. (SAT username is not available.)");
            return null;
        }

        Map<String, String> paramPairs = new HashMap<>();
        paramPairs.put("command", "get_inbox_message");
        paramPairs.put("user", name);

        // Zero means "no lower bound", and the time parameter is left out entirely.
        if (latestTimestamp != 0)
        {
            String time = String.valueOf(latestTimestamp);
            // Keeps the first 10 digits. For example, the millisecond value 1234567890123 becomes
            // 1234567890, which is the same as dividing by 1000. Values of 10 digits or fewer are
            // sent unchanged.
            if (time.length() > 10) {
                time = time.substring(0, 10);
            }

            paramPairs.put("time", time);
        }

        String url = makeRequestUrl("/push_notify/backstage.php");
        // Credentials are not appended here; the user parameter put above identifies the account
        // instead.
        String queryString = makeQueryString(paramPairs, false);
        String response = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.POST)
                .sendHttpRequestForResponse(url, queryString);

        JSONArray result = null;

        if (response != null)
        {
            try
            {
                JSONObject rootResult = new JSONObject(response);
                if (rootResult.getString("status").equals("success")) {
                    result = rootResult.getJSONArray("records");
                }
            }
            catch (JSONException ignored) {}
        }

        return result;
    }//end of getInboxMessages

    /**
     * Reads the "events" array of a success reply and returns null in every other case, like
     * getFirmwareUpdateList.
     */
    public JSONArray getIsatEventList(String uid)
    {
        logger.info("Web Request: get iSAT event list");

        Map<String, String> paramPairs = new HashMap<>();
        paramPairs.put("uid", uid);
        paramPairs.put("command", "list");

        String url = makeRequestUrl("/backstage_cloud_event.php");
        String queryString = makeQueryString(paramPairs, true);
        String response = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.POST)
                .sendHttpRequestForResponse(url, queryString);

        JSONArray result = null;

        if (response != null)
        {
            try
            {
                JSONObject rootResult = new JSONObject(response);
                if (rootResult.getString("status").equals("success")) {
                    result = rootResult.getJSONArray("events");
                }
            }
            catch (JSONException ignored) {}
        }

        return result;
    }//end of getIsatEventList

    /**
     * Sends only the uid plus credentials, with no command parameter. It returns the
     * "recording_list" array, or null.
     */
    public JSONArray getIsatRecordingList(String uid)
    {
        logger.info("Web Request: get iSAT recording list");

        Map<String, String> paramPairs = new HashMap<>();
        paramPairs.put("uid", uid);

        String url = makeRequestUrl("/backstage_recording_list.php");
        String queryString = makeQueryString(paramPairs, true);
        String response = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.POST)
                .sendHttpRequestForResponse(url, queryString);

        JSONArray result = null;

        if (response != null)
        {
            try
            {
                JSONObject rootResult = new JSONObject(response);
                if (rootResult.getString("status").equals("success")) {
                    result = rootResult.getJSONArray("recording_list");
                }
            }
            catch (JSONException ignored) {}
        }

        return result;
    }//end of getIsatRecordingList

    /**
     * direct_connection is sent only when requested, so false means the parameter is left out
     * rather than sent as 0.
     */
    public JSONArray getSharedDeviceList(boolean directConnection)
    {
        logger.info("Web Request: get shared device list");

        Map<String, String> paramPairs = new HashMap<>();
        paramPairs.put("list_type", "shared");
        if (directConnection) {
            paramPairs.put("direct_connection", "1");
        }

        String url = makeRequestUrl("/query_info.php");
        String queryString = makeQueryString(paramPairs, true);
        String response = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.POST)
                .sendHttpRequestForResponse(url, queryString);

        JSONArray result = null;

        if (response != null)
        {
            try
            {
                JSONObject rootResult = new JSONObject(response);
                if (rootResult.getString("status").equals("success")) {
                    result = rootResult.getJSONArray("result");
                }
            }
            catch (JSONException ignored) {}
        }

        return result;
    }//end of getSharedDeviceList

    /**
     * Returns a fail object with error_msg for a missing reply, unreadable JSON or a server error,
     * so the caller always gets a non-null result.
     */
    public JSONObject shareDevice(String uid, String shareTo)
    {
        logger.info("Web Request: share device to target account");

        Map<String, String> paramPairs = new HashMap<>();
        paramPairs.put("command", "add");
        paramPairs.put("uid", uid);
        paramPairs.put("visitor_name", shareTo);

        String url = makeRequestUrl("/backstage_share.php");
        String queryString = makeQueryString(paramPairs, true);
        String response = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.POST)
                .sendHttpRequestForResponse(url, queryString);

        JSONObject result = new JSONObject();

        try
        {
            String errorMessage = parseResponse(response);
            if (errorMessage == null) {
                result.put("status", "success");
            } else {
                result.put("status", "fail");
                result.put("error_msg", errorMessage);
            }
        }
        catch (JSONException ignored) {}

        return result;
    }//end of shareDevice

    /**
     * The visitor is identified by a numeric id here, unlike shareDevice, which takes an account
     * name.
     */
    public JSONObject undoShareDevice(String uid, int visitorId)
    {
        logger.info("Web Request: stop sharing device to target account");

        Map<String, String> paramPairs = new HashMap<>();
        paramPairs.put("command", "remove");
        paramPairs.put("uid", uid);
        paramPairs.put("visitor_id", String.valueOf(visitorId));

        String url = makeRequestUrl("/backstage_share.php");
        String queryString = makeQueryString(paramPairs, true);
        String response = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.POST)
                .sendHttpRequestForResponse(url, queryString);

        JSONObject result = new JSONObject();

        try
        {
            String errorMessage = parseResponse(response);
            if (errorMessage == null) {
                result.put("status", "success");
            } else {
                result.put("status", "fail");
                result.put("error_msg", errorMessage);
            }
        }
        catch (JSONException ignored) {}

        return result;
    }//end of undoShareDevice

    /**
     * Same three-way result as getPolicy: a fail object with no reply, the parsed reply, or null
     * when it cannot be read.
     */
    public JSONObject getSharedList(String uid)
    {
        logger.info("Web Request: get account list [uid] sharing to");

        Map<String, String> paramPairs = new HashMap<>();
        paramPairs.put("command", "listShared");
        paramPairs.put("uid", uid);

        String url = makeRequestUrl("/backstage_share.php");
        String queryString = makeQueryString(paramPairs, true);
        String response = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.POST)
                .sendHttpRequestForResponse(url, queryString);

        JSONObject result = new JSONObject();

        try
        {
            if (response == null) {
                result.put("status", "fail");
                return result;
            }

            result = new JSONObject(response);
            try
            {
                if (!result.getString("status").equals("success"))
                {
                    if (result.getString("error_msg") == null) {
                        result = null;
                    }
                }
            }
            catch (JSONException e) {
                result = null;
            }
        }
        catch (JSONException e) {
            result = null;
        }

        return result;
    }//end of getSharedList

    /**
     * Returns the cached value without a request, so it is null until updateAuthenticationToken
     * has succeeded once.
     */
    public String getAuthenticationToken()
    {
        return publicStreamAuthenticationToken;
    }//end of getAuthenticationToken

    /**
     * Stores the reply's "key" on success. A missing response, a non-success status or a JSON
     * error leaves the previous token in place, and none of these cases reaches the caller.
     */
    public void updateAuthenticationToken()
    {
        logger.info("Web Request: update authentication token");

        Map<String, String> paramPairs = new HashMap<>();
        paramPairs.put("command", "authenticate");

        String url = makeRequestUrl("/backstage_token_auth.php");
        String queryString = makeQueryString(paramPairs, true);
        String response = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.POST)
                .sendHttpRequestForResponse(url, queryString);

        if (response == null) {
            logger.debug("Update authentication token failed.");
            return;
        }

        try
        {
            JSONObject rootResult = new JSONObject(response);
            if (rootResult.getString("status").equals("success")) {
                publicStreamAuthenticationToken = rootResult.getString("key");
            } else {
                logger.debug("Update authentication token failed.");
            }
        }
        catch (JSONException ignored) {}
    }//end of updateAuthenticationToken

    /**
     * Uses a HEAD request, so only the status line and headers are fetched. Only HTTP 200 counts
     * as success; any other code, a null connection or an IOException gives false.
     */
    public boolean checkUrlWithAuthenticationToken(String url)
    {
        logger.info("Web Request: check authentication token with url");

        boolean success = false;
        HttpURLConnection urlConnection = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.HEAD)
                .buildHttpUrlConnection(url, null);

        if (urlConnection != null)
        {
            try {
                int responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    success = true;
                }
            }
            catch (IOException e) {
                logger.warn("URL connection IOException: {}", e.getMessage());
            }
        }

        return success;
    }//end of checkUrlWithAuthenticationToken

    /**
     * typePath must be non-null, because equals is called on it. For paths other than the two
     * constants the query string stays empty, so getFullUrl returns the bare URL.
     */
    public QueryInfo getSatUrlFor(String typePath)
    {
        String url = makeRequestUrl(typePath);
        String queryString = "";

        Map<String, String> paramPairs = new HashMap<>();
        if (typePath.equals(SAT_URL_PATH_AUTO_LOGIN))
        {
            // The auto-login URL carries the appended credentials, so its value depends on
            // httpsEnabled and on the current second when the hash form is used.
            paramPairs.put("google_auth", "true");
            queryString = makeQueryString(paramPairs, true);
        }
        else if (typePath.equals(ISAT_URL_PATH_DOWNLOAD_EVENT))
        {
            paramPairs.put("command", "download");
            // a String.format template: the id's %s goes in after encoding, the encoded % are escaped
            queryString = makeQueryString(paramPairs, true).replace("%", "%%") + "&event_id=%s";
        }

        return new QueryInfo(url, queryString);
    }//end of getSatUrlFor

    public QueryInfo getOemUrlFor(String typePath)
    {
        // Uses the same scheme choice as makeRequestUrl, but the host comes from fetchOemHost
        // instead of SatManager.
        String scheme = (httpsEnabled) ? "https" : "http";
        String host = fetchOemHost();

        // No port is added here. A host returned by the server is used as given, and the default
        // host already ends in ":port".
        String url = String.format(Locale.US, "%s://%s%s", scheme , host, typePath);

        // A null query string makes getFullUrl return the URL alone.
        return new QueryInfo(url, null);
    }//end of getOemUrlFor

    //private functions
    private String fetchOemHost()
    {
        // Once a non-empty host is cached, no further lookup request is made for the life of the
        // singleton.
        if (oemHost != null) {
            return oemHost;
        }

        logger.info("Web Request: fetch oem host");

        SatManager satManager = SatManager.getInstance();
        // Fallback built as address + ":" + port, used when the lookup fails or is refused.
        String defaultHost = satManager.getSatServerAddress() + ":" + satManager.getSatServerPort();

        String oemId = satManager.getOemId();
        Map<String, String> paramPairs = new HashMap<>();
        paramPairs.put("oem_id", oemId);

        String url = makeRequestUrl("/mobile_initialize.php");
        String queryString = makeQueryString(paramPairs, true);
        String response = WebRequest.create()
                .setHttpMethod(WebRequest.HttpMethod.POST)
                .sendHttpRequestForResponse(url, queryString);

        String host = defaultHost;

        if (response != null)
        {
            try
            {
                JSONObject rootResult = new JSONObject(response);
                if (rootResult.getString("status").equals("success"))
                {
                    // If "host" is missing, getString throws before assigning, so host keeps the
                    // default value.
                    host = rootResult.getString("host");
                    // Only a non-empty host is cached. An empty one is returned for this call, and
                    // the lookup is repeated on the next call.
                    if (host.length() > 0) {
                        oemHost = host;
                    }
                }
            }
            catch (JSONException ignored) {}
        }

        return host;
    }//end of fetchOemHost

    String makeRequestUrl(String path)
    {
        String host = SatManager.getInstance().getSatServerAddress();
        int port = SatManager.getInstance().getSatServerPort();
        String url = "";

        // A port of 0 is treated as "server not configured yet": a warning is logged and the empty
        // string is returned instead of a URL.
        if (port == 0) {
            logger.warn("Request URL is not ready: {}", path);
        } else {
            String scheme = (httpsEnabled) ? "https" : "http";
            url = String.format(Locale.US, "%s://%s:%d%s", scheme, host, port, path);
        }

        return url;
    }//end of makeRequestUrl

    /**
     * Adds the credential entries into the caller's map, so that map is changed by the call.
     * Entries come out in HashMap iteration order, which is unspecified, so parameter order in the
     * query string is not fixed.
     */
    String makeQueryString(Map<String, String> paramPairs, boolean appendApiAuthentication)
    {
        if (paramPairs == null) { paramPairs = new HashMap<>(); }

        if (appendApiAuthentication)
        {
            SatManager satManager = SatManager.getInstance();
            String username = satManager.getUsername();
            String password = satManager.getPassword();

            // With no username no credentials are added, even when they were requested.
            if (username != null)
            {
                // Over HTTPS the username and password are sent as they are.
                if (httpsEnabled)
                {
                    paramPairs.put("user", username);
                    paramPairs.put("pwd", password);
                }
                else
                {
                    // Without HTTPS, the key is the current Unix time in seconds and the hash
                    // digests username + key + password. Example: user "u", password "p" at
                    // 1234567890123 ms gives key "1234567890" and the MD5 of "u1234567890p", so
                    // the hash changes every second.
                    long currentTimeMillis = System.currentTimeMillis();
                    Long unixTimeSeconds = currentTimeMillis / 1000;
                    String key = unixTimeSeconds.toString();
                    String hash = username + key + password;
                    hash = KeyGenerator.md5(hash);

                    paramPairs.put("user", username);
                    paramPairs.put("key", key);
                    paramPairs.put("hash", hash);
                }
            }
        }

        List<String> params = new ArrayList<>();
        for (Map.Entry<String, String> param : paramPairs.entrySet())
        {
            String paramKey = param.getKey();
            String paramValue = param.getValue();
            // Only values are encoded; keys are used as written. For example, "a b&c" becomes
            // "a+b%26c". UTF-8 is a charset Java always supports, so the catch is not reached in
            // practice.
            try { paramValue = URLEncoder.encode(paramValue, "UTF-8"); }
            catch (UnsupportedEncodingException ignored) {}
            String rawParam = paramKey + "=" + paramValue;

            params.add(rawParam);
        }

        // Joins the pairs with '&'. An empty map yields the empty string.
        return StringUtils.join(params, "&");
    }//end of makeQueryString

    /**
     * Returns null when the reply has status "success" and an error message otherwise. A null
     * response gives "Null response". Unparsable JSON, a missing status or a failing reply without
     * error_msg all give "Incorrect format of response", because getString throws when a key is
     * absent.
     */
    private String parseResponse(String response)
    {
        String errorMessage = null;

        if (response == null)
        {
            errorMessage = "Null response";
        }
        else
        {
            try
            {
                JSONObject jsonObject = new JSONObject(response);
                String status = jsonObject.getString("status");
                if (!status.equals("success")) {
                    errorMessage = jsonObject.getString("error_msg");
                }
            }
            catch (JSONException e) {
                errorMessage = "Incorrect format of response";
            }
        }

        return errorMessage;
    }//end of parseResponse
}
