/*
 * The HTTP service of the backend replacement (see Backend), on the URLs the app's HTTPUtil names:
 * /httpservice answers the requests of the app's HTTPInterface (GET query or form POST; the
 * parameter "method" names the action) in the XML its reply parsers read, computed from the user
 * store; /getlogintoken1 hands out the one-time token a log in carries.
 * Requests after log in carry uid and number and are signed (EncryptUtil.makeSign) with the user's
 * password string. Verify codes, which the real service sends by SMS, are written to the log.
 * Payments are never confirmed: orders stay unpaid and the balance is never credited.
 * An update is offered only while the update setting exists (see checkUpdate).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves the backend's two HTTP contexts over shared in-memory state and the user store. token
 * hands out one-time tokens that login later removes. service merges query and form parameters,
 * dispatches on "method" to answer, and wraps whatever elements answer wrote in a response whose
 * result is 1, or in its place a Refused code with no elements. Verify codes follow a fixed order:
 * getcode stores a code, checkcode turns it into a timed check, and register or resetpwd consumes
 * that check. Backend gives the server a cached thread pool, so handlers run concurrently: code
 * maps lock on codes, tokens on tokens, user changes on users.
 */
public class HttpService {
	/**
	 * At most five codes per phone, type and local calendar day; the count is keyed by
	 * LocalDate.now(), so it starts over at midnight.
	 */
	private static final int CODES_PER_DAY = 5;
	/**
	 * A sent code can be checked for ten minutes after it was sent.
	 */
	private static final long CODE_LIFETIME_MS = 10 * 60 * 1000L;
	/**
	 * A successful check stays usable by register or resetpwd for thirty minutes.
	 */
	private static final long VERIFIED_LIFETIME_MS = 30 * 60 * 1000L;
	/**
	 * Older tokens are refused by login and pruned the next time a token is issued.
	 */
	private static final long TOKEN_LIFETIME_MS = 5 * 60 * 1000L;
	/**
	 * Only the first 1,048,576 bytes of a POST body are read; anything past that is ignored.
	 */
	private static final int MAX_BODY = 1 << 20;
	/**
	 * Pack expiry times are Unix seconds, so a count of days times DAY_S is added to the clock
	 * divided by 1000.
	 */
	private static final long DAY_S = 24 * 3600L;
	/** 注册赠送 */
	private static final int GIFT_MINUTES = 30, GIFT_DAYS = 30;

	/** The ware catalogue: id, group ("1" experience packs, "2" packages), name, desc, fee (yuan), minutes, days. */
	private static final String[][] WARES = {
		{"10", "1", "1元体验包", "30分钟国内通话，7天有效", "1", "30", "7"},
		{"11", "1", "3元体验包", "100分钟国内通话，15天有效", "3", "100", "15"},
		{"1", "2", "10元套餐", "100分钟国内通话，30天有效", "10", "100", "30"},
		{"2", "2", "30元套餐", "350分钟国内通话，30天有效", "30", "350", "30"},
		{"3", "2", "50元套餐", "600分钟国内通话，30天有效", "50", "600", "30"},
	};
	/** 充值金额 (yuan) */
	private static final String[] CASH = {"10", "20", "30", "50", "100"};

	/** A refused request: its result code. */
	private static class Refused extends Exception {
		private static final long serialVersionUID = 1L;
		/**
		 * Written as the reply's result in place of 1; the message only goes to the log.
		 */
		final int code;

		Refused(int code, String why) {
			super(why);
			this.code = code;
		}
	}

	private final UserStore users;
	/** The update setting: version, forced (1 forced, 2 optional), desc, url. */
	private final File updateSetting;
	private final SecureRandom random = new SecureRandom();
	/** phone/type -> {code, time sent} */
	private final Map<String, String[]> codes = new HashMap<>();
	/** phone/type/day -> codes sent */
	private final Map<String, Integer> sends = new HashMap<>();
	/** phone/type -> time the code was checked */
	private final Map<String, Long> verified = new HashMap<>();
	/** token -> time issued */
	private final Map<String, Long> tokens = new HashMap<>();
	/** orders made since the start */
	private final AtomicInteger orders = new AtomicInteger();

