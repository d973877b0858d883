/*
 * Probes network reachability over HTTP and RTSP. checkHttp sends a plain GET to one of two fixed
 * public sites, picked by a string resource, and records success in the shared static flag
 * isConnectInternet. checkUrl sends a GET to a URL the caller supplies, optionally with
 * credentials. checkRTSP opens a raw socket and sends an RTSP OPTIONS request. Each method catches
 * its network exceptions and reports failure as false, logging through Android's Log or
 * LogManager.
 */
package com.almevio.common;

import android.util.Log;

import com.jaltavel.sva201.SVA200Activity;
import com.jaltanix.vha.R;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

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

public class CheckInternet {
	
	/**
	 * Reset to false at the start of every checkHttp call and set true only on a 200 reply, so it
	 * reflects the most recent HTTP probe.
	 */
	public static boolean isConnectInternet = false;
	
	/**
	 * Returns true only when the GET completes with status 200. Any other status, or a caught
	 * exception, gives false.
	 */
	public static boolean checkHttp() {
		boolean bResult = true;
		String cmd;
		// The resource is compared to the literal "true"; any other value selects the second probe
		// URL.
		if (SVA200Activity.getAppContext().getString(R.string.inChina).equals("true"))
			cmd = "http://www.baidu.com/";
		else
			cmd = "http://www.apple.com/";
		
		isConnectInternet = false;
		
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			final HttpParams httpParameters = new BasicHttpParams();
			// A dead route fails after 3 s at connect, while a reachable but slow server gets up
			// to 10 s of read silence.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 3000); 
			HttpConnectionParams.setSoTimeout(httpParameters, 10000);
			httpClient.setParams(httpParameters);
			
			HttpGet getRequest = new HttpGet(cmd);
			HttpResponse response = httpClient.execute(getRequest);
			
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				isConnectInternet = true;
				
			} else {
				bResult = false;
			}
		} catch (IllegalArgumentException e) {
			Log.e("checkInternet", ""+e.getMessage());
			e.printStackTrace();
			bResult = false;
		} catch (ClientProtocolException e) {
			Log.e("checkInternet", ""+e.getMessage());
			e.printStackTrace();
			bResult = false;
		} catch (IOException e) {
			Log.e("checkInternet", ""+e.getMessage());
			e.printStackTrace();
			bResult = false;
		}
		
		return bResult;
	}
	
	public static boolean checkRTSP(String prefix, String ip, String url, int port) {
		String strRecv = "";
		byte[] buffer = new byte[1024];
		
		String cmd = "OPTIONS ";
		cmd += prefix + ip + url + " RTSP/1.0\r\n";
		cmd += "CSeq: 2\r\n";
		// The empty line ends the RTSP header block; without it the server keeps waiting for more
		// headers.
		cmd += "\r\n";
		
		try {
			InetAddress serverAddr = InetAddress.getByName(ip);
			Socket socket = new Socket();
			// The connect timeout is 3 s; ip is resolved first, so an unknown host fails before
			// any socket is opened.
			socket.connect(new InetSocketAddress(serverAddr, port), 3000);
			LogManager.addLog("CheckInternet::checkRTSP(): port: " + port);
			
			PrintWriter out = new PrintWriter(new BufferedWriter(
					new OutputStreamWriter(socket.getOutputStream())), true);
			
			InputStream cmdIn = socket.getInputStream();
			
			out.write(cmd);
			out.flush();
			
			int iTryTime = 0;
			
			// keep reading until no data arrives for three consecutive seconds
			while (iTryTime < 3) {
				// Checking available() keeps read from blocking. Each chunk resets the idle
				// counter, so the loop ends about 3 s after the last byte arrives.
				if (cmdIn.available() != 0) {
					int read = cmdIn.read(buffer);
					
					strRecv += new String(buffer, 0, read);
					
					iTryTime = 0;
				}
				else {
					iTryTime++;

					Thread.sleep(1000);
				}
			}

			socket.close();
			
			if (strRecv != "")
				return true;
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Returns true only on status 200 and logs success or failure through LogManager. Connect and
	 * read timeouts are both 3 s, shorter than the read timeout in checkHttp.
	 */
	public static boolean checkUrl(String cmd, String id, String pwd) {
		boolean bResult = false;
		
		LogManager.addLog("CheckInternet::checkUrl(): " + cmd);
		
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			final HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 3000); 
			HttpConnectionParams.setSoTimeout(httpParameters, 3000);
			httpClient.setParams(httpParameters);
			
			if (id != "" || pwd != "") {
				CredentialsProvider credProvider = new BasicCredentialsProvider();
			    // The scope covers any host and port, so the credentials answer any authentication
			    // challenge during this request.
			    credProvider.setCredentials(
			    		new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
			    		new UsernamePasswordCredentials(id, pwd));

			    httpClient.setCredentialsProvider(credProvider);
			}
			
			HttpGet getRequest = new HttpGet(cmd);
			HttpResponse response = httpClient.execute(getRequest);
			
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				LogManager.addLog("CheckInternet::checkUrl(): success");
				return true;
			}

		} catch (IllegalArgumentException e) {
			Log.e("checkUrl", ""+e.getMessage());
			e.printStackTrace();
			return bResult;
		} catch (ClientProtocolException e) {
			Log.e("checkUrl", ""+e.getMessage());
			e.printStackTrace();
			return bResult;
		} catch (IOException e) {
			Log.e("checkUrl", ""+e.getMessage());
			e.printStackTrace();
			return bResult;
		}
		
		LogManager.addLog("CheckInternet::checkUrl(): fail");
		return bResult;
	}
}
