// Stand-in for the IP cameras (devices that can't be had here), started by DeviceServer. On the
// WBSS port: the snapshot at the service's url (HTTP Basic with default_id/default_pw), the event
// files at /event/<yyyyMMddHHmmss>.avi (Basic; small MJPEG AVIs made at start, none without an
// SD card) and the CGI of the camera's dialect: Smax (key=value text), Pixord fisheye (XML,
// read-modify-write) or Chicony (cookie login, one-line XML). The RV and CM ports are served by
// ControlSocket.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class Camera extends DeviceServer.Device {
	static final long SD_TOTAL_KB = 31166976;
	final byte[] snapshot, clip;
	final List<String> events = new ArrayList<>(); // yyyyMMddHHmmss, newest first
	final boolean sdCard;
	final String doorId, features;
	// state of the control socket
	String mountType = "wall", displayMode = "original", version;
	final Map<String, int[]> ptz = new LinkedHashMap<>(); // channel -> pan, tilt, zoom
	long audioBytes;

	static Camera create(JSONObject d, JSONObject seed) throws Exception {
		switch (d.getString("dialect")) {
			case "smax": return new Smax(d, seed);
			case "pixord": return new Pixord(d, seed);
			case "chicony": return new Chicony(d, seed);
			default: throw new IllegalArgumentException("unknown dialect " + d.getString("dialect"));
		}
	}

	Camera(JSONObject d, JSONObject seed) throws Exception {
		super(d);
		// The snapshot is drawn once here, and every request gets that same picture, unlike a real
		// IP camera, which returns its current view.
		snapshot = DeviceServer.jpeg(320, 240, color, 0);
		List<byte[]> frames = new ArrayList<>();
		for (int i = 0; i < 6; i++)
			frames.add(DeviceServer.jpeg(160, 120, color, i));
		clip = DeviceServer.avi(160, 120, 2, frames);
		// Eight motion events, about five hours apart, the newest an hour ago; none without an SD card.
		sdCard = d.optBoolean("sd_card", true);
		long now = System.currentTimeMillis() / 1000 * 1000;
		for (int k = 1; sdCard && k <= 8; k++)
			events.add(DeviceServer.stamp(now - k * 3600000L * 5 + 3600000L * 4 - k * 97000L));
		features = d.optString("features");
		version = d.optString("device_models_version");
		String door = "";
		JSONArray accounts = seed.optJSONArray("accounts");
		for (int i = 0; accounts != null && i < accounts.length(); i++)
			if (accounts.getJSONObject(i).optString("name").equals(d.optString("owner")))
				door = accounts.getJSONObject(i).optString("door_id");
		doorId = door;
	}

	void listen() throws Exception {
		http("WBSS");
		ControlSocket.rtsp(this);
		ControlSocket.control(this);
	}

	/** Event files in [start, end) (a next page ends at the last one), newest first, at most limit; the oldest is kept as an RTSP stream (RVEV). */
	synchronized JSONArray events(String start, String end, int limit) throws Exception {
		JSONArray a = new JSONArray();
		String oldest = events.isEmpty() ? null : events.get(events.size() - 1);
		for (String e : events) {
			boolean rtsp = e.equals(oldest);
			if (a.length() < limit && e.compareTo(start) >= 0 && e.compareTo(end) < 0)
				a.put(new JSONObject().put("date", e).put("url", "/event/" + e + (rtsp ? ".sdp" : ".avi")).put("filename", e + ".avi")
						.put("purpose", rtsp ? "RVEV" : "WBSS"));
		}
		return a;
	}

	long usedKb() {
		return sdCard ? (long) events.size() * clip.length / 1024 + 1 : 0;
	}

	void handle(HttpExchange x, String path, Map<String, String> q, String body) throws Exception {
		if (cgiOwnAuth(path)) {
			if (!cgi(x, path, q, body))
				DeviceServer.reply(x, 404, "text/plain", "404 Not Found\n");
			return;
		}
		if (!authorized(x))
			return;
		String snapshotPath = services.get("WBSS").optString("url", "/snapshot.jpg");
		if (path.equals(snapshotPath)) {
			DeviceServer.reply(x, 200, "image/jpeg", snapshot);
		} else if (path.startsWith("/event/") && events.contains(path.replaceAll("^/event/|\\.avi$", "")) && path.endsWith(".avi")) {
			// Every event file gets the same six-frame clip made in the constructor, whereas a
			// real camera serves the footage it recorded for that event.
			DeviceServer.reply(x, 200, "video/x-msvideo", clip);
		} else if (!cgi(x, path, q, body)) {
			DeviceServer.reply(x, 404, "text/plain", "404 Not Found\n");
		}
	}

	/** Paths whose requests the dialect authenticates itself (no HTTP Basic). */
	boolean cgiOwnAuth(String path) {
		return false;
	}

	/** Answers a CGI request of the dialect, or returns false for an unknown path. */
	abstract boolean cgi(HttpExchange x, String path, Map<String, String> q, String body) throws Exception;

	static Map<String, String> map(String... kv) {
		Map<String, String> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	/** Smax: GET pages answering "key=value" lines; updates are query parameters. */
	static class Smax extends Camera {
		// writable keys and the values they take
		static final Map<String, String> VALUES = map("OverlayDate", "on|off", "Flip", "on|off", "SyncSource", "NTP|manually",
				"TimeZone", "[0-9]|[1-4][0-9]|5[0-6]", "motiondetection", "[01]", "Enabled", "enable|disable", "Enable", "[01]");
		final Map<String, Map<String, String>> groups = new LinkedHashMap<>();

		Smax(JSONObject d, JSONObject seed) throws Exception {
			super(d, seed);
			groups.put("ImageSource.IO.Sensor", map("OverlayDate", "on", "Flip", "off"));
			groups.put("Time", map("DateFormat", "yyyy/mm/dd", "ServerDate", "", "ServerTime", "", "SyncSource", "NTP", "TimeZone", "20"));
			groups.put("md", map("motiondetection", "0", "sensitivity", "50"));
			groups.put("recording", map("Enabled", "disable", "Stream", "1"));
			groups.put("schedule", map("Name", "MD1", "Enable", "0", "Trigger", "motion"));
		}

		synchronized boolean cgi(HttpExchange x, String path, Map<String, String> q, String body) throws Exception {
			String action = q.getOrDefault("action", "");
			String group;
			Map<String, String> set = new LinkedHashMap<>(q);
			set.remove("action");
			switch (path) {
				case "/cgi/admin/param.cgi":
					group = set.remove("group");
					if (!"ImageSource.IO.Sensor".equals(group) && !"Time".equals(group))
						group = null;
					break;
				case "/cgi/motion/md.cgi":
					group = "md";
					if (action.equals("motiondetection")) {
						action = "update";
						set = map("motiondetection", "yes".equals(q.get("enable")) ? "1" : "no".equals(q.get("enable")) ? "0" : "?");
					}
					break;
				case "/cgi/admin/recording.cgi":
					group = "recording";
					break;
				case "/cgi/event/schedule.cgi":
					group = "schedule";
					if (!"MD1".equals(set.remove("Name")) && action.equals("update"))
						group = null;
					break;
				case "/sdcard.cgi":
					if (action.equals("status"))
						DeviceServer.reply(x, 200, "text/plain", "status=" + (sdCard ? 1 : 0) + "\n");
					else if (action.equals("space") && sdCard)
						DeviceServer.reply(x, 200, "text/plain", SD_TOTAL_KB + "|" + usedKb() + "|" + (SD_TOTAL_KB - usedKb()) + "\n");
					else
						DeviceServer.reply(x, 400, "text/plain", "Error: no card or unknown action\n");
					return true;
				case "/cgi/admin/restart.cgi":
					// This only replies OK: nothing restarts, and the settings changed through the
					// CGI stay as they were.
					DeviceServer.reply(x, 200, "text/plain", "OK\n");
					return true;
				default:
					return false;
			}
			Map<String, String> g = groups.get(group);
			if (g == null) {
				DeviceServer.reply(x, 400, "text/plain", "Error: unknown group\n");
			} else if (action.matches("list|listall|alllist")) {
				if (group.equals("Time")) {
					Calendar c = Calendar.getInstance();
					g.put("ServerDate", String.format("%tY/%<tm/%<td", c));
					g.put("ServerTime", String.format("%tH:%<tM:%<tS", c));
				}
				StringBuilder b = new StringBuilder();
				for (Map.Entry<String, String> e : g.entrySet())
					b.append(e.getKey()).append('=').append(e.getValue()).append('\n');
				DeviceServer.reply(x, 200, "text/plain", b.toString());
			} else if (action.equals("update") && !set.isEmpty()) {
				for (Map.Entry<String, String> e : set.entrySet())
					if (!g.containsKey(e.getKey()) || !e.getValue().matches(VALUES.getOrDefault(e.getKey(), "(?!)"))) {
						DeviceServer.reply(x, 400, "text/plain", "Error: " + e.getKey() + "=" + e.getValue() + "\n");
						return true;
					}
				g.putAll(set);
				DeviceServer.reply(x, 200, "text/plain", "OK\n");
			} else {
				DeviceServer.reply(x, 400, "text/plain", "Error: unknown action\n");
			}
			return true;
		}
	}

	/** Pixord fisheye: XML sections read with action=list and written back whole by POST. */
	static class Pixord extends Camera {
		static final String[] CEILING = { "original", "panorama", "quad", "double_broad", "triple" };
		final Map<String, String> docs = new LinkedHashMap<>();
		String timezone = "CET-1CEST,M3.5.0,M10.5.0/3", timeMode = "ntp";

		Pixord(JSONObject d, JSONObject seed) throws Exception {
			super(d, seed);
			mountType = "ceiling";
			for (int i = 0; i < 3; i++)
				docs.put("Stream" + i, "<Stream" + i + "><Codec>" + (i == 2 ? "MJPEG" : "H264") + "</Codec><Resolution>"
						+ (i == 0 ? "1920x1080" : i == 1 ? "1280x720" : "640x360") + "</Resolution><OSD><Enable>on</Enable><Text>" + name
						+ "</Text></OSD></Stream" + i + ">");
			docs.put("MotionDetection", "<MotionDetection><Enable>off</Enable><Sensitivity>50</Sensitivity></MotionDetection>");
			docs.put("EvtdVideo", "<EvtdVideo><SCH><Days>1111111</Days><Enable>off</Enable></SCH><MOTION><Record>on</Record><Enable>off</Enable></MOTION></EvtdVideo>");
			docs.put("Video", "<Video><MirrorFlip>0</MirrorFlip><Fps>30</Fps></Video>");
		}

		synchronized boolean cgi(HttpExchange x, String path, Map<String, String> q, String body) throws Exception {
			boolean post = x.getRequestMethod().equals("POST");
			switch (path) {
				case "/cgi-bin/admin/param.cgi":
					String action = q.getOrDefault("action", ""), section = "";
					for (String k : q.keySet())
						if (!k.equals("action"))
							section = k;
					String doc = docs.get(section);
					if (doc == null) {
						DeviceServer.reply(x, 404, "text/plain", "Error: unknown section\n");
					} else if (action.equals("list")) {
						DeviceServer.reply(x, 200, "text/xml", doc);
					} else if (action.equals("update") && post && skeleton(body.trim()).equals(skeleton(doc))
							&& !body.matches("(?s).*(<(Enable|Record)>(?!(on|off)<)|<MirrorFlip>(?![0-3]<)).*")) {
						// Only the values may change: the same elements in the same order.
						docs.put(section, body.trim());
						DeviceServer.reply(x, 200, "text/plain", "OK\n");
					} else {
						DeviceServer.reply(x, 400, "text/plain", "Error: bad update of " + section + "\n");
					}
					return true;
				case "/cgi-bin/admin/vrecord.cgi":
					long total = sdCard ? SD_TOTAL_KB : 0;
					DeviceServer.reply(x, 200, "text/xml", "<sd_status><total_size>" + total + "</total_size><used_size>" + usedKb()
							+ "</used_size><free_size>" + (total - usedKb()) + "</free_size></sd_status>");
					return true;
				case "/cgi-bin/admin/system.lua":
					if (post) {
						Matcher m = Pattern.compile("(?s)<timezone>([^<]+)</timezone>.*<time_mode>(ntp|keep)</time_mode>").matcher(body);
						if (!m.find()) {
							DeviceServer.reply(x, 400, "text/plain", "Error: timezone and time_mode (ntp|keep) needed\n");
							return true;
						}
						timezone = m.group(1);
						timeMode = m.group(2);
					}
					Calendar c = Calendar.getInstance();
					DeviceServer.reply(x, 200, "text/xml", "<system><timezone>" + timezone + "</timezone><time_mode>" + timeMode
							+ "</time_mode><set_time>" + String.format("%tm%<td%<tH%<tM%<tY.%<tS", c) + "</set_time></system>");
					return true;
				case "/cgi-bin/admin/reboot.lua":
					// This only replies OK: nothing reboots, and the XML sections, time zone and
					// display mode keep their values.
					DeviceServer.reply(x, 200, "text/plain", "OK\n");
					return true;
				case "/cgi-bin/viewer/fe.cgi":
					if (!"display_mode".equals(q.get("action")) || !"change".equals(q.get("cmd"))) {
						DeviceServer.reply(x, 400, "text/plain", "Error: action=display_mode&cmd=change\n");
						return true;
					}
					// The next display mode of the ceiling mount.
					int i = java.util.Arrays.asList(CEILING).indexOf(displayMode);
					displayMode = CEILING[(i + 1) % CEILING.length];
					DeviceServer.reply(x, 200, "text/plain", "MountType=" + mountType + "&DisplayMode=" + displayMode + "&\n");
					return true;
				default:
					return false;
			}
		}

		static String skeleton(String xml) {
			return xml.replaceAll(">[^<]*<", "><");
		}
	}

	/** Chicony: POST CGI/CameraLogin gives a session cookie; settings are one line of XML. */
	static class Chicony extends Camera {
		final Set<String> sessions = new HashSet<>();
		long clockOffset;
		int gmt = 1;
		String ntp = "ON";
		final Map<String, String[]> detection = new LinkedHashMap<>(); // enable, sensitivity

		Chicony(JSONObject d, JSONObject seed) throws Exception {
			super(d, seed);
			detection.put("MOTION_DETECTION", new String[] { "OFF", "3" });
			detection.put("AUDIO_DETECTION", new String[] { "OFF", "3" });
		}

		boolean cgiOwnAuth(String path) {
			return path.startsWith("/CGI/");
		}

		synchronized boolean cgi(HttpExchange x, String path, Map<String, String> q, String body) throws Exception {
			if (path.equals("/CGI/CameraLogin")) {
				// The camera's login password is empty, as the app sends it.
				if (!x.getRequestMethod().equals("POST") || !"".equals(DeviceServer.params(body).get("password"))) {
					DeviceServer.reply(x, 401, "text/xml", "<CameraLogin><Result>-2</Result></CameraLogin>");
				} else {
					String id = UUID.randomUUID().toString().replace("-", "");
					sessions.add(id);
					x.getResponseHeaders().add("Set-Cookie", "SessionID=" + id + "; Path=/");
					DeviceServer.reply(x, 200, "text/xml", "<CameraLogin><Result>0</Result></CameraLogin>");
				}
				return true;
			}
			String cookie = x.getRequestHeaders().getFirst("Cookie");
			Matcher s = Pattern.compile("SessionID=(\\w+)").matcher(cookie == null ? "" : cookie);
			if (!path.matches("/CGI/(CameraSetting|CameraSetup|RemoteControl)")) {
				return false;
			} else if (!s.find() || !sessions.contains(s.group(1))) {
				DeviceServer.reply(x, 401, "text/xml", "<Result>-3</Result>");
			} else if (path.equals("/CGI/CameraSetting")) {
				// The sections asked for, always in this order, on one line.
				StringBuilder b = new StringBuilder("<CameraSetting>");
				if (q.containsKey("TIME")) {
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(System.currentTimeMillis() + clockOffset);
					b.append("<TIME><Year>").append(c.get(Calendar.YEAR)).append("</Year><Month>").append(c.get(Calendar.MONTH) + 1)
							.append("</Month><Day>").append(c.get(Calendar.DATE)).append("</Day><Hour>").append(c.get(Calendar.HOUR_OF_DAY))
							.append("</Hour><Minute>").append(c.get(Calendar.MINUTE)).append("</Minute></TIME>");
				}
				for (Map.Entry<String, String[]> e : detection.entrySet())
					if (q.containsKey(e.getKey()))
						b.append('<').append(e.getKey()).append("><ENABLE>").append(e.getValue()[0]).append("</ENABLE><SENSITIVITY>")
								.append(e.getValue()[1]).append("</SENSITIVITY></").append(e.getKey()).append('>');
				if (q.containsKey("TIME_ZONE"))
					b.append("<TIME_ZONE><GMT>").append(gmt).append("</GMT><NTP>").append(ntp).append("</NTP></TIME_ZONE>");
				DeviceServer.reply(x, 200, "text/xml", b.append("</CameraSetting>").toString());
			} else if (path.equals("/CGI/RemoteControl")) {
				if (body.contains("<Action>LOGOUT</Action>"))
					sessions.remove(s.group(1));
				DeviceServer.reply(x, 200, "text/xml", "<RemoteControl><Result>" + (body.contains("<Action>LOGOUT</Action>") ? 0 : -1) + "</Result></RemoteControl>");
			} else {
				DeviceServer.reply(x, 200, "text/xml", "<CameraSetup><Result>" + setup(body) + "</Result></CameraSetup>");
			}
			return true;
		}

		/** 0 when applied, -1 for a body it does not understand, -8 for detection without SD card. */
		int setup(String body) {
			Matcher t = Pattern.compile("<Time><Year>(\\d+)</Year><Month>(\\d+)</Month><Day>(\\d+)</Day><Hour>(\\d+)</Hour><Minute>(\\d+)</Minute></Time>").matcher(body);
			Matcher z = Pattern.compile("<TIME_ZONE><GMT>(-?\\d+)</GMT><NTP>(\\w*)</NTP></TIME_ZONE>").matcher(body);
			Matcher d = Pattern.compile("<(MOTION_DETECTION|AUDIO_DETECTION)><ENABLE>(ON|OFF)</ENABLE><SENSITIVITY>(\\d+)</SENSITIVITY></\\1>").matcher(body);
			if (t.find()) {
				Calendar c = Calendar.getInstance();
				c.set(Integer.parseInt(t.group(1)), Integer.parseInt(t.group(2)) - 1, Integer.parseInt(t.group(3)),
						Integer.parseInt(t.group(4)), Integer.parseInt(t.group(5)), 0);
				clockOffset = c.getTimeInMillis() / 60000 * 60000 - System.currentTimeMillis() / 60000 * 60000;
			} else if (z.find() && Math.abs(Integer.parseInt(z.group(1))) <= 14) {
				gmt = Integer.parseInt(z.group(1));
				ntp = z.group(2).isEmpty() ? ntp : z.group(2);
			} else if (d.find() && Integer.parseInt(d.group(3)) >= 1 && Integer.parseInt(d.group(3)) <= 10) {
				if (d.group(2).equals("ON") && !sdCard)
					return -8;
				detection.put(d.group(1), new String[] { d.group(2), d.group(3) });
			} else {
				return -1;
			}
			return 0;
		}
	}
}
