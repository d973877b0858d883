package com.syvavio.sat.dm;

import java.util.Locale;

/**
 * Asks the device to install the firmware at url: "update,<version>,<url>".
 */
public class UpdateFirmwareCommand extends DeviceModuleCommand {
	private String version;
	private String url;

	public UpdateFirmwareCommand(String version, String url) {
		super(UpdateFirmwareCommand.class);
		this.version = version;
		this.url = url;
	}

	@Override
	protected String getCommand() {
		return String.format(Locale.US, "update,%s,%s", version, url);
	}
}
