package com.almevio.p2pData;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.syvavio.sat.SatDevice;
import com.syvavio.sat.SatManagerOld;
import com.syvavio.sat.SatService;
import com.almevio.common.LogManager;
import com.almevio.deviceList.DeviceList;
import com.almevio.deviceList.DeviceListStructure;
import com.almevio.deviceList.DeviceStructure;
import com.almevio.deviceList.GetDeviceList;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Keeps one connection per device of DeviceListStructure.deviceList and fills p2pDataList, in the
 * order of the device list, with their local endpoints. No tunnel library is at hand, so every
 * connection is direct: the local end of a device service is the address the device list gives
 * for it. A device counts as connected while its first service answers a TCP connect; an
 * offline device has no endpoints.
 */
public class P2pManager extends Thread {
	public static ArrayList<P2pDataStructure> p2pDataList = new ArrayList<P2pDataStructure>();
	/** Set by screens that find a tunnel dead; DeviceList then restarts the manager. */
	public static boolean isP2PReset = false;
	/** Set while the manager is shutting down, so senders stop reconnecting. */
	public static boolean isTerminate = false;

	private static final int CHECK_INTERVAL = 1000;
	private static final int CONNECT_TIMEOUT = 1000;
	/** service purposes in the order they are tried for the connection check */
	private static final String[] CHECK_PURPOSES = {"WBSS", "WBMJ", "WBGW", "RV", "RVLO", "CM"};

	private Context context;
	private volatile boolean stop = false;
	private volatile boolean stopped = false;
	private SatManagerOld satManager;
	/** the device objects whose snapshot was fetched, by uid; cleared by updateMotionJpeg */
	private final Map<String, DeviceStructure> snapshotTaken = new HashMap<String, DeviceStructure>();

	public P2pManager(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		isTerminate = false;
		satManager = new SatManagerOld(new File(context.getFilesDir(), "license").getAbsolutePath(), "");
		satManager.init();

		while (!stop) {
			boolean changed = connect();
			changed = takeSnapshots() || changed;
			if (changed && !stop)
				context.sendBroadcast(new Intent(DeviceList.UPDATE_DEVICE));

			try {
				Thread.sleep(CHECK_INTERVAL);
			} catch (InterruptedException e) {
			}
		}

		for (P2pDataStructure p2pData : p2pDataList) {
			p2pData.isConnect = false;
			p2pData.isConnectTunnel = false;
		}
		LogManager.addLog("P2pManager stopped");
		stopped = true;
	}

	/**
	 * Rebuilds p2pDataList in the order of the device list, keeping the entry of a device already
	 * listed, and checks each device's connection. True when a connection came up or went down.
	 */
	private boolean connect() {
		Map<String, SatDevice> satDevices = GetDeviceList.satDevices;
		ArrayList<DeviceStructure> devices = new ArrayList<DeviceStructure>(DeviceListStructure.deviceList);
		ArrayList<P2pDataStructure> list = new ArrayList<P2pDataStructure>();
		boolean changed = false;

		for (DeviceStructure device : devices) {
			P2pDataStructure p2pData = null;
			for (P2pDataStructure old : p2pDataList) {
				if (old.deviceUid.equals(device.deviceUid) && !device.deviceUid.equals("")) {
					p2pData = old;
					break;
				}
			}
			if (p2pData == null) {
				p2pData = new P2pDataStructure();
				p2pData.deviceUid = device.deviceUid;
			}
			p2pData.deviceMac = device.deviceMac;
			p2pData.cameraUserId = device.defaultId;
			p2pData.cameraUserPwd = device.defaultPw;
			p2pData.cloudClientId = device.cloudClientId;
			p2pData.cloudSecret = device.cloudSecret;
			p2pData.cloudRefreshId = device.cloudRefreshId;
			p2pData.satManager = satManager;
			list.add(p2pData);

			SatDevice satDevice = satDevices.get(device.deviceUid);
			boolean connected = false;
			if (device.deviceOnline == 1 && satDevice != null) {
				SatService web = service(satDevice, "WBSS", "WBMJ", "WBGW");
				SatService rtsp = service(satDevice, "RVLO", "RV");
				SatService control = service(satDevice, "CM");
				SatService check = service(satDevice, CHECK_PURPOSES);
				if (check != null) {
					p2pData.cameraLocalIp = check.ip;
					p2pData.webLocalPort = web == null ? null : String.valueOf(web.port);
					p2pData.rtspLocalPort = rtsp == null ? null : String.valueOf(rtsp.port);
					p2pData.cameraControlLocalPort = control == null ? null : String.valueOf(control.port);
					p2pData.negotiationType = "direct";
					connected = answers(check.ip, check.port);
				}
			} else {
				p2pData.cameraLocalIp = null;
				p2pData.webLocalPort = null;
				p2pData.rtspLocalPort = null;
				p2pData.cameraControlLocalPort = null;
			}
			if (p2pData.isConnectTunnel != connected) {
				Log.d("P2pManager", device.deviceUid + (connected ? " connected" : " disconnected"));
				changed = true;
			}
			p2pData.isConnect = connected;
			p2pData.isConnectTunnel = connected;
		}

		p2pDataList = list;
		return changed;
	}

