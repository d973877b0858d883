package com.syvavio.sat.dm;

/**
 * A command that a DeviceClient runs on its own thread: invoke() binds the client, then calls
 * execute(). Results go to the command callback, if one is set.
 */
public abstract class DeviceCommand {
	protected DeviceClient deviceClient;
	protected DeviceClient.CommandCallback commandCallback;

	public void setDeviceClient(DeviceClient deviceClient) {
		this.deviceClient = deviceClient;
	}

	public void setCommandCallback(DeviceClient.CommandCallback commandCallback) {
		this.commandCallback = commandCallback;
	}

	public abstract void execute();
}