	public HttpService(UserStore users, File updateSetting) {
		this.users = users;
		this.updateSetting = updateSetting;
	}

	public void bind(HttpServer server) {
		server.createContext("/httpservice", this::service);
		server.createContext("/getlogintoken1", this::token);
	}

	/**
	 * Tokens are 32 hex characters: a random UUID without its dashes.
	 */
	private void token(HttpExchange ex) throws IOException {
		String token = UUID.randomUUID().toString().replace("-", "");
		synchronized (tokens) {
			long now = System.currentTimeMillis();
			// Pruning before the put keeps the map to tokens from the last five minutes plus the
			// new one.
			tokens.values().removeIf(t -> now - t > TOKEN_LIFETIME_MS);
			tokens.put(token, now);
		}
		Backend.log("http token issued");
		reply(ex, 200, "text/plain; charset=utf-8", token);
	}

	private void service(HttpExchange ex) throws IOException {
		try {
			Map<String, String> p = new LinkedHashMap<>();
			// Query parameters go in first; a POST body parameter with the same name then
			// overwrites them.
			parse(ex.getRequestURI().getRawQuery(), p);
			if ("POST".equals(ex.getRequestMethod())) {
				InputStream in = ex.getRequestBody();
				byte[] body = in.readNBytes(MAX_BODY);
				parse(new String(body, StandardCharsets.UTF_8), p);
			}
			// A missing method becomes "", which answer refuses with 101.
			String method = p.getOrDefault("method", "");
			StringBuilder out = new StringBuilder();
			// 1 is success; any other value is a Refused code or 101 for an IOException.
			int result = 1;
			String why = "";
			try {
				answer(method, p, out);
			} catch (Refused r) {
				result = r.code;
				why = " (" + r.getMessage() + ")";
			} catch (IOException e) {
				// the user store or prosody failed
				result = 101;
				why = " (" + e.getMessage() + ")";
			}
			// A refusal drops any elements written before the throw, so the reply holds only the
			// result.
			if (result != 1)
				out.setLength(0);
			Backend.log("http " + method + " " + summary(p) + " -> " + result + why);
			// The HTTP status is 200 even for refusals; the outcome travels in result, e.g.
			// <response><result>402</result></response>.
			reply(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
					+ "<response><result>" + result + "</result>" + out + "</response>");
		} catch (Exception e) {
			// Any other exception from parsing or a handler becomes a plain-text 500 with no XML.
			Backend.log("http " + ex.getRequestURI() + " failed: " + e);
			reply(ex, 500, "text/plain; charset=utf-8", "internal error");
		}
	}

