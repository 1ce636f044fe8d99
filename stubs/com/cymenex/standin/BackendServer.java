/*
 * Stand-in for the app's own backend server (the endpoint AWConfig names) and for the weather service
 * ForecastService reads. A small HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver) that keeps
 * in memory what the app sends and answers from that, and from what whoever runs it has queued or set
 * through the public methods below: the content of GET /sync, the user's calendars, the weather readings.
 * It also answers the Google+ profile call of the sign-in (AuthUtils' "cymenex.googleapis" setting).
 */
package com.cymenex.standin;

import com.cymenex.pebble_app.WeatherUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {

	public static final String SESSION_COOKIE = "session";

	private final int requestedPort;
	private HttpServer server;
	/** One JSON record per user, keyed by e-mail (see snapshot). */
	private final Map<String, JSONObject> users = new LinkedHashMap<>();
	/** Every request received, keyed "METHOD /path": the body, or the query of a request without one. */
	private final Map<String, List<String>> received = new HashMap<>();
	private JSONObject requiredVersion;
	private JSONObject currentWeather;
	private final JSONArray dailyWeather = new JSONArray();
	private int status;

	/** port 0 takes a free one. */
	public BackendServer(int port) {
		requestedPort = port;
	}

	public synchronized BackendServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	/** Not under the lock: stop waits for a request in progress, which needs the lock to finish. */
	public void stop() {
		HttpServer running;
		synchronized (this) {
			running = server;
			server = null;
		}
		if (running != null) {
			running.stop(0);
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The base address, e.g. "http://127.0.0.1:41234/", for the endpoint and weather settings. */
	public String url() {
		return "http://127.0.0.1:" + port() + "/";
	}

	// ---- what the runner reads

	/** Bodies (or queries) received under "METHOD /path", e.g. "PUT /user/state", oldest first. */
	public synchronized List<String> requests(String call) {
		List<String> list = received.get(call);
		return list == null ? new ArrayList<String>() : new ArrayList<>(list);
	}

	/**
	 * A copy of what the server holds for the user: userId, email, refreshCode (null once revoked),
	 * session, profile (PUT /user), settings, state (PUT /user/state), locations, emails (POST /user/email),
	 * sms (uploads), calendars, useCases, notifications. Null for an unknown e-mail.
	 */
	public synchronized JSONObject snapshot(String email) {
		JSONObject user = users.get(email);
		try {
			return user == null ? null : new JSONObject(user.toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The JSON GET /sync gives the user now, also what a push to the user carries. */
	public synchronized String syncContent(String email) {
		return sync(user(email)).toString();
	}

	// ---- what the runner queues and sets

	/** Part of the user's settings, merged as an upload is (e.g. the replies a user has had for long). */
	public synchronized void putSettings(String email, JSONObject part) throws JSONException {
		merge(user(email).getJSONObject("settings"), part);
	}

	public synchronized void addCalendar(String email, String id, String summary) throws JSONException {
		user(email).getJSONArray("calendars").put(new JSONObject().put("id", id).put("summary", summary));
	}

	/** A use case for GET /sync: type is a class of com.cymenex.models, metadata what its constructor reads. */
	public synchronized void queueUseCase(String email, String type, JSONObject metadata) throws JSONException {
		user(email).getJSONArray("useCases").put(new JSONObject().put("type", type).put("metadata", metadata));
	}

	public synchronized void clearUseCases(String email) throws JSONException {
		user(email).put("useCases", new JSONArray());
	}

	/** A notification for GET /sync; kept until the app sends DELETE /user/notifications. */
	public synchronized void queueNotification(String email, String type, JSONObject metadata) throws JSONException {
		user(email).getJSONArray("notifications").put(new JSONObject().put("type", type).put("metadata", metadata));
	}

	public synchronized void setRequiredVersion(int code, String name) throws JSONException {
		requiredVersion = new JSONObject().put("code", code).put("name", name);
	}

	/** The meeting half of the user state /sync gives (the driving half is what PUT /user/state sent). */
	public synchronized void setInMeeting(String email, boolean meeting) throws JSONException {
		user(email).getJSONObject("state").put("meeting", meeting);
	}

	/** The weather service's current reading: temperature in kelvin, weather condition id and text. */
	public synchronized void setCurrentWeather(double kelvin, int weatherId, String description) throws JSONException {
		currentWeather = new JSONObject()
				.put("weather", new JSONArray().put(condition(weatherId, description)))
				.put("main", new JSONObject().put("temp", kelvin));
	}

	/** Appends the reading for the next day of the daily forecast (the first call is today). */
	public synchronized void addDailyWeather(double minKelvin, double maxKelvin, int weatherId, String description) throws JSONException {
		long noon = LocalDate.now().plusDays(dailyWeather.length()).atTime(12, 0).atZone(ZoneId.systemDefault()).toEpochSecond();
		dailyWeather.put(new JSONObject().put("dt", noon)
				.put("temp", new JSONObject().put("min", minKelvin).put("max", maxKelvin))
				.put("weather", new JSONArray().put(condition(weatherId, description))));
	}

	// ---- the server side

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		String body = read(exchange.getRequestBody());
		byte[] reply;
		int code;
		synchronized (this) {
			String call = method + " " + path;
			List<String> list = received.get(call);
			if (list == null) {
				received.put(call, list = new ArrayList<>());
			}
			list.add(body.isEmpty() && query != null ? query : body);
			status = 200;
			Object answer;
			try {
				answer = answer(exchange, call, query, body);
			} catch (JSONException | RuntimeException e) {
				answer = fail(400, String.valueOf(e));
			}
			code = status;
			reply = answer.toString().getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(code, reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
	}

	private Object answer(HttpExchange exchange, String call, String query, String body) throws JSONException {
		if (call.startsWith("GET ") && call.endsWith("/weather")) {
			return currentWeather == null ? fail(404, "no reading") : currentWeather;
		}
		if (call.startsWith("GET ") && call.endsWith("/forecast/daily")) {
			String cnt = param(query, "cnt");
			int count = cnt == null ? dailyWeather.length() : Math.min(Integer.parseInt(cnt), dailyWeather.length());
			JSONArray list = new JSONArray();
			for (int i = 0; i < count; i++) {
				list.put(dailyWeather.get(i));
			}
			return new JSONObject().put("list", list);
		}
		if (call.equals("GET /plus/v1/people/me")) {
			// Google+'s profile of the token's account (the Play services stand-in's token: base64url of "<account>\n<scope>\n<n>").
			String account = new String(Base64.getUrlDecoder().decode(param(query, "access_token")), StandardCharsets.UTF_8).split("\n")[0];
			return new JSONObject().put("name", new JSONObject().put("givenName", account.split("@")[0]));
		}
		if (call.equals("POST /auth")) {
			JSONObject in = new JSONObject(body);
			JSONObject user = user(in.getString("email"));
			if (!user.getBoolean("signedUp")) {
				status = 201;
				user.put("signedUp", true);
			}
			user.put("refreshCode", in.getString("code"));
			return new JSONObject().put("userId", user.getString("userId"));
		}
		if (call.equals("POST /session")) {
			JSONObject in = new JSONObject(body);
			in.getString("idToken");
			JSONObject user = user(in.getString("email"));
			String token = UUID.randomUUID().toString();
			user.put("session", token);
			exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + token + "; Path=/");
			return new JSONObject().put("userId", user.getString("userId"));
		}
		JSONObject user = sessionUser(exchange.getRequestHeaders().getFirst("Cookie"));
		if (user == null) {
			return fail(401, "no session");
		}
		switch (call) {
			case "DELETE /sign_out_and_revoke":
				user.remove("session");
				user.remove("refreshCode");
				exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=; Path=/; Max-Age=0");
				return new JSONObject();
			case "GET /user/settings":
				return user.getJSONObject("settings");
			case "PUT /user/settings":
				merge(user.getJSONObject("settings"), new JSONObject(body));
				return user.getJSONObject("settings");
			case "GET /user/calendars":
				return user.getJSONArray("calendars");
			case "GET /sync":
				return sync(user);
			case "PUT /user":
				merge(user.getJSONObject("profile"), new JSONObject(body));
				return user.getJSONObject("profile");
			case "PUT /user/state":
				merge(user.getJSONObject("state"), new JSONObject(body));
				return user.getJSONObject("state");
			case "POST /locations":
				JSONArray geo = new JSONObject(body).getJSONArray("geo");
				JSONObject location = new JSONObject().put("lat", geo.getDouble(0)).put("lng", geo.getDouble(1));
				user.getJSONArray("locations").put(location);
				return location;
			case "POST /user/email":
				JSONObject mail = new JSONObject(body);
				mail.getString("to");
				user.getJSONArray("emails").put(mail);
				return new JSONObject();
			case "DELETE /user/notifications":
				user.put("notifications", new JSONArray());
				return new JSONObject();
			case "GET /user/forecast":
				return forecast(user);
			case "POST /user/sms":
				Object sent = body.trim().startsWith("[") ? new JSONArray(body) : new JSONObject(body);
				JSONArray stored = user.getJSONArray("sms");
				if (sent instanceof JSONArray) {
					for (int i = 0; i < ((JSONArray) sent).length(); i++) {
						stored.put(((JSONArray) sent).get(i));
					}
				} else {
					stored.put(sent);
				}
				return new JSONObject().put("count", stored.length());
			case "DELETE /user/sms":
				user.put("sms", new JSONArray());
				return new JSONObject();
			default:
				return fail(404, "no such call: " + call);
		}
	}

	private JSONObject sync(JSONObject user) {
		try {
			JSONObject state = user.getJSONObject("state");
			JSONObject sync = new JSONObject()
					.put("useCases", user.getJSONArray("useCases"))
					.put("notifications", user.getJSONArray("notifications"))
					.put("userState", new JSONObject().put("driving", state.optBoolean("driving")).put("meeting", state.optBoolean("meeting")));
			return requiredVersion == null ? sync : sync.put("requiredVersion", requiredVersion);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** One entry a day from the daily readings (day, icon key, high in the unit of the user's settings). */
	private JSONArray forecast(JSONObject user) throws JSONException {
		JSONObject temperature = user.getJSONObject("settings").optJSONObject("temperature");
		boolean fahrenheit = temperature != null && temperature.optString("mode").equalsIgnoreCase("F");
		JSONArray days = new JSONArray();
		for (int i = 0; i < dailyWeather.length(); i++) {
			JSONObject reading = dailyWeather.getJSONObject(i);
			JSONObject condition = reading.getJSONArray("weather").getJSONObject(0);
			String day = LocalDate.now().plusDays(i).getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US);
			days.put(new JSONObject().put("day", day)
					.put("icon", WeatherUtils.iconNameFromOpenWeatherMapID(condition.getInt("id")))
					.put("high", convert(reading.getJSONObject("temp").getDouble("max"), fahrenheit)));
		}
		return days;
	}

	private static long convert(double kelvin, boolean fahrenheit) {
		return Math.round(fahrenheit ? (kelvin - 273.15) * 1.8 + 32 : kelvin - 273.15);
	}

	/** The user of an e-mail, made on first use with the settings a new account starts from. */
	private JSONObject user(String email) {
		JSONObject user = users.get(email);
		if (user == null) {
			try {
				JSONObject settings = new JSONObject()
						.put("cannedResponses", new JSONObject().put("sms", new JSONObject() // the SMS replies screen needs one of each
								.put("driving", new JSONArray().put("Driving, will reply soon"))
								.put("meeting", new JSONArray().put("In a meeting"))).put("calendar", new JSONObject()))
						.put("email", new JSONObject().put("mode", "all"))
						.put("calendar", new JSONObject().put("mode", "all"))
						.put("temperature", new JSONObject().put("mode", "F"));
				user = new JSONObject().put("userId", UUID.randomUUID().toString()).put("email", email)
						.put("signedUp", false).put("settings", settings)
						.put("profile", new JSONObject()).put("state", new JSONObject())
						.put("locations", new JSONArray()).put("emails", new JSONArray()).put("sms", new JSONArray())
						.put("calendars", new JSONArray()).put("useCases", new JSONArray()).put("notifications", new JSONArray());
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			users.put(email, user);
		}
		return user;
	}

	private JSONObject sessionUser(String cookieHeader) {
		if (cookieHeader != null) {
			for (String cookie : cookieHeader.split(";")) {
				String[] pair = cookie.trim().split("=", 2);
				if (pair.length == 2 && pair[0].equals(SESSION_COOKIE)) {
					for (JSONObject user : users.values()) {
						if (pair[1].equals(user.optString("session", null))) {
							return user;
						}
					}
				}
			}
		}
		return null;
	}

	/** Partial uploads: objects merge key by key, anything else replaces what was there. */
	private static void merge(JSONObject into, JSONObject part) throws JSONException {
		for (Iterator<String> keys = part.keys(); keys.hasNext();) {
			String key = keys.next();
			Object value = part.get(key);
			if (value instanceof JSONObject && into.opt(key) instanceof JSONObject) {
				merge(into.getJSONObject(key), (JSONObject) value);
			} else {
				into.put(key, value);
			}
		}
	}

	private JSONObject fail(int code, String message) {
		status = code;
		try {
			return new JSONObject().put("error", message);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject condition(int weatherId, String description) throws JSONException {
		return new JSONObject().put("id", weatherId).put("description", description);
	}

	private static String param(String query, String name) {
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(name + "=")) {
					return pair.substring(name.length() + 1);
				}
			}
		}
		return null;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}
}
