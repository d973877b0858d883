// Stand-in for the native SAT SDK's old wrapper (outside code that can't be had here): no
// native library is used. The license file holds the SDK's settings in key=value lines
// (sat_server=127.0.0.1:<port>, oem_id=...). The Drive calls are served from the local folder
// that stands for Google Drive (see com.syvavio.google.GoogleDriveClient); the account's e-mail
// address is the first line of <folder>/email, and the quota is QUOTA_TOTAL bytes.
package com.syvavio.sat;

import com.syvavio.google.GoogleDriveClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Properties;

public class SatManagerOld implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final long QUOTA_TOTAL = 15L * 1024 * 1024 * 1024;

	private final String licensePath;
	private final String caPath;
	private String satServer = "";
	private String oemId = "";

	public SatManagerOld(String licensePath, String caPath) {
		this.licensePath = licensePath;
		this.caPath = caPath;
	}

	/** Reads the license; an unreadable one leaves the settings empty. */
	public void init() {
		Properties license = new Properties();
		if (licensePath != null) {
			try (InputStream in = new FileInputStream(licensePath)) {
				license.load(in);
			} catch (IOException e) {
			}
		}
		satServer = license.getProperty("sat_server", "").trim();
		oemId = license.getProperty("oem_id", "").trim();
	}

	/** "host:port", or "" when the license names none. */
	public String getSatServer() {
		return satServer;
	}

	public String getOemId() {
		return oemId;
	}

	/** Starts a new p2p log at path. */
	public static void setDebug(String path) {
		try (FileWriter out = new FileWriter(path)) {
			out.write("p2p debug log\n");
		} catch (IOException e) {
		}
	}

	/** "email:usedBytes:totalBytes", or "" when the account can't be reached. */
	public static String googleInfo(String clientId, String secret, String refreshId) {
		File folder = driveFolder(clientId, secret, refreshId);
		if (folder == null)
			return "";
		String email;
		try (BufferedReader in = new BufferedReader(new FileReader(new File(folder, "email")))) {
			email = in.readLine();
		} catch (IOException e) {
			return "";
		}
		if (email == null || email.trim().isEmpty())
			return "";
		return email.trim() + ":" + usedBytes(folder) + ":" + QUOTA_TOTAL;
	}

	/**
	 * With fileName "" lists the device's recordings from month startYear/startMonth to
	 * endYear/endMonth as ':'-joined names ("" on failure). Otherwise downloads fileName to
	 * localPath and answers "download success" or "download fail".
	 */
	public String googleBackup(String clientId, String secret, String refreshId, String fileName,
			String uid, String localPath, String startYear, String startMonth, String endYear,
			String endMonth) {
		File folder = driveFolder(clientId, secret, refreshId);
		if (fileName != null && !fileName.isEmpty()) {
			boolean ok = folder != null
					&& GoogleDriveClient.getInstance().downloadFile(uid, fileName, localPath);
			return ok ? "download success" : "download fail";
		}
		if (folder == null)
			return "";
		String[] names = new File(folder, uid).list();
		if (names == null)
			return "";
		Arrays.sort(names);
		String from = startYear + startMonth;
		String to = endYear + endMonth;
		StringBuilder list = new StringBuilder();
		for (String name : names) {
			if (name.length() < 6 || !new File(new File(folder, uid), name).isFile())
				continue;
			String month = name.substring(0, 6);
			if (month.compareTo(from) >= 0 && month.compareTo(to) <= 0)
				list.append(list.length() == 0 ? "" : ":").append(name);
		}
		return list.toString();
	}

	private static File driveFolder(String clientId, String secret, String refreshId) {
		String dir = System.getProperty(GoogleDriveClient.DRIVE_DIR_PROPERTY);
		if (dir == null || isEmpty(clientId) || isEmpty(secret) || isEmpty(refreshId))
			return null;
		File folder = new File(dir);
		return folder.isDirectory() ? folder : null;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	private static long usedBytes(File file) {
		if (file.isFile())
			return file.length();
		long sum = 0;
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files)
				sum += usedBytes(f);
		}
		return sum;
	}
}
