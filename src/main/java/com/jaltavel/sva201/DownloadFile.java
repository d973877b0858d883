/*
 * Downloads one file in the background behind a non-cancelable progress dialog and reports the
 * outcome by broadcast. The IP_Camera type fetches the URL over HTTP with credentials, preferring
 * a user:password pair stored in NewPwdList under the device MAC, and writes the body to filePath;
 * other types go through a backup call on p2pData.satManager. downloadSuccess carries the result
 * from doInBackground to onPostExecute: an authentication failure hands a fresh copy of the task
 * to AskAccount, and any other result is broadcast, after storing the credentials on success.
 */
package com.jaltavel.sva201;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.jaltanix.vha.R;
import com.almevio.common.LogManager;
import com.almevio.deviceList.NewPwdList;
import com.almevio.eventList.AskAccount;
import com.almevio.p2pData.P2pDataStructure;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;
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

public class DownloadFile extends AsyncTask<String, Void, Void>
{
	Context context;
	String downloadType;
	String url;
	String filePath;
	String fileName;
	public String userName;
    public String password;
    P2pDataStructure p2pData;
    String downloadSuccess;
	ProgressDialog loadingDialog;
	
	/**
	 * These codes travel as the downloadSuccess extra of the broadcast, so receivers must compare
	 * against these exact strings.
	 */
	public final static String DOWNLOAD_SUCCESS = "downaload_success";
	public final static String DOWNLOAD_FAIL = "downaload_fail";
	public final static String AUTH_FAIL = "authentication_fail";
	public static final String NO_SD_CARD = "no_sd_card";
	public static final String UNKNOWN_FAIL = "unknown_fail";
	public static final String DOWNLOAD_SERVICE_BROADCAST_ACTION = "com.syvavio.sva201.DownloadFileReceiver.BROADCAST_ACTION";
	
	public DownloadFile(Context context, String downloadType, String url, String filePath, String fileName, String userName, String password, P2pDataStructure p2pData)
	{
		this.context = context;
		this.downloadType = downloadType;
		this.url = url;
		this.filePath = filePath;
		this.fileName = fileName;
		this.userName = userName;
		this.password = password;
		this.p2pData = p2pData;
	}
	
	@Override
	protected void onPreExecute()
	{
		loadingDialog = new ProgressDialog(context, R.style.Oem_dialog);
		loadingDialog.setTitle(context.getString(R.string.loadEvent));
		loadingDialog.setMessage(context.getString(R.string.wait));
		loadingDialog.setIndeterminate(true);
		loadingDialog.setCancelable(false);
		loadingDialog.show();
	}
	
	protected Void doInBackground(String... params)
	{
		Log.d("DownloadFile", "start download...");
		// Any type other than IP_Camera takes the backup path.
		if (downloadType == "IP_Camera")
		{
			cameraDownload();
		}
		else
		{
			googleDownload();
		}
		return null;
	}
	
	private void cameraDownload()
	{
		try
		{
			Log.d("DownloadFile", "user=" + userName);
			Log.d("DownloadFile", "url=" + url);
			// Starts as success; every failure path below overwrites it.
			downloadSuccess = DOWNLOAD_SUCCESS;
			// The output file is created before the request, so failure paths delete it
			// afterwards.
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath));
			
			DefaultHttpClient httpclient = new DefaultHttpClient();
			// 5000 ms limits both connecting and waiting for data.
			int timeoutConnection = 5000;
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 5000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			httpclient.setParams(httpParameters);
			// A stored pair overrides the constructor credentials: "admin:1234" gives user admin
			// and password 1234, while "admin:" splits into one element and is ignored.
			String newPwd = NewPwdList.checkNewPwd(p2pData.deviceMac);
			if (newPwd != null)
			{
				String temp[] = newPwd.split(":");
				if (temp.length > 1)
				{
					userName = temp[0];
					password = temp[1];
				}
			}
			// Without both values no credentials are set and the request is sent unauthenticated.
			if (userName != null && password != null)
			{
				CredentialsProvider credProvider = new BasicCredentialsProvider();
				credProvider.setCredentials(
						new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
						new UsernamePasswordCredentials(userName, password));
				httpclient.setCredentialsProvider(credProvider);
			}
			HttpGet httpget = new HttpGet(url);
			HttpResponse response = httpclient.execute(httpget);
			int ret = response.getStatusLine().getStatusCode();
			if (ret != HttpStatus.SC_OK)
			{
				LogManager.addLog("camera download, failed, return code: " + ret);
				// A 401 removes the stored pair so it is not reused, and AUTH_FAIL makes
				// onPostExecute ask for new credentials.
				if (ret == HttpStatus.SC_UNAUTHORIZED)
				{
					downloadSuccess = AUTH_FAIL;
					NewPwdList.clearPwd(p2pData.deviceMac);
				}
				else
				{
					downloadSuccess = UNKNOWN_FAIL;
				}
				bos.close();
				delDownloadFailFile(filePath);
				return;
			}
			
