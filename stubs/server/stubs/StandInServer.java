/*
 * Stand-in for the three servers the library posts to, which can't be had here: the backend
 * (users and collections), the push-tracking server (an ad service: it only keeps what it gets)
 * and the push server. It keeps everything in memory and listens on 127.0.0.1:443 with the key
 * store in stubs/; stubs/hosts points the servers' host names at this machine. TLS goes through
 * Conscrypt, as the JDK's own TLS can't start once Robolectric has put Conscrypt first.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {

	public final Map<String, List<JSONObject>> collections = new LinkedHashMap<>();
	/** registration id by puid, as updateRegistration keeps it */
	public final Map<String, String> registrations = new LinkedHashMap<>();
	/** {ck, sub_ck} by puid */
	public final Map<String, JSONObject> conversions = new LinkedHashMap<>();
	/** every push-tracking request, in order */
	public final List<JSONObject> trackingRequests = new ArrayList<>();
	/** push-server registrations by puid + "/" + tag */
	public final Map<String, JSONObject> pushRegistrations = new LinkedHashMap<>();

	private final HttpsServer server;
	private long lastTime;

	private StandInServer() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/server.p12")) {
			keys.load(in, "liveops".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "liveops".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider());
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
	}

	public static StandInServer start() throws Exception {
		StandInServer s = new StandInServer();
		s.server.start();
		return s;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws java.io.IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		for (int b; (b = in.read()) != -1; ) body.write(b);
		String answer;
		int status = 200;
		try {
			JSONObject req = new JSONObject(body.toString("UTF-8"));
			synchronized (this) {
				answer = answer(exchange.getRequestURI().getPath(), req).toString();
			}
		} catch (JSONException e) {
			// a body that is not JSON is a bad request
			status = 400;
			answer = code(5).toString();
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private JSONObject answer(String path, JSONObject req) {
		try {
			if (path.equals("/v1/Message/PushTrackingComplete")) {
				trackingRequests.add(req);
				return new JSONObject().put("Result", true);
			}
			if (req.optString("appKey").isEmpty()) return code(4);
			switch (path) {
			case "/v1/push/upsertRegistration":
				pushRegistrations.put(req.getString("puid") + "/" + req.optString("tag"), req);
				return code(0);
			case "/v1/users/login":
			case "/v1/users/loginWithPuid":
				return login(req);
			case "/v1/users/updateConversion":
				conversions.put(req.getString("puid"), new JSONObject().put("ck", req.get("ck")).put("sub_ck", req.get("sub_ck")));
				return code(0);
			case "/v1/users/save":
			case "/v1/users/enablePushService":
			case "/v1/users/updateRegistration":
				return userUpdate(path, req);
			case "/v1/collections/create":
				String id = req.optString("id");
				if (id.isEmpty()) return code(3);
				if (collections.containsKey(id)) return code(2);
				collections.put(id, new ArrayList<JSONObject>());
				return code(0);
			case "/v1/collections/remove":
				return code(collections.remove(req.optString("id")) == null ? 1 : 0);
			case "/v1/collections/createRow":
				return code(0).put("createdRow", createRow(req.getString("id"), req.optJSONObject("attrs")));
			case "/v1/collections/count":
				return code(0).put("count", select(req).size());
			case "/v1/collections/getRow":
				return code(0).put("rows", new JSONArray(select(req)));
			case "/v1/collections/batch":
				return batch(req.getJSONArray("requests"));
			case "/v1/collections/save":
				JSONObject row = find(req.optString("id"), "objectId", req.opt("objectId"));
				if (row == null) return code(1);
				merge(row, req.optJSONObject("attrs"));
				return code(0);
			default:
				return code(1);
			}
		} catch (JSONException e) {
			return code(5);
		}
	}

	private JSONObject login(JSONObject req) throws JSONException {
		String puid = req.getString("puid");
		JSONObject user = req.has("userId") ? find("_User", "userId", req.get("userId")) : null;
		if (user == null) user = find("_User", "puid", puid);
		if (user == null) user = createRow("_User", new JSONObject().put("deviceType", req.optString("deviceType")));
		if (req.has("userId")) user.put("userId", req.get("userId"));
		user.put("puid", puid).put("sessionId", UUID.randomUUID().toString());
		return code(0).put("user", user);
	}

	private JSONObject userUpdate(String path, JSONObject req) throws JSONException {
		String puid = req.getString("puid");
		JSONObject user = find("_User", "puid", puid);
		String sessionId = req.optString("sessionId");
		if (!sessionId.isEmpty() && (user == null || !sessionId.equals(user.optString("sessionId")))) return code(6);
		if (path.endsWith("updateRegistration")) {
			registrations.put(puid, req.getString("registrationId"));
			return code(0);
		}
		if (user == null) return code(1);
		if (path.endsWith("save")) merge(user, req.getJSONObject("attrs"));
		else merge(user, new JSONObject().put("enable", req.get("enable")));
		return code(0);
	}

	private JSONObject createRow(String id, JSONObject attrs) throws JSONException {
		List<JSONObject> rows = collections.get(id);
		if (rows == null) collections.put(id, rows = new ArrayList<JSONObject>());
		JSONObject row = new JSONObject();
		long now = time();
		row.put("objectId", UUID.randomUUID().toString()).put("createdAt", now).put("updatedAt", now);
		merge(row, attrs);
		rows.add(row);
		return row;
	}

	private void merge(JSONObject row, JSONObject attrs) throws JSONException {
		if (attrs != null) {
			for (Iterator<String> keys = attrs.keys(); keys.hasNext(); ) {
				String key = keys.next();
				if (!key.equals("objectId") && !key.equals("createdAt")) row.put(key, attrs.get(key));
			}
		}
		row.put("updatedAt", time());
	}

	/** A strictly increasing clock, so that rows made in the same millisecond still sort. */
	private long time() {
		return lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
	}

	private JSONObject batch(JSONArray requests) throws JSONException {
		int code = 0;
		for (int i = 0; i < requests.length(); i++) {
			JSONObject r = requests.getJSONObject(i);
			JSONObject row = find(r.optString("id"), "objectId", r.opt("objectId"));
			if (!"DELETE".equals(r.optString("method")) || row == null) code = 1;
			else collections.get(r.optString("id")).remove(row);
		}
		return code(code);
	}

	private JSONObject find(String id, String column, Object value) throws JSONException {
		for (JSONObject row : rows(id)) if (row.has(column) && compare(row.get(column), value) == 0) return row;
		return null;
	}

	private List<JSONObject> rows(String id) {
		List<JSONObject> rows = collections.get(id);
		return rows == null ? new ArrayList<JSONObject>() : rows;
	}

	private List<JSONObject> select(JSONObject req) throws JSONException {
		List<JSONObject> found = new ArrayList<>();
		JSONObject where = req.optJSONObject("where");
		for (JSONObject row : rows(req.optString("id"))) if (matches(row, where)) found.add(row);
		final String order = req.optString("order");
		if (!order.isEmpty()) {
			final String column = order.startsWith("-") ? order.substring(1) : order;
			final int sign = order.startsWith("-") ? -1 : 1;
			found.sort((a, b) -> sign * compare(a.opt(column), b.opt(column)));
		}
		int skip = Math.min(req.optInt("skip", 0), found.size());
		int limit = req.optInt("limit", 0);
		int end = limit > 0 ? Math.min(found.size(), skip + limit) : found.size();
		return new ArrayList<>(found.subList(skip, end));
	}

	private boolean matches(JSONObject row, JSONObject where) throws JSONException {
		if (where == null) return true;
		for (Iterator<String> keys = where.keys(); keys.hasNext(); ) {
			String column = keys.next();
			Object value = row.opt(column);
			Object cond = where.get(column);
			if (!(cond instanceof JSONObject)) {
				if (value == null || compare(value, cond) != 0) return false;
				continue;
			}
			JSONObject ops = (JSONObject) cond;
			for (Iterator<String> names = ops.keys(); names.hasNext(); ) {
				String op = names.next();
				Object ref = ops.get(op);
				boolean ok;
				if (op.equals("$exists")) ok = (value != null) == ops.getBoolean(op);
				else if (op.equals("$ne")) ok = value == null || compare(value, ref) != 0;
				else if (value == null) ok = false;
				else if (op.equals("$regex")) ok = Pattern.compile(ops.getString(op)).matcher(value.toString()).find();
				else if (op.equals("$gt")) ok = compare(value, ref) > 0;
				else if (op.equals("$gte")) ok = compare(value, ref) >= 0;
				else if (op.equals("$lt")) ok = compare(value, ref) < 0;
				else if (op.equals("$lte")) ok = compare(value, ref) <= 0;
				else ok = false;
				if (!ok) return false;
			}
		}
		return true;
	}

	/** Numbers by value, anything else by its text; a missing value comes first. */
	private static int compare(Object a, Object b) {
		if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
		if (a instanceof Number && b instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		return a.toString().compareTo(b.toString());
	}

	private static JSONObject code(int code) {
		try {
			return new JSONObject().put("code", code);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