	/** Adds the elements of a good reply to out, or throws Refused. */
	private void answer(String method, Map<String, String> p, StringBuilder out)
			throws Refused, IOException {
		switch (method) {
		case "useinfo":
			// Accepted with no checks; the reply is just result 1.
			return;
		case "sharecount":
			// Only proves the caller's identity; nothing is recorded.
			identify(p);
			return;
		case "loginreport":
			Backend.log("login report for " + p.get("account") + ": " + p.get("desc") + " ("
					+ p.get("code") + ")");
			return;
		case "feedback":
			identify(p);
			Backend.log("feedback from " + p.get("number") + " (" + p.get("contact") + "): "
					+ p.get("content"));
			return;
		case "crashreport":
			Backend.log("crash report:\n" + p.get("content"));
			return;
		case "getcode":
			getCode(p, out);
			return;
		case "checkcode":
			checkCode(p);
			return;
		case "register":
			register(p, out);
			return;
		case "login":
			login(p, out);
			return;
		case "resetpwd": {
			String phone = phone(p);
			String pwd = password(p);
			synchronized (users) {
				UserStore.User u = users.byPhone(phone);
				// The user is looked up before the check is consumed, so a 304 here leaves the
				// check usable.
				if (u == null)
					throw new Refused(304, "no user with phone " + phone);
				useVerified(phone, 2);
				users.setPassword(u, pwd);
			}
			return;
		}
		case "modifypwd": {
			String pwd = password(p);
			synchronized (users) {
				users.setPassword(identify(p), pwd);
			}
			return;
		}
		case "getfwd": {
			UserStore.User u = identify(p);
			// An empty forward number is sent as the text "null".
			out.append(element("fwdnumber", u.fwdNumber.isEmpty() ? "null" : u.fwdNumber))
					.append(element("enable", u.fwdEnable ? "1" : "0"));
			return;
		}
		case "setfwd": {
			String number = p.getOrDefault("fwdnumber", "");
			// Three to twenty digits and nothing else.
			if (!number.matches("\\d{3,20}"))
				throw new Refused(303, "bad forward number " + number);
			synchronized (users) {
				UserStore.User u = identify(p);
				u.fwdNumber = number;
				// Forwarding is on only for enable exactly "1"; any other value or none turns it
				// off.
				u.fwdEnable = "1".equals(p.get("enable"));
				users.save();
			}
			return;
		}
		case "uploadcontacts": {
			String contacts = p.getOrDefault("contacts", "");
			synchronized (users) {
				UserStore.User u = identify(p);
				// The upload replaces the whole list; an empty parameter clears it.
				u.contacts.clear();
				if (!contacts.isEmpty())
					u.contacts.addAll(Arrays.asList(contacts.split(",")));
				users.save();
				Backend.log("contacts for " + u.number + ": " + u.contacts.size() + " numbers");
			}
			return;
		}
		case "balance":
			balance(identify(p), out);
			return;
		case "usablebiz":
			usableBiz(identify(p), out);
			return;
		case "checkupdate":
			checkUpdate(p.getOrDefault("version", ""), out);
			return;
		case "warelist":
			for (String[] w : WARES) {
				// A missing or unknown groupid matches no ware and still returns result 1 with an
				// empty list.
				if (w[1].equals(p.get("groupid")))
					out.append("<ware>").append(element("id", w[0])).append(element("name", w[2]))
							.append(element("desc", w[3])).append(element("fee", w[4])).append("</ware>");
			}
			return;
		case "cashlist":
			for (String c : CASH)
				out.append(element("cash", c));
			return;
		case "buyware":
			buyWare(p);
			return;
		case "order":
			order(p, out);
			return;
		default:
			throw new Refused(101, "unknown method '" + method + "'");
		}
	}

	/**
	 * The newest version from the update setting, read at each request; without the setting, or
	 * when the app has that version, there is no update (forced 0, the app's own version).
	 */
	private void checkUpdate(String version, StringBuilder out) throws IOException {
		Properties update = new Properties();
		// The file is read at every request, so editing or deleting it takes effect without a
		// restart.
		if (updateSetting.exists()) {
			try (Reader in = Files.newBufferedReader(updateSetting.toPath(), StandardCharsets.UTF_8)) {
				update.load(in);
			}
		}
		// Without a version setting the app's own version is used, so the comparison below finds
		// no update.
		String newest = update.getProperty("version", version);
		// Plain string equality: any different version string is offered, not only a higher one.
		if (newest.equals(version)) {
			out.append(element("forced", "0")).append(element("version", version));
			return;
		}
		// forced defaults to 2, optional.
		out.append(element("forced", update.getProperty("forced", "2")))
				.append(element("version", newest)).append(element("desc", update.getProperty("desc", "")))
				.append(element("url", update.getProperty("url", "")));
	}

