// Stand-in for the app's taxi server and the three hosts beside it (maps proxy, routing, brand assets),
// none of which can be had: one plain-HTTP server on the loopback address. It speaks the JSONTCService
// envelope on /TaxiServer/{user,booker,live,payment,providers} (the state and methods are in Dispatch),
// the maps-proxy geocode paths and a Google Directions reply with straight segments (answered from the
// place list), the brand-api paths, and a control path of its own, /standin/control, that plays the
// dispatch side (assign, pickup, close, card-pay request...) and seeds accounts.
//
// Control (POST a JSON object, or GET with the same fields as query parameters; reply {"ok":true,...}
// or HTTP 400 {"ok":false,"error",...}), field "action":
//   add_account {username, password, first_name?, last_name?, phone?, country?, verified?, accs?[], cards?[]}
//   add_facebook {token, email, first_name, last_name, phone?, country?}   a Facebook user the app may sign in as
//   activation_code / reset_code {username}   the last code "texted"/"mailed"; outbox: all of them
//   (a push goes to the device id the account signed in with, its GCM data under "data")
//   jobs   every booking (with the job as kept) and hail offer; unanswered   methods the app called that have no answer here
//   assign {job_id, cid?, vid?} (nearest free vehicle when no vid), arrive, pickup, close {job_id, price?},
//   cancel, noshow {job_id}; offer_reply {offerid, reply: 1 accept, 10 decline, 11 busy...}
//   cardpay_request {job_id, amount?}, cardpay_result {job_id, status? 8 paid, 21/22/101/102/104 failed}
//   move_vehicle {cid, vid, lat, lng}; brand_setting {name, value} sets one of the brand's app settings (reply: was)
//   set_processor {idx?, processor, key?}   a provider's card-pay processor (gateway id) and its
//                                           payment public key; every provider when no idx
// Other paths of its own: /standin/avatar/<name> (driver pictures), /standin/track/<token> (shared rides).
//
// Data files are read from the working directory first (stubs/server/data/*.json and the places list
// shared with the Places stand-in, stubs/data/places.json, as when the build runs in the project folder),
// then from the class path under the same names.
package standin.server;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class StandInServer {
	static final String COOKIE = "TCSESSION";

	private static JsonNode branding, places;

	private final HttpServer server;
	private final ExecutorService pool;
	final Dispatch dispatch = new Dispatch();

	private StandInServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		pool = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "standin-server");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(pool);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts a server on 127.0.0.1; port 0 takes a free port. */
	public static StandInServer start(int port) {
		try {
			return new StandInServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) {
		StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("[standin] taxi server stand-in on http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + s.getPort());
	}

	// ---------------------------------------------------------------- data files

	static JsonNode readData(String relativePath) {
		try {
			File f = new File(relativePath);
			if (f.isFile())
				return Dispatch.M.readTree(f);
			InputStream in = StandInServer.class.getClassLoader().getResourceAsStream(relativePath);
			if (in == null)
				throw new IOException("data file not found: " + relativePath + " (working directory " + new File("").getAbsolutePath() + ")");
			try {
				return Dispatch.M.readTree(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static synchronized JsonNode branding() {
		if (branding == null)
			branding = readData("stubs/server/data/branding.json");
		return branding;
	}

	static synchronized JsonNode places() {
		if (places == null)
			places = readData("stubs/data/places.json");
		return places;
	}

	// ---------------------------------------------------------------- HTTP

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null)
			for (String part : raw.split("&")) {
				int eq = part.indexOf('=');
				if (eq > 0)
					q.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Cache-Control", "no-cache");
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private static void json(HttpExchange ex, int status, JsonNode body) throws IOException {
		send(ex, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static ObjectNode error(String message) {
		ObjectNode e = Dispatch.obj();
		e.put("error", message);
		return e;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			if (path.startsWith("/TaxiServer/"))
				taxi(ex, path.substring("/TaxiServer/".length()), q, body);
			else if (path.equals("/standin/control"))
				control(ex, q, body);
			else if (path.startsWith("/standin/avatar/"))
				avatar(ex, path.substring("/standin/avatar/".length()));
			else if (path.startsWith("/standin/track/")) {
				ObjectNode t = dispatch.tracked(path.substring("/standin/track/".length()));
				json(ex, t == null ? 404 : 200, t == null ? error("unknown ride") : t);
			} else if (path.startsWith("/brand-api/v1/"))
				brand(ex, path.substring("/brand-api/v1/".length()).split("/"));
			else if (path.startsWith("/geocode/"))
				geocode(ex, path, q);
			else if (path.equals("/maps/api/directions/json"))
				json(ex, 200, directions(q));
			else
				json(ex, 404, error("no such path " + path));
		} catch (RuntimeException e) {
			e.printStackTrace();
			json(ex, 500, error(String.valueOf(e)));
		}
	}

	/** The JSONTCService envelope, and the AsyncSender one for providers (same shapes). */
	private void taxi(HttpExchange ex, String service, Map<String, String> q, byte[] body) throws IOException {
		String method;
		JsonNode data;
		if (ex.getRequestMethod().equals("POST")) {
			JsonNode envelope = Dispatch.M.readTree(new String(body, StandardCharsets.UTF_8));
			method = Dispatch.text(envelope, "method");
			data = envelope.path("data");
		} else {
			method = q.getOrDefault("get", "");
			data = Dispatch.M.readTree(q.getOrDefault("data", "{}"));
		}
		if (!data.isObject())
			data = Dispatch.obj();
		Dispatch.Ctx c = new Dispatch.Ctx();
		c.session = dispatch.session(cookie(ex));
		c.base = "http://" + ex.getRequestHeaders().getFirst("Host");
		ObjectNode reply = Dispatch.obj();
		try {
			reply.put("data", dispatch.call(service, method, data, c));
			reply.put("retcode", 0);
		} catch (Dispatch.Fail f) {
			reply.put("retcode", f.code);
			reply.put("err_msg", f.getMessage());
			reply.putObject("data");
		}
		if (c.newCookie != null)
			ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + c.newCookie + "; Path=/; HttpOnly");
		json(ex, 200, reply);
	}

	private static String cookie(HttpExchange ex) {
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", java.util.Collections.emptyList()))
			for (String part : header.split(";")) {
				String p = part.trim();
				if (p.startsWith(COOKIE + "="))
					return p.substring(COOKIE.length() + 1);
			}
		return null;
	}

	private void control(HttpExchange ex, Map<String, String> q, byte[] body) throws IOException {
		JsonNode d;
		if (body.length > 0)
			d = Dispatch.M.readTree(new String(body, StandardCharsets.UTF_8));
		else {
			ObjectNode n = Dispatch.obj();
			for (Map.Entry<String, String> e : q.entrySet())
				n.put(e.getKey(), e.getValue());
			d = n;
		}
		try {
			ObjectNode r = dispatch.control(d);
			System.out.println("[standin] control " + d);
			r.put("ok", true);
			json(ex, 200, r);
		} catch (Dispatch.Fail f) {
			ObjectNode r = error(f.getMessage());
			r.put("ok", false);
			r.put("retcode", f.code);
			json(ex, 400, r);
		}
	}

	// ---------------------------------------------------------------- maps proxy and routing

	private void geocode(HttpExchange ex, String path, Map<String, String> q) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Bearer ") || !dispatch.validJwt(auth.substring(7))) {
			json(ex, 401, error("missing or invalid token"));
			return;
		}
		JsonNode found = null;
		if (path.equals("/geocode/coordinate")) {
			double[] ll = latLng(q.get("latlng"));
			if (ll == null) {
				json(ex, 400, error("latlng expected"));
				return;
			}
			double best = Double.MAX_VALUE;
			for (JsonNode p : places()) {
				double d = Dispatch.distance(ll[0], ll[1], p.path("lat").asDouble(), p.path("lng").asDouble());
				if (d < best) {
					best = d;
					found = p;
				}
			}
		} else if (path.equals("/geocode/place-id")) {
			for (JsonNode p : places())
				if (Dispatch.text(p, "place_id").equals(q.get("place_id")))
					found = p;
		} else {
			json(ex, 404, error("no such path " + path));
			return;
		}
		ObjectNode r = Dispatch.obj();
		ArrayNode results = r.putArray("results");
		if (found != null) {
			ObjectNode result = results.addObject();
			result.put("short_formatted_address", Dispatch.text(found, "address"));
			ObjectNode loc = result.putObject("location");
			loc.put("lat", found.path("lat").asDouble());
			loc.put("lng", found.path("lng").asDouble());
		}
		json(ex, 200, r);
	}

	static double[] latLng(String s) {
		if (s == null)
			return null;
		String[] parts = s.split(",");
		try {
			return parts.length == 2 ? new double[] { Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()) } : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	static void encode(StringBuilder b, long v) {
		v = v < 0 ? ~(v << 1) : v << 1;
		while (v >= 0x20) {
			b.append((char) ((0x20 | (v & 0x1f)) + 63));
			v >>= 5;
		}
		b.append((char) (v + 63));
	}

	/** Google's encoded polyline of the points (lat, lng pairs). */
	static String polyline(double[]... points) {
		StringBuilder b = new StringBuilder();
		long lat = 0, lng = 0;
		for (double[] p : points) {
			long la = Math.round(p[0] * 1e5), ln = Math.round(p[1] * 1e5);
			encode(b, la - lat);
			encode(b, ln - lng);
			lat = la;
			lng = ln;
		}
		return b.toString();
	}

	static ObjectNode latLngNode(double[] p) {
		ObjectNode n = Dispatch.obj();
		n.put("lat", p[0]);
		n.put("lng", p[1]);
		return n;
	}

	static ObjectNode valueText(long value, String text) {
		ObjectNode n = Dispatch.obj();
		n.put("text", text);
		n.put("value", value);
		return n;
	}

	/** A Directions reply whose route runs in straight segments from origin through waypoints to destination. */
	static ObjectNode directions(Map<String, String> q) {
		ObjectNode r = Dispatch.obj();
		ArrayNode routes = r.putArray("routes");
		double[] origin = latLng(q.get("origin")), destination = latLng(q.get("destination"));
		java.util.List<double[]> points = new java.util.ArrayList<>();
		points.add(origin);
		if (q.containsKey("waypoints"))
			for (String w : q.get("waypoints").split("\\|"))
				if (!w.startsWith("optimize:"))
					points.add(latLng(w.replace("via:", "")));
		points.add(destination);
		if (points.contains(null)) {
			r.put("status", "INVALID_REQUEST");
			return r;
		}
		ObjectNode route = routes.addObject();
		route.put("summary", "straight line");
		ArrayNode legs = route.putArray("legs");
		double minLat = 90, minLng = 180, maxLat = -90, maxLng = -180;
		for (int i = 0; i + 1 < points.size(); i++) {
			double[] a = points.get(i), b = points.get(i + 1);
			long meters = Math.round(Dispatch.distance(a[0], a[1], b[0], b[1])), seconds = Math.round(meters / Dispatch.SPEED_MPS);
			ObjectNode leg = legs.addObject();
			leg.put("distance", valueText(meters, String.format(Locale.ROOT, "%.1f km", meters / 1000.0)));
			leg.put("duration", valueText(seconds, Math.max(1, Math.round(seconds / 60.0)) + " mins"));
			leg.put("start_location", latLngNode(a));
			leg.put("end_location", latLngNode(b));
			ObjectNode step = leg.putArray("steps").addObject();
			step.put("distance", leg.get("distance"));
			step.put("duration", leg.get("duration"));
			step.put("start_location", latLngNode(a));
			step.put("end_location", latLngNode(b));
			step.putObject("polyline").put("points", polyline(a, b));
			step.put("travel_mode", "DRIVING");
		}
		for (double[] p : points) {
			minLat = Math.min(minLat, p[0]);
			maxLat = Math.max(maxLat, p[0]);
			minLng = Math.min(minLng, p[1]);
			maxLng = Math.max(maxLng, p[1]);
		}
		ObjectNode bounds = route.putObject("bounds");
		bounds.put("northeast", latLngNode(new double[] { maxLat, maxLng }));
		bounds.put("southwest", latLngNode(new double[] { minLat, minLng }));
		route.putObject("overview_polyline").put("points", polyline(points.toArray(new double[0][])));
		r.put("status", "OK");
		return r;
	}

	// ---------------------------------------------------------------- brand api and images

	private void brand(HttpExchange ex, String[] p) throws IOException {
		JsonNode app = branding().path("passenger_app");
		if (p.length == 3 && p[0].equals("passenger-app") && p[2].equals("config") && p[1].equals(Dispatch.text(app, "id"))) {
			json(ex, 200, app);
			return;
		}
		if (p.length == 4 && p[0].equals("passenger-app") && p[2].equals("resource") && p[1].equals(Dispatch.text(app, "id"))) {
			resource(ex, p[3]);
			return;
		}
		if (p.length >= 3 && p[0].equals("vehicle") && p[1].equals("display-info"))
			for (JsonNode info : branding().path("display_info"))
				if (Dispatch.text(info, "id").equals(p[2])) {
					if (p.length == 3) {
						json(ex, 200, Dispatch.one("display_info", info));
						return;
					}
					if (p.length == 5 && p[3].equals("resource")) {
						resource(ex, p[4]);
						return;
					}
				}
		json(ex, 404, error("no such brand resource"));
	}

	static Color color(String hex) {
		long v = Long.parseLong(hex.substring(1), 16);
		return hex.length() == 9 ? new Color((int) v, true) : new Color((int) v);
	}

	private static void png(HttpExchange ex, BufferedImage img) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		send(ex, 200, "image/png", out.toByteArray());
	}

	/** Draws a brand resource from its entry in branding.json: a rounded shape of its colour and size. */
	private void resource(HttpExchange ex, String id) throws IOException {
		JsonNode r = branding().path("resources").path(id);
		if (r.isMissingNode()) {
			json(ex, 404, error("no such resource " + id));
			return;
		}
		int w = r.path("width").asInt(64), h = r.path("height").asInt(64);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(color(Dispatch.text(r, "color")));
		g.fillRoundRect(0, 0, w, h, Math.min(w, h) / 3, Math.min(w, h) / 3);
		if (r.has("stripe")) {
			g.setColor(color(Dispatch.text(r, "stripe")));
			g.setStroke(new BasicStroke(Math.max(2, w / 12f)));
			g.drawRect(w / 6, h / 4, w * 2 / 3, h / 2);
		}
		g.dispose();
		png(ex, img);
	}

	/** A driver's picture, for the avatar names the vehicles file gives its drivers. */
	private void avatar(HttpExchange ex, String name) throws IOException {
		synchronized (dispatch) {
			boolean known = false;
			for (Dispatch.Vehicle v : dispatch.vehicles)
				known |= Dispatch.text(v.data.path("driver"), "avatar").equals(name);
			if (!known) {
				json(ex, 404, error("no such avatar " + name));
				return;
			}
		}
		int hash = name.hashCode();
		BufferedImage img = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.getHSBColor((hash & 0xff) / 255f, 0.45f, 0.85f));
		g.fillRect(0, 0, 128, 128);
		g.setColor(Color.getHSBColor(((hash >> 8) & 0xff) / 255f, 0.5f, 0.4f));
		g.fillOval(40, 22, 48, 48);
		g.fillOval(20, 78, 88, 80);
		g.dispose();
		png(ex, img);
	}
}
