package com.almevio.p2pData;

import com.syvavio.sat.SatManagerOld;

import java.io.Serializable;

/**
 * One device's connection: the local ends of its tunnels (ip and ports as strings) and the
 * device's camera and cloud credentials. P2pManager fills the endpoints in place while screens
 * wait on them, so those fields are volatile; an endpoint is null until its tunnel is up.
 */
public class P2pDataStructure implements Serializable {
	private static final long serialVersionUID = 1L;

	public String deviceUid = "";
	public String deviceMac = "";

	public volatile String cameraLocalIp;
	public volatile String webLocalPort;
	public volatile String rtspLocalPort;
	public volatile String cameraControlLocalPort;
	/** how the tunnel was made, e.g. "direct", "relay" or "cloud" */
	public volatile String negotiationType = "";
	public volatile boolean isConnect = false;
	public volatile boolean isConnectTunnel = false;

	public String cameraUserId;
	public String cameraUserPwd;
	public String cloudClientId = "";
	public String cloudSecret = "";
	public String cloudRefreshId = "";

	/** for the Google Drive calls; carried with the structure when it is passed to a screen */
	public SatManagerOld satManager;

	/** Drops the tunnel's endpoints and asks P2pManager to connect again. */
	public void deleteP2p() {
		isConnect = false;
		isConnectTunnel = false;
		cameraLocalIp = null;
		webLocalPort = null;
		rtspLocalPort = null;
		cameraControlLocalPort = null;
		P2pManager.isP2PReset = true;
	}
}