	private void getCode(Map<String, String> p, StringBuilder out) throws Refused {
		String phone = phone(p);
		int type = type(p);
		boolean exists = users.byPhone(phone) != null;
		// Type 1 (registration) needs an unregistered phone, type 2 (reset) a registered one.
		if (type == 1 && exists)
			throw new Refused(301, phone + " is registered");
		if (type == 2 && !exists)
			throw new Refused(304, phone + " is not registered");
		String key = phone + "/" + type;
		synchronized (codes) {
			String day = key + "/" + LocalDate.now();
			int sent = sends.getOrDefault(day, 0);
			// The sixth request for a phone and type on one day is refused with 109.
			if (sent >= CODES_PER_DAY)
				throw new Refused(109, CODES_PER_DAY + " codes sent today");
			sends.put(day, sent + 1);
			// Six digits, zero-padded: 42 becomes "000042".
			String code = String.format("%06d", random.nextInt(1000000));
			// A new code replaces the earlier one for the key, so only the latest code passes
			// checkcode.
			codes.put(key, new String[] {code, String.valueOf(System.currentTimeMillis())});
			Backend.log("verify code for " + phone + " (type " + type + "): " + code);
			// remainnum counts sends left today: the first send has sent 0 and reports 4.
			out.append(element("type", "1")).append(element("remainnum",
					String.valueOf(CODES_PER_DAY - sent - 1)));
		}
	}

	private void checkCode(Map<String, String> p) throws Refused {
		String key = phone(p) + "/" + type(p);
		synchronized (codes) {
			String[] sent = codes.get(key);
			// An absent or expired code gives 301; a wrong one gives 502 below and leaves the code
			// in place for another try.
			if (sent == null || System.currentTimeMillis() - Long.parseLong(sent[1]) > CODE_LIFETIME_MS)
				throw new Refused(301, "no valid code for " + key);
			if (!sent[0].equals(p.get("code")))
				throw new Refused(502, "wrong code for " + key);
			// A right code is removed, so it passes once, and the check time is recorded for
			// useVerified.
			codes.remove(key);
			verified.put(key, System.currentTimeMillis());
		}
	}

	/** Consumes the check of the phone's code, or refuses with 502. */
	private void useVerified(String phone, int type) throws Refused {
		synchronized (codes) {
			// The check is removed before its age is tested, so one check serves one register or
			// reset, and a stale one is dropped as well.
			Long at = verified.remove(phone + "/" + type);
			if (at == null || System.currentTimeMillis() - at > VERIFIED_LIFETIME_MS)
				throw new Refused(502, phone + " has no checked code (type " + type + ")");
		}
	}

	private void register(Map<String, String> p, StringBuilder out) throws Refused, IOException {
		String phone = phone(p);
		String pwd = password(p);
		synchronized (users) {
			// A taken phone is refused before the check is consumed, so the check survives that
			// refusal.
			if (users.byPhone(phone) != null)
				throw new Refused(301, phone + " is registered");
			useVerified(phone, 1);
			UserStore.User u = users.create(phone, p.getOrDefault("nickname", ""), pwd);
			UserStore.Pack gift = new UserStore.Pack();
			// Ware "0" is not in WARES, so usablebiz shows this pack with an empty accountDesc.
			gift.ware = "0";
			gift.name = "注册赠送";
			gift.minutes = GIFT_MINUTES;
			// Thirty days is 2,592,000 seconds after now.
			gift.expire = System.currentTimeMillis() / 1000 + GIFT_DAYS * DAY_S;
			u.packs.add(gift);
			users.save();
			// A new user gets the same reply fields as a log in.
			loginFields(u, out);
		}
	}

	private void login(Map<String, String> p, StringBuilder out) throws Refused {
		Long issued;
		synchronized (tokens) {
			// The token is removed before any other check, so it is spent even when the log in is
			// then refused.
			issued = tokens.remove(p.getOrDefault("token", ""));
		}
		if (issued == null || System.currentTimeMillis() - issued > TOKEN_LIFETIME_MS)
			throw new Refused(101, "no valid log in token");
		String phone = p.getOrDefault("phone", "");
		String number = p.getOrDefault("number", "");
		if (phone.isEmpty() && number.isEmpty())
			throw new Refused(302, "no account");
		String pwd = password(p);
		synchronized (users) {
			// When both are given, phone wins over number.
			UserStore.User u = phone.isEmpty() ? users.byNumber(number) : users.byPhone(phone);
			if (u == null)
				throw new Refused(304, "no user " + phone + number);
			if (!u.pwd.equals(pwd))
				throw new Refused(402, "wrong password for " + u.number);
			loginFields(u, out);
		}
	}

