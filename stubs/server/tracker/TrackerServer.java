/*
 * Answers the app's /location/ scripts over HTTP on a loopback port chosen by start(), which makes
 * that port the whole JVM's HTTP proxy. handle parses the script name, the URL-decoded query and
 * the body. Under the object's lock, it records the request and dispatches it to answer. answer
 * requires a known user, and missing keys or rows the user may not see throw
 * IllegalArgumentException, which handle turns into an error JSON with status 200. Points are
 * visible to their owner and to linked users. A link reports the contact's last coordinate only
 * when the reverse link shares location. Writes change data in place, so tests read server.data
 * afterwards.
 */
package tracker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's server (http://tracker.example/location/*.php), which can't be had here.
 * It keeps its state in memory, loaded from a JSON data file such as data.json beside it: users,
 * links (one row for each side: its location and notification settings, in, out), points, point
 * comments, contact messages and the users' coordinates. start() points the JVM's http proxy at
 * it, so the app's URLs stay as they are. Every request is recorded in requests.
 */
public class TrackerServer {

	public final JSONObject data;
	public final List<String> requests = new ArrayList<String>();
	private HttpServer http;

	public TrackerServer(JSONObject data) {
		this.data = data;
	}

	public static TrackerServer load(String path) throws Exception {
		return new TrackerServer(new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)));
	}

	public void start() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/location/", this::handle);
		http.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(http.getAddress().getPort()));
	}

	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		http.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String script = path.substring(path.lastIndexOf('/') + 1);
		String rawQuery = exchange.getRequestURI().getRawQuery();
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

		String answer;
		synchronized (this) {
			requests.add(script + (rawQuery == null ? "" : "?" + rawQuery));
			try {
				answer = answer(script, query, body).toString();
			} catch (Exception e) {
				answer = "{\"responce\":\"error\",\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
			}
		}

		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private JSONObject answer(String script, Map<String, String> query, String body) throws Exception {
		JSONObject answer = new JSONObject().put("responce", "ok");
		String user = need(query, "user");
		JSONObject me = find("users", "id", user);
		if (me == null) throw new IllegalArgumentException("unknown user " + user);

		switch (script) {
		case "get_points.php":
			if (query.containsKey("id")) {
				JSONObject point = visiblePoint(user, query.get("id"));
				for (Iterator<String> keys = point.keys(); keys.hasNext();) {
					String key = keys.next();
					answer.put(key, point.get(key));
				}
			} else {
				JSONArray points = new JSONArray();
				for (JSONObject point : rows("points")) {
					if (visible(user, point)) points.put(point(point));
				}
				answer.put("points", points);
			}
			break;
		case "get_points_comment.php":
			String pointId = visiblePoint(user, need(query, "id")).getString("id");
			JSONArray comments = new JSONArray();
			for (JSONObject comment : rows("point_comments")) {
				if (comment.optString("point").equals(pointId)) {
					JSONObject author = find("users", "id", comment.optString("user"));
					comments.put(new JSONObject().put("id", comment.get("id")).put("point_id", pointId).put("user_id", comment.get("user"))
							.put("user_phone", author.get("phone")).put("user_name", author.get("name"))
							.put("date", comment.get("date")).put("comment", comment.get("comment")));
				}
			}
			answer.put("comments", comments);
			break;
		case "location_n.php":
			JSONArray ids = new JSONArray();
			JSONArray coordinates = new JSONObject(body).getJSONArray("c");
			for (int i = 0; i < coordinates.length(); i++) {
				JSONObject c = coordinates.getJSONObject(i);
				data.getJSONArray("coordinates").put(new JSONObject().put("user", user).put("lat", c.getDouble("lat")).put("lon", c.getDouble("lon"))
						.put("date", c.getString("date")).put("accuracy", c.getDouble("accuracy")));
				ids.put(new JSONObject().put("id", c.getString("id")));
			}
			answer.put("ids", ids);
			break;
		case "notification_log.php":
			visiblePoint(user, need(query, "id"));
			break;
		case "gcm.php":
			need(query, "id");
			need(query, "error");
			break;
		case "get_links.php":
			JSONArray links = new JSONArray();
			for (JSONObject link : rows("links")) {
				if (link.optString("user").equals(user)) links.put(link(link));
			}
			answer.put("links", links);
			break;
		case "get_link.php":
			String contact = need(query, "id");
			JSONArray one = new JSONArray();
			JSONObject row = linkRow(user, contact);
			if (row != null) one.put(link(row));
			answer.put("id", contact).put("links", one);
			break;
		case "get_contact_comment.php":
			JSONObject message = find("messages", "id", need(query, "id"));
			if (message == null || !(message.optString("from").equals(user) || message.optString("to").equals(user))) throw new IllegalArgumentException("no such message");
			answer.put("id", message.get("id")).put("user_from", message.get("from")).put("user_to", message.get("to"))
					.put("comment", message.get("comment")).put("date", message.get("date"))
					.put("user_name", find("users", "id", message.optString("from")).get("name"));
			break;
		case "send_contact_comment.php":
			String to = need(query, "id");
			if (linkRow(user, to) == null) throw new IllegalArgumentException("no link with " + to);
			int id = 1;
			for (JSONObject m : rows("messages")) id = Math.max(id, m.getInt("id") + 1);
			String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			data.getJSONArray("messages").put(new JSONObject().put("id", id).put("from", user).put("to", to).put("date", date).put("comment", need(query, "comment")));
			answer.put("id", id).put("date", date).put("user_name", me.get("name"));
			break;
		case "edit_link.php":
			JSONObject edited = linkRow(user, need(query, "id"));
			if (edited == null) throw new IllegalArgumentException("no such link");
			edited.put("location", Integer.parseInt(need(query, "location"))).put("notification", Integer.parseInt(need(query, "notification")));
			break;
		case "delete_point.php":
			ownPoint(user, need(query, "id")).put("deleted", 1);
			break;
		case "restore_point.php":
			ownPoint(user, need(query, "id")).put("deleted", 0);
			break;
		case "edit_point.php":
			String name = need(query, "name");
			if (name.isEmpty()) throw new IllegalArgumentException("empty name");
			ownPoint(user, need(query, "id")).put("name", name);
			break;
		default:
			throw new IllegalArgumentException("unknown script " + script);
		}
		return answer;
	}

	private static String need(Map<String, String> query, String key) {
		String value = query.get(key);
		if (value == null) throw new IllegalArgumentException("missing " + key);
		return value;
	}

	private List<JSONObject> rows(String table) throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		JSONArray array = data.getJSONArray(table);
		for (int i = 0; i < array.length(); i++) rows.add(array.getJSONObject(i));
		return rows;
	}

	private JSONObject find(String table, String key, String value) throws Exception {
		for (JSONObject row : rows(table)) {
			if (row.optString(key).equals(value)) return row;
		}
		return null;
	}

	private JSONObject linkRow(String user, String contact) throws Exception {
		for (JSONObject link : rows("links")) {
			if (link.optString("user").equals(user) && link.optString("contact").equals(contact)) return link;
		}
		return null;
	}

	private boolean visible(String user, JSONObject point) throws Exception {
		String owner = point.optString("owner");
		return owner.equals(user) || linkRow(user, owner) != null;
	}

	private JSONObject visiblePoint(String user, String id) throws Exception {
		JSONObject point = find("points", "id", id);
		if (point == null || !visible(user, point)) throw new IllegalArgumentException("no such point");
		return point(point);
	}

	private JSONObject ownPoint(String user, String id) throws Exception {
		JSONObject point = find("points", "id", id);
		if (point == null || !point.optString("owner").equals(user)) throw new IllegalArgumentException("not the user's point");
		return point;
	}

	private JSONObject point(JSONObject point) throws Exception {
		JSONObject owner = find("users", "id", point.optString("owner"));
		return new JSONObject().put("id", point.get("id")).put("user_id", point.get("owner")).put("name", point.get("name"))
				.put("lat", point.get("lat")).put("lon", point.get("lon")).put("type", point.get("type")).put("deleted", point.get("deleted"))
				.put("date", point.get("date")).put("start_date", point.get("start_date")).put("end_date", point.get("end_date"))
				.put("user_phone", owner.get("phone")).put("user_name", owner.get("name"));
	}

	private JSONObject link(JSONObject link) throws Exception {
		String contactId = link.optString("contact");
		JSONObject contact = find("users", "id", contactId);
		JSONObject back = linkRow(contactId, link.optString("user"));
		int shared = back == null ? 0 : back.getInt("location");

		JSONObject last = null;
		for (JSONObject c : rows("coordinates")) {
			if (shared == 1 && c.optString("user").equals(contactId)) last = c;
		}

		return new JSONObject().put("user_id", contactId).put("user_phone", contact.get("phone")).put("user_name", contact.get("name"))
				.put("location", link.get("location")).put("notification", link.get("notification")).put("location_a", shared)
				.put("lat", last == null ? 0 : last.getDouble("lat")).put("lon", last == null ? 0 : last.getDouble("lon"))
				.put("date", last == null ? "" : last.getString("date")).put("accuracy", last == null ? 0 : Math.round(last.getDouble("accuracy")))
				.put("in", link.get("in")).put("out", link.get("out")).put("idn", contact.get("idn")).put("icon", contact.get("icon"));
	}
}
