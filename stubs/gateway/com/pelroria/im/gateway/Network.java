/*
 * Stand-in for the gateway (not the real one): the loopback IM network behind Gateway. Accounts and their starting
 * buddy lists come from accounts.txt; sessions hold the signed-on accounts and the listen stanzas (redelivered until
 * a listen's lastStanza passes them); presence, status, icons, contacts, messages, rooms and files pass between the
 * signed-on accounts. Call names and params are those of Server's CALL_* constants (see the client's protocol).
 */
package com.pelroria.im.gateway;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

class Network {
	static final long HOLD_SECONDS = 60;
	static final String FILE_URL = "http://a-wlm-1.messenger.example/ft/";

	static class Reply {
		final String xml;
		final boolean zip;

		Reply(String xml, boolean zip) {
			this.xml = xml;
			this.zip = zip;
		}
	}

	static class Buddy {
		final String user;
		String group, nick;
		boolean blocked;

		Buddy(String user, String group, String nick) {
			this.user = user;
			this.group = group == null ? "" : group;
			this.nick = nick == null || nick.isEmpty() ? null : nick;
		}
	}

	static class Account {
		final String key, service, user, password;
		final Map<String, Buddy> buddies = new LinkedHashMap<String, Buddy>();
		final Map<String, String> props = new LinkedHashMap<String, String>();
		final List<Supplier<String>> offline = new ArrayList<Supplier<String>>();
		String clientKey, mode = "offline", msg = "", iconHash, iconData;
		final Set<Session> sessions = new LinkedHashSet<Session>();

		Account(String key, String password) {
			this.key = key;
			this.password = password;
			service = key.substring(0, key.indexOf(':'));
			user = key.substring(key.indexOf(':') + 1);
		}

		/** the account key as the client wrote it when signing on */
		String a() {
			return x(clientKey != null ? clientKey : key);
		}
	}

	static class Session {
		final String token = UUID.randomUUID().toString().replace("-", "");
		final boolean zip;
		final String device;
		final TreeMap<Integer, String> stanzas = new TreeMap<Integer, String>();
		final Set<Account> accounts = new LinkedHashSet<Account>();
		int lastId;
		Gateway.Conn listenConn;
		int listenReqid;
		boolean listenEnc, flushPending;

		Session(boolean zip, String device) {
			this.zip = zip;
			this.device = device == null ? "Messenger" : device;
		}
	}

	static class Upload {
		final String name;
		final byte[] data;
		final Account to;

		Upload(String name, byte[] data, Account to) {
			this.name = name;
			this.data = data;
			this.to = to;
		}
	}