	private void loginFields(UserStore.User u, StringBuilder out) {
		// minute sums the packs not yet expired: a gift pack of 30 plus an unexpired 1-yuan pack
		// of 30 gives 60.
		int minutes = 0;
		long now = System.currentTimeMillis() / 1000;
		for (UserStore.Pack pack : u.packs)
			if (pack.expire > now)
				minutes += pack.minutes;
		out.append(element("uid", u.uid)).append(element("number", u.number))
				.append(element("name", u.phone)).append(element("minute", String.valueOf(minutes)));
	}

	private void balance(UserStore.User u, StringBuilder out) {
		// The latest expiry of all packs, expired ones included; with no packs expiredate is
		// empty.
		long expire = 0;
		synchronized (users) {
			for (UserStore.Pack pack : u.packs)
				expire = Math.max(expire, pack.expire);
			// balance is held in fen: 1234 becomes "12.34".
			out.append(element("balance", String.format("%d.%02d", u.balance / 100, u.balance % 100)));
		}
		out.append(element("expiredate", expire == 0 ? ""
				: new SimpleDateFormat("yyyy-MM-dd").format(new Date(expire * 1000))));
	}

	private void usableBiz(UserStore.User u, StringBuilder out) {
		long now = System.currentTimeMillis() / 1000;
		synchronized (users) {
			for (UserStore.Pack pack : u.packs) {
				if (pack.expire <= now)
					continue;
				String[] w = ware(pack.ware);
				out.append("<fee>").append(element("userType", pack.ware))
						.append(element("threshold", String.valueOf(pack.minutes)))
						.append(element("expiredate", String.valueOf(pack.expire)))
						.append(element("desc", pack.name))
						.append(element("accountDesc", w == null ? "" : w[3]))
						.append(element("noware", "false")).append(element("showthreshold", "1"))
						.append(element("showmoney", "0")).append(element("money", "0"))
						.append("</fee>");
			}
		}
	}

	private void buyWare(Map<String, String> p) throws Refused, IOException {
		// The ware is looked up before identify, so an unknown ware gives 704 even when the sign
		// is wrong.
		String[] w = ware(p.get("wareid"));
		if (w == null)
			throw new Refused(704, "no ware " + p.get("wareid"));
		// Catalogue fees are whole yuan; times 100 gives fen, so "10" costs 1000.
		long fee = Long.parseLong(w[4]) * 100;
		synchronized (users) {
			UserStore.User u = identify(p);
			// Refused with 701 without changing the balance when it is short.
			if (u.balance < fee)
				throw new Refused(701, "balance " + u.balance + " fen < " + fee);
			u.balance -= fee;
			UserStore.Pack pack = new UserStore.Pack();
			pack.ware = w[0];
			pack.name = w[2];
			pack.minutes = Integer.parseInt(w[5]);
			pack.expire = System.currentTimeMillis() / 1000 + Long.parseLong(w[6]) * DAY_S;
			u.packs.add(pack);
			users.save();
		}
	}

	/** An Alipay order string for the ware (or, for ware "-1", a recharge); it is never paid. */
	private void order(Map<String, String> p, StringBuilder out) throws Refused {
		UserStore.User u = identify(p);
		String wareId = p.getOrDefault("wareid", "");
		String fee = p.getOrDefault("fee", "");
		String subject;
		// Ware "-1" is a recharge whose fee must be one of CASH; any other ware must be in the
		// catalogue and fee must equal its price as text.
		if (wareId.equals("-1")) {
			if (!Arrays.asList(CASH).contains(fee))
				throw new Refused(702, "bad recharge amount " + fee);
			subject = "充值" + fee + "元";
		} else {
			String[] w = ware(wareId);
			if (w == null)
				throw new Refused(704, "no ware " + wareId);
			if (!w[4].equals(fee))
				throw new Refused(703, "fee " + fee + " is not the price of ware " + wareId);
			subject = w[2];
		}
		// Trade numbers are a timestamp, the uid, "-" and a counter that starts at 1 again with
		// each start of the backend.
		String tradeNo = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + u.uid + "-"
				+ orders.incrementAndGet();
		Backend.log("order " + tradeNo + " for " + u.number + ": " + subject + ", " + fee
				+ " yuan (stays unpaid)");
		// Only the order string is returned; no balance or pack changes.
		out.append(element("order", "out_trade_no=\"" + tradeNo + "\"&subject=\"" + subject
				+ "\"&total_fee=\"" + fee + "\""));
	}

