// Stand-in for the cameras, the NVR and the gateway (devices that can't be had here). It reads the
// SAT stand-in's seed file (stubs/sat-seed.json, or the path in the system property
// "sat.seed") and, for every device that is online and names a "dialect", listens on 127.0.0.1
// at the ports of its services: a camera's WBSS (snapshot, event files, CGI of its dialect; see
// Camera), RV (RTSP OPTIONS) and CM (control socket; see ControlSocket), the NVR's WBMJ
// (/cgi-bin/recording_time.cgi, /cgi-bin/mjpeg.cgi) and the gateway's WBGW
// (/cgi-bin/service_info.cgi). Settings changed through a CGI stay changed while it runs.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceServer {
	static final String HOST = "127.0.0.1";
	/** Daemon threads that serve every stand-in. */
	static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "stand-in");
		t.setDaemon(true);
		return t;
	});
	private static boolean started;

	public static void main(String[] args) throws Exception {
		if (args.length > 0)
			System.setProperty("sat.seed", args[0]);
		start();
		Thread.currentThread().join();
	}

	public static synchronized void start() {
		if (started)
			return;
		started = true;
		try {
			JSONObject seed = new JSONObject(new String(Files.readAllBytes(SatServer.seedFile().toPath()), StandardCharsets.UTF_8));
			JSONArray devices = seed.getJSONArray("devices");
			for (int i = 0; i < devices.length(); i++) {
				JSONObject d = devices.getJSONObject(i);
				String dialect = d.optString("dialect");
				if (d.optInt("is_signal_online") != 1 || dialect.isEmpty())
					continue;
				if (dialect.equals("nvr"))
					new Nvr(d, devices).listen();
				else if (dialect.equals("gateway"))
					new Gateway(d).listen();
				else
					Camera.create(d, seed).listen();
			}
		} catch (Exception e) {
			throw new IllegalStateException("device stand-in: " + e, e);
		}
	}

	/** A device of the seed: its name, credentials and services (purpose to port and url). */
	static abstract class Device {
		final String uid, name, mac, user, pwd;
		final Map<String, JSONObject> services = new LinkedHashMap<>();
		final Color color;

		Device(JSONObject d) throws Exception {
			uid = d.getString("uid");
			name = d.optString("name", uid);
			mac = d.optString("mac_address", d.optString("mac_addr"));
			user = d.optString("default_id", "admin");
			pwd = d.optString("default_pw", "admin");
			JSONArray s = d.getJSONArray("services");
			for (int i = 0; i < s.length(); i++)
				services.put(s.getJSONObject(i).getString("purpose"), s.getJSONObject(i));
			color = Color.getHSBColor((uid.hashCode() & 0xff) / 255f, 0.45f, 0.8f);
		}

		int port(String purpose) throws Exception {
			return services.get(purpose).getInt("port");
		}

		/** Serves one HTTP service of this device; handle() answers every request to it. */
		void http(String purpose) throws Exception {
			HttpServer server;
			try {
				server = HttpServer.create(new InetSocketAddress(HOST, port(purpose)), 0);
			} catch (BindException e) {
				// Already served, e.g. by a stand-in started from another class loader.
				System.err.println("device stand-in: " + uid + " " + purpose + " port busy, not started");
				return;
			}
			server.setExecutor(POOL);
			server.createContext("/", x -> {
				try {
					String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
					// The raw form: "//cgi-bin/..." (a doubled slash after urlHead) is a path here.
					String path = x.getRequestURI().toString().replaceFirst("[?#].*", "").replaceAll("/+", "/");
					handle(x, URLDecoder.decode(path, StandardCharsets.UTF_8), query(x), body);
				} catch (Exception e) {
					try {
						reply(x, 500, "text/plain", "500 " + e + "\n");
					} catch (Exception ignored) {
						// reply already begun
					}
				} finally {
					x.close();
				}
			});
			server.start();
		}

		abstract void listen() throws Exception;

		abstract void handle(HttpExchange x, String path, Map<String, String> q, String body) throws Exception;

		/** HTTP Basic with the device's credentials; the standard and URL-safe alphabets alike. */
		boolean authorized(HttpExchange x) throws Exception {
			String h = x.getRequestHeaders().getFirst("Authorization");
			try {
				if (h != null && h.startsWith("Basic ")) {
					byte[] b = java.util.Base64.getDecoder().decode(h.substring(6).trim().replace('-', '+').replace('_', '/'));
					if (new String(b, StandardCharsets.UTF_8).equals(user + ":" + pwd))
						return true;
				}
			} catch (IllegalArgumentException e) {
				// not Base64: refused below
			}
			x.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + name + "\"");
			reply(x, 401, "text/plain", "401 Unauthorized\n");
			return false;
		}
	}

	/** The NVR: recording spans of the seed's cameras (by MAC) and their MJPEG playback. */
	static class Nvr extends Device {
		final Map<String, List<String[]>> spans = new LinkedHashMap<>();
		final Map<String, byte[]> frames = new LinkedHashMap<>();

		Nvr(JSONObject d, JSONArray devices) throws Exception {
			super(d);
			// Records the cameras that name it among their "linkers": 08:00-09:30 and 18:00-18:45
			// on each of the last three days.
			SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
			for (int i = 0; i < devices.length(); i++) {
				JSONObject c = devices.getJSONObject(i);
				String cMac = c.optString("mac_address", c.optString("mac_addr"));
				JSONArray linkers = c.optJSONArray("linkers");
				if (linkers == null || !linkers.toString().contains("\"" + uid + "\""))
					continue;
				List<String[]> list = new ArrayList<>();
				for (int k = 3; k >= 1; k--) {
					String ds = day.format(new Date(System.currentTimeMillis() - k * 86400000L));
					list.add(new String[] { ds + "080000", ds + "093000" });
					list.add(new String[] { ds + "180000", ds + "184500" });
				}
				spans.put(cMac, list);
				frames.put(cMac, jpeg(320, 240, Color.getHSBColor((c.getString("uid").hashCode() & 0xff) / 255f, 0.45f, 0.8f), 0));
			}
		}

		void listen() throws Exception {
			http("WBMJ");
		}

		void handle(HttpExchange x, String path, Map<String, String> q, String body) throws Exception {
			// A camera it does not record has no spans.
			List<String[]> list = spans.getOrDefault(q.getOrDefault("mac", ""), new ArrayList<>());
			String start = q.getOrDefault("start", ""), end = q.getOrDefault("end", "");
			if (!path.matches("/cgi-bin/(recording_time|mjpeg)\\.cgi")) {
				reply(x, 404, "text/plain", "404 Not Found\n");
			} else if (!start.matches("\\d{14}") || !end.matches("\\d{14}")) {
				reply(x, 400, "text/plain", "400 start and end (yyyyMMddHHmmss) needed\n");
			} else if (path.equals("/cgi-bin/recording_time.cgi")) {
				JSONArray a = new JSONArray();
				for (String[] s : list)
					if (s[1].compareTo(start) > 0 && s[0].compareTo(end) < 0)
						a.put(new JSONObject().put("start", max(s[0], start)).put("end", min(s[1], end)));
				reply(x, 200, "application/json", a.toString());
			} else {
				// mjpeg.cgi: one frame per 10 s of recording inside [start, end), as multipart MJPEG.
				long from = Long.MAX_VALUE, to = 0;
				for (String[] s : list) {
					if (s[1].compareTo(start) > 0 && s[0].compareTo(end) < 0) {
						from = Math.min(from, time(max(s[0], start)));
						to = Math.max(to, time(min(s[1], end)));
					}
				}
				if (from >= to) {
					reply(x, 404, "text/plain", "404 no recording in this interval\n");
					return;
				}
				x.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
				x.sendResponseHeaders(200, 0);
				OutputStream out = x.getResponseBody();
				byte[] jpg = frames.get(q.get("mac"));
				for (long t = from; t < to; t += 10000) {
					out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpg.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
					out.write(jpg);
					out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
				}
				out.write("--frame--\r\n".getBytes(StandardCharsets.US_ASCII));
			}
		}
	}

	/** The gateway: one security mode out of Normal, Home, Away, Sleep and Manual; firmware updates on its CM. */
	static class Gateway extends Device {
		static final String[] MODES = { "Normal", "Home", "Away", "Sleep", "Manual" };
		String mode = "Normal";

		Gateway(JSONObject d) throws Exception {
			super(d);
		}

		void listen() throws Exception {
			http("WBGW");
			if (services.containsKey("CM"))
				ControlSocket.control(this);
		}

		synchronized void handle(HttpExchange x, String path, Map<String, String> q, String body) throws Exception {
			String cmd = q.getOrDefault("cmd", "");
			if (!path.equals("/cgi-bin/service_info.cgi")) {
				reply(x, 404, "text/plain", "404 Not Found\n");
			} else if (cmd.equals("QUERY")) {
				JSONArray a = new JSONArray();
				for (String m : MODES)
					a.put(new JSONObject().put("mode", new JSONObject().put("status", m.equals(mode) ? "enable" : "disable").put("type", m)));
				reply(x, 200, "application/json", new JSONObject().put("serivce_info", a).toString());
			} else if (cmd.equals("SET") && java.util.Arrays.asList(MODES).contains(q.get("param1"))) {
				mode = q.get("param1");
				reply(x, 200, "application/json", "{\"status\":\"success\"}");
			} else {
				reply(x, 400, "application/json", "{\"status\":\"fail\",\"error_msg\":\"cmd=QUERY or cmd=SET&param1=<mode>\"}");
			}
		}
	}

	// ---- helpers shared by the devices ----

	static Map<String, String> query(HttpExchange x) {
		return params(x.getRequestURI().getRawQuery());
	}

	/** "a=1&b&c=%20" as an ordered map; a key without "=" has the value "". */
	static Map<String, String> params(String raw) {
		Map<String, String> q = new LinkedHashMap<>();
		if (raw != null)
			for (String p : raw.split("&"))
				if (!p.isEmpty()) {
					int i = p.indexOf('=');
					q.put(URLDecoder.decode(i < 0 ? p : p.substring(0, i), StandardCharsets.UTF_8),
							i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
				}
		return q;
	}

	static void reply(HttpExchange x, int code, String type, String body) throws Exception {
		reply(x, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	static void reply(HttpExchange x, int code, String type, byte[] body) throws Exception {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			x.getResponseBody().write(body);
	}

	static String stamp(long ms) {
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(ms));
	}

	static long time(String stamp) {
		try {
			return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(stamp).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException(stamp);
		}
	}

	static String max(String a, String b) {
		return a.compareTo(b) > 0 ? a : b;
	}

	static String min(String a, String b) {
		return a.compareTo(b) < 0 ? a : b;
	}

	/** A picture in the device's colour: sky, a house and a sun that moves with frame. */
	static byte[] jpeg(int w, int h, Color c, int frame) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setPaint(new GradientPaint(0, 0, c.brighter(), 0, h, c.darker()));
		g.fillRect(0, 0, w, h);
		g.setColor(new Color(60, 90, 50));
		g.fillRect(0, h * 3 / 4, w, h / 4);
		g.setColor(new Color(150, 80, 60));
		g.fillRect(w / 3, h / 2, w / 3, h / 4);
		g.fillPolygon(new int[] { w / 3 - 8, w / 2, w * 2 / 3 + 8 }, new int[] { h / 2, h / 3, h / 2 }, 3);
		g.setColor(Color.YELLOW);
		g.fillOval(w / 10 + frame * w / 12, h / 10, w / 10, w / 10);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "jpg", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	/** An MJPEG AVI (RIFF: hdrl with avih/strh/strf, movi with 00dc chunks, idx1) of frames. */
	static byte[] avi(int w, int h, int fps, List<byte[]> frames) {
		int movi = 4, n = frames.size();
		for (byte[] f : frames)
			movi += 8 + (f.length + 1 & ~1);
		int hdrl = 4 + 8 + 56 + 8 + 4 + 8 + 56 + 8 + 40;
		ByteBuffer b = ByteBuffer.allocate(12 + 8 + hdrl + 8 + movi + 8 + 16 * n).order(ByteOrder.LITTLE_ENDIAN);
		fourcc(b, "RIFF").putInt(b.capacity() - 8);
		fourcc(b, "AVI ");
		fourcc(b, "LIST").putInt(hdrl);
		fourcc(b, "hdrl");
		fourcc(b, "avih").putInt(56).putInt(1000000 / fps).putInt(0).putInt(0).putInt(0x10).putInt(n).putInt(0).putInt(1)
				.putInt(0).putInt(w).putInt(h).putInt(0).putInt(0).putInt(0).putInt(0);
		fourcc(b, "LIST").putInt(4 + 8 + 56 + 8 + 40);
		fourcc(b, "strl");
		fourcc(b, "strh").putInt(56);
		fourcc(b, "vids");
		fourcc(b, "MJPG").putInt(0).putInt(0).putInt(0).putInt(1).putInt(fps).putInt(0).putInt(n).putInt(0).putInt(-1)
				.putInt(0).putShort((short) 0).putShort((short) 0).putShort((short) w).putShort((short) h);
		fourcc(b, "strf").putInt(40).putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) 24);
		fourcc(b, "MJPG").putInt(w * h * 3).putInt(0).putInt(0).putInt(0).putInt(0);
		fourcc(b, "LIST").putInt(movi);
		fourcc(b, "movi");
		for (byte[] f : frames) {
			fourcc(b, "00dc").putInt(f.length).put(f);
			if ((f.length & 1) == 1)
				b.put((byte) 0);
		}
		fourcc(b, "idx1").putInt(16 * n);
		int offset = 4;
		for (byte[] f : frames) {
			fourcc(b, "00dc").putInt(0x10).putInt(offset).putInt(f.length);
			offset += 8 + (f.length + 1 & ~1);
		}
		return b.array();
	}

	private static ByteBuffer fourcc(ByteBuffer b, String s) {
		return b.put(s.getBytes(StandardCharsets.US_ASCII));
	}
}
