// Stand-in for the remote FN3 API server (not the real one): serves and updates data.json for the app on 127.0.0.1.
package fn3server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class Fn3Server implements HttpHandler {

	private static final String DEVICES = "/core/media/i/devices/";
	private static final String POST_ONLY = " equipment/options equipment/manual-alignment equipment/endguns user/password user/push ";
	private static final String ANY_METHOD = " user/profile equipment/drip-schedule equipment/feedback ";
	private static final String[] LIST_KEYS = {"id", "type", "driver", "name", "subtitle", "geographical", "icon"};
	private static final String[][] ACCESSORIES = {{"Chemigation", "chemicalCheckbox"}, {"Accessory 1", "acc1Checkbox"}, {"Accessory 2", "acc2Checkbox"}};
	private static final Comparator<String[]> BY_KEY = new Comparator<String[]>() {
		public int compare(String[] a, String[] b) {
			return a[0].compareTo(b[0]);
		}
	};

	private final File dataFile;
	private final byte[] png;
	private final HttpServer server;
	private final Map<String, String> functions = new HashMap<String, String>();
	private long lastFunction = 500;
	private JSONObject data;

	static class Fail extends Exception {
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** Port 0 takes a free port. */
	public static Fn3Server start(File dataFile, int port) {
		try {
			return new Fn3Server(dataFile, port);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private Fn3Server(File dataFile, int port) throws Exception {
		this.dataFile = dataFile;
		BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 256; i++) {
			img.setRGB(i % 16, i / 16, 0x2E7D32);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		png = out.toByteArray();
		reset();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void reset() {
		try {
			data = new JSONObject(read(dataFile));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		functions.clear();
	}

	public synchronized JSONObject data() {
		return data;
	}

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getRawPath();
		int code = 200;
		String type = "application/json";
		byte[] body;
		try {
			if (!path.startsWith("/api/")) {
				if (!isNamed(path)) {
					throw new Fail(404, "Not found");
				}
				type = "image/png";
				body = png;
			} else {
				ByteArrayOutputStream in = new ByteArrayOutputStream();
				InputStream is = ex.getRequestBody();
				byte[] buf = new byte[4096];
				for (int n; (n = is.read(buf)) > 0; ) {
					in.write(buf, 0, n);
				}
				Object result = api("POST".equals(ex.getRequestMethod()), path, ex.getRequestURI().getRawQuery(), in.toString("UTF-8"));
				body = envelope(true, result, null);
			}
		} catch (Exception e) {
			code = e instanceof Fail ? ((Fail) e).code : 500;
			body = envelope(false, null, String.valueOf(e.getMessage()));
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	private static byte[] envelope(boolean success, Object result, String error) {
		try {
			JSONObject o = new JSONObject().put("success", success).put("data", result == null ? JSONObject.NULL : result);
			o.put("errors", error == null ? new JSONArray() : new JSONArray().put(error));
			return o.toString().getBytes("UTF-8");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private synchronized Object api(boolean post, String path, String query, String body) throws Exception {
		String service = path.substring(5);
		if (!ANY_METHOD.contains(" " + service + " ") && POST_ONLY.contains(" " + service + " ") != post) {
			throw new Fail(405, "Method not allowed");
		}
		List<String[]> raw = pairs(query);
		List<String[]> q = new ArrayList<String[]>();
		String user;
		if (post && service.equals("equipment/drip-schedule")) {
			q = pairs(body);
			user = dec(get(raw, "username"));
			boolean ok = false;
			for (long t = -1; t <= 1 && !ok; t++) {
				List<String[]> set = new ArrayList<String[]>();
				for (String[] p : q) {
					set.add(new String[] {enc(p[0]), enc(p[1])});
				}
				set.add(new String[] {"timestamp", String.valueOf(Long.parseLong(get(raw, "timestamp")) + t)});
				set.add(new String[] {"username", enc(enc(user))});
				ok = signed(user, toSign(path, set), dec(get(raw, "signature")));
			}
			if (!ok) {
				throw new Fail(401, "Invalid username or password");
			}
		} else {
			List<String[]> set = new ArrayList<String[]>();
			for (String[] p : raw) {
				if (!p[0].equals("signature")) {
					set.add(p);
					q.add(new String[] {dec(p[0]), dec(p[1])});
				}
			}
			user = dec(get(raw, "username"));
			if (!signed(user, toSign(path, set), get(raw, "signature"))) {
				throw new Fail(401, "Invalid username or password");
			}
		}
		JSONObject u = data.getJSONObject("users").getJSONObject(user);
		String id = get(q, "id");
		if (service.equals("api/status")) {
			return data.get("status");
		} else if (service.equals("equipment-group")) {
			return data.get("groups");
		} else if (service.equals("alert")) {
			return data.get("alerts");
		} else if (service.equals("equipment/configurations")) {
			return data.get("configurations");
		} else if (service.equals("equipment")) {
			JSONArray out = new JSONArray();
			JSONArray all = data.getJSONArray("equipment");
			for (int i = 0; i < all.length(); i++) {
				out.put(new JSONObject(all.getJSONObject(i), LIST_KEYS));
			}
			return out;
		} else if (service.equals("equipment/get")) {
			JSONArray out = new JSONArray();
			for (String[] p : q) {
				JSONObject e = p[0].equals("id") || p[0].equals("id[]") ? find(data.getJSONArray("equipment"), "id", p[1]) : null;
				if (e != null) {
					if ("Pivot".equals(e.getString("type"))) {
						e = new JSONObject(e.toString()).put("plans", data.getJSONObject("configurations").getJSONObject("drivers").getJSONObject(e.getString("driver")).get("plans"));
					}
					out.put(e);
				}
			}
			return out;
		} else if (service.equals("user/profile")) {
			JSONObject profile = u.getJSONObject("profile");
			JSONObject alerts = profile.getJSONObject("alerts");
			for (int i = 0; post && i < q.size(); i++) {
				String k = q.get(i)[0];
				String alert = k.startsWith("alert") && k.length() > 5 ? Character.toLowerCase(k.charAt(5)) + k.substring(6) : "";
				if (k.equals("email")) {
					profile.put("email", q.get(i)[1]);
				} else if (alerts.has(alert)) {
					alerts.getJSONObject(alert).put("value", "1".equals(q.get(i)[1]));
				}
			}
			return post ? new JSONObject() : profile;
		} else if (service.equals("user/password")) {
			if (get(q, "password") == null || get(q, "password").length() == 0) {
				throw new Fail(400, "A new password is required");
			}
			u.put("password", get(q, "password"));
			return new JSONObject();
		} else if (service.equals("user/push")) {
			JSONObject push = new JSONObject();
			for (String[] p : q) {
				if (!p[0].equals("username") && !p[0].equals("timestamp")) {
					push.put(p[0], p[1]);
				}
			}
			u.put("push", push.optString("token").length() > 0 ? push : JSONObject.NULL);
			return new JSONObject();
		}
		JSONObject e = find(data.getJSONArray("equipment"), "id", id);
		if (!service.startsWith("equipment/")) {
			throw new Fail(404, "Unknown service " + service);
		} else if (e == null) {
			throw new Fail(404, "Unknown equipment " + id);
		}
		if (service.equals("equipment/history")) {
			JSONArray all = data.getJSONObject("history").has(id) ? data.getJSONObject("history").getJSONArray(id) : new JSONArray();
			int from = get(q, "startId") == null ? 0 : all.length();
			for (int i = 0; i < all.length(); i++) {
				if (all.getJSONObject(i).getString("id").equals(get(q, "startId"))) {
					from = i + 1;
				}
			}
			int to = Math.min(all.length(), from + (get(q, "numRecords") == null ? all.length() : Integer.parseInt(get(q, "numRecords"))));
			JSONArray records = new JSONArray();
			for (int i = from; i < to; i++) {
				records.put(all.get(i));
			}
			return new JSONObject().put("records", records).put("total", all.length() - to);
		} else if (service.equals("equipment/drip-schedule")) {
			JSONObject s = data.getJSONObject("schedules").optJSONObject(id);
			if (s == null) {
				throw new Fail(404, "No schedule for " + id);
			}
			if (!post) {
				return s;
			}
			JSONArray days = new JSONArray();
			for (int i = 0; i < 7; i++) {
				String d = "schedule[" + i + "][";
				long plan = get(q, d + "planId]").length() == 0 ? 0 : Long.parseLong(get(q, d + "planId]"));
				JSONObject named = find(s.getJSONArray("plans"), "id", String.valueOf(plan));
				days.put(new JSONObject().put("disabled", "1".equals(get(q, d + "disabled]"))).put("planId", plan)
						.put("planName", named == null ? JSONObject.NULL : named.get("name")).put("startTime", get(q, d + "startTime]"))
						.put("adjustment", Integer.parseInt(get(q, d + "adjustment]"))));
			}
			s.put("schedule", days);
			return new JSONObject();
		} else if (service.equals("equipment/feedback")) {
			if (!id.equals(functions.get(get(q, "function_id")))) {
				throw new Fail(404, "Unknown function_id " + get(q, "function_id"));
			}
			return new JSONObject().put("complete", true);
		} else if (service.equals("equipment/manual-alignment")) {
			e.put("accepted", get(q, "accepted"));
			return new JSONObject();
		} else if (service.equals("equipment/options")) {
			if (get(q, "planState") != null) {
				String state = get(q, "planState");
				e.getJSONObject("plan").put("planState", state).put("planStarted", !state.equals("0"));
				e.getJSONObject("icon").getJSONObject("data").put("color", state.equals("1") ? "blue" : "gray")
						.put("state", state.equals("1") ? "running" : state.equals("0") ? "stopped" : "paused");
			} else if (get(q, "enabled") != null) {
				e.put("enabled", "1".equals(get(q, "enabled")));
			} else {
				motion(e, q);
			}
		} else if (service.equals("equipment/endguns")) {
			endGuns(e, q);
		} else if (service.equals("equipment/drip-flush") || service.equals("equipment/drip-tpp")) {
			e.put("subtitle", service.endsWith("flush") ? "Filter Flush" : "Temperature Protection");
		} else if (!service.equals("equipment/poll")) {
			throw new Fail(404, "Unknown service " + service);
		}
		String function = String.valueOf(++lastFunction);
		functions.put(function, id);
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		e.put("updated", f.format(new Date()));
		return new JSONObject().put("function_id", lastFunction);
	}

	private static void motion(JSONObject e, List<String[]> q) throws Exception {
		JSONObject icon = e.getJSONObject("icon");
		String v = get(q, "planSelect");
		if (v != null) {
			e.put("planId", v.length() == 0 ? JSONObject.NULL : (Object) Long.valueOf(v));
		}
		if (get(q, "planStepSelect") != null) {
			e.put("planStep", get(q, "planStepSelect"));
		}
		if ((v = get(q, "applicationRate")) != null && v.length() > 0) {
			e.put("rate", Double.parseDouble(v));
		}
		if ((v = get(q, "directionOption")) != null && v.length() > 0) {
			e.put("directionOption", v);
			v = v.toLowerCase(Locale.US);
			icon.put("direction", v.equals("forward") || v.equals("reverse") ? v : "stopped");
		}
		if ((v = get(q, "serviceStop")) != null && v.length() > 0) {
			icon.getJSONObject("servicePosition").put("value", Double.parseDouble(v));
		}
		if (get(q, "waterCheckbox") != null) {
			e.put("water", "1".equals(get(q, "waterCheckbox")));
		}
		if (get(q, "serviceStopRepeatCheckbox") != null) {
			e.put("serviceStopRepeat", "1".equals(get(q, "serviceStopRepeatCheckbox")));
		}
		for (String[] a : ACCESSORIES) {
			JSONObject acc = find(e.getJSONArray("accessories"), "name", a[0]);
			if (acc != null && get(q, a[1]) != null) {
				acc.put("value", "1".equals(get(q, a[1])));
			}
		}
		if (get(q, "accepted") != null) {
			e.put("accepted", get(q, "accepted"));
		}
		endGuns(e, q);
	}

	private static void endGuns(JSONObject e, List<String[]> q) throws Exception {
		for (String[] p : q) {
			Matcher m = Pattern.compile("endGun(\\d+)RunTable|(\\d+)_(\\d+)_(\\d+)").matcher(p[0]);
			if (!m.matches()) {
				continue;
			}
			JSONObject gun = find(e.getJSONArray("endGuns"), "number", m.group(1) != null ? m.group(1) : m.group(2));
			if (gun == null) {
				throw new Fail(400, "Unknown end gun " + p[0]);
			}
			if (m.group(1) != null) {
				gun.put("runTable", p[1]);
				continue;
			}
			JSONObject table = find(gun.getJSONArray("tables"), "tableNumber", m.group(3));
			if (table == null) {
				gun.getJSONArray("tables").put(table = new JSONObject().put("tableNumber", Integer.parseInt(m.group(3))).put("areas", new JSONArray()));
			}
			JSONObject area = find(table.getJSONArray("areas"), "areaNumber", m.group(4));
			if (area == null) {
				table.getJSONArray("areas").put(area = new JSONObject().put("areaNumber", Integer.parseInt(m.group(4))));
			}
			String[] pos = p[1].equals("null") ? new String[] {"null", "null"} : p[1].split("_", 2);
			area.put("startPosition", pos[0]).put("stopPosition", pos.length > 1 ? pos[1] : "null");
		}
	}

	private boolean signed(String user, String toSign, String signature) throws Exception {
		JSONObject u = user == null ? null : data.getJSONObject("users").optJSONObject(user);
		if (u == null || signature == null) {
			return false;
		}
		String key = hex(MessageDigest.getInstance("SHA-1").digest(u.getString("password").getBytes("UTF-8")));
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
		return hex(mac.doFinal(toSign.getBytes("UTF-8"))).equals(signature);
	}

	private static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02x", x & 0xff));
		}
		return s.toString();
	}

	private static String toSign(String path, List<String[]> set) throws Exception {
		Collections.sort(set, BY_KEY);
		StringBuilder s = new StringBuilder(path);
		for (String[] p : set) {
			s.append('&').append(dec(p[0])).append('=').append(dec(p[1]));
		}
		return s.toString();
	}

	private boolean isNamed(String path) {
		synchronized (this) {
			return contains(data, path) || path.startsWith(DEVICES) && contains(data, path.substring(DEVICES.length()));
		}
	}

	private static boolean contains(Object node, String s) {
		if (node instanceof JSONObject) {
			for (Iterator<String> i = ((JSONObject) node).keys(); i.hasNext(); ) {
				if (contains(((JSONObject) node).opt(i.next()), s)) {
					return true;
				}
			}
		} else if (node instanceof JSONArray) {
			for (int i = 0; i < ((JSONArray) node).length(); i++) {
				if (contains(((JSONArray) node).opt(i), s)) {
					return true;
				}
			}
		}
		return s.equals(node);
	}

	private static JSONObject find(JSONArray list, String key, String value) {
		for (int i = 0; i < list.length(); i++) {
			if (list.optJSONObject(i) != null && list.optJSONObject(i).optString(key).equals(value)) {
				return list.optJSONObject(i);
			}
		}
		return null;
	}

	private static List<String[]> pairs(String raw) {
		List<String[]> list = new ArrayList<String[]>();
		for (String p : raw == null || raw.length() == 0 ? new String[0] : raw.split("&")) {
			int i = p.indexOf('=');
			list.add(i < 0 ? new String[] {p, ""} : new String[] {p.substring(0, i), p.substring(i + 1)});
		}
		return list;
	}

	private static String get(List<String[]> pairs, String key) {
		for (String[] p : pairs) {
			if (p[0].equals(key)) {
				return p[1];
			}
		}
		return null;
	}

	private static String dec(String s) throws Exception {
		return s == null ? null : URLDecoder.decode(s, "UTF-8");
	}

	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}
}