			HttpEntity entity = response.getEntity();
			entity.writeTo(bos);
			bos.flush();
			bos.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			downloadSuccess = DOWNLOAD_FAIL;
			LogManager.addLog("camera download, file not found: " + e.toString());
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			downloadSuccess = DOWNLOAD_FAIL;
			LogManager.addLog("camera download, IllegalArgumentException: " + e.toString());
		}
		catch (ClientProtocolException e)
		{
			e.printStackTrace();
			downloadSuccess = DOWNLOAD_FAIL;
			LogManager.addLog("camera download, ClientProtocolException: " + e.toString());
		}
		catch (IOException e)
		{
			e.printStackTrace();
			downloadSuccess = DOWNLOAD_FAIL;
			LogManager.addLog("camera download, IOException: " + e.toString());
		}
		
		// Exception paths delete the partial file here; non-200 paths already deleted it before
		// returning.
		if (downloadSuccess.equals(DOWNLOAD_FAIL))
		{
			delDownloadFailFile(filePath);
		}
		Log.d("DownloadFile", "download result=" + downloadSuccess);
		LogManager.addLog("camera download, result: " + downloadSuccess);
	}
	
	private void googleDownload()
	{
		Log.d("DownloadFile", "fileName=" + fileName + ", deviceUid=" + p2pData.deviceUid);
		String result = p2pData.satManager.googleBackup(p2pData.cloudClientId, p2pData.cloudSecret, p2pData.cloudRefreshId,
				fileName, p2pData.deviceUid, filePath, "", "", "", "");
		// Any result text containing "success" counts as success.
		if (result.contains("success"))
		{
			downloadSuccess = DOWNLOAD_SUCCESS;
		}
		else
		{
			downloadSuccess = DOWNLOAD_FAIL;
		}
		Log.d("DownloadFile", "download result=" + downloadSuccess);
		LogManager.addLog("google download, result: " + result);
	}
	
	@Override
	protected void onPostExecute(Void unused)
	{
		loadingDialog.dismiss();
		
		// The copy keeps the current settings, including credentials; a new instance is needed
		// because an AsyncTask can only be executed once.
		if (downloadSuccess.equals(AUTH_FAIL))
		{
			DownloadFile newTask = new DownloadFile(context, downloadType, url, filePath, fileName, userName, password, p2pData);
			new AskAccount(context, newTask);
		}
		else
		{
			if (downloadSuccess.equals(DOWNLOAD_SUCCESS))
			{
				// Saves the working credentials under the MAC so later camera downloads pick them
				// up through checkNewPwd; this also runs after a successful backup download.
				NewPwdList.addNewPwd(p2pData.deviceMac, userName, password);
			}
			broadcastMessage();
		}
	}
	
	private void broadcastMessage()
	{
		final Intent intent = new Intent();
		intent.setAction(DOWNLOAD_SERVICE_BROADCAST_ACTION);
		intent.putExtra("filePath", filePath);
		intent.putExtra("downloadSuccess", downloadSuccess);
		// Receivers of DOWNLOAD_SERVICE_BROADCAST_ACTION get the filePath and downloadSuccess
		// extras.
		context.sendBroadcast(intent);
	}
	
	/**
	 * Deletes only an existing regular file, leaving a directory at that path untouched.
	 */
	private void delDownloadFailFile(String filePath)
	{
		File localFile = new File(filePath);
		if (localFile.exists() && localFile.isFile())
		{
			localFile.delete();
		}
	}
}
