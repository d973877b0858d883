/*
 * Keeps a process-wide, in-memory list of user/password pairs keyed by MAC address, with
 * add-or-replace, lookup and removal of the first match.
 */
package com.almevio.deviceList;

import java.util.ArrayList;

public class NewPwdList {
	public static ArrayList<DevicePwd> newPwdList = new ArrayList<DevicePwd>();
	
	/**
	 * An existing entry with the same MAC is overwritten in place, so adding only through here
	 * keeps one entry per MAC.
	 */
	public static void addNewPwd(String mac, String user, String pwd) {
		int i;
		for (i=0; i<newPwdList.size(); i++) {
			if (newPwdList.get(i).mac.equals(mac) == true) {
				newPwdList.get(i).user = user;
				newPwdList.get(i).pwd = pwd;
				return;
			}
		}
		newPwdList.add(new DevicePwd(mac, user, pwd));
	}
	
	/**
	 * Returns "user:pwd" for the first match, for example "admin:1234", or null when the MAC is
	 * unknown.
	 */
	public static String checkNewPwd(String mac) {
		int index = -1;
		
		for (int i=0; i<newPwdList.size(); i++) {
			if (newPwdList.get(i).mac.equals(mac) == true) {
				index = i;
				break;
			}
		}
		
		if (index != -1) {
			return newPwdList.get(index).user + ":" + newPwdList.get(index).pwd;
		}
		else {
			return null;
		}
	}
	
	public static void clearPwd(String mac) {
		int i;
		for (i=0; i<newPwdList.size(); i++) {
			if (newPwdList.get(i).mac.equals(mac) == true) {
				newPwdList.remove(i);
				return;
			}
		}
	}
	
}
