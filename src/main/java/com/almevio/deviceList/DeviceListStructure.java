package com.almevio.deviceList;

import java.util.ArrayList;

/**
 * The logged-in account's device list, refilled by GetDeviceList. It holds the Add Camera and
 * Shared Camera pseudo rows too; the first real device is at index 1.
 */
public class DeviceListStructure {
	public static ArrayList<DeviceStructure> deviceList = new ArrayList<DeviceStructure>();
}
