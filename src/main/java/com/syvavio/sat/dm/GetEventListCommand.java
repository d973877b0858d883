/*
 * Builds the recording-list request from the first of the month of an end time up to that end
 * time, with a result limit.
 */
package com.syvavio.sat.dm;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class GetEventListCommand extends DeviceModuleCommand {
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
	private String endDateTime;
	private int limit;
	
	public GetEventListCommand(String endDateTime, int limit) {
		super(GetEventListCommand.class);
		this.endDateTime = endDateTime;
		this.limit = limit;
	}
	
	@Override
	protected String getCommand() {
		String endDateTime = this.endDateTime;
		if (endDateTime == null) {
			Calendar calendar = Calendar.getInstance();
			// SimpleDateFormat is not thread-safe and this instance is shared by all commands,
			// hence the lock.
			synchronized (dateFormat) {
				endDateTime = dateFormat.format(calendar.getTime());
			}
		}
		// Example: end YYYYMM15123000 gives start YYYYMM01000000; a null end means the current
		// time.
		String startDateTime = endDateTime.substring(0, 6) + "01000000";
		return String.format(Locale.US, "recording,%s,%s,%d", startDateTime, endDateTime, limit);
	}
}
