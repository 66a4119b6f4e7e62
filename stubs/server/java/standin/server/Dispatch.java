// Stand-in for the app's taxi server (dispatch), which cannot be had: the state and the methods behind
// /TaxiServer/user, booker, live, payment and providers. Accounts, sessions, favourites, cards, vouchers,
// bookings, offers and card payments are kept in memory from the requests; providers, vehicles, vouchers,
// e-tickets and places come from the data files. A booking is moved through its dispatch states by the
// control actions (StandInServer's /standin/control), never by a timer.
package standin.server;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

import com.cyridor.common.data.CommonJSONMapper;
import com.cyridor.common.data.tariff.formula.TariffFormula;

/**
 * Holds all server state in memory and answers the app's requests against it. call routes each
 * "service:method" to a handler, which reads the request's JSON data and the caller's Ctx and
 * either returns the reply's data object or throws Fail with a retcode. Accounts are keyed by
 * lower-cased email, sessions by their cookie id, and jobs by id in booking order. call, session,
 * validJwt, tracked and control are synchronized on this object, so handlers never run at the same
 * time. A booking enters through addJob or an accepted offer (both go through newJob) and
 * afterwards changes only through control actions: assign, arrive, pickup, close, cancel, noshow,
 * and the card payment request and result.
 */
final class Dispatch {
	/**
	 * The one mapper that creates every node here and re-parses copies.
	 */
	static final ObjectMapper M = new ObjectMapper();

	// retcode: low 16 bits are flags, bits 16-27 a per-method code (the app's JSON*Interface.Error values)
	static final int FAILURE = 1, NOLOGIN = 2, NOACTIVATION = 16, WRONGVERSION = 64;
	/**
	 * Each code is ORed with a flag. A wrong password fails with 0x30000 | 1 = 0x30001, and a
	 * wrong api version with 0x10000 | 64 = 0x10040.
	 */
	static final int WRONG_API_VERSION = 0x10000, USER_EXISTS = 0x20000, WRONG_PASSWORD = 0x30000;
	/**
	 * createAccount and updateProfile raise these codes, each ORed with FAILURE; for example, a
	 * short first name gives 0x230001.
	 */
	static final int INVALID_EMAIL = 0x210000, INVALID_PASSWORD = 0x220000, INVALID_FIRSTNAME = 0x230000, INVALID_LASTNAME = 0x240000;
	/**
	 * claim raises this for unknown, foreign-company or out-of-window codes, and newJob raises it
	 * when a voucher instruction names a voucher that is not held. The booker codes below reuse
	 * the same numbers as user codes (INCOMPLETE_JOB equals WRONG_API_VERSION), so a code only has
	 * meaning together with the method that raised it.
	 */
	static final int INVALID_VOUCHER_CODE = 0xD10000;
	// facebook sign-in outcomes the SigninFragment tells apart
	static final int FB_WRONG_PASSWORD = 0xC30000, FB_ASK_PASSWORD = 0xC40000, FB_NOT_FOUND = 0xC60000;
	// booker
	static final int INCOMPLETE_JOB = 0x10000, MULTIPLE_ASAP_JOBS = 0x30000, NO_AVAILABLE_VEHICLE = 0x70000,
			OUTSIDE_SERVICE_AREA = 0x90000, TOO_MANY_PASSENGERS = 0xB0000, PHONE_NOT_VERIFIED = 0xE0000,
			TOO_SHORT_NOTICE = 0x40000, ACCOUNT_FIELD_MISSING = 0xD0000;

	// BaseJob status bits and states
	static final int STATUS_OPEN = 0x10000, STATUS_NOSHOW = 0x20000, STATUS_CANCELED = 0x40000, STATUS_CLIENTCANCEL = 0x80000;
	/**
	 * status is a set of bit flags: STATUS_OPEN is set while the ride runs, and a client cancel
	 * stores 0x40000 | 0x80000 = 0xC0000. state is one of these ordered values; cancelJob compares
	 * state >= STATE_POB, so the order matters.
	 */
	static final int STATE_INACTIVE = 0, STATE_CALLOUT = 1, STATE_WAITING = 2, STATE_POB = 3, STATE_DELIVERED = 4;

	// Straight-line routing and ETAs use this average speed in town.
	static final double SPEED_MPS = 30 / 3.6;

	/**
	 * Thrown by handlers, and by call for a method it has no case for, to end a request with a
	 * retcode instead of a reply.
	 */
	static class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		/**
		 * The full retcode, flags in the low bits and any method code above them.
		 */
		final int code;

