package com.syvavio.sat.dm;

/**
 * A one-line command sent over the device module (CM) socket. The tag given to the callback is
 * the simple name of the command class.
 */
public abstract class DeviceModuleCommand extends DeviceCommand {
	private String tag;

	public DeviceModuleCommand(Class<?> commandClass) {
		this.tag = commandClass.getSimpleName();
	}

	protected abstract String getCommand();

	@Override
	public void execute() {
		deviceClient.sendDeviceModuleCommand(getCommand(), tag, commandCallback);
	}

	@Override
	public String toString() {
		return tag + " [" + getCommand() + "]";
	}
}
