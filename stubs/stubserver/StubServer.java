package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's REST server (ws.notifier-service.example), which can't be had: a small
 * working server on a free loopback port that answers every path of ServerURLs (relative to
 * /api/) and the files the app fetches (notifier/logo, notifier/file, user/photo, message/file,
 * files/<id>), holding its state in memory.
 *
 * Start: {@code StubServer server = StubServer.start();} then
 * {@code ServerURLs.SERVER_PRO = server.baseUrl();} (e.g. http://127.0.0.1:PORT/api/), and
 * {@code server.stop()} at the end. The working directory must be the project root: the catalogue
 * (categories, notifiers with their place, address and the phone of the user who runs each one,
 * and proximity messages with their place) is read from stubs/stubserver/catalogue.json.
 *
 * Wire format: GET parameters in the query string, POST form-url-encoded or multipart/form-data
 * (text parts plus the part "file"). Every session call carries mobile, prefix and code (the
 * hashcode auth/validate gave); an unknown one is refused. A refusal is the HTTP status with the
 * body {"response":{"error":"<status>"}}: 400 upload without a file, 401 wrong code or unknown
 * session, 403 caller runs no notifier (admin calls), 404 unknown user, notifier, subscription,
 * message or file, 409 phone already validated on register. notifier/list and message/proximity
 * search within the distance sent (km), 5 km when none is sent.
 *
 * What a real server would send by SMS, mail or push is printed on System.out and kept for the
 * caller that started the server:
 * - lastCode(prefix, mobile): the pending SMS validation code (auth/register, auth/recover);
 *   null once validated.
 * - lastMailCode(prefix, mobile): the last mail validation code (auth/register with a mail,
 *   user/update with a new mail, user/validate/mail/resend). The link in that mail calls
 *   auth/validate/mail with prefix, mobile and the code; from then on the user's JSON carries
 *   fMailValidation, until a new mail code is sent or the mail is cleared.
 * - registrationId(prefix, mobile): the push registration id the app sent with user/update.
 * - takePushes(registrationId): the push payloads queued for that id since the last call, each the
 *   extras Message.parseMessage reads (text fields URL-encoded); the server delivers none itself.
 */
public class StubServer {

	private static final String CATALOGUE = "stubs/stubserver/catalogue.json";
	// Radius in km used by notifier/list and message/proximity when no distance is sent
	private static final double DEFAULT_KM = 5;

	private final HttpServer server;
	private final ExecutorService executor;
	private final SecureRandom random = new SecureRandom();
	private final long started = System.currentTimeMillis();
	private int lastId = 1000;

	private final List<String[]> categories = new ArrayList<>();
	private final Map<String, Notifier> notifiers = new LinkedHashMap<>();
	private final Map<String, Proximity> proximity = new LinkedHashMap<>();
	private final Map<String, User> users = new LinkedHashMap<>();
	// key user id + "/" + notifier id
	private final Map<String, Sub> subs = new LinkedHashMap<>();
	private final Map<String, Msg> messages = new LinkedHashMap<>();
	// read date of a proximity message, key user id + "/" + message id
	private final Map<String, Long> proximityRead = new HashMap<>();
	private final Map<String, Stored> files = new HashMap<>();
	private final Map<String, List<Map<String, String>>> pushes = new HashMap<>();

	static class User {
		String id, prefix, mobile, mail, name, surname, code, mailCode, hash, regId;
		long validated, mailValidated;
	}

	static class Notifier {
		String id, name, description, category, address, cp, city, email, prefix, mobile, html;
		double lat, lng;
		float score;
		int colour;
	}

	static class Proximity {
		String id, notifier, subject, body;
		double lat, lng;
		long activeTo;
	}

	static class Sub {
		String user, notifier;
		float score;
		boolean favorite, adds;
	}

	// A message between a notifier and one user, in either direction
	static class Msg {
		String id, notifier, user, subject, body, file;
		boolean toUser, favorite, userDeleted, adminDeleted;
		long date, read, received;
	}

	static class Stored {
		String name, type;
		byte[] data;

		Stored(String name, String type, byte[] data) {
			this.name = name;
			this.type = type;
			this.data = data;
		}
	}

	static class Fail extends Exception {
		final int status;

		Fail(int status) {
			super(String.valueOf(status));
			this.status = status;
		}
	}

	public static StubServer start() {
		try {
			return new StubServer();
		} catch (Exception e) {
			throw new IllegalStateException("stub server did not start", e);
		}
	}

	private StubServer() throws Exception {
		JSONObject cat = new JSONObject(new String(Files.readAllBytes(Paths.get(CATALOGUE)), StandardCharsets.UTF_8));
		JSONArray a = cat.getJSONArray("categories");
		for (int i = 0; i < a.length(); i++)
			categories.add(new String[] { a.getJSONObject(i).getString("id"), a.getJSONObject(i).getString("name") });
		a = cat.getJSONArray("notifiers");
		for (int i = 0; i < a.length(); i++) {
			JSONObject j = a.getJSONObject(i);
			Notifier n = new Notifier();
			n.id = j.getString("id");
			n.name = j.getString("name");
			n.description = j.getString("description");
			n.category = j.getString("category");
			n.lat = j.getDouble("lat");
			n.lng = j.getDouble("lng");
			n.address = j.getString("address");
			n.cp = j.getString("cp");
			n.city = j.getString("city");
			n.email = j.getString("email");
			n.prefix = j.getString("prefix");
			n.mobile = j.getString("mobile");
			n.score = (float) j.getDouble("score");
			n.colour = Integer.parseInt(j.getString("colour"), 16);
			n.html = j.optString("htmlCatalog", null);
			if (j.has("catalogFile")) {
				JSONObject f = j.getJSONObject("catalogFile");
				files.put("c" + n.id, new Stored(f.getString("name"), f.getString("type"), f.getString("text").getBytes(StandardCharsets.UTF_8)));
			}
			notifiers.put(n.id, n);
		}
		a = cat.getJSONArray("proximity");
		for (int i = 0; i < a.length(); i++) {
			JSONObject j = a.getJSONObject(i);
			Proximity m = new Proximity();
			m.id = j.getString("id");
			m.notifier = j.getString("notifier");
			m.subject = j.getString("subject");
			m.body = j.getString("message");
			m.lat = j.getDouble("lat");
			m.lng = j.getDouble("lng");
			m.activeTo = started + j.getLong("activeDays") * 86400000L;
			proximity.put(m.id, m);
		}
		files.put("banner", new Stored("banner.png", "image/png", png(0x2b5f8a, 320, 80)));

		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api/", this::serve);
		server.setExecutor(executor);
		server.start();
		System.out.println("[stub server] listening on " + baseUrl());
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public synchronized String lastCode(String prefix, String mobile) {
		User u = byPhone(prefix, mobile);
		return u == null ? null : u.code;
	}

	public synchronized String lastMailCode(String prefix, String mobile) {
		User u = byPhone(prefix, mobile);
		return u == null ? null : u.mailCode;
	}

	public synchronized String registrationId(String prefix, String mobile) {
		User u = byPhone(prefix, mobile);
		return u == null ? null : u.regId;
	}

	public synchronized List<Map<String, String>> takePushes(String registrationId) {
		List<Map<String, String>> queued = pushes.remove(registrationId);
		return queued == null ? new ArrayList<>() : queued;
	}

	// ---------------------------------------------------------------- HTTP

	private void serve(HttpExchange ex) throws IOException {
		int status = 200;
		String type = "application/json; charset=UTF-8";
		byte[] out;
		try {
			Map<String, String> p = new HashMap<>();
			form(ex.getRequestURI().getRawQuery(), p);
			byte[] body = ex.getRequestBody().readAllBytes();
			String contentType = ex.getRequestHeaders().getFirst("Content-Type");
			Stored upload = null;
			if (contentType != null && contentType.startsWith("multipart/form-data"))
				upload = multipart(body, contentType, p);
			else
				form(new String(body, StandardCharsets.UTF_8), p);
			String path = ex.getRequestURI().getPath().substring("/api/".length());
			Object answer;
			synchronized (this) {
				answer = route(path, p, upload);
			}
			if (answer instanceof Stored) {
				type = ((Stored) answer).type;
				out = ((Stored) answer).data;
			} else {
				out = answer.toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (Fail f) {
			status = f.status;
			out = error(status);
		} catch (Exception e) {
			e.printStackTrace(System.out);
			status = 500;
			out = error(status);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	private static byte[] error(int status) {
		return ("{\"response\":{\"error\":\"" + status + "\"}}").getBytes(StandardCharsets.UTF_8);
	}

	private Object route(String path, Map<String, String> p, Stored upload) throws Exception {
		if (path.startsWith("auth/"))
			return auth(path, p);
		if (path.startsWith("files/")) {
			Stored f = files.get(path.substring("files/".length()));
			if (f == null)
				throw new Fail(404);
			return f;
		}
		User u = session(p);
		if (path.startsWith("user/"))
			return user(path, u, p, upload);
		if (path.startsWith("notifier/") || path.equals("category/list"))
			return notifier(path, u, p);
		if (path.startsWith("message/"))
			return message(path, u, p, upload);
		throw new Fail(404);
	}

	// ---------------------------------------------------------------- auth/*

	private Object auth(String path, Map<String, String> p) throws Exception {
		User u = byPhone(p.get("prefix"), p.get("mobile"));
		switch (path) {
		case "auth/register":
			if (u != null && u.validated != 0)
				throw new Fail(409);
			if (u == null) {
				u = new User();
				u.id = nextId();
				u.prefix = p.get("prefix");
				u.mobile = p.get("mobile");
				users.put(u.id, u);
			}
			u.mail = value(p, "mail");
			u.name = value(p, "name");
			u.surname = value(p, "surname");
			sendCode(u);
			if (u.mail != null)
				sendMailCode(u);
			return users(userJson(u));
		case "auth/recover":
			if (u == null)
				throw new Fail(404);
			sendCode(u);
			return ok();
		case "auth/validate":
			if (u == null)
				throw new Fail(404);
			if (u.code == null || !u.code.equals(p.get("code")))
				throw new Fail(401);
			u.code = null;
			if (u.validated == 0)
				u.validated = System.currentTimeMillis();
			// A new session hash for each validation; the previous one stops working
			u.hash = hex(16);
			return new JSONObject().put("user", new JSONObject().put("id", u.id).put("hashcode", u.hash));
		case "auth/validate/mail":
			if (u == null)
				throw new Fail(404);
			if (u.mailCode == null || !u.mailCode.equals(p.get("code")))
				throw new Fail(401);
			u.mailValidated = System.currentTimeMillis();
			return ok();
		}
		throw new Fail(404);
	}

	// ---------------------------------------------------------------- user/*

	private Object user(String path, User u, Map<String, String> p, Stored upload) throws Exception {
		switch (path) {
		case "user/info":
			return users(userJson(u));
		case "user/update":
			// Both UserRequests.update (mail, name, surname) and registerNotifications (gcmcode)
			// come here: each field sent is stored, an empty one clears it
			if (p.containsKey("gcmcode"))
				u.regId = value(p, "gcmcode");
			if (p.containsKey("name"))
				u.name = value(p, "name");
			if (p.containsKey("surname"))
				u.surname = value(p, "surname");
			if (p.containsKey("mail")) {
				String mail = value(p, "mail");
				boolean changed = mail != null && !mail.equals(u.mail);
				u.mail = mail;
				if (changed)
					sendMailCode(u);
				else if (mail == null)
					u.mailValidated = 0;
			}
			return users(userJson(u));
		case "user/photo/upload":
			if (upload == null)
				throw new Fail(400);
			files.put("u" + u.id, upload);
			return ok();
		case "user/photo":
			return file("u" + (p.containsKey("user") ? p.get("user") : u.id));
		case "user/validate/mail/resend":
			if (u.mail == null)
				throw new Fail(404);
			sendMailCode(u);
			return ok();
		case "user/list": {
			// The users subscribed to the notifier the caller runs
			Notifier n = admin(u);
			String filter = lower(p.get("filter"));
			List<User> rows = new ArrayList<>();
			for (Sub s : subs.values()) {
				User su = users.get(s.user);
				if (s.notifier.equals(n.id) && (filter == null || lower(su.name + " " + su.surname + " " + su.mobile + " " + su.mail).contains(filter)))
					rows.add(su);
			}
			JSONArray list = new JSONArray();
			for (User su : page(rows, p, x -> new String[] { x.id, displayName(x), String.valueOf(subs.get(x.id + "/" + n.id).score) }))
				list.put(userJson(su).put("suscription", new JSONObject().put("is2meUser", su.regId == null ? "0" : "1").put("mail", su.mail).put("name", su.name)));
			return new JSONObject().put("users", new JSONObject().put("user", list));
		}
		case "user/suscribe": {
			Notifier n = notifierOf(p.get("notifier"));
			Sub s = subs.get(u.id + "/" + n.id);
			if (s == null) {
				s = new Sub();
				s.user = u.id;
				s.notifier = n.id;
				subs.put(u.id + "/" + n.id, s);
			}
			return subscription(s);
		}
		case "user/unsuscribe":
			subs.remove(u.id + "/" + notifierOf(p.get("notifier")).id);
			// No "suscription" inside: the app reads it as no subscription
			return new JSONObject().put("suscriptions", new JSONObject());
		}
		throw new Fail(404);
	}

	// ---------------------------------------------------------------- notifier/*, category/list

	private Object notifier(String path, User u, Map<String, String> p) throws Exception {
		switch (path) {
		case "category/list": {
			JSONArray list = new JSONArray();
			for (String[] c : categories)
				list.put(new JSONObject().put("categoryID", c[0]).put("categoryName", c[1]));
			return new JSONObject().put("categories", new JSONObject().put("category", list));
		}
		case "notifier/list": {
			List<Notifier> rows = new ArrayList<>();
			if (p.containsKey("id")) {
				rows.add(notifierOf(p.get("id")));
			} else {
				String name = lower(p.get("name"));
				double km = p.containsKey("distance") ? Double.parseDouble(p.get("distance")) : DEFAULT_KM;
				for (Notifier n : notifiers.values()) {
					Sub s = subs.get(u.id + "/" + n.id);
					if ("1".equals(p.get("suscripted")) && s == null)
						continue;
					if ("1".equals(p.get("favorites")) && (s == null || !s.favorite))
						continue;
					if (name != null && !lower(n.name).contains(name))
						continue;
					if (p.containsKey("category") && !n.category.equals(p.get("category")))
						continue;
					if (p.containsKey("cp") && !n.cp.equals(p.get("cp")))
						continue;
					if (p.containsKey("lat") && p.containsKey("lng")
							&& km(Double.parseDouble(p.get("lat")), Double.parseDouble(p.get("lng")), n.lat, n.lng) > km)
						continue;
					rows.add(n);
				}
				rows = page(rows, p, n -> new String[] { n.id, n.name, String.valueOf(score(n)) });
			}
			JSONArray list = new JSONArray();
			for (Notifier n : rows)
				list.put(notifierJson(n, u, "1".equals(p.get("htmlcatalog"))));
			return new JSONObject().put("notifiers", new JSONObject().put("notifier", list));
		}
		case "notifier/favorite": {
			// The app offers it for a notifier not subscribed to as well: that subscribes too
			if (!subs.containsKey(u.id + "/" + notifierOf(p.get("notifier")).id))
				user("user/suscribe", u, p, null);
			Sub s = subOf(u, p);
			s.favorite = !s.favorite;
			return subscription(s);
		}
		case "notifier/adds": {
			Sub s = subOf(u, p);
			s.adds = p.containsKey("adds") ? "1".equals(p.get("adds")) || "true".equals(p.get("adds")) : !s.adds;
			return subscription(s);
		}
		case "notifier/score": {
			Sub s = subOf(u, p);
			s.score = Float.parseFloat(p.get("score"));
			return subscription(s);
		}
		case "notifier/logo": {
			Notifier n = notifierOf(p.get("notifier"));
			if (!files.containsKey("n" + n.id))
				files.put("n" + n.id, new Stored("logo.png", "image/png", png(n.colour, 96, 96)));
			return files.get("n" + n.id);
		}
		case "notifier/file":
			return file("c" + notifierOf(p.get("notifier")).id);
		}
		throw new Fail(404);
	}

	// ---------------------------------------------------------------- message/*

	private Object message(String path, User u, Map<String, String> p, Stored upload) throws Exception {
		long now = System.currentTimeMillis();
		switch (path) {
		case "message/list": {
			// The caller's messages, or the one named by "id" (a proximity message too)
			String id = p.get("id");
			JSONArray list = new JSONArray();
			if (id != null && proximity.containsKey(id)) {
				Proximity m = proximity.get(id);
				Long read = proximityRead.get(u.id + "/" + id);
				list.put(new JSONObject().put("idSending", m.id).put("subject", m.subject).put("message", m.body)
						.put("description", m.body).put("date", String.valueOf(started))
						.put("dateRead", String.valueOf(read == null ? 0 : read)).put("idNotifierSender", m.notifier)
						.put("notifier", new JSONObject().put("id", m.notifier).put("name", notifiers.get(m.notifier).name)));
				return msgs(list);
			}
			List<Msg> rows = new ArrayList<>();
			for (Msg m : messages.values())
				if (m.user.equals(u.id) && !m.userDeleted && (id == null || m.id.equals(id)))
					rows.add(m);
			for (Msg m : page(rows, p, m -> new String[] { m.id, m.subject, "0" }))
				list.put(messageJson(m, false));
			return msgs(list);
		}
		case "message/recover": {
			String filter = lower(p.get("filter"));
			JSONArray list = new JSONArray();
			for (Msg m : messages.values()) {
				if (!m.user.equals(u.id) || m.userDeleted)
					continue;
				if (p.containsKey("timestamp") && m.date < Long.parseLong(p.get("timestamp")))
					continue;
				if (p.containsKey("notifier") && !m.notifier.equals(p.get("notifier")))
					continue;
				if ("1".equals(p.get("favorites")) && !m.favorite)
					continue;
				if (filter != null && !lower(m.subject + " " + m.body).contains(filter))
					continue;
				list.put(messageJson(m, false));
			}
			return msgs(list);
		}
		case "message/list/admin": {
			Notifier n = admin(u);
			String id = p.get("message");
			List<Msg> rows = new ArrayList<>();
			for (Msg m : messages.values())
				if (m.notifier.equals(n.id) && !m.adminDeleted && (id == null || m.id.equals(id)))
					rows.add(m);
			JSONArray list = new JSONArray();
			for (Msg m : page(rows, p, m -> new String[] { m.id, m.subject, "0" }))
				list.put(messageJson(m, true));
			return msgs(list);
		}
		case "message/read":
			if (proximity.containsKey(p.get("message"))) {
				proximityRead.putIfAbsent(u.id + "/" + p.get("message"), now);
				return ok();
			}
			// fall through
		case "message/received": {
			Msg m = userMessage(u, p.get("message"));
			if (m.toUser && path.equals("message/read") && m.read == 0)
				m.read = now;
			if (m.toUser && path.equals("message/received") && m.received == 0)
				m.received = now;
			return ok();
		}
		case "message/read/admin":
		case "message/received/admin": {
			Msg m = messages.get(p.get("message"));
			if (m == null || !m.notifier.equals(admin(u).id) || m.adminDeleted)
				throw new Fail(404);
			if (!m.toUser && path.equals("message/read/admin") && m.read == 0)
				m.read = now;
			if (!m.toUser && path.equals("message/received/admin") && m.received == 0)
				m.received = now;
			return ok();
		}
		case "message/favorite": {
			Msg m = userMessage(u, p.get("message"));
			m.favorite = !m.favorite;
			return ok();
		}
		case "message/set/favorite":
			for (String id : ids(p.get("messages")))
				userMessage(u, id).favorite = Boolean.parseBoolean(p.get("value"));
			return ok();
		case "message/delete":
			for (String id : ids(p.get("messages")))
				userMessage(u, id).userDeleted = true;
			for (String notifier : ids(p.get("notifiers")))
				for (Msg m : messages.values())
					if (m.user.equals(u.id) && m.notifier.equals(notifier))
						m.userDeleted = true;
			return ok();
		case "message/delete/admin": {
			Notifier n = admin(u);
			for (String id : ids(p.get("messages"))) {
				Msg m = messages.get(id);
				if (m == null || !m.notifier.equals(n.id))
					throw new Fail(404);
				m.adminDeleted = true;
			}
			return ok();
		}
		case "message/send": {
			// From the caller to a notifier; pushed to the user who runs it
			Notifier n = notifierOf(p.get("notifier"));
			Msg m = store(n, u, false, p, upload);
			User runner = byPhone(n.prefix, n.mobile);
			if (runner != null)
				push(runner, m);
			return new JSONObject().put("response", new JSONObject().put("id", m.id));
		}
		case "message/send/admin": {
			// From the notifier the caller runs to one user, by the channels sent
			Notifier n = admin(u);
			User to = users.get(p.get("user"));
			if (to == null)
				throw new Fail(404);
			Msg m = store(n, to, true, p, upload);
			if (!"0".equals(p.get("push")))
				push(to, m);
			if ("1".equals(p.get("sms")))
				System.out.println("[stub server] SMS to +" + to.prefix + " " + to.mobile + ": " + m.subject);
			if ("1".equals(p.get("mail")) && to.mail != null)
				System.out.println("[stub server] mail to " + to.mail + ": " + m.subject);
			return new JSONObject().put("response", new JSONObject().put("id", m.id));
		}
		case "message/proximity": {
			double lat = Double.parseDouble(p.get("lat")), lng = Double.parseDouble(p.get("lng"));
			double km = p.containsKey("distance") ? Double.parseDouble(p.get("distance")) : DEFAULT_KM;
			List<Proximity> rows = new ArrayList<>();
			for (Proximity m : proximity.values())
				if (m.activeTo > now && km(lat, lng, m.lat, m.lng) <= km)
					rows.add(m);
			rows.sort(Comparator.comparingDouble(m -> km(lat, lng, m.lat, m.lng)));
			JSONArray list = new JSONArray();
			for (Proximity m : rows)
				list.put(new JSONObject().put("idSending", m.id).put("subject", m.subject)
						.put("activeTo", String.valueOf(m.activeTo))
						.put("distance", String.valueOf(Math.round(km(lat, lng, m.lat, m.lng) * 100) / 100.0))
						.put("notifier", new JSONObject().put("id", m.notifier).put("name", notifiers.get(m.notifier).name)
								.put("geoX", String.valueOf(m.lat)).put("geoY", String.valueOf(m.lng))));
			return new JSONObject().put("msgs", list);
		}
		case "message/file": {
			Msg m = messages.get(p.get("message"));
			if (m == null || m.file == null)
				throw new Fail(404);
			return file(m.file);
		}
		}
		throw new Fail(404);
	}

	private Msg store(Notifier n, User u, boolean toUser, Map<String, String> p, Stored upload) {
		Msg m = new Msg();
		m.id = nextId();
		m.notifier = n.id;
		m.user = u.id;
		m.toUser = toUser;
		m.subject = p.get("subject");
		m.body = p.get("message");
		m.date = System.currentTimeMillis();
		if (upload != null) {
			m.file = "m" + m.id;
			files.put(m.file, upload);
		}
		messages.put(m.id, m);
		return m;
	}

	// Queues the push GCM would carry to u, as Message.parseMessage reads it
	private void push(User u, Msg m) {
		if (u.regId == null)
			return;
		Map<String, String> extras = new LinkedHashMap<>();
		extras.put("idSending", m.id);
		if (m.toUser) {
			extras.put("notifierId", m.notifier);
			extras.put("user", m.user);
			extras.put("notifierName", enc(notifiers.get(m.notifier).name));
		} else {
			extras.put("userId", m.user);
			extras.put("notifier", m.notifier);
			extras.put("userName", enc(displayName(users.get(m.user))));
		}
		extras.put("subject", enc(m.subject));
		extras.put("message", enc(m.body));
		extras.put("favorite", "0");
		if (m.file != null) {
			Stored f = files.get(m.file);
			extras.put("type", f.type);
			extras.put("docName", enc(f.name));
			extras.put("docSize", String.valueOf(f.data.length));
		}
		extras.put("date", String.valueOf(m.date));
		pushes.computeIfAbsent(u.regId, k -> new ArrayList<>()).add(extras);
		System.out.println("[stub server] push to " + u.regId + ": " + extras);
	}

	// ---------------------------------------------------------------- JSON

	private JSONObject userJson(User u) throws Exception {
		JSONObject j = new JSONObject().put("id", u.id).put("mobile", u.mobile).put("mail", u.mail)
				.put("name", u.name).put("surname", u.surname).put("banner", baseUrl() + "files/banner");
		if (u.validated != 0)
			j.put("fMobileValidation", String.valueOf(u.validated));
		if (u.mailValidated != 0)
			j.put("fMailValidation", String.valueOf(u.mailValidated));
		long last = 0;
		for (Msg m : messages.values())
			if (m.user.equals(u.id) && m.toUser && m.received != 0)
				last = Math.max(last, m.date);
		if (last != 0)
			j.put("fLastMessage", String.valueOf(last));
		for (Notifier n : notifiers.values())
			if (n.prefix.equals(u.prefix) && n.mobile.equals(u.mobile))
				j.put("notifierAdmin", new JSONObject().put("notifierID", n.id));
		return j;
	}

	private static JSONObject users(JSONObject user) throws Exception {
		return new JSONObject().put("users", new JSONObject().put("user", user));
	}

	private static JSONObject subJson(Sub s) throws Exception {
		return new JSONObject().put("suscriptionUserID", s.user).put("suscriptionNotifierID", s.notifier)
				.put("suscriptionScore", String.valueOf(s.score)).put("granted", "1").put("blocked", "0")
				.put("favorite", s.favorite ? "1" : "0").put("adds", s.adds ? "1" : "0");
	}

	private static JSONObject subscription(Sub s) throws Exception {
		return new JSONObject().put("suscriptions", new JSONObject().put("suscription", subJson(s)));
	}

	private JSONObject notifierJson(Notifier n, User u, boolean html) throws Exception {
		Stored catalog = files.get("c" + n.id);
		JSONObject j = new JSONObject().put("id", n.id).put("name", n.name).put("description", n.description)
				.put("category", n.category).put("score", String.valueOf(score(n)))
				.put("geoX", String.valueOf(n.lat)).put("geoY", String.valueOf(n.lng))
				.put("address", n.address).put("cp", n.cp).put("city", n.city)
				.put("phone", "+" + n.prefix + " " + n.mobile).put("email", n.email)
				.put("typeCatalog", catalog != null ? "1" : n.html != null ? "2" : "0");
		if (catalog != null)
			j.put("catalogName", catalog.name).put("catalogType", catalog.type).put("catalogSize", String.valueOf(catalog.data.length));
		if (html && n.html != null)
			j.put("htmlCatalog", n.html);
		Sub s = subs.get(u.id + "/" + n.id);
		if (s != null)
			j.put("suscription", subJson(s));
		return j;
	}

	// The user side reads idNotifierSender/idNotifierReceiver (Message.parseRestResponse), the
	// notifier's admin side idUserSender/idUserReceiver (parseAdminRestResponse)
	private JSONObject messageJson(Msg m, boolean admin) throws Exception {
		User u = users.get(m.user);
		JSONObject j = new JSONObject().put("idSending", m.id).put("subject", m.subject).put("message", m.body)
				.put("description", m.body).put("favorite", m.favorite && !admin ? "1" : "0")
				.put("hasDocument", m.file != null ? "1" : "0").put("date", String.valueOf(m.date))
				.put("dateRead", String.valueOf(m.read)).put("dateReceived", String.valueOf(m.received))
				.put("notifier", new JSONObject().put("id", m.notifier).put("name", notifiers.get(m.notifier).name));
		if (m.file != null) {
			Stored f = files.get(m.file);
			j.put("documentType", f.type).put("documentName", f.name).put("documentSize", String.valueOf(f.data.length));
		}
		if (admin)
			j.put(m.toUser ? "idUserReceiver" : "idUserSender", m.user)
					.put("user", new JSONObject().put("name", displayName(u)).put("mobile", u.mobile).put("email", u.mail));
		else
			j.put(m.toUser ? "idNotifierSender" : "idNotifierReceiver", m.notifier);
		return j;
	}

	private static JSONObject msgs(JSONArray list) throws Exception {
		return new JSONObject().put("msgs", new JSONObject().put("msg", list));
	}

	private static JSONObject ok() throws Exception {
		return new JSONObject().put("response", new JSONObject().put("status", "OK"));
	}

	// ---------------------------------------------------------------- lookups

	private User session(Map<String, String> p) throws Fail {
		for (User u : users.values())
			if (u.hash != null && u.hash.equals(p.get("code")) && u.mobile.equals(p.get("mobile")) && u.prefix.equals(p.get("prefix")))
				return u;
		throw new Fail(401);
	}

	private User byPhone(String prefix, String mobile) {
		for (User u : users.values())
			if (u.prefix.equals(prefix) && u.mobile.equals(mobile))
				return u;
		return null;
	}

	private Notifier notifierOf(String id) throws Fail {
		Notifier n = notifiers.get(id);
		if (n == null)
			throw new Fail(404);
		return n;
	}

	// The notifier the user runs: the one whose phone is the user's
	private Notifier admin(User u) throws Fail {
		for (Notifier n : notifiers.values())
			if (n.prefix.equals(u.prefix) && n.mobile.equals(u.mobile))
				return n;
		throw new Fail(403);
	}

	private Sub subOf(User u, Map<String, String> p) throws Fail {
		Sub s = subs.get(u.id + "/" + notifierOf(p.get("notifier")).id);
		if (s == null)
			throw new Fail(404);
		return s;
	}

	private Msg userMessage(User u, String id) throws Fail {
		Msg m = messages.get(id);
		if (m == null || !m.user.equals(u.id) || m.userDeleted)
			throw new Fail(404);
		return m;
	}

	private Stored file(String id) throws Fail {
		Stored f = files.get(id);
		if (f == null)
			throw new Fail(404);
		return f;
	}

	// The catalogue score until users rate it, then the mean of their ratings
	private float score(Notifier n) {
		float sum = 0;
		int count = 0;
		for (Sub s : subs.values())
			if (s.notifier.equals(n.id) && s.score > 0) {
				sum += s.score;
				count++;
			}
		return count == 0 ? n.score : sum / count;
	}

	// ---------------------------------------------------------------- helpers

	private void sendCode(User u) {
		u.code = String.valueOf(100000 + random.nextInt(900000));
		System.out.println("[stub server] SMS to +" + u.prefix + " " + u.mobile + ": validation code " + u.code);
	}

	private void sendMailCode(User u) {
		u.mailCode = hex(4);
		u.mailValidated = 0;
		System.out.println("[stub server] mail to " + u.mail + ": validation code " + u.mailCode);
	}

	private String nextId() {
		return String.valueOf(++lastId);
	}

	private String hex(int bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes; i++)
			sb.append(String.format("%02x", random.nextInt(256)));
		return sb.toString();
	}

	private static String displayName(User u) {
		String name = ((u.name == null ? "" : u.name) + " " + (u.surname == null ? "" : u.surname)).trim();
		return name.isEmpty() ? u.mobile : name;
	}

	private static String value(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null || v.isEmpty() ? null : v;
	}

	private static String lower(String s) {
		return s == null || s.isEmpty() ? null : s.toLowerCase();
	}

	private static String enc(String s) {
		return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
	}

	// The ids of a list the app sends as ArrayList.toString(), e.g. "[12, 34]"
	private static List<String> ids(String list) {
		List<String> ids = new ArrayList<>();
		if (list != null)
			for (String id : list.replace("[", "").replace("]", "").split(","))
				if (!id.trim().isEmpty())
					ids.add(id.trim());
		return ids;
	}

	/**
	 * Sorting and paging as the app sends it: oField 1 id, 2 name, 3 score; oDir 2 descending;
	 * the rows after lastServed (the id or the name of the last row served); at most nReg rows.
	 * keys gives each row's id, name and score.
	 */
	private static <T> List<T> page(List<T> rows, Map<String, String> p, Function<T, String[]> keys) {
		List<T> sorted = new ArrayList<>(rows);
		if (p.containsKey("oField")) {
			int field = Integer.parseInt(p.get("oField")) - 1;
			Comparator<T> order = field == 1
					? Comparator.comparing((T t) -> keys.apply(t)[1], String.CASE_INSENSITIVE_ORDER)
					: Comparator.comparingDouble((T t) -> Double.parseDouble(keys.apply(t)[field]));
			sorted.sort("2".equals(p.get("oDir")) ? order.reversed() : order);
		}
		int from = 0;
		if (p.containsKey("lastServed"))
			for (int i = 0; i < sorted.size(); i++)
				if (p.get("lastServed").equals(keys.apply(sorted.get(i))[0]) || p.get("lastServed").equals(keys.apply(sorted.get(i))[1]))
					from = i + 1;
		int to = p.containsKey("nReg") ? Math.min(sorted.size(), from + Integer.parseInt(p.get("nReg"))) : sorted.size();
		return from >= to ? new ArrayList<>() : sorted.subList(from, to);
	}

	// Great-circle distance in km (haversine)
	private static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(a));
	}

	private static byte[] png(int rgb, int width, int height) {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	private static void form(String query, Map<String, String> p) {
		if (query == null || query.isEmpty())
			return;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	// Text parts go into p; the part with a file name is returned
	private static Stored multipart(byte[] body, String contentType, Map<String, String> p) {
		String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
		String all = new String(body, StandardCharsets.ISO_8859_1);
		Stored upload = null;
		for (String part : all.split(Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			if (head < 0)
				continue;
			String headers = part.substring(0, head);
			byte[] data = part.substring(head + 4, Math.max(head + 4, part.length() - 2)).getBytes(StandardCharsets.ISO_8859_1);
			String name = header(headers, "[; ]name=\"([^\"]*)\""), filename = header(headers, "filename=\"([^\"]*)\"");
			if (filename != null) {
				String type = header(headers, "(?i)content-type: *([^\r\n]+)");
				upload = new Stored(filename, type == null ? "application/octet-stream" : type, data);
			} else if (name != null) {
				p.put(name, new String(data, StandardCharsets.UTF_8));
			}
		}
		return upload;
	}

	private static String header(String headers, String regex) {
		Matcher m = Pattern.compile(regex).matcher(headers);
		return m.find() ? m.group(1) : null;
	}
}
