/*
 * Stand-in for the group service that se.mitarix.sms.service.Service talks to, which can't be had
 * here: its HTTP server, its SMS numbers (a stand-in for the carrier network between phones and the
 * service) and the SMTP server that crash mails go to. It holds users, groups, members, messages,
 * places, news, countries, carriers, MMS files and the free group numbers in memory, loaded from a
 * JSON file, and works out every answer from what the client sends.
 */
package standin;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupService {

	/** Messages a GET-MSGS answer holds at most, the newest ones (older than "to" when it is given). */
	static final int PAGE = 10;

	public static class User {
		public int id;
		public String phone;
		public String alias;
		public String email;
		public String hash;
		public String lat;
		public String lon;
	}

	public static class Member {
		public User user;
		public String name;
		public int admin;
		public int muted;
		public int showLocation = 1;
	}

	public static class Group {
		public int id;
		public String name;
		public String serviceNr;
		public String type = "custom";
		public String createdAt;
		public JSONObject settings = new JSONObject();
		public List<Member> members = new ArrayList<Member>();
	}

	public static class Message {
		public int groupId;
		public int userId;
		public long unixtime;
		public String msg;
		public String mmsId;
	}

	public static class Place {
		public int groupId;
		public int userId;
		public long timestamp;
		public String label;
		public double lat;
		public double lon;
	}

	public static class Sms {
		public final String from;
		public final String to;
		public final String text;

		Sms(String from, String to, String text) {
			this.from = from;
			this.to = to;
			this.text = text;
		}
	}

	/** A group asked for without an account, waiting for the creator's "Ok" by SMS. */
	static class Pending {
		String phone;
		String randstr;
		String nickname;
		String name;
		String serviceNr;
		JSONArray users;
		boolean created;
	}

	private final JSONArray countries;
	private final JSONObject carriers;
	private final JSONObject mms;
	public final JSONArray news;
	public final List<User> users = new ArrayList<User>();
	public final List<Group> groups = new ArrayList<Group>();
	public final List<Message> messages = new ArrayList<Message>();
	public final List<Place> places = new ArrayList<Place>();
	public final List<String> freeNumbers = new ArrayList<String>();
	public final List<JSONObject> feedback = new ArrayList<JSONObject>();
	public final List<Sms> outbox = new ArrayList<Sms>();
	/** Whether a successful answer names an empty fail_type too, or leaves it out. */
	public boolean failTypeOnSuccess = true;
	private final List<Pending> pending = new ArrayList<Pending>();
	/** hash of an SMS login: the phone that confirmed it by SMS, or "" until then */
	private final Map<String, String> hashLogins = new HashMap<String, String>();
	private final Map<String, User> sessions = new HashMap<String, User>();
	private final SecureRandom random = new SecureRandom();
	private HttpServer server;
	private GreenMail mail;

	public GroupService(Path dataFile) throws IOException, JSONException {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
		countries = data.getJSONArray("countries");
		carriers = data.optJSONObject("carriers") != null ? data.getJSONObject("carriers") : new JSONObject();
		mms = data.optJSONObject("mms") != null ? data.getJSONObject("mms") : new JSONObject();
		news = data.optJSONArray("news") != null ? data.getJSONArray("news") : new JSONArray();
		JSONArray list = data.getJSONArray("users");
		for (int i = 0; i < list.length(); i++) {
			JSONObject o = list.getJSONObject(i);
			User user = newUser(o.getString("phone_nr"));
			user.alias = o.optString("alias", null);
			user.email = o.optString("email", null);
			if (o.has("password")) {
				user.hash = md5(user.phone + "iphonejs" + o.getString("password"));
			}
			user.lat = o.optString("loc_lat", null);
			user.lon = o.optString("loc_long", null);
		}
		list = data.getJSONArray("groups");
		for (int i = 0; i < list.length(); i++) {
			JSONObject o = list.getJSONObject(i);
			Group group = new Group();
			group.id = o.getInt("id");
			group.name = o.getString("name");
			group.serviceNr = o.getString("service_nr");
			group.createdAt = o.optString("created_at", date(System.currentTimeMillis() / 1000));
			group.settings = o.optJSONObject("settings") != null ? o.getJSONObject("settings") : new JSONObject();
			JSONArray members = o.getJSONArray("members");
			for (int j = 0; j < members.length(); j++) {
				JSONObject m = members.getJSONObject(j);
				Member member = addMember(group, userByPhone(normalize(m.getString("phone_nr"))), m.optString("name", null));
				member.admin = m.optInt("admin", 0);
				member.showLocation = m.optInt("show_location", 1);
			}
			groups.add(group);
		}
		list = data.optJSONArray("messages") != null ? data.getJSONArray("messages") : new JSONArray();
		for (int i = 0; i < list.length(); i++) {
			JSONObject o = list.getJSONObject(i);
			Message message = new Message();
			message.groupId = o.getInt("group_id");
			message.userId = userByPhone(normalize(o.getString("phone_nr"))).id;
			message.unixtime = o.getLong("unixtime");
			message.msg = o.optString("msg", null);
			message.mmsId = o.optString("mms_id", null);
			messages.add(message);
		}
		list = data.optJSONArray("places") != null ? data.getJSONArray("places") : new JSONArray();
		for (int i = 0; i < list.length(); i++) {
			JSONObject o = list.getJSONObject(i);
			Place place = new Place();
			place.groupId = o.getInt("group_id");
			place.userId = userByPhone(normalize(o.getString("phone_nr"))).id;
			place.timestamp = o.getLong("timestamp");
			place.label = o.getString("label");
			place.lat = o.getDouble("lat");
			place.lon = o.getDouble("lon");
			places.add(place);
		}
		list = data.getJSONArray("free_group_numbers");
		for (int i = 0; i < list.length(); i++) {
			freeNumbers.add(list.getString(i));
		}
	}

	/**
	 * Starts the HTTP server on a free loopback port; the address to give the client as its base
	 * address is returned.
	 */
	public String start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort()
				+ "/app/request?type=";
	}

	/**
	 * Starts an SMTP server on a free loopback port that takes mail with any login, and points
	 * SendGMail at it through its settings.
	 */
	public GreenMail startMail() throws IOException {
		int port;
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		String host = InetAddress.getLoopbackAddress().getHostAddress();
		mail = new GreenMail(new ServerSetup(port, host, ServerSetup.PROTOCOL_SMTP))
				.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		mail.start();
		System.setProperty("sendgmail.host", host);
		System.setProperty("sendgmail.port", String.valueOf(port));
		return mail;
	}

	/** Forgets every session, as when the service restarts. */
	public synchronized void expireSessions() {
		sessions.clear();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
		}
		if (mail != null) {
			mail.stop();
		}
	}

	// ---- HTTP ----

	private void handle(HttpExchange exchange) throws IOException {
		JSONObject answer;
		String cookie = null;
		try {
			Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			User user = sessionUser(exchange.getRequestHeaders().getFirst("Cookie"));
			String type = form.get("request_type");
			JSONObject data = form.get("data") == null || form.get("data").isEmpty() ? new JSONObject() : new JSONObject(form.get("data"));
			synchronized (this) {
				if (type == null) {
					answer = locationUpdate(form);
				} else {
					Answer a = new Answer();
					answer = request(type, data, user, a);
					cookie = a.session;
				}
			}
		} catch (JSONException e) {
			answer = fail("error_during_request");
		}
		if (!failTypeOnSuccess && "ok".equals(answer.optString("status"))) {
			answer.remove("fail_type");
		}
		if (cookie != null) {
			exchange.getResponseHeaders().add("Set-Cookie", "session=" + cookie + "; Path=/");
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static class Answer {
		String session;
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				// a later value wins: the client sends an empty "data" before the real one
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private User sessionUser(String cookieHeader) {
		if (cookieHeader == null) {
			return null;
		}
		for (String part : cookieHeader.split(";")) {
			String[] kv = part.trim().split("=", 2);
			if (kv.length == 2 && kv[0].equals("session")) {
				synchronized (this) {
					return sessions.get(kv[1]);
				}
			}
		}
		return null;
	}

	private static final Set<String> WITHOUT_LOGIN = new HashSet<String>(Arrays.asList(
			"GET-SUPPORTED-COUNTRIES", "LOGIN", "GET-HASH", "HASH-LOGIN", "RANDSTR-LOGIN", "GET-GROUPNUMBERS",
			"CREATE-GROUP", "NEWS", "FEEDBACK", "GET-CARRIER"));

	JSONObject request(String type, JSONObject data, User user, Answer a) throws JSONException {
		if (user == null && !WITHOUT_LOGIN.contains(type)) {
			return fail("not_logged_in");
		}
		switch (type) {
		case "GET-SUPPORTED-COUNTRIES":
			return ok().put("data", new JSONArray().put(entry("SUPPORTED-COUNTRIES", countries)));
		case "LOGIN": {
			User found = findUser(normalize(data.optString("phone_nr")));
			if (found == null || found.hash == null || !found.hash.equals(data.optString("pwd_hash"))) {
				return fail("wrong_credentials");
			}
			a.session = newSession(found);
			return ok().put("data", new JSONArray().put(userData(found)));
		}
		case "GET-HASH": {
			String hash = new BigInteger(64, random).toString(16);
			hashLogins.put(hash, "");
			return ok().put("data", new JSONArray().put(entry("HASH", new JSONObject().put("reply", hash))));
		}
		case "HASH-LOGIN":
			return hashLogin(data.optString("hash"), a);
		case "RANDSTR-LOGIN": {
			String phone = normalize(data.optString("phone_nr"));
			for (Pending p : pending) {
				if (p.created && p.phone.equals(phone) && p.randstr.equals(data.optString("randstr"))) {
					User found = findUser(phone);
					a.session = newSession(found);
					return ok().put("data", new JSONArray()
							.put(entry("RANDSTR-LOGIN", new JSONObject().put("md5_hash", found.hash)))
							.put(userData(found)));
				}
			}
			return fail("wrong_credentials");
		}
		case "GET-USERINFO":
			return ok().put("data", new JSONArray().put(userData(user)));
		case "UPDATE-ACCOUNT":
			return updateAccount(user, data);
		case "ALL-GROUPS": {
			JSONArray out = new JSONArray();
			for (Group group : groups) {
				if (member(group, user) != null) {
					addGroup(out, group, user);
					Message last = null;
					for (Message m : messages) {
						if (m.groupId == group.id && (last == null || m.unixtime > last.unixtime)) {
							last = m;
						}
					}
					if (last != null) {
						out.put(entry("MSG", message(last, user)));
					}
				}
			}
			return ok().put("data", out);
		}
		case "GROUP": {
			Group group = group(data.optInt("group_id"));
			if (group == null || member(group, user) == null) {
				return fail("not_member");
			}
			JSONArray out = new JSONArray();
			addGroup(out, group, user);
			return ok().put("data", out);
		}
		case "GET-GROUPNUMBERS":
			return ok().put("data", new JSONArray().put(entry("GROUPNUMBERS", new JSONArray(freeNumbers))));
		case "CREATE-GROUP":
			return createGroup(data, user);
		case "INVITE": {
			Group group = group(data.optInt("group_id"));
			Member me = group == null ? null : member(group, user);
			if (me == null || (me.admin != 1 && group.settings.optInt("invite_by_all") != 1)) {
				return fail("not_allowed");
			}
			addInvited(group, data.optJSONArray("users"));
			return ok();
		}
		case "DELETE-USER": {
			Group group = group(data.optInt("group_id"));
			Member me = group == null ? null : member(group, user);
			Member removed = me == null ? null : member(group, findUser(normalize(data.optString("phone_nr"))));
			if (me == null || me.admin != 1 || removed == null) {
				return fail("not_allowed");
			}
			group.members.remove(removed);
			return ok();
		}
		case "LEAVE-GROUP": {
			Group group = group(data.optInt("group_id"));
			Member me = group == null ? null : member(group, user);
			if (me == null) {
				return fail("not_member");
			}
			group.members.remove(me);
			if (group.members.isEmpty()) {
				removeGroup(group);
			}
			return ok();
		}
		case "REMOVE-GROUP": {
			Group group = group(data.optInt("group_id"));
			Member me = group == null ? null : member(group, user);
			if (me == null || me.admin != 1) {
				return fail("not_allowed");
			}
			removeGroup(group);
			return ok();
		}
		case "UPDATE-SETTINGS-FOR-GROUP":
			return updateSettings(data, user);
		case "GET-MSGS":
			return getMessages(data, user);
		case "GET-MMS": {
			Group group = group(data.optInt("group_id"));
			String key = data.optString("group_id") + "-" + data.optString("mms_id");
			if (group == null || member(group, user) == null || !mms.has(key)) {
				return fail("no_mms");
			}
			return ok().put("data", new JSONArray().put(entry("MMS", new JSONObject().put("type", "image")
					.put("mms_id", data.optString("mms_id")).put("group_id", group.id).put("data", mms.getString(key)))));
		}
		case "NEWS": {
			JSONArray out = new JSONArray();
			for (int i = 0; i < news.length(); i++) {
				out.put(entry("NEWS", news.getJSONObject(i)));
			}
			return ok().put("data", out);
		}
		case "FEEDBACK":
			if (data.optString("message").trim().isEmpty()) {
				return fail("no_message");
			}
			feedback.add(data);
			return ok();
		case "GET-CARRIER":
			return ok().put("data", new JSONArray().put(entry("CARRIER",
					new JSONObject().put("carrier", carriers.optString(normalize(data.optString("phone_nr")), "unknown")))));
		case "GET-PLACES": {
			Group group = group(data.optInt("group_id"));
			if (group == null || member(group, user) == null) {
				return fail("not_member");
			}
			JSONArray out = new JSONArray();
			for (Place p : places) {
				if (p.groupId == group.id) {
					out.put(entry("PLACE", new JSONObject().put("group_id", p.groupId).put("user_id", p.userId)
							.put("timestamp", p.timestamp).put("label", p.label).put("lat", p.lat).put("lon", p.lon)));
				}
			}
			return ok().put("data", out);
		}
		case "ADD-PLACE": {
			Group group = group(data.optInt("group_id"));
			if (group == null || member(group, user) == null || data.optString("label").trim().isEmpty()) {
				return fail("not_allowed");
			}
			Place place = new Place();
			place.groupId = group.id;
			place.userId = user.id;
			place.timestamp = System.currentTimeMillis();
			for (Place p : places) {
				place.timestamp = Math.max(place.timestamp, p.timestamp + 1);
			}
			place.label = data.getString("label");
			place.lat = data.getDouble("lat");
			place.lon = data.getDouble("lon");
			places.add(place);
			return ok();
		}
		case "REMOVE-PLACE":
			for (Iterator<Place> it = places.iterator(); it.hasNext();) {
				Place p = it.next();
				if (p.groupId == data.optInt("group_id") && String.valueOf(p.timestamp).equals(data.optString("timestamp"))) {
					if (p.userId != user.id) {
						return fail("not_allowed");
					}
					it.remove();
					return ok();
				}
			}
			return fail("no_place");
		default:
			return fail("unknown_request");
		}
	}

	private JSONObject hashLogin(String hash, Answer a) throws JSONException {
		String phone = hashLogins.get(hash);
		JSONObject reply = new JSONObject();
		if (phone == null) {
			reply.put("reply", "fail");
		} else if (phone.isEmpty()) {
			reply.put("reply", "not_yet");
		} else if (findUser(phone) == null || findUser(phone).hash == null) {
			reply.put("reply", "not_in_list");
		} else {
			User user = findUser(phone);
			hashLogins.remove(hash);
			a.session = newSession(user);
			reply.put("reply", "created").put("phone_nr", user.phone).put("md5_hash", user.hash);
			return ok().put("data", new JSONArray().put(entry("HASH-LOGIN", reply)).put(userData(user)));
		}
		return ok().put("data", new JSONArray().put(entry("HASH-LOGIN", reply)));
	}

	private JSONObject updateAccount(User user, JSONObject data) throws JSONException {
		String newHash = user.hash;
		if (data.has("oldpwd")) {
			String npwd = data.optString("npwd1");
			if (!md5(user.phone + "iphonejs" + data.getString("oldpwd")).equals(user.hash)
					|| !npwd.equals(data.optString("npwd2")) || npwd.length() < 6) {
				return fail("wrong_credentials");
			}
			newHash = md5(user.phone + "iphonejs" + npwd);
		}
		if (data.has("alias") && data.optString("alias").trim().isEmpty()) {
			return fail("alias_blank");
		}
		user.hash = newHash;
		if (data.has("alias")) {
			user.alias = data.getString("alias");
		}
		if (data.has("email")) {
			user.email = data.getString("email");
		}
		return ok();
	}

	private JSONObject createGroup(JSONObject data, User user) throws JSONException {
		if (freeNumbers.isEmpty()) {
			return created("group_not_created", null);
		}
		if (user != null) {
			Group group = newGroup(data.optString("group_name"), user, data.isNull("nickname") ? user.alias : data.getString("nickname"),
					freeNumbers.remove(0));
			addInvited(group, data.optJSONArray("users"));
			return created("group_created", group);
		}
		if (data.isNull("randstr") || data.isNull("phone_nr")) {
			return fail("not_logged_in");
		}
		Pending p = new Pending();
		p.phone = normalize(data.getString("phone_nr"));
		p.randstr = data.getString("randstr");
		p.nickname = data.optString("nickname");
		p.name = data.optString("group_name");
		p.users = data.optJSONArray("users");
		p.serviceNr = freeNumbers.remove(0);
		pending.add(p);
		outbox.add(new Sms(p.serviceNr, p.phone, "Reply Ok to this SMS to create the group " + p.name + "."));
		return created("group_pending", null);
	}

	private JSONObject created(String reply, Group group) throws JSONException {
		JSONObject o = new JSONObject().put("reply", reply);
		if (group != null) {
			o.put("service_nr", group.serviceNr).put("group_id", group.id);
		}
		return ok().put("data", new JSONArray().put(entry("CREATED-GROUP", o)));
	}

	private JSONObject updateSettings(JSONObject data, User user) throws JSONException {
		Group group = group(data.optInt("group_id"));
		Member me = group == null ? null : member(group, user);
		if (me == null) {
			return fail("not_member");
		}
		String[][] groupWide = { { "public", "public" }, { "reply_to", "reply_to" }, { "notif", "notifications_to" },
				{ "invite", "invite_by_all" }, { "show_number", "show_numbers_to_all" } };
		for (String[] key : groupWide) {
			if (data.has(key[0]) && me.admin != 1 && data.getInt(key[0]) != group.settings.optInt(key[1])) {
				return fail("not_allowed");
			}
		}
		for (String[] key : groupWide) {
			if (data.has(key[0])) {
				group.settings.put(key[1], data.getInt(key[0]));
			}
		}
		if (data.has("muted")) {
			me.muted = data.getInt("muted");
		}
		if (data.has("show_location")) {
			me.showLocation = data.getInt("show_location");
		}
		if (data.has("nickname")) {
			me.name = data.getString("nickname");
		}
		return ok();
	}

	private JSONObject getMessages(JSONObject data, User user) throws JSONException {
		JSONArray out = new JSONArray();
		for (Group group : groups) {
			if (member(group, user) == null || (data.has("group_id") && group.id != data.optInt("group_id"))) {
				continue;
			}
			List<Message> page = new ArrayList<Message>();
			for (Message m : messages) {
				if (m.groupId == group.id && (!data.has("to") || date(m.unixtime).compareTo(data.getString("to")) < 0)) {
					page.add(m);
				}
			}
			page.sort((x, y) -> Long.compare(x.unixtime, y.unixtime));
			for (Message m : page.subList(Math.max(0, page.size() - PAGE), page.size())) {
				out.put(entry("MSG", message(m, user)));
			}
		}
		return ok().put("data", out);
	}

	private JSONObject locationUpdate(Map<String, String> form) throws JSONException {
		User user = findUser(normalize(form.get("phone_nr")));
		if (user == null || user.hash == null || !user.hash.equals(form.get("hashp"))) {
			return fail("wrong_credentials");
		}
		user.lat = form.get("lat");
		user.lon = form.get("lon");
		return ok();
	}

	// ---- the SMS side ----

	/**
	 * An SMS from a phone to a service number, as the carrier network hands it on.
	 */
	public synchronized void smsFromPhone(String fromPhone, String to, String text) {
		String phone = normalize(fromPhone);
		for (int i = 0; i < countries.length(); i++) {
			JSONObject country = countries.optJSONObject(i);
			if (country.optString("command_nr").equals(to) && text.startsWith("cmd hashlogin ")) {
				String hash = text.substring("cmd hashlogin ".length()).trim();
				if (hashLogins.containsKey(hash)) {
					hashLogins.put(hash, phone);
				}
				return;
			}
		}
		for (Pending p : pending) {
			if (!p.created && p.serviceNr.equals(to) && p.phone.equals(phone) && text.trim().equalsIgnoreCase("ok")) {
				User user = findUser(phone);
				if (user == null) {
					user = newUser(phone);
				}
				if (user.hash == null) {
					user.hash = md5(phone + "iphonejs" + new BigInteger(64, random).toString(36));
					user.alias = p.nickname;
				}
				Group group = newGroup(p.name, user, p.nickname, p.serviceNr);
				addInvited(group, p.users);
				p.created = true;
				outbox.add(new Sms(group.serviceNr, phone, "The group " + group.name + " is created."));
				return;
			}
		}
		for (Group group : groups) {
			Member from = member(group, findUser(phone));
			if (group.serviceNr.equals(to) && from != null) {
				Message message = new Message();
				message.groupId = group.id;
				message.userId = from.user.id;
				message.unixtime = System.currentTimeMillis() / 1000;
				for (Message m : messages) {
					if (m.groupId == group.id && m.userId == from.user.id) {
						message.unixtime = Math.max(message.unixtime, m.unixtime + 1);
					}
				}
				message.msg = text;
				messages.add(message);
				for (Member m : group.members) {
					if (m != from && m.muted != 1) {
						outbox.add(new Sms(group.serviceNr, m.user.phone, (from.name != null ? from.name : from.user.phone) + ": " + text));
					}
				}
				return;
			}
		}
	}

	/**
	 * The SMS that the service has sent to this phone since the last call.
	 */
	public synchronized List<Sms> smsToPhone(String phone) {
		List<Sms> out = new ArrayList<Sms>();
		String to = normalize(phone);
		for (Iterator<Sms> it = outbox.iterator(); it.hasNext();) {
			Sms sms = it.next();
			if (sms.to.equals(to)) {
				out.add(sms);
				it.remove();
			}
		}
		return out;
	}

	/**
	 * The SMS-DELIVER PDUs of an SMS that the service sent, as a phone receives them: the text in
	 * UCS-2, 70 characters a PDU.
	 */
	public static byte[][] pdus(Sms sms) {
		// Each 70-character slice becomes a separate single PDU with no user data header. A
		// concatenated SMS on a real network works differently: its parts carry such a header and
		// hold 67 UCS-2 characters each, so the phone can join them. Here a long text arrives as
		// unlinked messages. For example, 150 characters give (150 + 69) / 70 = 3 PDUs, holding
		// 70, 70 and 10 characters.
		int count = Math.max(1, (sms.text.length() + 69) / 70);
		byte[][] pdus = new byte[count][];
		for (int part = 0; part < count; part++) {
			byte[] text = sms.text.substring(part * 70, Math.min(sms.text.length(), part * 70 + 70)).getBytes(StandardCharsets.UTF_16BE);
			String digits = sms.from.replaceAll("[^0-9]", "");
			ByteArrayOutputStream pdu = new ByteArrayOutputStream();
			// no SMSC, SMS-DELIVER, the sender's address (unknown type, swapped semi-octets)
			pdu.write(0x00);
			pdu.write(0x04);
			pdu.write(digits.length());
			pdu.write(0x81);
			String padded = digits.length() % 2 == 0 ? digits : digits + "F";
			for (int i = 0; i < padded.length(); i += 2) {
				pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
			}
			// protocol id, UCS-2, a time stamp, the length and the text
			pdu.write(0x00);
			pdu.write(0x08);
			// Every PDU carries this same fixed service-centre time stamp. On a real network the
			// service centre stamps the time it received each message.
			pdu.writeBytes(new byte[] { 0x62, 0x21, (byte) 0x81, 0x21, 0x00, 0x00, 0x00 });
			pdu.write(text.length);
			pdu.writeBytes(text);
			pdus[part] = pdu.toByteArray();
		}
		return pdus;
	}

	// ---- the model ----

	private User newUser(String phone) {
		User user = new User();
		user.id = users.size() + 1;
		user.phone = normalize(phone);
		users.add(user);
		return user;
	}

	public User findUser(String phone) {
		for (User user : users) {
			if (user.phone.equals(phone)) {
				return user;
			}
		}
		return null;
	}

	private User userByPhone(String phone) {
		User user = findUser(phone);
		return user != null ? user : newUser(phone);
	}

	public Group group(int id) {
		for (Group group : groups) {
			if (group.id == id) {
				return group;
			}
		}
		return null;
	}

	private static Member member(Group group, User user) {
		for (Member member : group.members) {
			if (member.user == user) {
				return member;
			}
		}
		return null;
	}

	private static Member addMember(Group group, User user, String name) {
		Member member = member(group, user);
		if (member == null) {
			member = new Member();
			member.user = user;
			group.members.add(member);
		}
		member.name = name;
		return member;
	}

	private Group newGroup(String name, User creator, String nickname, String serviceNr) {
		Group group = new Group();
		for (Group g : groups) {
			group.id = Math.max(group.id, g.id);
		}
		group.id++;
		group.name = name;
		group.serviceNr = serviceNr;
		group.createdAt = date(System.currentTimeMillis() / 1000);
		group.settings = new JSONObject(Collections.singletonMap("show_numbers_to_all", 1));
		addMember(group, creator, nickname).admin = 1;
		groups.add(group);
		return group;
	}

	/** Members given as "name(number)", as the client sends them. */
	private void addInvited(Group group, JSONArray invited) {
		for (int i = 0; invited != null && i < invited.length(); i++) {
			String s = invited.optString(i);
			int open = s.lastIndexOf('(');
			if (open >= 0 && s.endsWith(")")) {
				addMember(group, userByPhone(normalize(s.substring(open + 1, s.length() - 1))), s.substring(0, open));
			}
		}
	}

	private void removeGroup(Group group) {
		groups.remove(group);
		messages.removeIf(m -> m.groupId == group.id);
		places.removeIf(p -> p.groupId == group.id);
		freeNumbers.add(group.serviceNr);
	}

	private String newSession(User user) {
		String session = new BigInteger(128, random).toString(36);
		sessions.put(session, user);
		return session;
	}

	/**
	 * A number in the form its country's formatter gives, as the client formats it.
	 */
	public String normalize(String number) {
		String digits = number == null ? "" : number.replaceAll("[^0-9]", "");
		for (int i = 0; i < countries.length(); i++) {
			JSONObject country = countries.optJSONObject(i);
			String format = country.optString("formatter");
			int split = format.lastIndexOf(',');
			String formatted = digits.replaceAll(format.substring(0, split), format.substring(split + 1));
			if (formatted.matches(country.optString("validator"))) {
				return formatted;
			}
		}
		return digits;
	}

	// ---- answers ----

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("status", "ok").put("fail_type", "").put("data", new JSONArray());
	}

	private static JSONObject fail(String type) {
		try {
			return new JSONObject().put("status", "fail").put("fail_type", type).put("data", new JSONArray());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject entry(String type, Object data) throws JSONException {
		return new JSONObject().put("type", type).put("data", data);
	}

	private static JSONObject userData(User user) throws JSONException {
		return entry("USERDATA", new JSONObject().put("id", user.id).put("alias", user.alias == null ? JSONObject.NULL : user.alias)
				.put("email", user.email == null ? JSONObject.NULL : user.email));
	}

	private void addGroup(JSONArray out, Group group, User user) throws JSONException {
		Member me = member(group, user);
		JSONArray members = new JSONArray();
		for (Member m : group.members) {
			JSONObject u = new JSONObject().put("id", m.user.id).put("group_id", group.id)
					.put("name", m.name == null ? "" : m.name).put("phone_nr", m.user.phone).put("is_admin", m.admin)
					.put("is_this_user", m == me ? 1 : 0).put("carrier", carriers.optString(m.user.phone, "unknown"));
			if (m.showLocation == 1 && m.user.lat != null) {
				u.put("loc_lat", m.user.lat).put("loc_long", m.user.lon);
			}
			members.put(u);
			out.put(entry("USER", u));
		}
		JSONObject settings = new JSONObject(group.settings.toString()).put("muted", me.muted).put("show_location", me.showLocation);
		out.put(entry("GROUP", new JSONObject().put("id", group.id).put("name", group.name).put("service_nr", group.serviceNr)
				.put("type", group.type).put("created_at", group.createdAt).put("isadmin", me.admin)
				.put("users", members).put("settings", settings)));
	}

	private static JSONObject message(Message m, User user) throws JSONException {
		JSONObject o = new JSONObject().put("group_id", m.groupId).put("user_id", m.userId)
				.put("is_this_user", m.userId == user.id ? 1 : 0).put("date", date(m.unixtime)).put("unixtime", m.unixtime)
				.put("msg_type", m.mmsId == null ? "sms" : "mms");
		if (m.msg != null) {
			o.put("msg", m.msg);
		}
		if (m.mmsId != null) {
			o.put("mms_id", m.mmsId);
		}
		return o;
	}

	static String date(long unixtime) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(unixtime * 1000));
	}

	static String md5(String text) {
		try {
			return String.format("%1$032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