	final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	final Map<String, Session> sessions = new HashMap<String, Session>();
	final Map<String, Set<Account>> rooms = new HashMap<String, Set<Account>>();
	final Map<String, String[]> invites = new HashMap<String, String[]>();
	final Map<String, Upload> files = new HashMap<String, Upload>();
	final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> Gateway.daemon(r, "gateway-timer"));
	final String socketUrl;
	int counter;

	/** accounts.txt: "service:username|password|buddy/group/nickname,..." per line, '#' starts a comment line */
	Network(File accountsFile, String socketUrl) throws IOException {
		this.socketUrl = socketUrl;
		for (String line : Files.readAllLines(accountsFile.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\|", -1);
			if (line.trim().isEmpty() || line.startsWith("#") || f.length < 2) {
				continue;
			}
			Account a = new Account(f[0].trim(), f[1]);
			for (String b : f.length > 2 ? f[2].split(",") : new String[0]) {
				String[] p = b.trim().split("/", -1);
				if (!p[0].isEmpty()) {
					a.buddies.put(p[0].toLowerCase(), new Buddy(p[0], p.length > 1 ? p[1] : null, p.length > 2 ? p[2] : null));
				}
			}
			accounts.put(a.key.toLowerCase(), a);
		}
	}

	void close() {
		timer.shutdownNow();
	}

	synchronized Reply httpCall(Map<String, String> p) {
		String call = p.get("call");
		if ("getDCParams".equals(call)) {
			return new Reply("<body callResult=\"success\"><directConnect directUrl=\"http://127.0.0.1\" socketUrl=\""
					+ socketUrl + "\"/></body>", false);
		}
		if ("signon".equals(call)) {
			return signon(null, p);
		}
		if ("license".equals(call)) {
			// no key is ever issued: every licence request is refused
			return new Reply("<body callResult=\"invalidKey\" reason=\"" + ("set".equals(p.get("op")) ? "invalid" : "license.access.denied")
					+ "\"/>", false);
		}
		return new Reply(error("unknown call " + call), false);
	}

	/** A JT request on a session socket; sendfile's raw bytes are read and receivefile's written here. */
	void socketCall(Gateway.Conn conn, int reqid, boolean enc, Map<String, String> p) throws IOException {
		String call = p.get("call");
		Session s;
		synchronized (this) {
			s = sessions.get(p.get("token"));
		}
		if (s == null) {
			conn.reply(reqid, 401, "<body callResult=\"error\" msg=\"session expired\"/>", enc, false, null);
			return;
		}
		if ("sendfile".equals(call)) {
			if (p.get("filelength") == null) {
				conn.reply(reqid, 200, error("unknown transfer"), enc, s.zip, null);
				conn.close();
				return;
			}
			byte[] data = conn.readRaw(Integer.parseInt(p.get("filelength")));
			synchronized (this) {
				conn.reply(reqid, 200, sendfile(s, p, data), enc, s.zip, null);
			}
		} else if ("receivefile".equals(call)) {
			Upload u;
			synchronized (this) {
				u = files.get(p.get("transfertoken"));
				u = u != null && u.to != null && u.to == own(s, p) ? u : null;
			}
			if (u == null) {
				conn.close();
				return;
			}
			conn.writeRaw(u.data);
			conn.reply(reqid, 200, "<body callResult=\"success\"/>", enc, s.zip, null);
		} else if ("listen".equals(call)) {
			listen(s, conn, reqid, enc, p);
		} else {
			synchronized (this) {
				String xml;
				try {
					xml = call(s, call, p);
				} catch (RuntimeException e) {
					xml = error(e.getMessage());
				}
				conn.reply(reqid, 200, xml, enc, s.zip, null);
			}
		}
	}

	private String call(Session s, String call, Map<String, String> p) {
		if ("signon".equals(call)) {
			return signon(s, p).xml;
		}
		if ("disconnect".equals(call)) {
			List<Account> off = new ArrayList<Account>("true".equals(p.get("all")) ? s.accounts : List.of(own(s, p)));
			StringBuilder b = new StringBuilder("<body callResult=\"success\">");
			for (Account a : off) {
				b.append("<cn a=\"").append(a.a()).append("\" t=\"disconnected\" e=\"0\"/>");
				signOff(a, s);
			}
			return b.append("</body>").toString();
		}
		if ("setstatus".equals(call)) {
			String mode = p.get("mode");
			if (!List.of("available", "away", "dnd", "xa", "invisible", "chat").contains(mode)) {
				throw new IllegalArgumentException("bad mode " + mode);
			}
			for (int i = 0; i < Integer.parseInt(p.get("accounts")); i++) {
				Account a = own(s, Map.of("account", p.get("account" + i)));
				a.mode = mode;
				a.msg = p.get("msg") == null ? "" : p.get("msg");
				push(a, "<s a=\"" + a.a() + "\" m=\"" + mode + "\" s=\"" + x(a.msg) + "\"/>");
				announce(a);
			}
			return ok();
		}
		Account a = own(s, p);
		String contact = p.get("contact");
		Buddy b = contact == null ? null : a.buddies.get(contact.toLowerCase());
		if ("message".equals(call)) {
			return message(a, p);
		}
		if ("setproperty".equals(call)) {
			a.props.put(p.get("name"), p.get("value"));
			push(a, "<ap a=\"" + a.a() + "\" n=\"" + x(p.get("name")) + "\" v=\"" + x(p.get("value")) + "\"/>");
			return ok();
		}
		if ("seticon".equals(call)) {
			byte[] data = Base64.getMimeDecoder().decode(p.get("data"));
			a.iconData = Base64.getEncoder().encodeToString(data);
			a.iconHash = sha1(data);
			push(a, "<bi a=\"" + a.a() + "\" h=\"" + a.iconHash + "\" d=\"" + a.iconData + "\"/>");
			for (Account w : watchers(a)) {
				push(w, "<bi a=\"" + w.a() + "\" c=\"" + x(a.user) + "\" h=\"" + a.iconHash + "\" d=\"" + a.iconData + "\"/>");
			}
			return ok();
		}
		if ("addcontact".equals(call)) {
			b = new Buddy(contact, p.get("group"), p.get("nickname"));
			a.buddies.put(contact.toLowerCase(), b);
			push(a, contact(a, b, true));
			Account t = account(a.service, contact);
			if (t != null && !t.sessions.isEmpty()) {
				push(t, "<ce a=\"" + t.a() + "\" c=\"" + x(a.user) + "\" t=\"addreq\"></ce>");
			}
			return ok();
		}
		if (call.endsWith("contact") && b == null) {
			throw new IllegalArgumentException(contact + " is not on the list");
		}
		if ("removecontact".equals(call)) {
			a.buddies.remove(contact.toLowerCase());
			push(a, "<ce a=\"" + a.a() + "\" c=\"" + x(b.user) + "\" t=\"removed\"/>");
			return ok();
		}
		if ("editcontact".equals(call) || "movecontact".equals(call) || "blockcontact".equals(call)) {
			if ("editcontact".equals(call)) {
				b.nick = p.get("nickname");
			} else if ("movecontact".equals(call)) {
				b.group = p.get("togroup") == null ? "" : p.get("togroup");
			} else {
				b.blocked = "true".equals(p.get("block"));
				Account t = account(a.service, contact);
				Buddy back = t == null ? null : t.buddies.get(a.user.toLowerCase());
				if (back != null && !t.sessions.isEmpty()) {
					push(t, contact(t, back, false));
				}
			}
			push(a, contact(a, b, false));
			return ok();
		}
		String room = p.get("room");
		if (room != null && p.get("server") != null && !p.get("server").isEmpty() && !room.contains("@")) {
			room = room + "@" + p.get("server");
		}
		Set<Account> members = room == null ? null : rooms.get(room);
		if ("startroom".equals(call) || "joinroom".equals(call)) {
			String reply = join(a, room);
			invite(a, room, p);
			return reply;
		}
		if ("acceptinvite".equals(call) || "denyinvite".equals(call)) {
			// the session token rides in the same "token" param, so the invitation is also found by room and account
			String[] inv = invites.remove(p.get("token"));
			for (Iterator<String[]> it = invites.values().iterator(); inv == null && it.hasNext();) {
				String[] v = it.next();
				if (v[0].equals(room) && v[1].equals(a.key)) {
					inv = v;
					it.remove();
				}
			}
			if (inv == null) {
				throw new IllegalArgumentException("no invitation to " + room);
			}
			return "acceptinvite".equals(call) ? join(a, inv[0]) : ok();
		}
		if ("leaveroom".equals(call) || "inviteroom".equals(call)) {
			if (members == null || !members.contains(a)) {
				throw new IllegalArgumentException("not in room " + room);
			}
			if ("leaveroom".equals(call)) {
				leave(a, room);
			} else {
				invite(a, room, p);
			}
			return ok();
		}
		if ("denyfile".equals(call)) {
			Upload u = files.get(p.get("transfertoken"));
			if (u == null || u.to != a) {
				throw new IllegalArgumentException("unknown transfer");
			}
			return ok();
		}
		if ("logoutpop".equals(call)) {
			// signs the account off at one other point of presence, or at all the others when no pop is named
			for (Session o : List.copyOf(a.sessions)) {
				if (o != s && (p.get("pop") == null || o.token.startsWith(p.get("pop")))) {
					pushTo(o, "<cn a=\"" + a.a() + "\" t=\"disconnected\" e=\"1\">signed out from another location</cn>");
					signOff(a, o);
				}
			}
			return ok();
		}
		throw new IllegalArgumentException("unknown call " + call);
	}

	private Reply signon(Session s, Map<String, String> p) {
		boolean zip = s != null ? s.zip : "true".equals(p.get("zip"));
		StringBuilder res = new StringBuilder();
		Map<Account, Integer> ok = new LinkedHashMap<Account, Integer>();
		int n = p.get("accounts") == null ? 0 : Integer.parseInt(p.get("accounts"));
		for (int i = 0; i < n; i++) {
			String key = p.get("service" + i) + ":" + p.get("user" + i);
			Account a = accounts.get(key.toLowerCase());
			String err = a == null ? "unknown account" : !a.password.equals(p.get("password" + i)) ? "wrong password" : null;
			if (err == null) {
				a.clientKey = key;
				ok.put(a, i);
			}
			res.append(err == null ? "<account>" : "<account error=\"true\" msg=\"" + err + "\">").append(x(key)).append("</account>");
		}
		if (!ok.isEmpty()) {
			if (s == null) {
				s = new Session(zip, p.get("device"));
				sessions.put(s.token, s);
			}
			res.insert(0, "<sessionToken socketUrl=\"" + socketUrl + "\" directUrl=\"http://127.0.0.1\" startingStanzaId=\""
					+ s.lastId + "\" timestamp=\"" + now() + "\">" + s.token + "</sessionToken>");
			for (Map.Entry<Account, Integer> e : ok.entrySet()) {
				String mode = p.get("mode" + e.getValue());
				signOn(s, e.getKey(), mode == null ? "available" : mode, p.get("msg" + e.getValue()));
			}
		}
		return new Reply("<body callResult=\"success\">" + res + "</body>", zip);
	}

	private void signOn(Session s, Account a, String mode, String msg) {
		a.sessions.add(s);
		s.accounts.add(a);
		a.mode = mode;
		a.msg = msg == null ? "" : msg;
		push(a, "<s a=\"" + a.a() + "\" m=\"" + a.mode + "\" s=\"" + x(a.msg) + "\"/>");
		for (Map.Entry<String, String> e : a.props.entrySet()) {
			pushTo(s, "<ap a=\"" + a.a() + "\" n=\"" + x(e.getKey()) + "\" v=\"" + x(e.getValue()) + "\"/>");
		}
		if (a.iconHash != null) {
			pushTo(s, "<bi a=\"" + a.a() + "\" h=\"" + a.iconHash + "\" d=\"" + a.iconData + "\"/>");
		}
		for (Buddy b : a.buddies.values()) {
			pushTo(s, contact(a, b, true));
		}
		for (Supplier<String> m : a.offline) {
			pushTo(s, m.get());
		}
		a.offline.clear();
		announce(a);
		pops(a);
	}

	/** signs the account off in one session; offline (rooms left, watchers told) when it was its last one */
	private void signOff(Account a, Session s) {
		s.accounts.remove(a);
		a.sessions.remove(s);
		if (a.sessions.isEmpty()) {
			for (String room : List.copyOf(rooms.keySet())) {
				if (rooms.get(room).contains(a)) {
					leave(a, room);
				}
			}
			a.mode = "offline";
			announce(a);
		}
		pops(a);
	}

	/** each session of the account gets its points of presence as the account property "pop" (id|name|isApp,...) */
	private void pops(Account a) {
		for (Session s : a.sessions) {
			StringBuilder v = new StringBuilder();
			for (Session o : a.sessions) {
				v.append(v.length() == 0 ? "" : ",").append(o.token, 0, 8).append('|').append(o.device.replaceAll("[|,]", " ")).append('|').append(o == s);
			}
			pushTo(s, "<ap a=\"" + a.a() + "\" n=\"pop\" v=\"" + x(v.toString()) + "\"/>");
		}
	}

	private void listen(Session s, Gateway.Conn conn, int reqid, boolean enc, Map<String, String> p) {
		synchronized (this) {
			s.stanzas.headMap(p.get("lastStanza") == null ? 0 : Integer.parseInt(p.get("lastStanza")), true).clear();
			s.listenConn = conn;
			s.listenReqid = reqid;
			s.listenEnc = enc;
			if (!s.stanzas.isEmpty() || "true".equals(p.get("immediate"))) {
				answer(s);
				return;
			}
		}
		// a held listen is answered with an empty body well before the client's four-minute re-poll
		timer.schedule(() -> {
			synchronized (Network.this) {
				if (s.listenConn == conn && s.listenReqid == reqid) {
					answer(s);
				}
			}
		}, HOLD_SECONDS, TimeUnit.SECONDS);
	}

	private void answer(Session s) {
		StringBuilder b = new StringBuilder("<body>");
		for (String st : s.stanzas.values()) {
			b.append(st);
		}
		Gateway.Conn c = s.listenConn;
		s.listenConn = null;
		c.reply(s.listenReqid, 200, b.append("</body>").toString(), s.listenEnc, s.zip, "JiveTalk-Last-StanzaId=" + s.lastId);
	}

	/** Queues a stanza for each session the account is signed on in. */
	private void push(Account a, String xml) {
		for (Session s : a.sessions) {
			pushTo(s, xml);
		}
	}

	/** Queues a stanza for the session; a held listen gets the burst a moment later. */
	private void pushTo(Session s, String xml) {
		int id = ++s.lastId;
		s.stanzas.put(id, xml.replaceFirst(" ", " i=\"" + id + "\" "));
		if (s.listenConn != null && !s.flushPending) {
			s.flushPending = true;
			timer.schedule(() -> {
				synchronized (Network.this) {
					s.flushPending = false;
					if (s.listenConn != null) {
						answer(s);
					}
				}
			}, 30, TimeUnit.MILLISECONDS);
		}
	}

	/** The owner's list entry for a buddy, with the buddy's presence as the owner may see it. */
	private String contact(Account owner, Buddy b, boolean withIcon) {
		Account t = account(owner.service, b.user);
		boolean on = t != null && !t.sessions.isEmpty() && !"invisible".equals(t.mode) && !blocks(t, owner);
		StringBuilder c = new StringBuilder("<c a=\"" + owner.a() + "\" u=\"" + x(b.user) + "\"");
		if (b.nick != null) {
			c.append(" n=\"").append(x(b.nick)).append("\"");
		}
		c.append(" o=\"").append(on ? 1 : 0).append("\" blk=\"").append(b.blocked ? 1 : 0).append("\"");
		if (withIcon && t != null && t.iconHash != null) {
			c.append(" x_buddyIconHash=\"").append(t.iconHash).append("\" x_buddyIconData=\"").append(t.iconData).append("\"");
		}
		c.append(">");
		if (on) {
			c.append("<p m=\"").append(t.mode).append("\" s=\"").append(x(t.msg)).append("\"/>");
		}
		if (!b.group.isEmpty()) {
			c.append("<g>").append(x(b.group)).append("</g>");
		}
		return c.append("</c>").toString();
	}

	/** Tells every signed-on account that lists this one its current presence. */
	private void announce(Account a) {
		for (Account w : watchers(a)) {
			push(w, contact(w, w.buddies.get(a.user.toLowerCase()), false));
		}
	}

	private List<Account> watchers(Account a) {
		List<Account> l = new ArrayList<Account>();
		for (Account w : accounts.values()) {
			if (w != a && !w.sessions.isEmpty() && w.service.equals(a.service) && w.buddies.containsKey(a.user.toLowerCase())) {
				l.add(w);
			}
		}
		return l;
	}

	private static boolean blocks(Account t, Account other) {
		Buddy e = t.buddies.get(other.user.toLowerCase());
		return e != null && e.blocked;
	}

	private String message(Account a, Map<String, String> p) {
		String text = p.get("msg") == null ? "" : p.get("msg");
		String attrs = " f=\"" + x(a.user) + "\" ts=\"" + now() + "\" msgid=\"" + x(p.get("msgid") != null ? p.get("msgid") : "s" + ++counter) + "\"";
		if (p.get("room") != null) {
			Set<Account> members = rooms.get(p.get("room"));
			if (members == null || !members.contains(a)) {
				throw new IllegalArgumentException("not in room " + p.get("room"));
			}
			for (Account o : members) {
				if (o != a) {
					push(o, "<m a=\"" + o.a() + "\" rm=\"" + x(p.get("room")) + "\"" + attrs + ">" + x(text) + "</m>");
				}
			}
			return ok();
		}
		Account t = account(a.service, p.get("to") == null ? null : p.get("to").split("/")[0]);
		if (t == null) {
			throw new IllegalArgumentException("unknown contact " + p.get("to"));
		}
		if (!blocks(t, a)) {
			deliver(t, () -> "<m a=\"" + t.a() + "\"" + attrs + ">" + x(text) + "</m>");
		}
		return ok();
	}

	/** now to a signed-on account, else kept and sent as an offline message at its next signon */
	private void deliver(Account t, Supplier<String> m) {
		if (!t.sessions.isEmpty()) {
			push(t, m.get());
		} else {
			t.offline.add(() -> m.get().replaceFirst(" f=", " mo=\"1\" f="));
		}
	}

	private String join(Account a, String room) {
		Set<Account> members = rooms.computeIfAbsent(room, r -> new LinkedHashSet<Account>());
		StringBuilder others = new StringBuilder();
		for (Account o : members) {
			push(o, "<re a=\"" + o.a() + "\" rm=\"" + x(room) + "\" t=\"a\" ts=\"" + now() + "\"><b>" + x(a.user) + "</b></re>");
			others.append("<b>").append(x(o.user)).append("</b>");
		}
		if (!members.isEmpty()) {
			push(a, "<re a=\"" + a.a() + "\" rm=\"" + x(room) + "\" t=\"a\" ts=\"" + now() + "\">" + others + "</re>");
		}
		members.add(a);
		return "<body callResult=\"success\"><re a=\"" + a.a() + "\" rm=\"" + x(room) + "\" t=\"j\" ts=\"" + now() + "\">" + others
				+ "</re></body>";
	}

	private void leave(Account a, String room) {
		Set<Account> members = rooms.get(room);
		members.remove(a);
		push(a, "<re a=\"" + a.a() + "\" rm=\"" + x(room) + "\" t=\"e\" ts=\"" + now() + "\"/>");
		for (Account o : members) {
			push(o, "<re a=\"" + o.a() + "\" rm=\"" + x(room) + "\" t=\"r\" ts=\"" + now() + "\"><b>" + x(a.user) + "</b></re>");
		}
		if (members.isEmpty()) {
			rooms.remove(room);
		}
	}

	private void invite(Account a, String room, Map<String, String> p) {
		for (String u : p.get("invitees") == null ? new String[0] : p.get("invitees").split(",")) {
			Account t = account(a.service, u.trim());
			if (t != null && !t.sessions.isEmpty()) {
				String tk = "r" + ++counter;
				invites.put(tk, new String[] { room, t.key });
				push(t, "<ri a=\"" + t.a() + "\" rm=\"" + x(room) + "\" f=\"" + x(a.user) + "\" tk=\"" + tk + "\""
						+ (p.get("msg") == null ? "" : " mg=\"" + x(p.get("msg")) + "\"") + "/>");
			}
		}
	}

	/** Stores an upload and answers its URL; a buddy gets it offered (<ft>, or a link while offline), a room a link. */
	private String sendfile(Session s, Map<String, String> p, byte[] data) {
		Account a;
		try {
			a = own(s, p);
		} catch (RuntimeException e) {
			return error(e.getMessage());
		}
		String id = "f" + ++counter + UUID.randomUUID().toString().substring(0, 8);
		String name = p.get("filename") != null ? p.get("filename") : id;
		String url = FILE_URL + id + "/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
		String link = " f=\"" + x(a.user) + "\" ts=\"" + now() + "\" ft_url=\"" + x(url) + "\" ft_name=\"" + x(name)
				+ "\" ft_length=\"" + data.length + "\"></m>";
		Account t = p.get("to") == null ? null : account(a.service, p.get("to"));
		files.put(id, new Upload(name, data, t));
		if (p.get("room") != null && rooms.containsKey(p.get("room"))) {
			for (Account o : rooms.get(p.get("room"))) {
				if (o != a) {
					push(o, "<m a=\"" + o.a() + "\" rm=\"" + x(p.get("room")) + "\"" + link);
				}
			}
		} else if (t != null && !t.sessions.isEmpty()) {
			push(t, "<ft a=\"" + t.a() + "\" n=\"" + x(name) + "\" f=\"" + x(a.user) + "\" tk=\"" + id + "\" sz=\"" + data.length + "\"></ft>");
		} else if (t != null) {
			deliver(t, () -> "<m a=\"" + t.a() + "\"" + link);
		}
		return "<body callResult=\"success\"><url>" + x(url) + "</url></body>";
	}

	/** the bytes of an upload, for GET /ft/<id>/<name> */
	synchronized byte[] file(String path) {
		String[] p = path.split("/");
		Upload u = p.length > 2 && "ft".equals(p[1]) ? files.get(p[2]) : null;
		return u == null ? null : u.data;
	}

	private Account own(Session s, Map<String, String> p) {
		Account a = p.get("account") == null ? null : accounts.get(p.get("account").toLowerCase());
		if (a == null || !a.sessions.contains(s)) {
			throw new IllegalArgumentException("account not signed on: " + p.get("account"));
		}
		return a;
	}

	private Account account(String service, String user) {
		return user == null ? null : accounts.get((service + ":" + user).toLowerCase());
	}

	private static String ok() {
		return "<body callResult=\"success\"/>";
	}

	private static String error(String msg) {
		return "<body callResult=\"error\" msg=\"" + x(msg) + "\"/>";
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static String sha1(byte[] data) {
		try {
			return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(data));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String x(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
