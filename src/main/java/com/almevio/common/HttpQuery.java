/*
 * HTTP helpers that return response bodies as strings, or null on failure. httpGet sends a GET
 * with optional credentials and switches to a client from MySSLSocketFactory when HTTPS is enabled
 * app-wide and the URL starts with "https". httpPost sends text/plain content through
 * HttpURLConnection with a hand-built Basic Authorization header. urlEncode percent-encodes a
 * value for use in query strings. Callers cannot tell a bad status from a bad URL or a network
 * error, because each of these gives null.
 */
package com.almevio.common;

import android.util.Base64;

import com.jaltavel.sva201.SVA200Activity;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpQuery {
	
	public static String httpGet(String cmd, String id, String pwd) {
		// Uses 5000 ms for both the connect and the read timeout.
		return httpGet(cmd, id, pwd, 5000);
	}
	
	/**
	 * Returns the body only for status 200. Any other status, or any caught exception, gives null,
	 * and the exceptions are dropped without logging.
	 */
	public static String httpGet(String cmd, String id, String pwd, int timeout) {
		String strSrc = null;
		
		try {
			DefaultHttpClient httpClient;

			// Both conditions must hold: with httpsEnable false, an https URL still goes to the
			// default client.
			if (SVA200Activity.httpsEnable == true && cmd.startsWith("https")) {
				httpClient = MySSLSocketFactory.createMyHttpClient();
			}
			else {
				httpClient = new DefaultHttpClient();
			}
			
			final HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeout); 
			HttpConnectionParams.setSoTimeout(httpParameters, timeout);
			httpClient.setParams(httpParameters);

			// Credentials are set only when id and pwd are both non-null; empty strings still
			// count as given.
			if (id != null && pwd != null) {
				CredentialsProvider credProvider = new BasicCredentialsProvider();
			    credProvider.setCredentials(
			    		new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
			    		new UsernamePasswordCredentials(id, pwd));

			    httpClient.setCredentialsProvider(credProvider);
			}
			
			HttpGet getRequest = new HttpGet(cmd);
			HttpResponse response = httpClient.execute(getRequest);
			
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				return null;
			
			// Reads the whole entity into a string.
			strSrc = EntityUtils.toString(response.getEntity());

		} catch (IllegalArgumentException e) {
			
		} catch (ClientProtocolException e) {
			
		} catch (IOException e) {
			
		}
		return strSrc;
	}
	
	
	public static String urlEncode(String url) {
		try {
			// A null value is returned unchanged. For example, "a b&c" becomes "a+b%26c", because
			// URLEncoder writes spaces as "+".
			if (url != null)
				url = URLEncoder.encode(url, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return url;
		
	}
	
	/**
	 * Returns the body for any 2xx status, and null for any other status or any exception.
	 */
	public static String httpPost(String actionUrl, String content, String id, String pwd) {
        URL url;
        HttpURLConnection con;
        StringBuffer buffer = null;
        try {
            url = new URL(actionUrl);
            con = (HttpURLConnection) url.openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestMethod("POST");
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Charset", "UTF-8");
            con.setRequestProperty("Content-Type", "text/plain");
            
            if (id != null && pwd != null) {
            	String authStr = id + ":" + pwd; 
                // For id "u" and pwd "p", the header value is "Basic dTpw". NO_WRAP keeps the
                // encoded value on one line, as an HTTP header requires.
                String authEncoded = "Basic "+Base64.encodeToString(authStr.getBytes(), Base64.NO_WRAP);
                con.setRequestProperty("Authorization", authEncoded);
            }

            DataOutputStream ds = new DataOutputStream(con.getOutputStream());
            // The content is encoded with the platform default charset.
            ds.write(content.getBytes());

            int status;
            // Asking for the response code sends the request and waits for the server's reply.
            status = con.getResponseCode();
            if (status >= 200 && status < 300) {
                InputStreamReader is = new InputStreamReader(con.getInputStream(), "UTF-8");
                buffer = new StringBuffer();
                int ch;
                // Reads one char at a time from a UTF-8 reader, so multi-byte characters are
                // decoded correctly.
                while ((ch = is.read()) != -1) {
                    buffer.append((char) ch);
                }
                is.close();
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buffer == null ? null : buffer.toString();
    }
}
