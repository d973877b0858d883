package com.almevio.deviceList;

/** A camera login the user typed in, kept by NewPwdList under the camera's MAC. */
public class DevicePwd {
	public String mac;
	public String user;
	public String pwd;

	public DevicePwd(String mac, String user, String pwd) {
		this.mac = mac;
		this.user = user;
		this.pwd = pwd;
	}
}
