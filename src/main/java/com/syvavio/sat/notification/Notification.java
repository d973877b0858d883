package com.syvavio.sat.notification;

/**
 * A push message from the SAT server. cmd is a four-letter code that gives notificationType;
 * a missing or unknown code gives UNKNOWN. Any field may be null.
 */
public class Notification {
	public static enum NotificationType {SMSG, INUP, DVEV, DOOR, FWUP, FWER, FWFN, UNKNOWN};

	public final String deviceName;
	public final String deviceUid;
	public final String deviceMac;
	public final String user;
	public final String openid;
	public final String cmd;
	public final String msg;
	public final NotificationType notificationType;

	public Notification(String deviceName, String deviceUid, String deviceMac, String user,
			String openid, String cmd, String msg) {
		this.deviceName = deviceName;
		this.deviceUid = deviceUid;
		this.deviceMac = deviceMac;
		this.user = user;
		this.openid = openid;
		this.cmd = cmd;
		this.msg = msg;
		this.notificationType = parseType(cmd);
	}

	private static NotificationType parseType(String cmd) {
		if (cmd != null) {
			for (NotificationType type : NotificationType.values()) {
				if (type.name().equals(cmd)) {
					return type;
				}
			}
		}
		return NotificationType.UNKNOWN;
	}
}