		Fail(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	/**
	 * One passenger account, created by register, by add_account in control, or linked through a
	 * facebook token.
	 */
	static class Account {
		long id;
		/**
		 * email is the lower-cased key in accounts and is re-keyed when updateProfile changes it;
		 * pwd is compared as plain text.
		 */
		String email, pwd, first = "", last = "", phone = "", country = "";
		/**
		 * phoneStatus drops to 0 when the number changes, becomes 1 once a code is sent and 2
		 * after verifyPhone; newJob and offerJob demand 2 while the brand requires verification.
		 * emailStatus is only ever reset to 0 here, on an email change.
		 */
		int phoneStatus, emailStatus;
		/**
		 * Null until setFavorites runs; replies include favourites only once they are set.
		 */
		JsonNode favorites;
		/**
		 * The client's company accounts. checkAccountFields looks them up by id and reads their
		 * reqs; add_account replaces the whole array.
		 */
		ArrayNode accs = M.createArrayNode();
		/**
		 * Card summaries from registerCard or add_account, each given an id from nextCardId.
		 */
		List<ObjectNode> cards = new ArrayList<>();
		Map<String, ObjectNode> vouchers = new LinkedHashMap<>(); // claimed code -> voucher
		/**
		 * Ids of vouchers that close has used up. Those vouchers stay in the vouchers map, but
		 * vouchers() and voucherById skip them.
		 */
		Set<Long> usedVouchers = new HashSet<>();
		/**
		 * activationCode is replaced by each new request and cleared after one successful
		 * verifyPhone. resetCode is only read back by the reset_code control action.
		 */
		String activationCode, resetCode;
		String pushKey; // the device's GCM id, sent at sign-in as tags.app_notify.key
	}

	/**
	 * A signed-in client, keyed in sessions by id, which is also the cookie value. offer is the
	 * session's latest hail offer, which pendingJob reports.
	 */
	static class Session {
		String id;
		Account account;
		Offer offer;
	}

	/**
	 * data is the vehicle's entry from vehicles.json. lat, lng and bearing are its live position,
	 * changed only through move. job is the ride it is busy with, and is null while it is free.
	 */
	static class Vehicle {
		ObjectNode data;
		int cid, vid;
		double lat, lng;
		int bearing;
		Job job;
	}

	/**
	 * json is the booking exactly as the app reads it, and it is changed in place. modified is the
	 * now() of the last setState, which openJobs compares with the client's ts.
	 */
	static class Job {
		long id;
		Account owner;
		ObjectNode json;
		long modified;
		Vehicle vehicle;
		/**
		 * driver is a copy taken at assign; receipt is set by close and rating by setJobRating.
		 */
		ObjectNode driver, receipt, rating;
		/**
		 * The card payment's request, its state (whose status moves 2, then 3, 5 or the result's
		 * status) and, after a status-8 result, its receipt.
		 */
		ObjectNode cpRequest, cps, cpReceipt;
		/**
		 * Taken from the provider when cardPayRequest runs.
		 */
		int processor;
		/**
		 * Created on the first job-tracker-token request and reused after that.
		 */
		String trackToken;
	}

	/**
	 * A hail of one vehicle. state is 0 while waiting and 1 once answered or cancelled. reply is
	 * the answer (1 books a job, cancelOffer sets 3). reported makes pendingJob tell an answered
	 * offer only once.
	 */
	static class Offer {
		int id, state, reply;
		ObjectNode job;
		Vehicle vehicle;
		Session session;
		long jobId;
		boolean reported;
	}

	/** Per-request context: the caller's session (null before login) and the address it reached us by. */
	static class Ctx {
		/**
		 * The caller's session; open replaces it and logout leaves it as it was.
		 */
		Session session;
		/**
		 * Set by open to the new session's id, for the reply to hand back as the cookie.
		 */
		String newCookie;
		/**
		 * The address prefix that jobTrackerToken builds the tracking link from.
		 */
		String base;
	}

	/**
	 * Source of session ids, codes, tokens and the RSA key.
	 */
	final SecureRandom random = new SecureRandom();
	/**
	 * A fresh key for each Dispatch, so tokens signed by an earlier instance fail validJwt.
	 */
	final byte[] jwtKey = new byte[32];
	/**
	 * Both files are read once, into final fields. providersFile also supplies time_zone;
	 * vouchersFile supplies vouchers, etickets, referral_campaign and active_promo_codes.
	 */
	final JsonNode providersFile, vouchersFile;
	final ArrayNode places;
	/**
	 * The nodes from providersFile themselves, so set_processor's changes show in every later
	 * reply.
	 */
	final List<ObjectNode> providers = new ArrayList<>();
	final List<Vehicle> vehicles = new ArrayList<>();
	/**
	 * Keyed by lower-cased email; LinkedHashMap keeps sign-up order.
	 */
	final Map<String, Account> accounts = new LinkedHashMap<>();
	final Map<String, Session> sessions = new HashMap<>();
	/**
	 * Token to identity, filled only by the add_facebook control action; facebookLinks maps a
	 * token to the account it signs in.
	 */
	final Map<String, ObjectNode> facebookIdentities = new HashMap<>();
	final Map<String, Account> facebookLinks = new HashMap<>();
	/**
	 * Kept in booking order: pendingJob's loop ends on the most recent match, and closedJobs
	 * inserts each job at the front so the newest comes first.
	 */
	final Map<Long, Job> jobs = new LinkedHashMap<>();
	final Map<Integer, Offer> offers = new HashMap<>();
	/**
	 * Upper-cased e-ticket code to the job that used it. cancel removes a job's entries unless the
	 * job was a no-show.
	 */
	final Map<String, Long> usedETickets = new HashMap<>();
	/**
	 * Every service:method that call had no case for, repeats included, read back by the
	 * unanswered control action.
	 */
	final List<String> unanswered = new ArrayList<>();
	final ArrayNode outbox = M.createArrayNode(); // e-mails, texts and pushes the server "sent"
	ObjectNode rsaKey;
	/**
	 * lastNow backs now(). The counters make the first account 1001, the first job 20001 and the
	 * first card 701.
	 */
	long lastNow, nextAccountId = 1001, nextJobId = 20001, nextCardId = 701;
	int nextOfferId = 301;

	/**
	 * Builds the state from the data files. Accounts, sessions, jobs and offers start empty.
	 */
	Dispatch() {
		random.nextBytes(jwtKey);
		providersFile = StandInServer.readData("stubs/server/data/providers.json");
		vouchersFile = StandInServer.readData("stubs/server/data/vouchers.json");
		places = (ArrayNode) StandInServer.places();
		for (JsonNode p : providersFile.path("providers"))
			providers.add((ObjectNode) p);
		// Each vehicle keeps its JSON as data. Its ids and position are copied out so that move
		// changes the fields, not data.
		for (JsonNode v : StandInServer.readData("stubs/server/data/vehicles.json").path("vehicles")) {
			Vehicle veh = new Vehicle();
			veh.data = (ObjectNode) v;
			veh.cid = v.path("cid").asInt();
			veh.vid = v.path("vid").asInt();
			veh.lat = v.path("lat").asDouble();
			veh.lng = v.path("lng").asDouble();
			veh.bearing = v.path("bearing").asInt();
			vehicles.add(veh);
		}
	}

	// ---------------------------------------------------------------- helpers

	static ObjectNode obj() {
		return M.createObjectNode();
	}

	/** A deep copy (this Jackson has no deepCopy). */
	static ObjectNode copy(JsonNode n) {
		// Round-trips through text. An UncheckedIOException could only come from the text failing
		// to re-parse.
		try {
			return (ObjectNode) M.readTree(n.toString());
		} catch (java.io.IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	static ArrayNode arr() {
		return M.createArrayNode();
	}

	static Fail fail(int code, String msg) {
		return new Fail(code, msg);
	}

	/** Server time in ms, strictly increasing so "changed since ts" never misses an update. */
	synchronized long now() {
		// Example: two calls in the same millisecond at clock 1000 return 1000 and then 1001, and
		// a clock that steps back still gets lastNow + 1.
		lastNow = Math.max(System.currentTimeMillis(), lastNow + 1);
		return lastNow;
	}

	static String text(JsonNode n, String field) {
		JsonNode v = n.path(field);
		// A missing field and JSON null both give "", so callers test isEmpty; a number gives its
		// digits as text.
		return v.isMissingNode() || v.isNull() ? "" : v.asText();
	}

	static double distance(double lat1, double lng1, double lat2, double lng2) {
		// Haversine great-circle distance in metres on a sphere of radius 6371 km.
		double r = 6371000, dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		// Math.min keeps rounding from pushing asin's argument above 1.
		return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	static int bearing(double lat1, double lng1, double lat2, double lng2) {
		double y = Math.sin(Math.toRadians(lng2 - lng1)) * Math.cos(Math.toRadians(lat2));
		double x = Math.cos(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2))
				- Math.sin(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(lng2 - lng1));
		// Initial great-circle bearing, clockwise from north. atan2 gives -180 to 180, and adding
		// 360 before % 360 maps -90 (west) to 270.
		return (int) ((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
	}

	static int fixed(double deg) {
		// Degrees to millionths, as vloc and vehicleLocations send them; 10.75 becomes 10750000,
		// which fits an int for any longitude.
		return (int) Math.round(deg * 1e6);
	}

	Account account(Ctx c) {
		// Any handler that needs a signed-in caller gets its account here, or the request fails
		// with NOLOGIN (2).
		if (c.session == null || c.session.account == null)
			throw fail(NOLOGIN, "not logged in");
		return c.session.account;
	}

	int tzo() {
		// Minutes east of UTC in the providers' zone at this moment, so replies follow daylight
		// saving; a UTC+2 offset gives 7200000 / 60000 = 120.
		return TimeZone.getTimeZone(text(providersFile, "time_zone")).getOffset(System.currentTimeMillis()) / 60000;
	}

	/**
	 * pidx <= 0 returns the company's first provider. A pidx no provider has falls back to the
	 * first of the company too: with idx 1 and 2 under did 5, provider(5, 3) gives idx 1. Null
	 * when the company has none.
	 */
	ObjectNode provider(int did, int pidx) {
		ObjectNode first = null;
		for (ObjectNode p : providers)
			if (p.path("did").asInt() == did) {
				if (pidx <= 0 || p.path("idx").asInt() == pidx)
					return p;
				if (first == null)
					first = p;
			}
		return first;
	}

	/** The provider as the app's Provider.fromJSON reads it, without the stand-in's own keys. */
	static ObjectNode publicProvider(ObjectNode p) {
		// The removal is done on a copy, so the stored provider keeps the keys that serves, fits,
		// price and the caps reply use.
		ObjectNode copy = copy(p);
		copy.remove("payment_options");
		copy.remove("service_area");
		copy.remove("tariff");
		copy.remove("requirements");
		copy.remove("vehicle_types");
		copy.remove("vehicle_versions");
		return copy;
	}

	static boolean serves(ObjectNode p, double lat, double lng) {
		JsonNode a = p.path("service_area");
		// radius_km is converted to metres to compare with distance; the centre uses the key
		// "lon".
		return distance(a.path("lat").asDouble(), a.path("lon").asDouble(), lat, lng) <= a.path("radius_km").asDouble() * 1000;
	}

	static String companyName(ObjectNode p) {
		// A null provider gives "", for example when a vehicle's company is not in providers.
		return p == null ? "" : text(p, "name");
	}

	Vehicle vehicle(int cid, int vid) {
		for (Vehicle v : vehicles)
			if (v.cid == cid && v.vid == vid)
				return v;
		// Linear search; null when no vehicle has this pair of ids.
		return null;
	}

	ObjectNode vinfo(Vehicle v) {
		ObjectNode n = obj();
		// The unit's user: its signed-in driver, whose picture the app asks driver_avatar for by this id.
		n.put("uid", v.data.path("driver").path("id").asInt());
		n.put("cid", v.cid);
		n.put("vid", v.vid);
		// num falls back to vid when the data has none.
		n.put("num", v.data.path("num").asInt(v.vid));
		n.put("vtype", v.data.path("vtype").asInt());
		n.put("callsign", text(v.data, "callsign"));
		// The tags are copied, so adding coname leaves the vehicle's data untouched; the company
		// name is found by the vehicle's cid and its tags' pidx.
		ObjectNode tags = copy(v.data.path("tags"));
		tags.put("coname", companyName(provider(v.cid, tags.path("pidx").asInt())));
		n.put("tags", tags);
		// f defaults to 3, the same default that nearestFree and offerJob test bits 1 and 2 of.
		n.put("f", v.data.path("f").asInt(3));
		n.put("driver", driver(v));
		return n;
	}

	/**
	 * vinfo plus the live position, as tracked and move_vehicle return it.
	 */
	ObjectNode located(Vehicle v) {
		ObjectNode n = vinfo(v);
		n.put("lat", v.lat);
		n.put("lng", v.lng);
		n.put("bearing", v.bearing);
		return n;
	}

	static ObjectNode driver(Vehicle v) {
		// A copy, so the driver stored on a job at assign does not share a node with the vehicle
		// data.
		ObjectNode d = copy(v.data.path("driver"));
		d.put("cid", v.cid);
		return d;
	}

	/**
	 * co lists {cid, vids}. Vehicles that are not found are skipped, but each company still gets
	 * an entry, possibly with an empty vs.
	 */
	ArrayNode vehicleInfos(JsonNode co) {
		ArrayNode out = arr();
		for (JsonNode c : co) {
			int cid = c.path("cid").asInt();
			ObjectNode entry = out.addObject();
			entry.put("cid", cid);
			entry.put("name", companyName(provider(cid, 0)));
			ArrayNode vs = entry.putArray("vs");
			for (JsonNode vid : c.path("vids")) {
				Vehicle v = vehicle(cid, vid.asInt());
				if (v != null)
					vs.add(vinfo(v));
			}
		}
		return out;
	}

	void move(Vehicle v, double lat, double lng) {
		// The bearing only changes for moves over 1 m, so a vehicle moved onto its own spot keeps
		// its heading.
		if (distance(v.lat, v.lng, lat, lng) > 1)
			v.bearing = bearing(v.lat, v.lng, lat, lng);
		v.lat = lat;
		v.lng = lng;
	}

	long etaSeconds(Vehicle v, double lat, double lng) {
		// 60 s plus straight-line travel time: 5 km at 8.33 m/s takes 600 s, giving 660.
		return 60 + Math.round(distance(v.lat, v.lng, lat, lng) / SPEED_MPS);
	}

	/** The nearest free, hireable vehicle of a company (and provider index, when given). */
	Vehicle nearestFree(int cid, int pidx, double lat, double lng) {
		Vehicle best = null;
		for (Vehicle v : vehicles) {
			// Skips other companies, busy vehicles and any whose f lacks bit 1; the default f of 3
			// has it.
			if (v.cid != cid || v.job != null || (v.data.path("f").asInt(3) & 1) == 0)
				continue;
			if (pidx > 0 && v.data.path("tags").path("pidx").asInt() != pidx)
				continue;
			// Nothing limits the search to a service area. On equal distances the earlier vehicle
			// in the list stays best.
			if (best == null || distance(v.lat, v.lng, lat, lng) < distance(best.lat, best.lng, lat, lng))
				best = v;
		}
		return best;
	}

	String randomDigits(int n) {
		StringBuilder b = new StringBuilder();
		// Independent digits with leading zeros kept, so four digits can be "0427".
		for (int i = 0; i < n; i++)
			b.append(random.nextInt(10));
		return b.toString();
	}

	/**
	 * Nothing is delivered. The message goes into outbox, which the outbox control action returns,
	 * and is also logged to stdout.
	 */
	void send(String kind, String to, String text) {
		ObjectNode m = outbox.addObject();
		m.put("kind", kind);
		m.put("to", to);
		m.put("text", text);
		m.put("ts", now());
		System.out.println("[standin] " + kind + " to " + to + ": " + text);
	}

	/** Remembers the device id a sign-in carries, to which the account's pushes go. */
	ObjectNode keepPushKey(ObjectNode reply, JsonNode d, Ctx c) {
		// call runs the sign-in handler first, so open has already set c.session. An empty key
		// leaves the stored device id as it was.
		String key = text(d.path("tags").path("app_notify"), "key");
		if (!key.isEmpty())
			c.session.account.pushKey = key;
		return reply;
	}

	/** A push message to the account's device (GCM data: string values), kept in the outbox. */
	void push(Account a, String action, Job j, long ts) {
		// Falls back to the email when the account never sent a device id.
		String to = a.pushKey != null ? a.pushKey : a.email;
		send("push", to, action + " job " + j.id);
		// send has just appended the message, so outbox's last element is the one to extend; every
		// data value is a string.
		ObjectNode data = ((ObjectNode) outbox.get(outbox.size() - 1)).putObject("data");
		data.put("action", action);
		data.put("job_id", Long.toString(j.id));
		data.put("user_id", Long.toString(a.id));
		data.put("user_email", a.email);
		data.put("ts", Long.toString(ts));
	}

	// ---------------------------------------------------------------- entry point

	/** Runs one method of one service and returns the reply's data object, or throws Fail. */
	synchronized ObjectNode call(String service, String method, JsonNode d, Ctx c) {
		// Each case returns; only a name with no case falls through to the unanswered branch.
		switch (service + ":" + method) {
			case "user:login": return keepPushKey(login(d, c), d, c);
			case "user:logout": return logout(c);
			case "user:register": return keepPushKey(register(d, c), d, c);
			case "user:updateprofile": return updateProfile(d, c);
			case "user:requestactivationcode":
			// Both names share one handler.
			case "user:requestsmscode": return requestActivationCode(d, c);
			case "user:verifyphone": return verifyPhone(d, c);
			case "user:requestpwdresetcode": return requestPasswordReset(d);
			case "user:facebooklogin": return keepPushKey(facebookLogin(d, c), d, c);
			case "user:facebook_link": return facebookLink(d, c);
			case "user:facebook_client_stub": return facebookClientStub(d);
			case "user:jwt": return jwt(d, c);
			case "user:favorites": return favorites(c);
			case "user:setfavorites": return setFavorites(d, c);
			case "user:vouchers": return vouchers(c);
			case "user:claim_voucher": return claimVoucher(d, c);
			case "user:send_referral": return sendReferral(d, c);
			case "booker:addjob": return addJob(d, c);
			case "booker:canceljob": return cancelJob(d, c);
			case "booker:openjobs": return openJobs(d, c);
			case "booker:openjobtimes": return openJobTimes(c);
			case "booker:closedjobs": return closedJobs(c);
			case "booker:pendingjob": return pendingJob(d, c);
			// account(c) is called only to require sign-in; otherwise the reply is the same as
			// live:vinfos.
			case "booker:assignedvinfos": account(c); return one("co", vehicleInfos(d.path("co")));
			case "booker:job_driver": return jobDriver(d, c);
			case "booker:driver_avatar": return driverAvatar(d);
			case "booker:offerjob": return offerJob(d, c);
			case "booker:canceloffer": return cancelOffer(d, c);
			case "booker:fare_receipt": return fareReceipt(d, c);
			case "booker:jobrating": return jobRating(d, c);
			case "booker:setjobrating": return setJobRating(d, c);
			case "booker:email-receipt": return emailReceipt(d, c);
			case "booker:job-tracker-token": return jobTrackerToken(d, c);
			case "booker:validate_pay_instruction": return validatePayInstruction(d, c);
			case "live:vlocs": return vehicleLocations(d);
			case "live:vinfos": return one("co", vehicleInfos(d.path("co")));
			case "payment:getregisteredcard": return registeredCards(c);
			case "payment:registercard": return registerCard(d, c);
			case "payment:unregistercard": return unregisterCard(d, c);
			case "payment:public-key": return publicKey(d);
			case "payment:payment-history": return paymentHistory(c);
			case "payment:payment-request": return paymentRequest(d, c);
			case "payment:payment-receipt": return paymentReceipt(d, c);
			// The job's cps, failing like cardPay when the caller does not own the job or it has
			// no card payment.
			case "payment:payment-state": return one("cps", cardPay(d, c).cps);
			case "payment:processor-data": return processorData(d, c);
			case "payment:accept-payment": return acceptPayment(d, c);
			case "payment:deny-payment": return denyPayment(d, c);
			case "providers:query": return providerQuery(d);
			case "providers:caps": return providerCaps(d);
			case "providers:multiple": return providerMultiple(d);
			case "providers:call":
			case "providers:suggestprovider":
			case "providers:rateride":
			case "providers:rateprovider":
			// These are only recorded in outbox as a report and answered with an empty object.
			case "providers:reporterror": return record(service + ":" + method, d);
		}
		// Recorded for the unanswered control action before the request fails with FAILURE.
		unanswered.add(service + ":" + method);
		System.out.println("[standin] no answer for " + service + ":" + method + " " + d);
		throw fail(FAILURE, "unknown method " + method);
	}

	synchronized Session session(String cookie) {
		// A missing or unknown cookie gives null, which handlers treat as not signed in.
		return cookie == null ? null : sessions.get(cookie);
	}

	static ObjectNode one(String key, JsonNode value) {
		ObjectNode n = obj();
		n.put(key, value);
		return n;
	}

	ObjectNode record(String what, JsonNode d) {
		send("report", what, d.toString());
		return obj();
	}

	// ---------------------------------------------------------------- user

	static ObjectNode profile(Account a) {
		// company_id is always 0 in the profile.
		ObjectNode p = obj();
		p.put("id", a.id);
		p.put("company_id", 0);
		p.put("email", a.email);
		p.put("first_name", a.first);
		p.put("last_name", a.last);
		p.put("phone", a.phone);
		p.put("country", a.country);
		p.put("phone_status", a.phoneStatus);
		p.put("email_status", a.emailStatus);
		return p;
	}

	/**
	 * The reply to every sign-in and profile update; its ts comes from now(), so the app's later
	 * changed-since queries start from it.
	 */
	ObjectNode sessionReply(Account a) {
		ObjectNode r = obj();
		r.put("username", a.email);
		r.putObject("csession").put("id", a.id);
		r.put("profile", profile(a));
		if (vouchersFile.has("referral_campaign"))
			r.put("referral_campaign", vouchersFile.get("referral_campaign"));
		r.put("accs", a.accs);
		if (a.favorites != null)
			r.put("favorites", a.favorites);
		r.put("ts", now());
		return r;
	}

	ObjectNode open(Account a, Ctx c) {
		Session s = new Session();
		// Two random longs in hex, up to 32 characters; toHexString drops leading zeros.
		s.id = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
		s.account = a;
		// The new session is stored before the caller's old one is dropped, so the old cookie
		// stops working; sessions of the same account held by other clients remain.
		sessions.put(s.id, s);
		if (c.session != null)
			sessions.remove(c.session.id);
		c.session = s;
		c.newCookie = s.id;
		return sessionReply(a);
	}

	static void checkApi(JsonNode d) {
		// A missing api reads as 0 and fails like any other version.
		if (d.path("api").asInt() != 3)
			throw fail(WRONG_API_VERSION | WRONGVERSION, "api 3 expected");
	}

	Account byEmail(String email) {
		// Surrounding spaces and case are ignored, matching how createAccount keys the map.
		return accounts.get(email.trim().toLowerCase(Locale.ROOT));
	}

	ObjectNode login(JsonNode d, Ctx c) {
		checkApi(d);
		Account a = byEmail(text(d, "email"));
		// An unknown user fails with the plain flag 1; a wrong password fails with 0x30001.
		if (a == null)
			throw fail(FAILURE, "no such user");
		if (!a.pwd.equals(text(d, "pwd")))
			throw fail(WRONG_PASSWORD | FAILURE, "wrong password");
		return open(a, c);
	}

	ObjectNode logout(Ctx c) {
		// Succeeds with no session as well.
		if (c.session != null)
			sessions.remove(c.session.id);
		return obj();
	}

	static void checkEmail(String email) {
		// Requires one @ followed by a dot, and no spaces anywhere.
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			throw fail(INVALID_EMAIL | FAILURE, "invalid email");
	}

	Account createAccount(String email, String pwd, JsonNode client) {
		checkEmail(email);
		// The order of the checks decides which code a request with several faults gets: email,
		// then password length, names, and lastly a duplicate.
		if (pwd.length() < 4)
			throw fail(INVALID_PASSWORD | FAILURE, "password too short");
		// Names, phone and country come from the client object; email and password come from the
		// arguments.
		String first = text(client, "first_name"), last = text(client, "last_name");
		if (first.length() < 2)
			throw fail(INVALID_FIRSTNAME | FAILURE, "first name too short");
		if (last.length() < 2)
			throw fail(INVALID_LASTNAME | FAILURE, "last name too short");
		if (byEmail(email) != null)
			throw fail(USER_EXISTS | FAILURE, "user exists");
		Account a = new Account();
		a.id = nextAccountId++;
		a.email = email.trim().toLowerCase(Locale.ROOT);
		a.pwd = pwd;
		a.first = first;
		a.last = last;
		a.phone = text(client, "phone");
		a.country = text(client, "country");
		accounts.put(a.email, a);
		return a;
	}

	ObjectNode register(JsonNode d, Ctx c) {
		checkApi(d);
		JsonNode client = d.path("client");
		Account a = createAccount(text(client, "email"), text(d, "pwd"), client);
		// A later facebookLogin with this token opens the new account.
		if (d.has("fb_token"))
			facebookLinks.put(text(d, "fb_token"), a);
		// A voucher that cannot be claimed does not stop the sign-up. Company 0 accepts a code of
		// any company.
		if (d.has("voucher_code")) {
			try {
				claim(a, 0, text(d, "voucher_code"));
			} catch (Fail f) {
				System.out.println("[standin] register: voucher not claimed: " + f.getMessage());
			}
		}
		return open(a, c);
	}

	ObjectNode updateProfile(JsonNode d, Ctx c) {
		Account a = account(c);
		JsonNode client = d.path("client");
		// An empty email means no change.
		String email = text(client, "email").trim().toLowerCase(Locale.ROOT);
		if (!email.isEmpty() && !email.equals(a.email)) {
			checkEmail(email);
			if (byEmail(email) != null)
				throw fail(USER_EXISTS | FAILURE, "user exists");
			// The map is re-keyed under the new email, and the email counts as unverified again.
			accounts.remove(a.email);
			a.email = email;
			a.emailStatus = 0;
			accounts.put(email, a);
		}
		String first = text(client, "first_name"), last = text(client, "last_name");
		// A name shorter than two characters fails only when it differs from the current one.
		if (!first.isEmpty() && !first.equals(a.first)) {
			if (first.length() < 2)
				throw fail(INVALID_FIRSTNAME | FAILURE, "first name too short");
			a.first = first;
		}
		if (!last.isEmpty() && !last.equals(a.last)) {
			if (last.length() < 2)
				throw fail(INVALID_LASTNAME | FAILURE, "last name too short");
			a.last = last;
		}
		if (!text(client, "country").isEmpty())
			a.country = text(client, "country");
		// A new number resets verification, like requestActivationCode does.
		String phone = text(client, "phone");
		if (!phone.isEmpty() && !phone.equals(a.phone)) {
			a.phone = phone;
			a.phoneStatus = 0;
		}
		return sessionReply(a);
	}

	ObjectNode requestActivationCode(JsonNode d, Ctx c) {
		Account a = account(c);
		String phone = text(d, "phonenumber");
		// The number sent here replaces the stored one before the code goes out.
		if (!phone.isEmpty() && !phone.equals(a.phone)) {
			a.phone = phone;
			a.phoneStatus = 0;
		}
		if (a.phone.isEmpty())
			throw fail(FAILURE, "no phone number");
		// Each request replaces the previous code.
		a.activationCode = randomDigits(4);
		// An already verified number stays at 2.
		if (a.phoneStatus != 2)
			a.phoneStatus = 1;
		send("sms", a.phone, "activation code for " + a.email + ": " + a.activationCode);
		return obj();
	}

	ObjectNode verifyPhone(JsonNode d, Ctx c) {
		Account a = account(c);
		// The code is compared after trimming and cleared on success, so it works only once.
		if (a.activationCode == null || !a.activationCode.equals(text(d, "code").trim()))
			throw fail(FAILURE, "wrong code");
		a.activationCode = null;
		a.phoneStatus = 2;
		return one("profile", profile(a));
	}

	ObjectNode requestPasswordReset(JsonNode d) {
		Account a = byEmail(text(d, "email"));
		if (a == null)
			throw fail(FAILURE, "no such user");
		// Six digits; only the reset_code control action reads the code back.
		a.resetCode = randomDigits(6);
		send("email", a.email, "password reset code: " + a.resetCode);
		return obj();
	}

	/**
	 * Outcomes in order: a linked token signs in; email and pwd link the token and sign in
	 * (0xC30001 when wrong); a seeded identity whose email has an account asks for the password
	 * (0xC40001); otherwise 0xC60001.
	 */
	ObjectNode facebookLogin(JsonNode d, Ctx c) {
		checkApi(d);
		String token = text(d, "token");
		Account linked = facebookLinks.get(token);
		if (linked != null)
			return open(linked, c);
		if (d.has("email") && d.has("pwd")) {
			Account a = byEmail(text(d, "email"));
			if (a == null || !a.pwd.equals(text(d, "pwd")))
				throw fail(FB_WRONG_PASSWORD | FAILURE, "wrong password");
			facebookLinks.put(token, a);
			return open(a, c);
		}
		ObjectNode identity = facebookIdentities.get(token);
		if (identity != null && byEmail(text(identity, "email")) != null)
			throw fail(FB_ASK_PASSWORD | FAILURE, "an account has this email: link it with its password");
		throw fail(FB_NOT_FOUND | FAILURE, "no account for this facebook user");
	}

	/**
	 * The account comes from the seeded identity's email, not from the request, and is linked once
	 * its password matches.
	 */
	ObjectNode facebookLink(JsonNode d, Ctx c) {
		String token = text(d, "token");
		ObjectNode identity = facebookIdentities.get(token);
		if (identity == null)
			throw fail(FB_NOT_FOUND | FAILURE, "unknown facebook user");
		Account a = byEmail(text(identity, "email"));
		if (a == null)
			throw fail(FB_NOT_FOUND | FAILURE, "no account for this facebook user");
		if (!a.pwd.equals(text(d, "pwd")))
			throw fail(FB_WRONG_PASSWORD | FAILURE, "wrong password");
		facebookLinks.put(token, a);
		return open(a, c);
	}

	/**
	 * A client object built from the seeded identity for the app to prefill; id is 0 and
	 * email_status is 2.
	 */
	ObjectNode facebookClientStub(JsonNode d) {
		ObjectNode identity = facebookIdentities.get(text(d, "token"));
		if (identity == null)
			throw fail(FAILURE, "unknown facebook user");
		ObjectNode client = obj();
		client.put("id", 0);
		client.put("company_id", 0);
		for (String f : new String[] { "email", "first_name", "last_name", "phone", "country" })
			client.put(f, text(identity, f));
		client.put("phone_status", 0);
		client.put("email_status", 2);
		return one("client", client);
	}

	static String b64(byte[] b) {
		// Base64url without padding, the alphabet JWT segments use.
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	String signJwt(ObjectNode payload) {
		try {
			// The header is fixed to HS256; the signature covers "header.payload" as ASCII.
			String head = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
					+ b64(payload.toString().getBytes(StandardCharsets.UTF_8));
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(jwtKey, "HmacSHA256"));
			return head + "." + b64(mac.doFinal(head.getBytes(StandardCharsets.US_ASCII)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** True for a token this server signed that has not expired (the maps proxy's check). */
	synchronized boolean validJwt(String token) {
		// The last dot separates the signature. Any failure (bad base64, bad JSON, too few
		// segments) is caught and gives false.
		int dot = token == null ? -1 : token.lastIndexOf('.');
		if (dot < 0)
			return false;
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(jwtKey, "HmacSHA256"));
			if (!b64(mac.doFinal(token.substring(0, dot).getBytes(StandardCharsets.US_ASCII))).equals(token.substring(dot + 1)))
				return false;
			JsonNode payload = M.readTree(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8));
			// exp is in seconds and the clock in milliseconds.
			return payload.path("exp").asLong() * 1000 > System.currentTimeMillis();
		} catch (Exception e) {
			return false;
		}
	}

	/** Tokens are issued without a session too: the map geocodes before anyone signs in. */
	ObjectNode jwt(JsonNode d, Ctx c) {
		// Tokens last 3600 s; cid is added only when the caller is signed in.
		long t = System.currentTimeMillis() / 1000;
		ObjectNode payload = obj();
		payload.put("sub", text(d, "sub"));
		if (c.session != null && c.session.account != null)
			payload.put("cid", c.session.account.id);
		payload.put("iat", t);
		payload.put("exp", t + 3600);
		return one("token", M.valueToTree(signJwt(payload)));
	}

	ObjectNode favorites(Ctx c) {
		Account a = account(c);
		// An empty object until favourites are set.
		return a.favorites == null ? obj() : one("favorites", a.favorites);
	}

	ObjectNode setFavorites(JsonNode d, Ctx c) {
		// Stores whatever node the request carries, unchecked.
		account(c).favorites = d.path("favorites");
		return obj();
	}

	ObjectNode vouchers(Ctx c) {
		Account a = account(c);
		ObjectNode r = obj();
		ArrayNode list = r.putArray("vouchers");
		long t = System.currentTimeMillis() / 1000;
		for (ObjectNode v : a.vouchers.values()) {
			// An end of 0 means no end; used vouchers and vouchers whose end has passed are left
			// out.
			long end = v.path("valid_window").path("end").asLong();
			if (!a.usedVouchers.contains(v.path("id").asLong()) && (end == 0 || end > t))
				list.add(v);
		}
		// A missing flag reads as false.
		r.put("active_promo_codes", vouchersFile.path("active_promo_codes").asBoolean());
		if (vouchersFile.has("referral_campaign"))
			r.put("referral_campaign", vouchersFile.get("referral_campaign"));
		return r;
	}

	ObjectNode claim(Account a, int companyId, String code) {
		// Codes are upper-cased, so the same code in another case counts as already claimed.
		String key = code.trim().toUpperCase(Locale.ROOT);
		for (JsonNode entry : vouchersFile.path("vouchers")) {
			if (!text(entry, "code").equalsIgnoreCase(key))
				continue;
			ObjectNode v = (ObjectNode) entry.path("voucher");
			// companyId 0 (from register) accepts a code of any company.
			if (companyId > 0 && v.path("company_id").asInt() != companyId)
				throw fail(INVALID_VOUCHER_CODE | FAILURE, "code belongs to another company");
			long t = System.currentTimeMillis() / 1000, start = v.path("valid_window").path("start").asLong(),
					end = v.path("valid_window").path("end").asLong();
			// Window bounds are in seconds, and a bound of 0 leaves that side open.
			if ((start != 0 && t < start) || (end != 0 && t > end))
				throw fail(INVALID_VOUCHER_CODE | FAILURE, "code not valid now");
			// This is checked after the window, so an expired code reports not valid rather than
			// already claimed.
			if (a.vouchers.containsKey(key))
				throw fail(FAILURE, "code already claimed");
			// The node from vouchersFile itself is stored, so every account that claims this code
			// holds the same node.
			a.vouchers.put(key, v);
			return v;
		}
		throw fail(INVALID_VOUCHER_CODE | FAILURE, "unknown code");
	}

	ObjectNode claimVoucher(JsonNode d, Ctx c) {
		return one("voucher", claim(account(c), d.path("company_id").asInt(), text(d, "voucher_code")));
	}

	ObjectNode sendReferral(JsonNode d, Ctx c) {
		Account a = account(c);
		JsonNode r = d.path("email_referral");
		checkEmail(text(r, "email"));
		send("email", text(r, "email"), a.first + " " + a.last + " invites you (code "
				+ text(vouchersFile.path("referral_campaign"), "code") + "): " + text(r, "message"));
		return obj();
	}

	// ---------------------------------------------------------------- booker

	Job ownJob(long id, Ctx c) {
		// Another user's job fails exactly like a missing one.
		Account a = account(c);
		Job j = jobs.get(id);
		if (j == null || j.owner != a)
			throw fail(FAILURE, "no such job");
		return j;
	}

	ObjectNode jobJson(Job j) {
		// tzo is written into the job on each read, so it follows daylight saving.
		j.json.put("tzo", tzo());
		return j.json;
	}

	static boolean isOpen(Job j) {
		return (j.json.path("state").path("status").asInt() & STATUS_OPEN) != 0;
	}

	static int state(Job j) {
		return j.json.path("state").path("state").asInt();
	}

	void setState(Job j, int status, int state) {
		// The state node newJob created empty is changed in place. vehicle is 0 when none is
		// assigned, and modified moves so openJobs reports the change.
		ObjectNode s = (ObjectNode) j.json.path("state");
		s.put("status", status);
		s.put("state", state);
		s.put("vehicle", j.vehicle == null ? 0 : j.vehicle.vid);
		j.modified = now();
	}

	ObjectNode stimes(Job j) {
		return (ObjectNode) j.json.path("stimes");
	}

	static double[] from(Job j) {
		JsonNode f = j.json.path("route").path("from");
		return new double[] { f.path("lat").asDouble(), f.path("lon").asDouble() };
	}

	static double[] to(Job j) {
		JsonNode t = j.json.path("route").path("to");
		double lat = t.path("lat").asDouble(), lon = t.path("lon").asDouble();
		// A destination of 0,0 means none and gives null, so close then leaves the vehicle where
		// it is.
		return lat == 0 && lon == 0 ? null : new double[] { lat, lon };
	}

	static ObjectNode tags(ObjectNode job) {
		// Creates extra and extra.tags when they are missing (or tags is not an object), so
		// callers can write to the result; the job itself changes.
		ObjectNode extra = job.has("extra") ? (ObjectNode) job.get("extra") : job.putObject("extra");
		return extra.has("tags") && extra.get("tags").isObject() ? (ObjectNode) extra.get("tags") : extra.putObject("tags");
	}

	static List<JsonNode> instructions(ObjectNode job) {
		List<JsonNode> out = new ArrayList<>();
		// Gathers the pay instructions of every client in the tags into one list, in order.
		for (JsonNode client : tags(job).path("clients"))
			for (JsonNode i : client.path("pay_info").path("instructions"))
				out.add(i);
		return out;
	}

	boolean verificationRequired() {
		// Read on every call, so a brand_setting control action applies from the next request.
		return StandInServer.branding().path("passenger_app").path("app_config").path("settings")
				.path("require_phone_verification").asBoolean();
	}

	/** A booking on a company account (billed or not) must name one of the client's accounts and fill the fields it requires. */
	static void checkAccountFields(Account a, int accountId, JsonNode accExtra) {
		// A reqs entry with f "extra.acc_extra.ref" and o 0 requires acc_extra.ref to be
		// non-empty; without it the booking fails with 0xD0001.
		for (JsonNode acc : a.accs)
			if (acc.path("id").asInt() == accountId) {
				for (JsonNode r : acc.path("reqs")) {
					String f = text(r, "f");
					if (f.startsWith("extra.acc_extra.") && r.path("o").asInt() == 0 && text(accExtra, f.substring("extra.acc_extra.".length())).isEmpty())
						throw fail(ACCOUNT_FIELD_MISSING | FAILURE, "account " + accountId + " requires " + f);
				}
				return;
			}
		// Reached only when no account of the client has this id.
		throw fail(FAILURE, "no such account " + accountId);
	}

	/** Checks a job the app sends and fills in what the server owns: id, client, state, times. */
	Job newJob(ObjectNode in, Account a) {
		// Checks run in this order, so the first failing one names the error.
		if (verificationRequired() && a.phoneStatus != 2)
			throw fail(PHONE_NOT_VERIFIED | NOACTIVATION, "phone number not verified");
		// Works on a copy, so the stored job shares nothing with the request.
		ObjectNode job = copy(in);
		JsonNode f = job.path("route").path("from");
		if (!job.has("route") || (f.path("lat").asDouble() == 0 && f.path("lon").asDouble() == 0))
			throw fail(INCOMPLETE_JOB | FAILURE, "no pickup point");
		ObjectNode tags = tags(job);
		// company_id and tags.pidx choose the provider; a missing pidx takes the company's first.
		ObjectNode p = provider(job.path("company_id").asInt(), tags.path("pidx").asInt());
		if (p == null)
			throw fail(INCOMPLETE_JOB | FAILURE, "unknown company " + job.path("company_id"));
		if (!serves(p, f.path("lat").asDouble(), f.path("lon").asDouble()))
			throw fail(OUTSIDE_SERVICE_AREA | FAILURE, "pickup outside the service area");
		int seats = 0;
		// The largest seat count among the vehicle versions. Passengers default to 1, so a
		// provider without vehicle_versions refuses every booking.
		for (JsonNode vv : p.path("vehicle_versions"))
			seats = Math.max(seats, vv.path("seats").asInt());
		if (tags.path("passengers").asInt(1) > seats)
			throw fail(TOO_MANY_PASSENGERS | FAILURE, "too many passengers");
		String whenText = text(job, "when_text");
		// A when_text in the dd/MM/yyyy HH:mm format is read in the providers' zone and becomes
		// when in milliseconds.
		if (job.path("when").asLong() == 0 && !whenText.isEmpty()) {
			try {
				SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
				df.setTimeZone(TimeZone.getTimeZone(text(providersFile, "time_zone")));
				job.put("when", df.parse(whenText).getTime());
			} catch (java.text.ParseException e) {
				throw fail(INCOMPLETE_JOB | FAILURE, "unreadable time " + whenText);
			}
		}
		// One minute of grace: a time up to 60 s in the past still books.
		if (job.path("when").asLong() > 0 && job.path("when").asLong() < System.currentTimeMillis() - 60000)
			throw fail(TOO_SHORT_NOTICE | FAILURE, "pickup time has passed");
		// Only ASAP bookings need a free vehicle right now, and it must stand inside the
		// provider's area.
		if (job.path("when").asLong() == 0) {
			Vehicle free = nearestFree(p.path("did").asInt(), p.path("idx").asInt(), f.path("lat").asDouble(), f.path("lon").asDouble());
			if (free == null || !serves(p, free.lat, free.lng))
				throw fail(NO_AVAILABLE_VEHICLE | FAILURE, "no free vehicle in the service area");
		}
		// Type 31 e-tickets must check "ok", type 30 vouchers must be held, and type 10 company
		// accounts must have their required fields filled.
		for (JsonNode i : instructions(job)) {
			if (i.path("type").asInt() == 31) {
				String result = eticketResult(text(i.path("data"), "code"), p.path("did").asInt());
				if (!result.equals("ok"))
					throw fail(FAILURE, "e-ticket " + result);
			}
			if (i.path("type").asInt() == 30 && voucherById(a, i.path("data").path("voucher_id").asLong()) == null)
				throw fail(INVALID_VOUCHER_CODE | FAILURE, "voucher not held");
			if (i.path("type").asInt() == 10)
				checkAccountFields(a, i.path("data").path("account_id").asInt(), tags.path("acc_extra"));
		}
		if (job.path("accextra").isObject()) // booked on a company account
			checkAccountFields(a, job.path("accextra").path("id").asInt(), tags.path("acc_extra"));
		// Keys that only the request uses are dropped before the job is stored.
		job.remove("notify");
		job.remove("when_text");
		job.remove("accextra");
		Job j = new Job();
		j.id = nextJobId++;
		j.owner = a;
		j.json = job;
		job.put("id", j.id);
		job.put("filed", now());
		ObjectNode client = job.putObject("client");
		client.put("id", a.id);
		// Trimmed, so a missing last name leaves no trailing space.
		client.put("name", (a.first + " " + a.last).trim());
		client.put("phone", a.phone);
		job.putObject("state");
		ObjectNode st = job.putObject("stimes");
		for (String k : new String[] { "start", "arv", "pob", "drp", "clo" })
			st.put(k, 0);
		ObjectNode acc = job.has("account") ? (ObjectNode) job.get("account") : job.putObject("account");
		// src keeps the value sent, else 18.
		acc.put("src", acc.path("src").asInt(18));
		Vehicle near = nearestFree(p.path("did").asInt(), p.path("idx").asInt(), f.path("lat").asDouble(), f.path("lon").asDouble());
		// ewhen is in seconds: a pre-booked ride uses when / 1000, while an ASAP ride adds the
		// nearest vehicle's ETA, for example now + 660.
		long start = job.path("when").asLong() > 0 ? job.path("when").asLong() / 1000 : System.currentTimeMillis() / 1000;
		acc.put("ewhen", near == null || job.path("when").asLong() > 0 ? start
				: start + etaSeconds(near, f.path("lat").asDouble(), f.path("lon").asDouble()));
		jobs.put(j.id, j);
		// E-tickets are marked used only after every check has passed and the job is stored.
		for (JsonNode i : instructions(job))
			if (i.path("type").asInt() == 31)
				usedETickets.put(text(i.path("data"), "code").toUpperCase(Locale.ROOT), j.id);
		// Open but inactive until a control assign.
		setState(j, STATUS_OPEN, STATE_INACTIVE);
		System.out.println("[standin] job " + j.id + " booked by " + a.email + " with company " + job.path("company_id"));
		return j;
	}

	ObjectNode addJob(JsonNode d, Ctx c) {
		Account a = account(c);
		if (!d.path("job").isObject())
			throw fail(INCOMPLETE_JOB | FAILURE, "no job");
		ObjectNode in = (ObjectNode) d.path("job");
		// Only ASAP requests (no when and no when_text) are limited to one open ASAP job per
		// account.
		if (in.path("when").asLong() == 0 && text(in, "when_text").isEmpty())
			for (Job j : jobs.values())
				if (j.owner == a && isOpen(j) && j.json.path("when").asLong() == 0)
					throw fail(MULTIPLE_ASAP_JOBS | FAILURE, "an ASAP booking is already open");
		Job j = newJob(in, a);
		// share_criteria is kept as share unless it is null.
		if (d.has("share_criteria") && !d.get("share_criteria").isNull())
			j.json.put("share", d.get("share_criteria"));
		ObjectNode r = one("job", jobJson(j));
		r.put("ts", now());
		return r;
	}

	void release(Job j) {
		// Frees the vehicle only if it is still tied to this job.
		if (j.vehicle != null && j.vehicle.job == j)
			j.vehicle.job = null;
	}

	/** Ends a ride that never ran: the vehicle is freed and, unless the client failed to show, the e-ticket too. */
	void cancel(Job j, int status) {
		release(j);
		// A no-show keeps its e-ticket used; other cancels free it for another booking.
		if (status != STATUS_NOSHOW)
			usedETickets.values().removeIf(id -> id == j.id);
		stimes(j).put("clo", System.currentTimeMillis() / 1000);
		setState(j, status, STATE_INACTIVE);
	}

	ObjectNode cancelJob(JsonNode d, Ctx c) {
		Job j = ownJob(d.path("jid").asLong(), c);
		// Cancellable until the passenger is on board.
		if (!isOpen(j) || state(j) >= STATE_POB)
			throw fail(FAILURE, "job can no longer be cancelled");
		cancel(j, STATUS_CANCELED | STATUS_CLIENTCANCEL);
		ObjectNode r = one("job", jobJson(j));
		r.put("ts", now());
		return r;
	}

	ObjectNode openJobs(JsonNode d, Ctx c) {
		Account a = account(c);
		long since = d.path("ts").asLong();
		ObjectNode r = obj();
		ArrayNode list = arr();
		for (Job j : jobs.values())
			if (j.owner == a && (since > 0 ? j.modified > since : isOpen(j)))
				list.add(jobJson(j));
		r.put("ts", now());
		r.put("jobs", list);
		return r;
	}

	ObjectNode openJobTimes(Ctx c) {
		Account a = account(c);
		ArrayNode list = arr();
		for (Job j : jobs.values())
			if (j.owner == a && isOpen(j)) {
				ObjectNode t = list.addObject();
				t.put("id", j.id);
				t.put("company_id", j.json.path("company_id").asInt());
				// ewhen is stored in seconds and sent in milliseconds.
				t.put("ewhen", j.json.path("account").path("ewhen").asLong() * 1000);
			}
		return one("jobs", list);
	}

	ObjectNode closedJobs(Ctx c) {
		Account a = account(c);
		ArrayNode list = arr();
		for (Job j : jobs.values())
			if (j.owner == a && !isOpen(j))
				list.insert(0, jobJson(j));
		return one("jobs", list);
	}

	ArrayNode vloc(Vehicle v) {
		// [cid, vid, lng, lat, bearing], with longitude before latitude, both in millionths of a
		// degree.
		ArrayNode l = arr();
		l.add(v.cid);
		l.add(v.vid);
		l.add(fixed(v.lng));
		l.add(fixed(v.lat));
		l.add(v.bearing);
		return l;
	}

	ObjectNode pendingJob(JsonNode d, Ctx c) {
		Account a = account(c);
		ObjectNode r = obj();
		Job target = null;
		// ajib asks for one job. Otherwise the loop ends on the latest open job that is past
		// inactive.
		if (d.path("ajib").asLong() != 0)
			target = jobs.get(d.path("ajib").asLong());
		else
			for (Job j : jobs.values())
				if (j.owner == a && isOpen(j) && state(j) != STATE_INACTIVE)
					target = j;
		// Ownership is checked after the lookup, so another user's job yields nothing.
		if (target != null && target.owner == a) {
			if (isOpen(target)) {
				ObjectNode active = r.putObject("active");
				active.put("job", jobJson(target));
				if (target.vehicle != null)
					active.put("vloc", vloc(target.vehicle));
			} else
				r.put("cjob", jobJson(target));
		}
		// account(c) above guarantees a session here.
		Offer o = c.session.offer;
		// A waiting offer (state 0) is reported on every poll; once answered it is reported once
		// more and then marked reported.
		if (o != null && !o.reported) {
			r.put("pjob", offerJson(o));
			o.reported = o.state != 0;
		}
		r.put("ts", now());
		return r;
	}

	static ObjectNode offerJson(Offer o) {
		ObjectNode p = obj();
		p.put("offerid", o.id);
		p.put("state", o.state);
		if (o.jobId != 0)
			p.put("jid", o.jobId);
		// Exactly one reply entry, for the offered vehicle.
		ObjectNode reply = p.putArray("replies").addObject();
		reply.put("cid", o.vehicle.cid);
		reply.put("vid", o.vehicle.vid);
		reply.put("reply", o.reply);
		return p;
	}

	ObjectNode offerJob(JsonNode d, Ctx c) {
		Account a = account(c);
		if (verificationRequired() && a.phoneStatus != 2)
			throw fail(PHONE_NOT_VERIFIED | NOACTIVATION, "phone number not verified");
		Vehicle v = vehicle(d.path("cid").asInt(), d.path("vid").asInt());
		// The vehicle must be idle and have bit 2 of f set; the default f of 3 has it.
		if (v == null || v.job != null || (v.data.path("f").asInt(3) & 2) == 0)
			throw fail(NO_AVAILABLE_VEHICLE | FAILURE, "vehicle not available for hailing");
		// A known offerid re-offers that offer; an unknown or absent one creates a new offer, the
		// first being 301.
		Offer o = offers.get(d.path("offerid").asInt());
		if (o == null) {
			o = new Offer();
			o.id = nextOfferId++;
			offers.put(o.id, o);
		}
		// A re-offer without a job keeps the job it had before.
		o.job = d.has("job") ? (ObjectNode) d.get("job") : o.job;
		if (o.job == null)
			throw fail(INCOMPLETE_JOB | FAILURE, "no job in the offer");
		o.vehicle = v;
		o.session = c.session;
		// A re-offer starts over as unanswered and unreported.
		o.state = 0;
		o.reply = 0;
		o.reported = false;
		// A session holds one offer at a time; a new one replaces the old.
		c.session.offer = o;
		System.out.println("[standin] offer " + o.id + " to vehicle " + v.cid + "/" + v.vid);
		return one("offerid", M.valueToTree(o.id));
	}

	ObjectNode cancelOffer(JsonNode d, Ctx c) {
		account(c);
		Offer o = offers.get(d.path("offerid").asInt());
		// Only the session that made the offer can cancel it.
		if (o == null || o.session != c.session)
			throw fail(FAILURE, "no such offer");
		// An offer that was already answered keeps its answer; otherwise the cancel counts as
		// reply 3.
		if (o.state == 0) {
			o.state = 1;
			o.reply = 3;
		}
		return one("offerid", M.valueToTree(o.id));
	}

	ObjectNode jobDriver(JsonNode d, Ctx c) {
		Job j = ownJob(d.path("job_id").asLong(), c);
		if (j.driver == null)
			throw fail(FAILURE, "no driver assigned");
		return one("driver", j.driver);
	}

	ObjectNode driverAvatar(JsonNode d) {
		// Searches every vehicle's driver by id, and needs no sign-in.
		for (Vehicle v : vehicles)
			if (v.data.path("driver").path("id").asLong() == d.path("driver_id").asLong())
				return one("avatar", v.data.path("driver").path("avatar"));
		throw fail(FAILURE, "no such driver");
	}

	ObjectNode fareReceipt(JsonNode d, Ctx c) {
		Job j = ownJob(d.path("job_id").asLong(), c);
		if (j.receipt == null)
			throw fail(FAILURE, "no receipt yet");
		return one("receipt", j.receipt);
	}

	ObjectNode jobRating(JsonNode d, Ctx c) {
		Job j = ownJob(d.path("job_id").asLong(), c);
		// An unrated job gives rating 0 and an empty comment instead of failing.
		if (j.rating != null)
			return one("job_rating", j.rating);
		ObjectNode none = obj();
		none.put("job_id", j.id);
		none.put("rating", 0);
		none.put("comment", "");
		return one("job_rating", none);
	}

	ObjectNode setJobRating(JsonNode d, Ctx c) {
		JsonNode in = d.path("job_rating");
		Job j = ownJob(in.path("job_id").asLong(), c);
		if (isOpen(j))
			throw fail(FAILURE, "job not closed");
		int rating = in.path("rating").asInt();
		// Only closed jobs can be rated, with values from 0 to 100 inclusive.
		if (rating < 0 || rating > 100)
			throw fail(FAILURE, "rating out of range");
		j.rating = obj();
		j.rating.put("job_id", j.id);
		j.rating.put("rating", rating);
		j.rating.put("comment", text(in, "comment"));
		return one("job_id", M.valueToTree(j.id));
	}

	ObjectNode emailReceipt(JsonNode d, Ctx c) {
		Job j = ownJob(d.path("job_id").asLong(), c);
		if (j.receipt == null)
			throw fail(FAILURE, "no receipt yet");
		send("email", j.owner.email, "receipt for ride " + j.id + ": " + j.receipt.path("fare"));
		return obj();
	}

	ObjectNode jobTrackerToken(JsonNode d, Ctx c) {
		Job j = ownJob(d.path("job_id").asLong(), c);
		if (j.trackToken == null)
			j.trackToken = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		// The link is built from the address the request came in on.
		return one("track_url", M.valueToTree(c.base + "/standin/track/" + j.trackToken));
	}

	/** The public view of a tracked ride, for the link the app shares. */
	synchronized ObjectNode tracked(String token) {
		for (Job j : jobs.values())
			if (token.equals(j.trackToken)) {
				ObjectNode r = obj();
				r.put("job_id", j.id);
				r.put("state", j.json.path("state"));
				r.put("from_text", j.json.path("route").path("from_text"));
				r.put("to_text", j.json.path("route").path("to_text"));
				if (j.vehicle != null && isOpen(j))
					r.put("vehicle", located(j.vehicle));
				return r;
			}
		return null;
	}

	String eticketResult(String code, int companyId) {
		String key = code.trim().toUpperCase(Locale.ROOT);
		// After trimming and upper-casing, a code must be 4 to 32 characters of A-Z, 0-9 and
		// hyphen.
		if (!key.matches("[A-Z0-9-]{4,32}"))
			return "malformed_code";
		long t = System.currentTimeMillis() / 1000;
		for (JsonNode e : vouchersFile.path("etickets")) {
			// companyId 0 matches a ticket of any company.
			if (!text(e, "code").equalsIgnoreCase(key) || (companyId > 0 && e.path("company_id").asInt() != companyId))
				continue;
			// Checks run in order: batch closed, batch inactive, too early, expired, already used.
			if (text(e, "batch").equals("closed"))
				return "batch_closed";
			if (text(e, "batch").equals("inactive"))
				return "batch_inactive";
			if (e.path("valid_from").asLong() > t)
				return "too_early";
			if (e.path("valid_to").asLong() != 0 && e.path("valid_to").asLong() < t)
				return "expired";
			return usedETickets.containsKey(key) ? "already_used" : "ok";
		}
		return "no_match";
	}

	ObjectNode validatePayInstruction(JsonNode d, Ctx c) {
		account(c);
		ArrayNode list = arr();
		// Only type 31 instructions get a result; other instructions are left out of the list.
		for (JsonNode i : d.path("pay_info").path("instructions"))
			if (i.path("type").asInt() == 31) {
				ObjectNode v = list.addObject();
				v.put("type", 31);
				v.put("result", eticketResult(text(i.path("data"), "code"), d.path("company_id").asInt()));
			}
		return one("verify_list", list);
	}

	// ---------------------------------------------------------------- live

	ObjectNode vehicleLocations(JsonNode d) {
		JsonNode min = d.path("bounds").path("min"), max = d.path("bounds").path("max");
		// min and max are [lon, lat] pairs in millionths of a degree.
		int minLon = min.path(0).asInt(), minLat = min.path(1).asInt(), maxLon = max.path(0).asInt(), maxLat = max.path(1).asInt();
		int cid = d.path("cid").asInt();
		ObjectNode r = obj();
		ArrayNode ref = r.putArray("ref");
		ref.add(minLon);
		ref.add(minLat);
		ArrayNode list = r.putArray("vlocs");
		for (Vehicle v : vehicles) {
			int lon = fixed(v.lng), lat = fixed(v.lat);
			// Vehicles with bit 8 of f set are left out, and cid 0 takes every company.
			if (lon < minLon || lon > maxLon || lat < minLat || lat > maxLat || (cid > 0 && v.cid != cid)
					|| (v.data.path("f").asInt(3) & 8) != 0)
				continue;
			ArrayNode l = list.addArray();
			l.add(v.cid);
			l.add(v.vid);
			// Positions are offsets from ref: a longitude of 10750000 with minLon 10700000 is sent
			// as 50000.
			l.add(lon - minLon);
			l.add(lat - minLat);
			l.add(v.bearing);
		}
		return r;
	}

	// ---------------------------------------------------------------- payment

	ObjectNode registeredCards(Ctx c) {
		ArrayNode list = arr();
		// A new array holding the account's own card nodes.
		for (ObjectNode card : account(c).cards)
			list.add(card);
		return one("cards", list);
	}

	/** Keeps what a gateway's token reply tells about the card; the number itself never reaches us. */
	ObjectNode registerCard(JsonNode d, Ctx c) {
		Account a = account(c);
		JsonNode token = d.path("token");
		// Digits from last4 and cardnumber with everything else removed; the last four are shown.
		// A token that is not an object gives "****".
		String digits = token.isObject() ? (text(token, "last4") + text(token, "cardnumber")).replaceAll("\\D", "") : "";
		ObjectNode card = obj();
		card.put("id", nextCardId++);
		card.put("processor", d.path("processor").asInt());
		int company = d.path("company_id").asInt(-1);
		// A missing company reads as -1, and 0 is also stored as -1.
		card.put("company_id", company == 0 ? -1 : company);
		card.put("masked_number", "**** **** **** " + (digits.length() >= 4 ? digits.substring(digits.length() - 4) : "****"));
		// The request's brand wins over the token's.
		String brand = text(d, "brand").isEmpty() ? text(token, "brand") : text(d, "brand");
		card.put("brand", brand);
		card.put("merchant_name", companyName(provider(company, 0)));
		a.cards.add(card);
		return one("card", card);
	}

	ObjectNode unregisterCard(JsonNode d, Ctx c) {
		Account a = account(c);
		// Removes the first card with this id.
		for (Iterator<ObjectNode> it = a.cards.iterator(); it.hasNext();)
			if (it.next().path("id").asLong() == d.path("card_id").asLong()) {
				it.remove();
				return one("card_id", d.path("card_id"));
			}
		throw fail(FAILURE, "no such card");
	}

	ObjectNode publicKey(JsonNode d) {
		for (ObjectNode p : providers)
			if (p.path("idx").asInt() == d.path("pidx").asInt() && p.has("public_payment_key")) {
				ObjectNode r = obj();
				r.put("pidx", p.path("idx").asInt());
				r.put("payment_public_key", p.get("public_payment_key"));
				return r;
			}
		throw fail(FAILURE, "no payment key for provider " + d.path("pidx"));
	}

	Job cardPay(JsonNode d, Ctx c) {
		Job j = ownJob(d.path("job_id").asLong(), c);
		// Requires the caller to own the job and a card payment to exist for it.
		if (j.cps == null)
			throw fail(FAILURE, "no card payment for this job");
		return j;
	}

	void setCardPayStatus(Job j, int status) {
		j.cps.put("status", status);
		j.cps.put("timestamp", now());
	}

	ObjectNode paymentHistory(Ctx c) {
		Account a = account(c);
		ArrayNode list = arr();
		for (Job j : jobs.values())
			if (j.owner == a && j.cps != null) {
				ObjectNode m = list.addObject();
				JsonNode charge = j.cpRequest.path("charge_details");
				m.put("job_id", j.id);
				m.put("status", j.cps.path("status").asInt());
				m.put("company_name", j.cpRequest.path("company_details").path("name"));
				m.put("currency", charge.path("currency"));
				m.put("total_amount", charge.path("total_amount").asLong());
				m.put("ts_requested", j.cpRequest.path("timestamp").asLong());
				// a request that ended (8 paid, 21 and up failed) carries the time it ended
				m.put("ts_closed", j.cps.path("status").asInt() < 8 ? 0 : j.cps.path("timestamp").asLong());
			}
		return one("jobcardpaymeta", list);
	}

	ObjectNode paymentRequest(JsonNode d, Ctx c) {
		Job j = cardPay(d, c);
		ObjectNode r = one("request", j.cpRequest);
		r.put("processor", j.processor);
		r.put("cps", j.cps);
		return r;
	}

	ObjectNode paymentReceipt(JsonNode d, Ctx c) {
		Job j = cardPay(d, c);
		if (j.cpReceipt == null)
			throw fail(FAILURE, "not paid");
		ObjectNode r = one("receipt", j.cpReceipt);
		r.put("cps", j.cps);
		return r;
	}

	ObjectNode acceptPayment(JsonNode d, Ctx c) {
		Job j = cardPay(d, c);
		// Accept and deny work only while status is at most 2, the value cardPayRequest sets;
		// after accept (5) or deny (3) further calls fail.
		if (j.cps.path("status").asInt() > 2)
			throw fail(FAILURE, "payment request no longer open");
		ObjectNode charge = (ObjectNode) j.cpRequest.path("charge_details");
		// A negative extra counts as 0; the total is base plus extra, so 250000 + 20000 gives
		// 270000.
		long extra = Math.max(0, d.path("extra_amount").asLong());
		charge.put("extra_amount", extra);
		charge.put("total_amount", charge.path("base_amount").asLong() + extra);
		setCardPayStatus(j, 5);
		System.out.println("[standin] card payment for job " + j.id + " accepted: " + charge.path("total_amount") + " "
				+ text(charge, "currency") + (d.has("extra") ? " (with security code)" : ""));
		return one("cps", j.cps);
	}

	ObjectNode denyPayment(JsonNode d, Ctx c) {
		Job j = cardPay(d, c);
		if (j.cps.path("status").asInt() > 2)
			throw fail(FAILURE, "payment request no longer open");
		setCardPayStatus(j, 3);
		return one("cps", j.cps);
	}

	ObjectNode processorData(JsonNode d, Ctx c) {
		cardPay(d, c);
		// One 1024-bit key is made on the first call and reused for every job; only the public
		// modulus and exponent are kept, as decimal strings.
		if (rsaKey == null) {
			try {
				KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
				g.initialize(1024, random);
				RSAPublicKey k = (RSAPublicKey) g.generateKeyPair().getPublic();
				rsaKey = obj();
				rsaKey.put("public_rsa_modulus", k.getModulus().toString(10));
				rsaKey.put("public_rsa_exponent", k.getPublicExponent().toString(10));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return rsaKey;
	}

	// ---------------------------------------------------------------- providers

	boolean fits(ObjectNode p, JsonNode job) {
		// True when some vehicle version matches vtype (0 matches any), has seats for the
		// passengers (default 1) and luggage room for the bags (default 0).
		int vtype = job.path("extra").path("vtype").asInt();
		JsonNode tags = job.path("extra").path("tags");
		for (JsonNode vv : p.path("vehicle_versions"))
			if ((vtype == 0 || vv.path("type").asInt() == vtype) && tags.path("passengers").asInt(1) <= vv.path("seats").asInt()
					&& tags.path("bags").asInt() <= vv.path("luggage").asInt())
				return true;
		return false;
	}

	/** Price in thousandths for a trip, from the provider's tariff, rounded to whole currency units. */
	static long price(ObjectNode p, double meters, double seconds) {
		JsonNode t = p.path("tariff");
		// Tariff amounts are in thousandths. With start 40000, per_km 12000 and per_min 3000, a
		// 5.3 km, 10 min trip gives 40000 + 63600 + 30000 = 133600, which rounds to 134000.
		double v = t.path("start").asLong() + t.path("per_km").asLong() * meters / 1000 + t.path("per_min").asLong() * seconds / 60;
		return Math.round(v / 1000) * 1000;
	}

	/** The fare estimate: the provider's taximeter formula (the shared tariff classes) over the trip, else the tariff. */
	static double estimate(ObjectNode p, double meters, double seconds) {
		JsonNode f = p.path("tariff").path("formula");
		// Without a formula the tariff price is converted to units, for example 134000 to 134.0.
		if (!f.isObject())
			return price(p, meters, seconds) / 1000.0;
		try {
			TariffFormula formula = CommonJSONMapper.get().readValue(f.toString(), TariffFormula.class);
			// The formula's fare is rounded to two decimals; the third argument is always 0 here.
			return Math.round(formula.getFare((float) meters, (float) seconds, 0) * 100) / 100.0;
		} catch (java.io.IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	/** Trip length and duration: the route the app computed when it has one, else a straight line. */
	static double[] trip(JsonNode route) {
		double meters = route.path("dist").asDouble(), seconds = route.path("edur").asDouble();
		JsonNode f = route.path("from"), t = route.path("to");
		// The app's dist is used when positive. Otherwise a straight line is measured, but only
		// when there is a destination; without one meters stays 0.
		if (meters <= 0 && t.path("lat").asDouble() != 0)
			meters = distance(f.path("lat").asDouble(), f.path("lon").asDouble(), t.path("lat").asDouble(), t.path("lon").asDouble());
		if (seconds <= 0)
			seconds = meters / SPEED_MPS;
		return new double[] { meters, seconds };
	}

	ObjectNode providerQuery(JsonNode d) {
		double lat = d.path("location").path("lat").asDouble(), lng = d.path("location").path("lon").asDouble();
		int cid = d.path("cid").asInt();
		JsonNode job = d.path("job");
		ObjectNode data = obj();
		ArrayNode list = data.putArray("providers"), infos = data.putArray("infos");
		ObjectNode procs = data.putObject("cardpay").putObject("pidx_to_proc"), options = data.putObject("pidx_to_payment_options");
		double[] trip = trip(job.path("route"));
		for (ObjectNode p : providers) {
			// A provider is offered only for the requested company (or any when cid is 0), with
			// the location in its area and a vehicle version that fits the job.
			if ((cid > 0 && p.path("did").asInt() != cid) || !serves(p, lat, lng) || !fits(p, job))
				continue;
			list.add(publicProvider(p));
			String idx = p.path("idx").asText();
			// Both maps are keyed by the provider's idx as text.
			procs.put(idx, p.path("processor").asInt());
			options.putObject(idx).put("types", p.path("payment_options"));
			ObjectNode info = infos.addObject();
			info.put("pid", p.path("id").asLong());
			// Each requirement area containing the location overwrites req, so the last match
			// wins.
			for (JsonNode req : p.path("requirements"))
				if (distance(req.path("lat").asDouble(), req.path("lon").asDouble(), lat, lng) <= req.path("radius_km").asDouble() * 1000)
					info.putObject("req").put("r", req.path("r"));
			// A fare estimate is given only when the job has a destination.
			if (job.path("route").path("to").path("lat").asDouble() != 0) {
				ObjectNode fare = info.putObject("fare");
				fare.put("pid", p.path("id").asLong());
				fare.put("price", estimate(p, trip[0], trip[1]));
				fare.put("currency", text(p.path("tariff"), "currency"));
				fare.put("type", 0);
			}
			Vehicle v = nearestFree(p.path("did").asInt(), p.path("idx").asInt(), lat, lng);
			if (v != null) {
				ObjectNode slot = info.putObject("slot");
				slot.put("pid", p.path("id").asLong());
				// An absolute time in milliseconds: now plus the nearest free vehicle's ETA.
				slot.put("ewhen", System.currentTimeMillis() + etaSeconds(v, lat, lng) * 1000);
				slot.put("tzo", tzo());
			}
		}
		data.put("ts", now());
		return data;
	}

	ObjectNode providerCaps(JsonNode d) {
		double lat = d.path("location").path("lat").asDouble(), lng = d.path("location").path("lon").asDouble();
		int cid = d.path("cid").asInt();
		ObjectNode data = obj();
		data.put("ts", now());
		ArrayNode caps = data.putArray("pcaps"), list = data.putArray("providers");
		for (ObjectNode p : providers) {
			// Unlike the query, caps skip the fits check.
			if ((cid > 0 && p.path("did").asInt() != cid) || !serves(p, lat, lng))
				continue;
			ObjectNode cap = caps.addObject();
			cap.put("pidx", p.path("idx").asInt());
			cap.put("company_id", p.path("did").asInt());
			cap.put("vehicle_types", p.path("vehicle_types"));
			cap.put("vehicle_versions", p.path("vehicle_versions"));
			list.add(publicProvider(p));
		}
		return data;
	}

	ObjectNode providerMultiple(JsonNode d) {
		ArrayNode list = arr();
		// Keeps the order of the requested ids, and a repeated id is listed again.
		for (JsonNode id : d.path("ids"))
			for (ObjectNode p : providers)
				if (p.path("id").asLong() == id.asLong())
					list.add(publicProvider(p));
		return one("providers", list);
	}

	// ---------------------------------------------------------------- dispatch side (control)

	ObjectNode voucherById(Account a, long id) {
		// Only vouchers the account holds and has not used up.
		for (ObjectNode v : a.vouchers.values())
			if (v.path("id").asLong() == id && !a.usedVouchers.contains(id))
				return v;
		return null;
	}

	Job job(JsonNode d) {
		Job j = jobs.get(d.path("job_id").asLong());
		if (j == null)
			throw fail(FAILURE, "no such job " + d.path("job_id"));
		return j;
	}

	void assign(Job j, Vehicle v) {
		// A vehicle busy with another job is refused. Reassigning the same job frees its previous
		// vehicle through release.
		if (v.job != null && v.job != j)
			throw fail(FAILURE, "vehicle " + v.cid + "/" + v.vid + " is busy with job " + v.job.id);
		release(j);
		j.vehicle = v;
		v.job = j;
		j.driver = driver(v);
		double[] f = from(j);
		ObjectNode acc = (ObjectNode) j.json.path("account");
		long t = System.currentTimeMillis() / 1000;
		// The ETA is recomputed from the assigned vehicle's current position, so ewhen replaces
		// the booking-time estimate.
		acc.put("driver", j.driver.path("id").asLong());
		acc.put("awhen", t);
		acc.put("ewhen", t + etaSeconds(v, f[0], f[1]));
		stimes(j).put("start", t);
		setState(j, STATUS_OPEN, STATE_CALLOUT);
	}

	static ObjectNode component(String title, String sub, long total, long vatRate, long discount) {
		ObjectNode c = obj();
		ObjectNode desc = c.putObject("desc");
		desc.put("title", title);
		desc.put("sub_title", sub);
		// VAT is contained in the total, at a rate in thousandths: rate 250 on 125000 gives vat
		// 25000 and sub 100000.
		long vat = Math.round(total * (double) vatRate / (1000 + vatRate));
		c.put("sub", total - vat);
		c.put("vat", vat);
		c.put("dis", discount);
		c.put("tot", total);
		return c;
	}

	static ObjectNode payment(String title, String sub, long amount) {
		ObjectNode e = obj();
		ObjectNode desc = e.putObject("desc");
		desc.put("title", title);
		desc.put("sub_title", sub);
		e.put("amount", amount);
		return e;
	}

	/** Closes a ride: fare from the tariff (or the given meter price), vouchers applied, receipt kept. */
	void close(Job j, long meterPrice) {
		ObjectNode p = provider(j.json.path("company_id").asInt(), tags(j.json).path("pidx").asInt());
		JsonNode tariff = p.path("tariff");
		String currency = text(tariff, "currency");
		long vatRate = tariff.path("vat").asLong();
		double[] trip = trip(j.json.path("route"));
		ObjectNode fare = obj();
		fare.put("currency", currency);
		ArrayNode comps = fare.putArray("comps");
		long total;
		// A positive price from the close action replaces the tariff.
		if (meterPrice > 0) {
			total = meterPrice;
			comps.add(component("Taximeter", "", total, vatRate, 0));
		} else {
			// time is the remainder, so the components add up to price's rounded total: with
			// 134000 total, start 40000 and dist 63600, time is 30400.
			long start = tariff.path("start").asLong(), dist = Math.round(tariff.path("per_km").asLong() * trip[0] / 1000),
					time = price(p, trip[0], trip[1]) - start - Math.round(tariff.path("per_km").asLong() * trip[0] / 1000);
			total = start + dist + time;
			comps.add(component("Start fee", "", start, vatRate, 0));
			comps.add(component("Distance", String.format(Locale.ROOT, "%.1f km", trip[0] / 1000), dist, vatRate, 0));
			comps.add(component("Time", String.format(Locale.ROOT, "%d min", Math.round(trip[1] / 60)), time, vatRate, 0));
		}
		ObjectNode report = obj();
		ArrayNode paid = report.putArray("comps");
		long discount = 0;
		int method = 0;
		String methodSub = "";
		// The first held voucher sets the discount and later ones are skipped. Every other
		// instruction sets the payment method, and the last such instruction wins.
		for (JsonNode i : instructions(j.json)) {
			int type = i.path("type").asInt();
			ObjectNode v = type == 30 ? voucherById(j.owner, i.path("data").path("voucher_id").asLong()) : null;
			if (v != null && discount == 0) {
				JsonNode value = v.path("value");
				// discount_rate is in thousandths plus fixed_amount, capped by max_amount and by
				// the total: rate 100 on 134000 gives 13400.
				discount = total * value.path("discount_rate").asLong() / 1000 + value.path("fixed_amount").asLong();
				if (value.path("max_amount").asLong() > 0)
					discount = Math.min(discount, value.path("max_amount").asLong());
				discount = Math.min(discount, total);
				// Using the voucher here hides it from vouchers() and from later bookings.
				j.owner.usedVouchers.add(v.path("id").asLong());
				comps.add(component("Promo code", text(v, "label"), -discount, vatRate, discount));
				paid.add(payment("Promo code", text(v, "label"), discount));
			} else if (type != 30) {
				method = type;
				methodSub = type == 31 ? text(i.path("data"), "code") : type == 10 ? "account " + i.path("data").path("account_id") : "";
			}
		}
		String[] names = { "Cash", "Invoice", "Card" };
		// The name is chosen by method / 10, capped at 2: 0 gives Cash, 10 Invoice, 20 and above
		// Card, and 31 E-ticket. The payment is what remains after the discount.
		paid.add(payment(method == 31 ? "E-ticket" : names[Math.min(method / 10, 2)], methodSub, total - discount));
		j.receipt = obj();
		j.receipt.put("job_id", j.id);
		j.receipt.put("order_id", j.id);
		j.receipt.put("discounted", discount > 0);
		j.receipt.put("ts", now());
		j.receipt.put("fare", fare);
		j.receipt.put("payment", report);
		ObjectNode tagFare = tags(j.json).putObject("fare");
		tagFare.put("pid", p.path("id").asLong());
		// Paid price in units: (134000 - 13400) / 1000 = 120.6.
		tagFare.put("price", (total - discount) / 1000.0);
		tagFare.put("currency", currency);
		tagFare.put("type", 1);
		((ObjectNode) j.json.path("account")).put("ppaid", (total - discount) / 1000.0);
		long t = System.currentTimeMillis() / 1000;
		double[] dest = to(j);
		// The vehicle is moved to the destination (when there is one) before it is freed.
		if (j.vehicle != null && dest != null)
			move(j.vehicle, dest[0], dest[1]);
		release(j);
		stimes(j).put("drp", t);
		stimes(j).put("clo", t);
		// Status 0 clears STATUS_OPEN, which closes the job.
		setState(j, 0, STATE_DELIVERED);
	}

	void cardPayRequest(Job j, long amount) {
		ObjectNode p = provider(j.json.path("company_id").asInt(), tags(j.json).path("pidx").asInt());
		j.processor = p.path("processor").asInt();
		ObjectNode card = null;
		// The first of the owner's cards with the provider's processor.
		for (ObjectNode cd : j.owner.cards)
			if (card == null && cd.path("processor").asInt() == j.processor)
				card = cd;
		// With no amount given, the receipt's last payment entry (what remains after any discount)
		// is used, or the tariff price when there is no receipt yet.
		if (amount <= 0)
			amount = j.receipt != null ? j.receipt.path("payment").path("comps").path(j.receipt.path("payment").path("comps").size() - 1)
					.path("amount").asLong() : price(p, trip(j.json.path("route"))[0], trip(j.json.path("route"))[1]);
		j.cpRequest = obj();
		j.cpRequest.put("job_id", j.id);
		j.cpRequest.put("timestamp", now());
		ObjectNode trip = j.cpRequest.putObject("trip_details");
		trip.put("pick_up", j.json.path("route").path("from_text"));
		trip.put("drop_off", j.json.path("route").path("to_text"));
		// Pickup time is stored in seconds and sent in milliseconds; it is 0 when pickup never
		// happened.
		trip.put("pick_up_time", stimes(j).path("pob").asLong() * 1000);
		j.cpRequest.putObject("company_details").put("name", companyName(p));
		ObjectNode charge = j.cpRequest.putObject("charge_details");
		charge.put("currency", text(p.path("tariff"), "currency"));
		charge.put("brand_card", card == null ? "" : text(card, "brand"));
		charge.put("masked_card", card == null ? "" : text(card, "masked_number"));
		charge.put("base_amount", amount);
		charge.put("extra_amount", 0);
		charge.put("total_amount", amount);
		j.cps = obj();
		j.cps.put("job_id", j.id);
		j.cps.put("client_id", j.owner.id);
		j.cps.put("driver_id", j.driver == null ? 0 : j.driver.path("id").asLong());
		// A new request clears any earlier receipt and opens at status 2.
		j.cpReceipt = null;
		setCardPayStatus(j, 2);
	}

	void cardPayResult(Job j, int status) {
		if (j.cps == null)
			throw fail(FAILURE, "no card payment for job " + j.id);
		// Only status 8 creates a receipt: a copy of the request with a fresh token.
		if (status == 8) {
			j.cpReceipt = copy(j.cpRequest);
			j.cpReceipt.put("token", Long.toHexString(random.nextLong() & Long.MAX_VALUE));
			j.cpReceipt.put("client_id", j.owner.id);
			j.cpReceipt.put("driver_id", j.cps.path("driver_id").asLong());
		}
		setCardPayStatus(j, status);
	}

	Account addAccount(JsonNode d) {
		// Seeds an account for tests, using defaults for the missing names and country.
		ObjectNode client = obj();
		client.put("first_name", text(d, "first_name").isEmpty() ? "Test" : text(d, "first_name"));
		client.put("last_name", text(d, "last_name").isEmpty() ? "Passenger" : text(d, "last_name"));
		client.put("phone", text(d, "phone"));
		client.put("country", text(d, "country").isEmpty() ? "NO" : text(d, "country"));
		// username wins over email.
		String email = text(d, "username").isEmpty() ? text(d, "email") : text(d, "username");
		// createAccount's checks still apply, so the password needs at least four characters.
		Account a = createAccount(email, text(d, "password"), client);
		a.phoneStatus = d.path("verified").asBoolean() ? 2 : 0;
		// A given accs array is stored as it is.
		if (d.path("accs").isArray())
			a.accs = (ArrayNode) d.path("accs");
		for (JsonNode card : d.path("cards")) {
			// Cards are copied and given fresh ids.
			ObjectNode kept = copy(card);
			kept.put("id", nextCardId++);
			a.cards.add(kept);
		}
		return a;
	}

	/** The control request: dispatch-side events and test seeding. */
	synchronized ObjectNode control(JsonNode d) {
		String action = text(d, "action");
		ObjectNode r = obj();
		// Cases that return reply on their own; cases that break fall through to the end, which
		// replies with the job's current JSON.
		switch (action) {
			case "add_account": {
				Account a = addAccount(d);
				r.put("id", a.id);
				r.put("username", a.email);
				return r;
			}
			case "add_facebook": {
				ObjectNode identity = obj();
				for (String f : new String[] { "email", "first_name", "last_name", "phone", "country" })
					identity.put(f, text(d, f));
				facebookIdentities.put(text(d, "token"), identity);
				return identity;
			}
			case "activation_code":
			case "reset_code": {
				Account a = byEmail(text(d, "username"));
				if (a == null)
					throw fail(FAILURE, "no such user");
				r.put("username", a.email);
				// The code is null until one has been requested.
				r.put("code", action.equals("reset_code") ? a.resetCode : a.activationCode);
				return r;
			}
			case "jobs": {
				ArrayNode list = r.putArray("jobs");
				for (Job j : jobs.values()) {
					ObjectNode s = list.addObject();
					s.put("job_id", j.id);
					s.put("owner", j.owner.email);
					s.put("state", j.json.path("state"));
					s.put("vehicle", j.vehicle == null ? null : j.vehicle.cid + "/" + j.vehicle.vid);
					s.put("card_pay_status", j.cps == null ? -1 : j.cps.path("status").asInt());
					s.put("job", j.json);
				}
				ArrayNode o = r.putArray("offers");
				for (Offer of : offers.values())
					o.add(offerJson(of));
				return r;
			}
			case "outbox":
				r.put("messages", outbox);
				return r;
			case "unanswered":
				r.put("methods", M.valueToTree(unanswered));
				return r;
			case "assign": {
				Job j = job(d);
				if (!isOpen(j))
					throw fail(FAILURE, "job " + j.id + " is closed");
				double[] f = from(j);
				// With a vid, that vehicle is used (cid defaults to the job's company); otherwise
				// the nearest free vehicle of the job's company and pidx.
				Vehicle v = d.has("vid") ? vehicle(d.path("cid").asInt(j.json.path("company_id").asInt()), d.path("vid").asInt())
						: nearestFree(j.json.path("company_id").asInt(), tags(j.json).path("pidx").asInt(), f[0], f[1]);
				if (v == null)
					throw fail(NO_AVAILABLE_VEHICLE | FAILURE, "no free vehicle");
				assign(j, v);
				break;
			}
			case "arrive":
			case "pickup": {
				Job j = job(d);
				if (!isOpen(j) || j.vehicle == null)
					throw fail(FAILURE, "job " + j.id + " has no vehicle");
				double[] f = from(j);
				move(j.vehicle, f[0], f[1]);
				long t = System.currentTimeMillis() / 1000;
				// arv is set only the first time; a pickup without an arrive records arv and pob
				// at the same second.
				if (stimes(j).path("arv").asLong() == 0)
					stimes(j).put("arv", t);
				if (action.equals("pickup"))
					stimes(j).put("pob", t);
				setState(j, STATUS_OPEN, action.equals("pickup") ? STATE_POB : STATE_WAITING);
				break;
			}
			case "close": {
				Job j = job(d);
				if (!isOpen(j))
					throw fail(FAILURE, "job " + j.id + " is closed");
				// A price of 0 or none uses the tariff.
				close(j, d.path("price").asLong());
				r.put("receipt", j.receipt);
				break;
			}
			case "cancel":
			case "noshow": {
				Job j = job(d);
				if (!isOpen(j))
					throw fail(FAILURE, "job " + j.id + " is closed");
				cancel(j, action.equals("noshow") ? STATUS_NOSHOW : STATUS_CANCELED);
				break;
			}
			case "cardpay_request": {
				Job j = job(d);
				cardPayRequest(j, d.path("amount").asLong());
				// The push carries the request's timestamp.
				push(j.owner, "cardpay_request", j, j.cpRequest.path("timestamp").asLong());
				r.put("request", j.cpRequest);
				break;
			}
			case "cardpay_result": {
				Job j = job(d);
				// The status defaults to 8, which creates the receipt.
				cardPayResult(j, d.path("status").asInt(8));
				push(j.owner, "cardpay_state_update", j, j.cps.path("timestamp").asLong());
				break;
			}
			case "offer_reply": {
				Offer o = offers.get(d.path("offerid").asInt());
				// Only an offer that is still unanswered can get a reply.
				if (o == null || o.state != 0 || o.session.account == null)
					throw fail(FAILURE, "no open offer " + d.path("offerid"));
				o.reply = d.path("reply").asInt(1);
				o.state = 1;
				o.reported = false;
				// An accepting reply books through newJob, with the vehicle's company and pidx and
				// all of newJob's checks, then assigns that vehicle; other replies are only
				// recorded.
				if (o.reply == 1) {
					ObjectNode in = copy(o.job);
					in.put("company_id", o.vehicle.cid);
					tags(in).put("pidx", o.vehicle.data.path("tags").path("pidx").asInt());
					Job j = newJob(in, o.session.account);
					assign(j, o.vehicle);
					o.jobId = j.id;
				}
				r.put("offer", offerJson(o));
				return r;
			}
			case "brand_setting": { // one of the brand's app settings, e.g. require_phone_verification
				// Changes the live branding settings and returns the previous value as was.
				ObjectNode settings = (ObjectNode) StandInServer.branding().path("passenger_app").path("app_config").path("settings");
				r.put("was", settings.path(text(d, "name")));
				settings.put(text(d, "name"), d.path("value"));
				return r;
			}
			case "set_processor": {
				ArrayNode changed = r.putArray("providers");
				// Without idx, every provider is changed.
				for (ObjectNode p : providers)
					if (!d.has("idx") || p.path("idx").asInt() == d.path("idx").asInt()) {
						p.put("processor", d.path("processor").asInt());
						if (d.has("key"))
							p.put("public_payment_key", text(d, "key"));
						changed.add(p.path("idx").asInt());
					}
				return r;
			}
			case "move_vehicle": {
				Vehicle v = vehicle(d.path("cid").asInt(), d.path("vid").asInt());
				if (v == null)
					throw fail(FAILURE, "no such vehicle");
				move(v, d.path("lat").asDouble(), d.path("lng").asDouble());
				r.put("vehicle", located(v));
				return r;
			}
			default:
				throw fail(FAILURE, "unknown action " + action);
		}
		// Only cases that end with break reach here, each with d naming a job.
		Job j = job(d);
		r.put("job", jobJson(j));
		return r;
	}
}
