// Stand-in for the cameras' RTSP and control-socket ports (devices that can't be had here),
// started by Camera. RV: answers "OPTIONS <url> RTSP/1.0" for its stream urls, events' .sdp (or *)
// with "RTSP/1.0 200 OK", CSeq and Public; no streaming. CM: one command per line, one JSON reply
// per line: status, recording, door, update, zoom, pt, rpt; "audio,<n>" is followed by n bytes and
// "\r\n" and gets no reply. A gateway's CM takes update only.
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class ControlSocket {
	interface Session<D extends DeviceServer.Device> {
		void run(D c, InputStream in, OutputStream out) throws Exception;
	}

	static void rtsp(Camera c) throws Exception {
		serve(c, "RV", ControlSocket::rtspSession);
	}

	static void control(Camera c) throws Exception {
		serve(c, "CM", ControlSocket::controlSession);
	}

	static void control(DeviceServer.Gateway g) throws Exception {
		serve(g, "CM", ControlSocket::gatewaySession);
	}

	private static <D extends DeviceServer.Device> void serve(D c, String purpose, Session<D> session) throws Exception {
		ServerSocket server;
		try {
			server = new ServerSocket(c.port(purpose), 50, InetAddress.getByName(DeviceServer.HOST));
		} catch (BindException e) {
			System.err.println("device stand-in: " + c.uid + " " + purpose + " port busy, not started");
			return;
		}
		DeviceServer.POOL.execute(() -> {
			while (true) {
				try {
					Socket s = server.accept();
					DeviceServer.POOL.execute(() -> {
						try (s) {
							session.run(c, new BufferedInputStream(s.getInputStream()), s.getOutputStream());
						} catch (Exception e) {
							// peer gone
						}
					});
				} catch (IOException e) {
					return;
				}
			}
		});
	}

	/** The bytes up to "\n" without the line end, or null at the end of the stream. */
	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int ch;
		while ((ch = in.read()) != -1 && ch != '\n')
			b.write(ch);
		if (ch == -1 && b.size() == 0)
			return null;
		return b.toString(StandardCharsets.ISO_8859_1).replaceAll("\r$", "");
	}

	private static void rtspSession(Camera c, InputStream in, OutputStream out) throws Exception {
		JSONObject rv = c.services.get("RV");
		for (String request; (request = line(in)) != null;) {
			if (request.isEmpty())
				continue;
			String cseq = "0";
			for (String h; (h = line(in)) != null && !h.isEmpty();)
				if (h.toLowerCase().startsWith("cseq:"))
					cseq = h.substring(5).trim();
			String[] p = request.split(" ");
			String path = p.length == 3 ? p[1].replaceFirst("^rtsp://[^/]*", "") : "";
			String status = p.length != 3 || !p[2].startsWith("RTSP/") ? "400 Bad Request"
					: !p[0].equals("OPTIONS") ? "501 Not Implemented"
					: path.equals("*") || path.equals(rv.optString("url")) || path.equals(rv.optString("url_medium"))
							|| path.equals(rv.optString("url_low")) || path.matches("/event/\\d{14}\\.sdp") && c.events.contains(path.substring(7, 21))
							? "200 OK" : "404 Not Found";
			out.write(("RTSP/1.0 " + status + "\r\nCSeq: " + cseq + "\r\nPublic: OPTIONS\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			out.flush();
		}
	}

	private static void controlSession(Camera c, InputStream in, OutputStream out) throws Exception {
		for (String l; (l = line(in)) != null;) {
			String[] a = l.trim().split(",", -1);
			if (a[0].isEmpty())
				continue;
			if (a[0].equals("audio") && a.length == 2 && a[1].matches("\\d{1,7}")) {
				// Talk-back: n u-law bytes, then "\r\n"; played nowhere, only counted.
				byte[] voice = in.readNBytes(Integer.parseInt(a[1]));
				line(in);
				synchronized (c) {
					c.audioBytes += voice.length;
				}
				continue;
			}
			Object reply;
			try {
				reply = command(c, a);
			} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
				reply = new JSONObject().put("error", "bad arguments: " + l.trim());
			}
			out.write((reply + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		}
	}

	/** update,<version>,<url>: the gateway installs it and reports the version to the SAT server. */
	private static void gatewaySession(DeviceServer.Gateway g, InputStream in, OutputStream out) throws Exception {
		for (String l; (l = line(in)) != null;) {
			String[] a = l.trim().split(",", -1);
			JSONObject reply = new JSONObject().put("error", "unknown command " + l.trim());
			if (a[0].equals("update") && a.length == 3 && !a[1].isEmpty() && a[2].startsWith("http")) {
				SatServer.firmwareInstalled(g.uid, a[1]);
				reply = new JSONObject().put("update", "accepted").put("version", a[1]);
			}
			out.write((reply + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		}
	}

	private static Object command(Camera c, String[] a) throws Exception {
		synchronized (c) {
			switch (a[0]) {
				case "status":
					return new JSONObject().put("displaymode", c.displayMode).put("mounttype", c.mountType).put("version", c.version)
							.put("audio", c.audioBytes);
				case "recording": // recording,<start>,<end>,<limit>
					return c.events(a[1], a[2], Integer.parseInt(a[3]));
				case "door": // door,<start>,<end>,<doorId>,<limit>: events of the owner's door phone
					int limit = Integer.parseInt(a[4]);
					return !a[3].isEmpty() && c.doorId.endsWith(a[3]) ? c.events(a[1], a[2], limit) : new JSONArray();
				case "update": // update,<version>,<url>: the camera takes it and reports it to the SAT server
					if (a[1].isEmpty() || !a[2].startsWith("http"))
						throw new NumberFormatException();
					c.version = a[1];
					SatServer.firmwareInstalled(c.uid, a[1]);
					return new JSONObject().put("update", "accepted").put("version", c.version);
				case "zoom": // zoom,<±step>,<channel>
				case "pt": // pt,<pan>,<tilt>,<channel>: absolute
				case "rpt": // rpt,<dpan>,<dtilt>,<channel>: relative
					if (!c.features.matches(".*(ptz|fisheye).*"))
						return new JSONObject().put("error", "ptz not supported");
					String channel = a[0].equals("zoom") ? a[2] : a[3];
					int[] p = c.ptz.computeIfAbsent(channel, k -> new int[3]);
					if (a[0].equals("zoom")) {
						p[2] = Math.max(0, Math.min(1000, p[2] + Integer.parseInt(a[1])));
					} else {
						int base = a[0].equals("rpt") ? 1 : 0;
						p[0] = Math.max(-1000, Math.min(1000, base * p[0] + Integer.parseInt(a[1])));
						p[1] = Math.max(-1000, Math.min(1000, base * p[1] + Integer.parseInt(a[2])));
					}
					return new JSONObject().put("channel", channel).put("pan", p[0]).put("tilt", p[1]).put("zoom", p[2]);
				default:
					return new JSONObject().put("error", "unknown command " + a[0]);
			}
		}
	}
}