	/** The caller of a request after log in: number and uid name it, the sign proves it. */
	private UserStore.User identify(Map<String, String> p) throws Refused {
		String number = p.getOrDefault("number", "");
		UserStore.User u = users.byNumber(number);
		// Both number and uid must name the same user, otherwise 304.
		if (u == null || !u.uid.equals(p.get("uid")))
			throw new Refused(304, "no user " + number + " with uid " + p.get("uid"));
		// The sign is computed with the stored password, so a password change invalidates signs
		// made with the old one.
		String sign = sign(p, u.pwd);
		if (!sign.equals(p.get("sign")))
			throw new Refused(402, "bad sign from " + number);
		return u;
	}

	/** EncryptUtil.makeSign: the XOR of MD5(key + signKey + value) over the parameters but sign. */
	static String sign(Map<String, String> p, String signKey) {
		try {
			byte[] acc = new byte[16];
			// XOR is order-independent, so parameter order does not matter; every parameter but
			// sign counts, method and query ones too.
			for (Map.Entry<String, String> e : p.entrySet()) {
				if (e.getKey().equals("sign"))
					continue;
				byte[] md5 = MessageDigest.getInstance("MD5").digest(
						(e.getKey() + signKey + e.getValue()).getBytes(StandardCharsets.UTF_8));
				for (int i = 0; i < 16; i++)
					acc[i] ^= md5[i];
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : acc)
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String phone(Map<String, String> p) throws Refused {
		String phone = p.getOrDefault("phone", "");
		if (phone.isEmpty())
			throw new Refused(302, "no phone");
		// Eleven digits beginning with 1.
		if (!phone.matches("1\\d{10}"))
			throw new Refused(303, "bad phone " + phone);
		return phone;
	}

	private static int type(Map<String, String> p) throws Refused {
		String type = p.getOrDefault("type", "");
		// Only the exact strings "1" and "2" pass; anything else is refused with 101.
		if (!type.equals("1") && !type.equals("2"))
			throw new Refused(101, "bad code type " + type);
		return Integer.parseInt(type);
	}

	private static String password(Map<String, String> p) throws Refused {
		String pwd = p.getOrDefault("pwd", "");
		if (pwd.isEmpty())
			throw new Refused(401, "no password");
		return pwd;
	}

	private static String[] ware(String id) {
		for (String[] w : WARES)
			if (w[0].equals(id))
				return w;
		return null;
	}

	private static String element(String name, String text) {
		// "&" is replaced first so that the entities added for "<" and ">" are not escaped again.
		return "<" + name + ">" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				+ "</" + name + ">";
	}

	/** The parameters for the log, without secrets and long texts. */
	private static String summary(Map<String, String> p) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : p.entrySet()) {
			String k = e.getKey();
			// Parameters with empty values are left out as well.
			if (k.equals("method") || k.equals("pwd") || k.equals("sign") || k.equals("token")
					|| k.equals("content") || k.equals("desc") || k.equals("contacts") || e.getValue().isEmpty())
				continue;
			sb.append(k).append('=').append(e.getValue()).append(' ');
		}
		return sb.toString().trim();
	}

	private static void parse(String form, Map<String, String> p) {
		if (form == null || form.isEmpty())
			return;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			// Pairs without "=" or with an empty name are skipped; a repeated name keeps its last
			// value.
			if (eq <= 0)
				continue;
			// URLDecoder also turns "+" into a space.
			p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		// The length given is the UTF-8 byte count, not the character count, so Chinese text is
		// framed correctly.
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
		// Closing ends the exchange once the body is written.
		ex.close();
	}
}