	/** The first of the device's services with one of these purposes that has a port. */
	private static SatService service(SatDevice satDevice, String... purposes) {
		for (String purpose : purposes) {
			SatService satService = satDevice.getSatService(purpose);
			if (satService != null && satService.port != 0)
				return satService;
		}
		return null;
	}

	private static boolean answers(String ip, int port) {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/** Fetches the snapshot of each connected camera not yet shown. True when one was taken. */
	private boolean takeSnapshots() {
		boolean taken = false;
		ArrayList<DeviceStructure> devices = new ArrayList<DeviceStructure>(DeviceListStructure.deviceList);
		for (DeviceStructure device : devices) {
			if (stop)
				break;
			if (device.deviceOnline != 1 || device.snapshotUrl.equals("") || device.serviceType.equals("nvr"))
				continue;
			synchronized (snapshotTaken) {
				if (snapshotTaken.get(device.deviceUid) == device)
					continue;
			}
			int index = getP2PIndex(device.deviceUid);
			if (index < 0)
				continue;
			P2pDataStructure p2pData = p2pDataList.get(index);
			if (!p2pData.isConnectTunnel || p2pData.webLocalPort == null)
				continue;

			Bitmap snapshot = getSnapshot(device.webUrlPrefix + p2pData.cameraLocalIp + ":" + p2pData.webLocalPort + device.snapshotUrl,
					device.defaultId, device.defaultPw);
			synchronized (snapshotTaken) {
				snapshotTaken.put(device.deviceUid, device);
			}
			if (snapshot != null) {
				device.snapshot = snapshot;
				taken = true;
			}
		}
		return taken;
	}

	private static Bitmap getSnapshot(String url, String id, String pwd) {
		try {
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, 3000);
			HttpConnectionParams.setSoTimeout(params, 5000);
			DefaultHttpClient httpClient = new DefaultHttpClient(params);
			httpClient.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
					new UsernamePasswordCredentials(id, pwd));
			HttpResponse response = httpClient.execute(new HttpGet(url));
			byte[] data = EntityUtils.toByteArray(response.getEntity());
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || data == null)
				return null;
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (IOException e) {
			Log.e("P2pManager", "snapshot " + url + ": " + e.getMessage());
		} catch (IllegalArgumentException e) {
			Log.e("P2pManager", "snapshot " + url + ": " + e.getMessage());
		}
		return null;
	}

	public void stopThread() {
		isTerminate = true;
		stop = true;
		interrupt();
	}

	/** True once run() has ended after stopThread(). */
	public boolean getStopped() {
		return stopped;
	}

	/** Takes the cameras' snapshots again, for the rows of the device list. */
	public void updateMotionJpeg() {
		synchronized (snapshotTaken) {
			snapshotTaken.clear();
		}
	}

	public boolean getConnectionStatus(String uid) {
		ArrayList<P2pDataStructure> list = p2pDataList;
		for (P2pDataStructure p2pData : list) {
			if (p2pData.deviceUid.equals(uid))
				return p2pData.isConnectTunnel;
		}
		return false;
	}

	/** Index of uid in p2pDataList, -1 when absent. */
	public int getP2PIndex(String uid) {
		ArrayList<P2pDataStructure> list = p2pDataList;
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).deviceUid.equals(uid))
				return i;
		}
		return -1;
	}
}
