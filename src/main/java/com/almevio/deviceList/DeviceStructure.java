package com.almevio.deviceList;

import android.graphics.Bitmap;

/**
 * One row of the device list. Strings start empty, not null, because callers compare them
 * directly. URLs are built as webUrlPrefix + ip + ":" + port + snapshotUrl and
 * rtspUrlPrefix + ip + ":" + port + rtspUrlHigh/Medium/Low.
 */
public class DeviceStructure {
	public String deviceName = "";
	public String deviceUid = "";
	public String deviceMac = "";
	/** "nvr" rows are hidden from the list */
	public String serviceType = "";
	public String features = "";
	/** current firmware version */
	public String modelVersion = "";
	/** uid of the NVR that records this camera, "" when none */
	public String linker = "";

	public String defaultId = "";
	public String defaultPw = "";
	public String cloudClientId = "";
	public String cloudSecret = "";
	public String cloudRefreshId = "";

	public String webUrlPrefix = "http://";
	public String snapshotUrl = "";
	public String rtspUrlPrefix = "rtsp://";
	public String rtspUrlHigh = "";
	public String rtspUrlMedium = "";
	public String rtspUrlLow = "";

	/** 1 online, 0 offline */
	public int deviceOnline = 0;
	/** 1 high, 2 medium, 3 low */
	public int rtspQuality = 1;
	public boolean rtspQualityEnabled = false;
	/** null shows the camera icon */
	public Bitmap snapshot = null;
}
