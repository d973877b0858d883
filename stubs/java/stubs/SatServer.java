// Stand-in for the SAT cloud server (an outside party that can't be had here): accounts, devices,
// bindings, shares and push registrations, loaded from the seed file stubs/sat-seed.json (or the
// file named by the system property sat.seed) and kept in memory while it runs. It serves the
// endpoints the app calls over plain HTTP on 127.0.0.1:18000. Parameters come from the query
// string and from a form (or multipart) body alike; authentication is user + key + hash =
// md5(user + key + pwd), or user + pwd, or HTTP Basic where the app uses it.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SatServer implements HttpHandler {
	public static final String HOST = "127.0.0.1";
	public static final int PORT = 18000;
	public static final String AUTH_FAILED = "Authentication failed";
	/** The two salt pairs the apps sign a registration with (old screens, HA screens). */
	private static final String[][] REGISTER_SALTS = {{"SALT_PART_1", "SALT_PART_2"},
			{"SALT_PLACEHOLDER_A", "SALT_PLACEHOLDER_B"}};
	/** The scope the app asks Google tokens for; the Google stand-in derives tokens from it. */
	private static final String GOOGLE_SCOPE = "oauth2:openid email";
	private static final Pattern NAME_PATTERN = Pattern.compile("[a-zA-Z0-9_-]{4,32}");

	private static HttpServer server;
	private static SatServer running;

	private final JSONObject oems;
	private final Map<String, JSONObject> accounts = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> devices = new LinkedHashMap<String, JSONObject>();
	private final JSONArray firmware;
	/** did|notification_type -> registration {rid, username}: a device may hold one per push service. */
	private final Map<String, JSONObject> pushRegistrations = new ConcurrentHashMap<String, JSONObject>();
	private final List<Map<String, String>> feedback = new ArrayList<Map<String, String>>();

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("SAT server stand-in on http://" + HOST + ":" + PORT);
	}

	/** Starts the server once; later calls do nothing. */
	public static synchronized void start() {
		if (server != null)
			return;
		try {
			HttpServer s = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
			SatServer handler = new SatServer(seedFile());
			s.createContext("/", handler);
			s.setExecutor(DeviceServer.POOL);
			s.start();
			server = s;
			running = handler;
		} catch (BindException e) {
			// Already served by this JVM (another class loader) or another process.
			System.out.println("SAT server stand-in: port " + PORT + " already in use");
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("SAT server stand-in can't start", e);
		}
	}

	static File seedFile() {
		String path = System.getProperty("sat.seed");
		if (path != null)
			return new File(path);
		File file = new File("stubs/sat-seed.json");
		return file.exists() ? file : new File("../stubs/sat-seed.json");
	}

	SatServer(File seed) throws IOException, JSONException {
		JSONObject root = new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
		oems = root.getJSONObject("oems");
		firmware = root.optJSONArray("firmware") == null ? new JSONArray() : root.getJSONArray("firmware");
		JSONArray list = root.getJSONArray("accounts");
		for (int i = 0; i < list.length(); i++)
			accounts.put(list.getJSONObject(i).getString("name"), list.getJSONObject(i));
		list = root.getJSONArray("devices");
		for (int i = 0; i < list.length(); i++)
			devices.put(list.getJSONObject(i).getString("uid"), list.getJSONObject(i));
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			Map<String, String> params = readParams(exchange);
			String path = exchange.getRequestURI().getPath();
			Reply reply;
			synchronized (this) {
				reply = serve(path, params, exchange);
			}
			byte[] body = reply.body;
			exchange.getResponseHeaders().set("Content-Type", reply.contentType);
			if (reply.status == 401)
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"SAT\"");
			if ("HEAD".equals(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(reply.status, -1);
			} else {
				exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
				if (body.length > 0)
					exchange.getResponseBody().write(body);
			}
		} catch (JSONException e) {
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	private Reply serve(String path, Map<String, String> p, HttpExchange exchange) throws JSONException {
		switch (path) {
		case "/query_info.php":
			return queryInfo(p);
		case "/backstage_user_register.php":
			return register(p);
		case "/backstage_login_with_hash.php":
			return authUser(p) == null ? fail(AUTH_FAILED) : success(new JSONObject());
		case "/mobile_initialize.php":
			return oemHost(p);
		case "/backstage_device.php":
			return device(p);
		case "/push_notify/reg.php":
			return pushRegister(p);
		case "/backstage_basic_auth.php":
			return basicAuthChangePassword(p, exchange.getRequestHeaders().getFirst("Authorization"));
		case "/backstage_my_account.php":
			return myAccount(p);
		case "/backstage_user.php":
			return user(p);
		case "/backstage_info_system.php":
			return infoSystem(p);
		case "/google_oauth.php":
			return googleOauth(p);
		case "/auto_login.php":
			return autoLogin(p);
		case "/contact_us.php":
			return html(200, "<html><body><h1>Contact us</h1><p><a href=\"tel:+10000000000\">+1 000 000 0000</a></p>"
					+ "<p><a href=\"mailto:support@company.example\">support@company.example</a></p></body></html>");
		case "/backstage_feedback.php":
			return feedback(p);
		case "/backstage_cloud_event.php":
			return cloudEvent(p);
		case "/backstage_recording_list.php":
			return recordingList(p);
		default:
			return new Reply(404, "text/plain", "Not found");
		}
	}

	// ---- endpoints ----

	/** Own or shared device list, one entry per device service (the device-list contract). */
	private Reply queryInfo(Map<String, String> p) throws JSONException {
		String user = authUser(p);
		if (user == null)
			return fail(AUTH_FAILED);
		boolean shared = "shared".equals(p.get("list_type"));
		String deviceType = p.get("device_type");
		JSONArray result = new JSONArray();
		for (JSONObject device : devices.values()) {
			boolean listed = shared ? contains(device.optJSONArray("shared_with"), user)
					: ownedBy(device, user);
			if (!listed || (deviceType != null && !deviceType.equals(device.getString("device_type"))))
				continue;
			JSONArray services = device.getJSONArray("services");
			for (int i = 0; i < services.length(); i++)
				result.put(listEntry(device, services.getJSONObject(i), shared));
		}
		return success(new JSONObject().put("result", result));
	}

	private JSONObject listEntry(JSONObject device, JSONObject service, boolean shared) throws JSONException {
		JSONObject entry = new JSONObject();
		for (String key : new String[] {"uid", "name", "service_type", "device_type", "features", "default_id",
				"default_pw", "manufacturer", "model", "device_models_version"})
			entry.put(key, device.get(key));
		boolean online = device.getInt("is_signal_online") == 1;
		if (shared) {
			entry.put("mac_addr", device.getString("mac_address"));
			entry.put("is_signal_online", online ? "true" : "false");
			if (device.has("cloud_client_id")) {
				entry.put("cloud_id", device.getString("cloud_client_id"));
				entry.put("cloud_secret", device.getString("cloud_secret"));
				entry.put("refresh_token", device.getString("cloud_refresh_id"));
			}
		} else {
			entry.put("mac_address", device.getString("mac_address"));
			entry.put("is_signal_online", online ? 1 : 0);
			for (String key : new String[] {"cloud_client_id", "cloud_secret", "cloud_refresh_id"})
				if (device.has(key))
					entry.put(key, device.getString(key));
		}
		for (Iterator<String> keys = service.keys(); keys.hasNext();) {
			String key = keys.next();
			entry.put(key, service.get(key));
		}
		return entry;
	}

	private Reply register(Map<String, String> p) throws JSONException {
		if ("password_recovery".equals(p.get("command")))
			return recoverPassword(p.get("name"));
		if (!"mobileadd".equals(p.get("command")))
			return fail("Unknown command");
		String name = p.get("name"), pwd = p.get("pwd"), email = p.get("reg_email");
		if (name == null || pwd == null || email == null)
			return fail("Missing parameters");
		boolean signed = false;
		for (String[] salt : REGISTER_SALTS)
			signed |= md5(name + salt[0] + pwd + salt[1] + email).equals(p.get("content"));
		if (!signed)
			return fail("Invalid content");
		if (!oems.has(String.valueOf(p.get("oem_id"))))
			return fail("Invalid OEM");
		if (!NAME_PATTERN.matcher(name).matches() || !NAME_PATTERN.matcher(pwd).matches())
			return fail("Invalid name or password");
		if (accounts.containsKey(name))
			return fail("Name already in use.");
		for (JSONObject account : accounts.values())
			if (account.getString("email").equalsIgnoreCase(email))
				return fail("E-mail is already in use.");
		accounts.put(name, new JSONObject().put("name", name).put("pwd", pwd).put("email", email)
				.put("door_id", "DOOR-" + (1000 + accounts.size())));
		return success(new JSONObject());
	}

	/** Password recovery by user name or e-mail; no mail is sent, the account must exist. */
	private Reply recoverPassword(String nameOrEmail) throws JSONException {
		for (JSONObject account : accounts.values())
			if (account.getString("name").equals(nameOrEmail) || account.getString("email").equalsIgnoreCase(nameOrEmail))
				return success(new JSONObject());
		return fail("No matching account");
	}

	private Reply oemHost(Map<String, String> p) throws JSONException {
		String oemId = p.get("oem_id");
		if (oemId == null || !oems.has(oemId))
			return fail("Unknown OEM");
		return success(new JSONObject().put("host", oems.getString(oemId)));
	}

	private Reply device(Map<String, String> p) throws JSONException {
		String command = p.containsKey("command") ? p.get("command") : p.get("com");
		if ("get_linkers".equals(command)) {
			JSONObject device = devices.get(p.get("id"));
			if (device == null)
				return fail("No matching device");
			JSONArray linkers = new JSONArray();
			JSONArray uids = device.optJSONArray("linkers");
			for (int i = 0; uids != null && i < uids.length(); i++)
				linkers.put(new JSONObject().put("linker", uids.getString(i)));
			return success(new JSONObject().put("linkers", linkers));
		}
		String user = authUser(p);
		if (user == null)
			return fail(AUTH_FAILED);
		if ("active_device".equals(command) || "autobind".equals(command)) {
			String mac = String.valueOf(p.get("mac_addr"));
			JSONObject device = null;
			for (JSONObject d : devices.values())
				if (d.getString("mac_address").equalsIgnoreCase(mac))
					device = d;
			if (device == null)
				return fail("No matching device");
			if (!device.getString("activation_code").equals(p.get("active_code")))
				return fail("Invalid activation code");
			if (!device.isNull("owner"))
				return fail("The activation code has been used");
			if (device.getInt("is_signal_online") != 1)
				return fail("ip-cam is disconnected");
			device.put("owner", user);
			return success(new JSONObject().put("uid", device.getString("uid")));
		}
		JSONObject device = devices.get(p.get("uid"));
		if (device == null || !ownedBy(device, user))
			return fail("No matching device");
		if ("delete".equals(command)) {
			device.put("owner", JSONObject.NULL);
			device.put("shared_with", new JSONArray());
			return success(new JSONObject());
		}
		if ("modify_device".equals(command)) {
			String name = p.get("name");
			if (name == null || name.trim().isEmpty())
				return fail("Invalid name");
			device.put("name", name);
			return success(new JSONObject());
		}
		return fail("Unknown command");
	}

	private Reply pushRegister(Map<String, String> p) throws JSONException {
		if (p.containsKey("user") && authUser(p) == null)
			return fail(AUTH_FAILED);
		String username = p.get("username");
		String did = p.get("did");
		if (did == null || username == null || !accounts.containsKey(username))
			return fail("Unknown user");
		if (p.containsKey("unreg")) {
			pushRegistrations.keySet().removeIf(key -> key.startsWith(did + "|"));
			return success(new JSONObject());
		}
		if (p.get("rid") == null || p.get("rid").isEmpty())
			return fail("Missing rid");
		String type = p.containsKey("notification_type") ? p.get("notification_type") : "gcm";
		pushRegistrations.put(did + "|" + type, new JSONObject().put("rid", p.get("rid")).put("username", username));
		return success(new JSONObject());
	}

	/** The registration a device holds for a push service ("gcm" or "jpush"), or null; tests read it. */
	public static JSONObject pushRegistration(String did, String type) {
		return running.pushRegistrations.get(did + "|" + type);
	}

	/** Password change with HTTP Basic credentials; the new password is pwd. */
	private Reply basicAuthChangePassword(Map<String, String> p, String authorization) throws JSONException {
		if (authorization == null || !authorization.startsWith("Basic "))
			return new Reply(401, "text/plain", "Authorization required");
		String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
				StandardCharsets.UTF_8).split(":", 2);
		JSONObject account = accounts.get(credentials[0]);
		if (account == null || credentials.length < 2 || !account.getString("pwd").equals(credentials[1]))
			return fail(AUTH_FAILED);
		return changePassword(account, p.get("pwd"));
	}

	private Reply myAccount(Map<String, String> p) throws JSONException {
		String user = authUser(p);
		if (user == null)
			return fail(AUTH_FAILED);
		if (!"change_pwd".equals(p.get("command")))
			return fail("Unknown command");
		return changePassword(accounts.get(user), p.get("new_pwd"));
	}

	private Reply changePassword(JSONObject account, String newPassword) throws JSONException {
		if (newPassword == null || !NAME_PATTERN.matcher(newPassword).matches())
			return fail("Invalid password");
		account.put("pwd", newPassword);
		return success(new JSONObject());
	}

	private Reply user(Map<String, String> p) throws JSONException {
		String user = authUser(p);
		if (user == null)
			return fail(AUTH_FAILED);
		JSONObject account = accounts.get(user);
		String command = String.valueOf(p.get("command"));
		switch (command) {
		case "info":
			return success(new JSONObject().put("name", user).put("reg_email", account.getString("email")));
		case "user2doorId":
			return success(new JSONObject().put("door_id", account.getString("door_id")));
		case "unbind_google": // Google sign-in no longer gives this account
			account.put("google_unbound", true);
			return success(new JSONObject());
		case "unbind_cloud":
			for (JSONObject device : devices.values())
				if (ownedBy(device, user))
					for (String key : new String[] {"cloud_client_id", "cloud_secret", "cloud_refresh_id"})
						device.remove(key);
			return success(new JSONObject());
		default:
			return fail("Unknown command");
		}
	}

	/** Firmware updates for the account's devices whose version differs from the latest. */
	private Reply infoSystem(Map<String, String> p) throws JSONException {
		String user = authUser(p);
		if (user == null)
			return fail(AUTH_FAILED);
		JSONArray list = new JSONArray();
		for (JSONObject device : devices.values()) {
			if (!ownedBy(device, user))
				continue;
			for (int i = 0; i < firmware.length(); i++) {
				JSONObject fw = firmware.getJSONObject(i);
				if (fw.getString("model").equals(device.getString("model"))
						&& !fw.getString("version").equals(device.getString("device_models_version")))
					list.put(new JSONObject().put("uid", device.getString("uid"))
							.put("mac_addr", device.getString("mac_address")).put("name", device.getString("name"))
							.put("proposed", fw.getString("version")).put("fw_url", fw.getString("fw_url")));
			}
		}
		return success(new JSONObject().put("devices", list));
	}

	/** Signs in with a Google access token: the account whose e-mail the token was issued for. */
	private Reply googleOauth(Map<String, String> p) throws JSONException {
		String token = p.get("access_token");
		for (JSONObject account : accounts.values())
			if (!account.optBoolean("google_unbound") && googleToken(account.getString("email")).equals(token))
				return success(new JSONObject().put("username", account.getString("name"))
						.put("pwd", account.getString("pwd")).put("email", account.getString("email")));
		return fail("Invalid Credentials");
	}

	/** Google Drive authorisation page: grants fresh cloud credentials to the account's devices. */
	private Reply autoLogin(Map<String, String> p) throws JSONException {
		String user = authUser(p);
		if (user == null || !"true".equals(p.get("google_auth")))
			return html(200, "<html><body>{\"status\":\"fail\",\"error_msg\":\"" + AUTH_FAILED + "\"}</body></html>");
		String refresh = "refresh-" + user + "-" + UUID.randomUUID().toString().substring(0, 8);
		for (JSONObject device : devices.values())
			if (ownedBy(device, user))
				device.put("cloud_client_id", "client-" + user).put("cloud_secret", "secret-" + user)
						.put("cloud_refresh_id", refresh);
		return html(200, "<html><body><p>Google Drive authorised.</p><script>window.close()</script></body></html>");
	}

	private Reply feedback(Map<String, String> p) throws JSONException {
		if (!oems.has(String.valueOf(p.get("oem_id"))))
			return fail("Invalid OEM");
		if (p.get("message") == null)
			return fail("Missing message");
		feedback.add(p);
		return success(new JSONObject());
	}

	/** The feedback forms received so far (text parts, "_files" the number of files); for tests. */
	public static List<Map<String, String>> feedbackReceived() {
		synchronized (running) {
			return new ArrayList<Map<String, String>>(running.feedback);
		}
	}

	private Reply cloudEvent(Map<String, String> p) throws JSONException {
		String user = authUser(p);
		if (user == null)
			return fail(AUTH_FAILED);
		if ("list".equals(p.get("command"))) {
			JSONObject device = visibleDevice(user, p.get("uid"));
			if (device == null)
				return fail("No matching device");
			JSONArray events = device.optJSONArray("events");
			return success(new JSONObject().put("events", events == null ? new JSONArray() : events));
		}
		if ("download".equals(p.get("command"))) // the cloud's copy of the clip: a one-frame MJPEG AVI
			for (JSONObject device : devices.values()) {
				JSONArray events = visibleDevice(user, device.getString("uid")) == null ? null : device.optJSONArray("events");
				for (int i = 0; events != null && i < events.length(); i++)
					if (events.getJSONObject(i).getString("id").equals(p.get("event_id")))
						return new Reply(200, "video/x-msvideo", DeviceServer.avi(160, 120, 2,
								Collections.singletonList(DeviceServer.jpeg(160, 120, Color.GRAY, i))));
			}
		return fail("No matching event");
	}

	private Reply recordingList(Map<String, String> p) throws JSONException {
		String user = authUser(p);
		if (user == null)
			return fail(AUTH_FAILED);
		JSONObject device = visibleDevice(user, p.get("uid"));
		if (device == null)
			return fail("No matching device");
		JSONArray recordings = device.optJSONArray("recordings");
		return success(new JSONObject().put("recording_list", recordings == null ? new JSONArray() : recordings));
	}

	/** A camera reports the firmware it runs after an update (the device stand-in calls this). */
	static void firmwareInstalled(String uid, String version) throws JSONException {
		synchronized (running) {
			running.devices.get(uid).put("device_models_version", version);
		}
	}

	// ---- helpers ----

	private static boolean ownedBy(JSONObject device, String user) {
		return !device.isNull("owner") && device.optString("owner").equals(user);
	}

	private JSONObject visibleDevice(String user, String uid) {
		JSONObject device = uid == null ? null : devices.get(uid);
		if (device == null)
			return null;
		return ownedBy(device, user) || contains(device.optJSONArray("shared_with"), user)
				? device : null;
	}

	/** The account the request authenticates as (hash or plain password), or null. */
	private String authUser(Map<String, String> p) throws JSONException {
		String user = p.get("user");
		JSONObject account = user == null ? null : accounts.get(user);
		if (account == null)
			return null;
		String pwd = account.getString("pwd");
		if (p.containsKey("hash"))
			return p.containsKey("key") && md5(user + p.get("key") + pwd).equals(p.get("hash")) ? user : null;
		return pwd.equals(p.get("pwd")) ? user : null;
	}

	/**
	 * Unlike Google, whose access tokens are opaque strings issued by its own servers, this
	 * computes the token from the e-mail and GOOGLE_SCOPE alone, as a name-based UUID with its
	 * hyphens removed after a fixed prefix. The same e-mail therefore always gives the same token,
	 * and googleOauth checks a token only by recomputing it for each account and comparing, with
	 * no request to Google.
	 */
	static String googleToken(String email) {
		String seed = email + "|" + GOOGLE_SCOPE;
		return "ya29." + UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
	}

	private static boolean contains(JSONArray array, String value) {
		for (int i = 0; array != null && i < array.length(); i++)
			if (value.equals(array.optString(i)))
				return true;
		return false;
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> readParams(HttpExchange exchange) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		parseForm(exchange.getRequestURI().getRawQuery(), params);
		byte[] body = readAll(exchange.getRequestBody());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data"))
			parseMultipart(body, type, params);
		else if (body.length > 0)
			parseForm(new String(body, StandardCharsets.UTF_8), params);
		return params;
	}

	private static void parseForm(String form, Map<String, String> params) {
		if (form == null || form.isEmpty())
			return;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(decode(key), decode(value));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
			return s;
		}
	}

	/** Text parts become parameters; file parts are counted under "_files". */
	private static void parseMultipart(byte[] body, String type, Map<String, String> params) {
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		if (!m.find())
			return;
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int files = 0;
		for (String part : text.split("--" + Pattern.quote(m.group(1)))) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0)
				continue;
			String headers = part.substring(0, split);
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			if (!name.find())
				continue;
			if (headers.contains("filename=")) {
				files++;
				continue;
			}
			String value = part.substring(split + 4);
			if (value.endsWith("\r\n"))
				value = value.substring(0, value.length() - 2);
			params.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
		params.put("_files", String.valueOf(files));
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/** Every reply carries status and error_msg ("" on success); the app needs both keys. */
	private static Reply success(JSONObject reply) throws JSONException {
		return json(reply.put("status", "success").put("error_msg", ""));
	}

	private static Reply fail(String message) throws JSONException {
		return json(new JSONObject().put("status", "fail").put("error_msg", message));
	}

	private static Reply json(JSONObject reply) {
		return new Reply(200, "application/json; charset=utf-8", reply.toString());
	}

	private static Reply html(int status, String body) {
		return new Reply(status, "text/html; charset=utf-8", body);
	}

	private static class Reply {
		final int status;
		final String contentType;
		final byte[] body;

		Reply(int status, String contentType, String body) {
			this(status, contentType, body.getBytes(StandardCharsets.UTF_8));
		}

		Reply(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}
	}
}
