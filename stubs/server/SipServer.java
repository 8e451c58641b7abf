/*
 * Stand-in for the app's SIP server (registrar and call server), part of the backend replacement
 * (JDK only). UDP 127.0.0.1:6060, reached by the app as sip.voip-service.example (stubs/hosts).
 *
 * - REGISTER and INVITE are challenged with digest auth (401 and 407, realm
 *   sip.voip-service.example, qop auth) over the user's U-number and password string from the
 *   UserStore; a wrong answer or an unknown user gets 403. A binding remembers the source address
 *   and port the REGISTER came from; Expires 0 removes it.
 * - A call from the app to any number gets 100, 180 and, after RING_MS, 200 with SDP; the RTP it
 *   sends is echoed back to where it came from. INFO (DTMF), BYE and CANCEL are answered.
 *   Numbers set aside: "000" followed by a final SIP code 300-699 is answered with that code
 *   (000486 busy, 000404 not found, 000480 offline, ...); 000180 rings and is never answered (408
 *   after RING_LIMIT_MS, unless cancelled); 000000 gets no answer at all.
 * - HTTP control (on the backend's HttpServer):
 *     /sip/call?from=<number>&to=<U-number>   places a call to a registered user, as another
 *                                             phone's call would arrive; answers "id=<n>"
 *     /sip/hangup?id=<n>                      CANCEL while it rings, BYE once answered
 *     /sip/calls[?id=<n>]                     one line per call: id dir from to state code codec
 *                                             rtp-in rtp-out dtmf
 *     /sip/registrations                      one line per binding: number host:port expires
 *   A placed call the app neither answers nor refuses is cancelled after RING_LIMIT_MS.
 * Everything is answered to the source address and port of what was received; requests go to the
 * address a user registered from; RTP goes to the source of the RTP received. Nothing is sent to
 * an address named in a header or in SDP.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SipServer {

	static final String DOMAIN = "sip.voip-service.example";
	static final String HOST = "127.0.0.1";
	static final int PORT = 6060;
	static final long T1 = 500, T2 = 4000, TIMER_B = 32000;
	static final long RING_MS = 1000;
	static final long RING_LIMIT_MS = 60000;
	static final long NONCE_LIFE_MS = 300000;
	static final int MAX_CALLS = 100;

	private final UserStore users;
	private final SecureRandom random = new SecureRandom();
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "sip-timer");
		t.setDaemon(true);
		return t;
	});
	private DatagramSocket socket;
	private final Map<String, Binding> bindings = new HashMap<>();
	private final Map<String, Long> nonces = new HashMap<>();
	private final Map<String, SCall> calls = new LinkedHashMap<>();	// by Call-ID
	private int nextId = 1;

	static class Binding {
		String host, contact;
		int port;
		long expiresAt;
	}

	/** One call, from the app (dir from-app) or placed to it (dir to-app). */
	class SCall {
		int id;
		String dir, from, to, callId, state = "calling";
		int code;
		Msg invite;				// the INVITE, received or sent
		String srcHost;			// the app's address for this call
		int srcPort;
		String localTag, remoteTo;	// our tag; for to-app calls the To of the app's answer
		String appContact;
		long cseq = 1;
		Msg lastResponse;		// for from-app calls: our last answer to the INVITE
		boolean answered, finished, canceling;
		String endAs = "canceled";	// the state a 487 to our INVITE leads to
		int pt = -1;
		DatagramSocket rtp;
		int rtpIn, rtpOut;
		StringBuilder dtmf = new StringBuilder();
		ScheduledFuture<?> pending;	// ring timer or ring limit
		Retx inviteRetx, otherRetx;

		/** A request in the dialog, to the app, with the next CSeq. */
		Msg inDialog(String method, String fromHdr, String toHdr, String target) {
			Msg m = Msg.request(method, target);
			m.add("Via", via());
			m.add("Max-Forwards", "70");
			m.add("From", fromHdr);
			m.add("To", toHdr);
			m.add("Call-ID", callId);
			m.add("CSeq", (++cseq) + " " + method);
			return m;
		}

		String line() {
			return "id=" + id + " dir=" + dir + " from=" + from + " to=" + to + " state=" + state + " code=" + code
					+ " codec=" + pt + " rtp-in=" + rtpIn + " rtp-out=" + rtpOut + " dtmf=" + dtmf;
		}
	}

	public SipServer(UserStore users) {
		this.users = users;
	}

	/** Binds UDP 127.0.0.1:6060 and starts receiving. */
	public void start() throws IOException {
		socket = new DatagramSocket(new InetSocketAddress(HOST, PORT));
		Thread t = new Thread(this::receive, "sip-receiver");
		t.setDaemon(true);
		t.start();
		Backend.log("sip: listening on udp " + HOST + ":" + PORT);
	}

	// ---- HTTP control ----------------------------------------------------------------------

	public void bind(HttpServer http) {
		http.createContext("/sip/", this::control);
	}

	private void control(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) {
			for (String kv : query.split("&")) {
				int eq = kv.indexOf('=');
				if (eq > 0) {
					q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
				}
			}
		}
		String path = ex.getRequestURI().getPath();
		int status = 200;
		String body;
		synchronized (this) {
			if (path.equals("/sip/call")) {
				String from = q.get("from"), to = q.get("to");
				if (from == null || to == null) {
					status = 400;
					body = "from and to are needed";
				} else {
					SCall c = placeCall(from, to);
					if (c == null) {
						status = 404;
						body = to + " is not registered";
					} else {
						body = "id=" + c.id;
					}
				}
			} else if (path.equals("/sip/hangup")) {
				SCall c = byId(q.get("id"));
				if (c == null) {
					status = 404;
					body = "no such call";
				} else {
					serverHangup(c);
					body = c.line();
				}
			} else if (path.equals("/sip/calls")) {
				StringBuilder sb = new StringBuilder();
				for (SCall c : calls.values()) {
					if (q.get("id") == null || q.get("id").equals(String.valueOf(c.id))) {
						sb.append(c.line()).append('\n');
					}
				}
				body = sb.toString();
			} else if (path.equals("/sip/registrations")) {
				StringBuilder sb = new StringBuilder();
				long now = System.currentTimeMillis();
				for (Map.Entry<String, Binding> e : bindings.entrySet()) {
					Binding b = e.getValue();
					if (b.expiresAt > now) {
						sb.append(e.getKey()).append(' ').append(b.host).append(':').append(b.port).append(' ')
								.append((b.expiresAt - now) / 1000).append('\n');
					}
				}
				body = sb.toString();
			} else {
				status = 404;
				body = "unknown";
			}
		}
		byte[] out = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private SCall byId(String id) {
		for (SCall c : calls.values()) {
			if (String.valueOf(c.id).equals(id)) {
				return c;
			}
		}
		return null;
	}

	// ---- UDP -------------------------------------------------------------------------------

	private void receive() {
		byte[] buf = new byte[65535];
		while (!socket.isClosed()) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(p);
			} catch (IOException e) {
				break;
			}
			Msg m = Msg.parse(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
			if (m == null) {
				continue;
			}
			String host = p.getAddress().getHostAddress();
			int port = p.getPort();
			Backend.log("sip: <- " + host + ":" + port + " " + m.firstLine() + " (" + m.get("Call-ID") + ")");
			try {
				synchronized (this) {
					if (m.method != null) {
						onRequest(m, host, port);
					} else {
						onResponse(m, host, port);
					}
				}
			} catch (RuntimeException e) {
				Backend.log("sip: failed on " + m.firstLine() + ": " + e);
			}
		}
	}

	private void send(Msg m, String host, int port) {
		try {
			byte[] data = m.toString().getBytes(StandardCharsets.UTF_8);
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
			Backend.log("sip: -> " + host + ":" + port + " " + m.firstLine() + " (" + m.get("Call-ID") + ")");
		} catch (IOException e) {
			Backend.log("sip: send to " + host + ":" + port + " failed: " + e);
		}
	}

	private void reply(Msg req, int code, String reason, String tag, String host, int port) {
		send(req.response(code, reason, tag), host, port);
	}

	private ScheduledFuture<?> later(long ms, Runnable r) {
		return timer.schedule(() -> {
			synchronized (SipServer.this) {
				try {
					r.run();
				} catch (RuntimeException e) {
					Backend.log("sip: timer failed: " + e);
				}
			}
		}, ms, TimeUnit.MILLISECONDS);
	}

	/** Resends a request (T1 doubling to T2) until stopped; calls onTimeout after TIMER_B. */
	class Retx {
		final Msg msg;
		final String host;
		final int port;
		long interval = T1;
		ScheduledFuture<?> resend, limit;
		boolean stopped;

		Retx(Msg msg, String host, int port, Runnable onTimeout) {
			this.msg = msg;
			this.host = host;
			this.port = port;
			send(msg, host, port);
			resend = later(interval, this::again);
			limit = later(TIMER_B, () -> {
				if (!stopped) {
					stop();
					onTimeout.run();
				}
			});
		}

		void again() {
			if (stopped) {
				return;
			}
			send(msg, host, port);
			// Every request resent here, INVITE included, has its interval capped at T2: 0.5, 1,
			// 2, 4, 4, 4 s. SIP caps only non-INVITE requests and a resent 2xx at T2. An INVITE
			// client keeps doubling (0.5, 1, 2, 4, 8, 16 s) until Timer B fires.
			interval = Math.min(interval * 2, T2);
			resend = later(interval, this::again);
		}

		void stop() {
			stopped = true;
			resend.cancel(false);
			limit.cancel(false);
		}
	}

	// ---- requests from the app -------------------------------------------------------------

	private void onRequest(Msg m, String host, int port) {
		SCall c = calls.get(m.get("Call-ID"));
		switch (m.method) {
		case "REGISTER":
			onRegister(m, host, port);
			break;
		case "INVITE":
			onInvite(c, m, host, port);
			break;
		case "ACK":
			if (c != null && "from-app".equals(c.dir) && c.answered && m.cseqNumber() == c.invite.cseqNumber()
					&& "answered".equals(c.state)) {
				c.state = "talking";
				if (c.otherRetx != null) {
					c.otherRetx.stop();
					c.otherRetx = null;
				}
			}
			break;
		case "CANCEL":
			if (c == null || !"from-app".equals(c.dir)) {
				reply(m, 481, "Call/Transaction Does Not Exist", null, host, port);
				break;
			}
			reply(m, 200, "OK", c.localTag, host, port);
			if (!c.answered && !c.finished) {
				if (c.pending != null) {
					c.pending.cancel(false);
				}
				c.lastResponse = c.invite.response(487, "Request Terminated", c.localTag);
				send(c.lastResponse, c.srcHost, c.srcPort);
				finish(c, "canceled", 487);
			}
			break;
		case "BYE":
			if (c == null) {
				reply(m, 481, "Call/Transaction Does Not Exist", null, host, port);
				break;
			}
			reply(m, 200, "OK", null, host, port);
			if (c.otherRetx != null && c.otherRetx.msg.method == null) {
				// our 200 OK was still being resent: the BYE ends that too
				c.otherRetx.stop();
				c.otherRetx = null;
			}
			if (!c.finished) {
				finish(c, "ended-by-app", c.code);
			}
			break;
		case "INFO":
			if (c == null) {
				reply(m, 481, "Call/Transaction Does Not Exist", null, host, port);
				break;
			}
			for (String line : m.body.split("\r?\n")) {
				if (line.trim().toLowerCase().startsWith("signal=")) {
					c.dtmf.append(line.trim().substring(7).trim());
				}
			}
			reply(m, 200, "OK", null, host, port);
			break;
		default:
			reply(m, 501, "Not Implemented", newTag(), host, port);
		}
	}

	private void onRegister(Msg m, String host, int port) {
		String user = authenticate(m, "Authorization", "WWW-Authenticate", 401, host, port);
		if (user == null) {
			return;
		}
		int expires = 3600;
		String contact = m.get("Contact");
		try {
			String e = contact == null ? null : Msg.param(contact, "expires");
			if (e == null) {
				e = m.get("Expires");
			}
			if (e != null) {
				expires = Integer.parseInt(e.trim());
			}
		} catch (NumberFormatException e) {
			// keep the default
		}
		Msg ok = m.response(200, "OK", newTag());
		// A REGISTER without Contact gets a bare 200 here, even while the user has a binding. A
		// SIP registrar answers such a query with every current binding in Contact headers.
		if (expires == 0 || contact == null) {
			if (expires == 0) {
				bindings.remove(user);
				Backend.log("sip: " + user + " unregistered");
			}
		} else {
			Binding b = new Binding();
			b.host = host;
			b.port = port;
			b.contact = Msg.uri(contact);
			b.expiresAt = System.currentTimeMillis() + expires * 1000L;
			// Each user keeps one binding, and a new REGISTER replaces the old one, so a second
			// device of the same user takes over the calls. SIP lets one address of record hold
			// several contacts at once.
			bindings.put(user, b);
			ok.add("Contact", "<" + b.contact + ">;expires=" + expires);
			ok.add("Expires", String.valueOf(expires));
			Backend.log("sip: " + user + " registered from " + host + ":" + port);
		}
		send(ok, host, port);
	}

	/**
	 * The user name when m carries valid credentials; otherwise answers it (a challenge, or 403
	 * for an unknown user or a wrong password) and returns null.
	 */
	private String authenticate(Msg m, String authHeader, String challengeHeader, int challengeCode,
			String host, int port) {
		String auth = m.get(authHeader);
		boolean stale = false;
		if (auth != null) {
			String user = Msg.authParam(auth, "username");
			String nonce = Msg.authParam(auth, "nonce");
			Long issued = nonce == null ? null : nonces.get(nonce);
			if (issued == null || System.currentTimeMillis() - issued > NONCE_LIFE_MS
					|| !DOMAIN.equals(Msg.authParam(auth, "realm"))) {
				stale = issued != null;
			} else {
				UserStore.User u = user == null ? null : users.byNumber(user);
				String qop = Msg.authParam(auth, "qop");
				String expected = u == null ? null
						: digest(user, DOMAIN, u.pwd, m.method, Msg.authParam(auth, "uri"), nonce, qop,
								Msg.authParam(auth, "nc"), Msg.authParam(auth, "cnonce"));
				if (expected != null && expected.equalsIgnoreCase(Msg.authParam(auth, "response"))) {
					return user;
				}
				Backend.log("sip: " + m.method + " refused for " + user + (u == null ? " (unknown user)" : " (wrong password)"));
				reply(m, 403, "Forbidden", newTag(), host, port);
				return null;
			}
		}
		String nonce = hex(16);
		nonces.put(nonce, System.currentTimeMillis());
		for (Iterator<Long> it = nonces.values().iterator(); it.hasNext();) {
			if (System.currentTimeMillis() - it.next() > NONCE_LIFE_MS) {
				it.remove();
			}
		}
		Msg r = m.response(challengeCode, challengeCode == 401 ? "Unauthorized" : "Proxy Authentication Required", newTag());
		r.add(challengeHeader, "Digest realm=\"" + DOMAIN + "\", nonce=\"" + nonce + "\", qop=\"auth\", algorithm=MD5"
				+ (stale ? ", stale=true" : ""));
		send(r, host, port);
		return null;
	}

	private void onInvite(SCall c, Msg m, String host, int port) {
		if (c != null) {
			if (m.cseqNumber() == c.invite.cseqNumber() && "from-app".equals(c.dir)) {
				// the INVITE again
				if (c.lastResponse != null) {
					send(c.lastResponse, host, port);
				}
			} else {
				// Any other INVITE on a known Call-ID is refused with 488 here, including a
				// re-INVITE for hold or a codec change. SIP allows a re-INVITE inside an
				// established dialog.
				reply(m, 488, "Not Acceptable Here", c.localTag, host, port);
			}
			return;
		}
		String user = authenticate(m, "Proxy-Authorization", "Proxy-Authenticate", 407, host, port);
		if (user == null) {
			return;
		}
		c = newCall("from-app", user, Msg.userOf(m.uri), m.get("Call-ID"));
		c.invite = m;
		c.srcHost = host;
		c.srcPort = port;
		c.localTag = newTag();
		final SCall call = c;
		String to = c.to == null ? "" : c.to;
		if (to.equals("000000")) {
			finish(c, "unanswered", 0);
			return;
		}
		send(m.response(100, "Trying", null), host, port);
		if (to.matches("000[3-6][0-9][0-9]")) {
			int code = Integer.parseInt(to.substring(3));
			c.lastResponse = m.response(code, reason(code), c.localTag);
			send(c.lastResponse, host, port);
			finish(c, "refused", code);
			return;
		}
		int[] offer = Msg.sdpPayloads(m.body);
		for (int pt : offer) {
			if (pt == 0 || pt == 8) {
				c.pt = pt;
				break;
			}
		}
		if (c.pt < 0) {
			c.lastResponse = m.response(488, "Not Acceptable Here", c.localTag);
			send(c.lastResponse, host, port);
			finish(c, "refused", 488);
			return;
		}
		c.lastResponse = m.response(180, "Ringing", c.localTag);
		c.lastResponse.add("Contact", "<sip:" + to + "@" + HOST + ":" + PORT + ">");
		send(c.lastResponse, host, port);
		c.state = "ringing";
		c.code = 180;
		if (to.equals("000180")) {
			c.pending = later(RING_LIMIT_MS, () -> {
				if (!call.finished) {
					call.lastResponse = call.invite.response(408, "Request Timeout", call.localTag);
					send(call.lastResponse, call.srcHost, call.srcPort);
					finish(call, "no-answer", 408);
				}
			});
			return;
		}
		c.pending = later(RING_MS, () -> answerFromApp(call));
	}

	/** The called number answers the app's call: 200 with SDP, resent until the ACK. */
	private void answerFromApp(SCall c) {
		if (c.finished || c.answered) {
			return;
		}
		if (!openRtp(c)) {
			c.lastResponse = c.invite.response(500, "Server Internal Error", c.localTag);
			send(c.lastResponse, c.srcHost, c.srcPort);
			finish(c, "failed", 500);
			return;
		}
		Msg ok = c.invite.response(200, "OK", c.localTag);
		ok.add("Contact", "<sip:" + c.to + "@" + HOST + ":" + PORT + ">");
		ok.setBody("application/sdp", sdp(c, c.pt));
		c.lastResponse = ok;
		c.answered = true;
		c.state = "answered";
		c.code = 200;
		c.otherRetx = new Retx(ok, c.srcHost, c.srcPort, () -> {
			if (c.finished) {
				return;
			}
			// no ACK: end the call
			Msg bye = c.inDialog("BYE", c.invite.get("From"), c.invite.get("To") + ";tag=" + c.localTag,
					c.invite.contactUri());
			send(bye, c.srcHost, c.srcPort);
			finish(c, "no-ack", 200);
		});
	}

	// ---- calls placed to the app -----------------------------------------------------------

	private SCall placeCall(String from, String to) {
		Binding b = bindings.get(to);
		if (b == null || b.expiresAt < System.currentTimeMillis()) {
			return null;
		}
		SCall c = newCall("to-app", from, to, hex(10) + "@" + HOST);
		c.srcHost = b.host;
		c.srcPort = b.port;
		c.appContact = b.contact;
		c.localTag = newTag();
		if (!openRtp(c)) {
			finish(c, "failed", 0);
			return c;
		}
		Msg inv = Msg.request("INVITE", b.contact);
		inv.add("Via", via());
		inv.add("Max-Forwards", "70");
		inv.add("From", "<sip:" + from + "@" + DOMAIN + ">;tag=" + c.localTag);
		inv.add("To", "<sip:" + to + "@" + DOMAIN + ">");
		inv.add("Call-ID", c.callId);
		inv.add("CSeq", c.cseq + " INVITE");
		inv.add("Contact", "<sip:" + from + "@" + HOST + ":" + PORT + ">");
		inv.setBody("application/sdp", sdp(c, 8, 0));
		c.invite = inv;
		c.inviteRetx = new Retx(inv, c.srcHost, c.srcPort, () -> finish(c, "timeout", 408));
		c.pending = later(RING_LIMIT_MS, () -> {
			if (!c.answered && !c.finished) {
				c.endAs = "no-answer";
				cancel(c);
			}
		});
		return c;
	}

	private void onResponse(Msg m, String host, int port) {
		SCall c = calls.get(m.get("Call-ID"));
		if (c == null) {
			return;
		}
		String method = m.cseqMethod();
		int code = m.code;
		if ("INVITE".equals(method) && "to-app".equals(c.dir)) {
			if (c.inviteRetx != null) {
				// any answer ends resending and the time limit (the ring limit stands)
				c.inviteRetx.stop();
			}
			if (code < 200) {
				if (code == 180 || code == 183) {
					if (!c.finished && !c.answered && !c.canceling) {
						c.state = "ringing";
						c.code = code;
					}
				}
				return;
			}
			if (code < 300) {
				c.remoteTo = m.get("To");
				String ctc = m.contactUri();
				if (ctc != null) {
					c.appContact = ctc;
				}
				Msg ack = c.inDialog("ACK", c.invite.get("From"), c.remoteTo, c.appContact);
				ack.set("CSeq", c.invite.cseqNumber() + " ACK");
				send(ack, c.srcHost, c.srcPort);
				if (!c.answered && !c.finished) {
					c.answered = true;
					c.state = "talking";
					c.code = code;
					int[] pts = Msg.sdpPayloads(m.body);
					if (pts.length > 0) {
						c.pt = pts[0];
					}
					if (c.pending != null) {
						c.pending.cancel(false);
					}
					if (c.canceling) {
						serverHangup(c);
					}
				}
				return;
			}
			// refused: ACK in the INVITE's transaction
			Msg ack = Msg.request("ACK", c.invite.uri);
			ack.add("Via", c.invite.get("Via"));
			ack.add("Max-Forwards", "70");
			ack.add("From", c.invite.get("From"));
			ack.add("To", m.get("To"));
			ack.add("Call-ID", c.callId);
			ack.add("CSeq", c.invite.cseqNumber() + " ACK");
			send(ack, c.srcHost, c.srcPort);
			if (!c.finished) {
				finish(c, code == 487 ? c.endAs : "rejected", code);
			}
		} else if (code >= 200 && c.otherRetx != null && c.otherRetx.msg.cseqMethod().equals(method)) {
			c.otherRetx.stop();
			c.otherRetx = null;
		}
	}

	/** Ends a call the server is part of, as the other phone hanging up. */
	private void serverHangup(SCall c) {
		if (c.finished) {
			return;
		}
		if (!c.answered) {
			if ("to-app".equals(c.dir)) {
				cancel(c);
			} else {
				if (c.pending != null) {
					c.pending.cancel(false);
				}
				c.lastResponse = c.invite.response(480, "Temporarily Unavailable", c.localTag);
				send(c.lastResponse, c.srcHost, c.srcPort);
				finish(c, "ended-by-server", 480);
			}
			return;
		}
		Msg bye;
		if ("to-app".equals(c.dir)) {
			bye = c.inDialog("BYE", c.invite.get("From"), c.remoteTo, c.appContact);
		} else {
			bye = c.inDialog("BYE", c.invite.get("To") + ";tag=" + c.localTag, c.invite.get("From"),
					c.invite.contactUri());
		}
		if (c.otherRetx != null) {
			c.otherRetx.stop();
		}
		c.otherRetx = new Retx(bye, c.srcHost, c.srcPort, () -> c.otherRetx = null);
		finish(c, "ended-by-server", c.code);
	}

	private void cancel(SCall c) {
		if (c.canceling) {
			return;
		}
		c.canceling = true;
		c.state = "canceling";
		// The CANCEL goes out at once, even when no provisional response to the INVITE has arrived
		// yet. SIP has the caller wait for a provisional response before it sends a CANCEL.
		Msg m = Msg.request("CANCEL", c.invite.uri);
		m.add("Via", c.invite.get("Via"));
		m.add("Max-Forwards", "70");
		m.add("From", c.invite.get("From"));
		m.add("To", c.invite.get("To"));
		m.add("Call-ID", c.callId);
		m.add("CSeq", c.invite.cseqNumber() + " CANCEL");
		if (c.otherRetx != null) {
			c.otherRetx.stop();
		}
		c.otherRetx = new Retx(m, c.srcHost, c.srcPort, () -> {
			c.otherRetx = null;
			if (!c.finished) {
				finish(c, "timeout", 408);
			}
		});
	}

	// ---- call records and RTP --------------------------------------------------------------

	private SCall newCall(String dir, String from, String to, String callId) {
		SCall c = new SCall();
		c.id = nextId++;
		c.dir = dir;
		c.from = from;
		c.to = to;
		c.callId = callId;
		calls.put(callId, c);
		while (calls.size() > MAX_CALLS) {
			SCall old = calls.values().iterator().next();
			closeRtp(old);
			calls.remove(old.callId);
		}
		Backend.log("sip: call " + c.id + " " + dir + " " + from + " -> " + to);
		return c;
	}

	private void finish(SCall c, String state, int code) {
		c.finished = true;
		c.state = state;
		c.code = code;
		if (c.pending != null) {
			c.pending.cancel(false);
		}
		closeRtp(c);
		Backend.log("sip: call " + c.id + " " + state + (code > 0 ? " " + code : ""));
	}

	/** An RTP socket on 127.0.0.1 that sends back what it receives, to its source. */
	private boolean openRtp(SCall c) {
		try {
			// The echo socket takes any free port, which may be odd, and nothing is opened for
			// RTCP. RTP over UDP conventionally uses an even port, with RTCP on the next odd port.
			c.rtp = new DatagramSocket(new InetSocketAddress(HOST, 0));
			c.rtp.setSoTimeout(1000);
		} catch (IOException e) {
			return false;
		}
		final DatagramSocket s = c.rtp;
		Thread t = new Thread(() -> {
			byte[] buf = new byte[2048];
			while (!s.isClosed()) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				try {
					s.receive(p);
					synchronized (SipServer.this) {
						c.rtpIn++;
					}
					s.send(new DatagramPacket(p.getData(), p.getLength(), p.getAddress(), p.getPort()));
					synchronized (SipServer.this) {
						c.rtpOut++;
					}
				} catch (SocketTimeoutException e) {
					// check whether the call is over
				} catch (IOException e) {
					break;
				}
			}
		}, "sip-rtp-" + c.id);
		t.setDaemon(true);
		t.start();
		return true;
	}

	private void closeRtp(SCall c) {
		if (c.rtp != null) {
			c.rtp.close();
		}
	}

	/** SDP naming the call's RTP socket on 127.0.0.1 with the given G.711 payload types and 101. */
	private String sdp(SCall c, int... pts) {
		long id = System.currentTimeMillis() / 1000;
		StringBuilder m = new StringBuilder("m=audio " + c.rtp.getLocalPort() + " RTP/AVP");
		StringBuilder a = new StringBuilder();
		for (int pt : pts) {
			m.append(' ').append(pt);
			a.append("a=rtpmap:").append(pt).append(pt == 0 ? " PCMU" : " PCMA").append("/8000\r\n");
		}
		return "v=0\r\no=- " + id + " " + id + " IN IP4 " + HOST + "\r\ns=-\r\nc=IN IP4 " + HOST + "\r\nt=0 0\r\n"
				+ m + " 101\r\n" + a + "a=rtpmap:101 telephone-event/8000\r\na=fmtp:101 0-15\r\na=ptime:20\r\n";
	}

	// ---- helpers ---------------------------------------------------------------------------

	private String via() {
		return "SIP/2.0/UDP " + HOST + ":" + PORT + ";branch=z9hG4bK" + hex(8);
	}

	private String newTag() {
		return hex(5);
	}

	private String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String digest(String user, String realm, String pwd, String method, String uri, String nonce, String qop,
			String nc, String cnonce) {
		String ha1 = md5(user + ":" + realm + ":" + pwd);
		String ha2 = md5(method + ":" + uri);
		return qop == null ? md5(ha1 + ":" + nonce + ":" + ha2)
				: md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2);
	}

	static String reason(int code) {
		switch (code) {
		case 403: return "Forbidden";
		case 404: return "Not Found";
		case 408: return "Request Timeout";
		case 480: return "Temporarily Unavailable";
		case 484: return "Address Incomplete";
		case 486: return "Busy Here";
		case 487: return "Request Terminated";
		case 488: return "Not Acceptable Here";
		case 503: return "Service Unavailable";
		case 600: return "Busy Everywhere";
		case 603: return "Decline";
		default: return "Refused";
		}
	}

	/** A SIP message: first line, headers in order (compact names expanded), body. */
	static class Msg {
		String method, uri, reason;
		int code;
		final List<String[]> headers = new ArrayList<>();
		String body = "";

		static Msg request(String method, String uri) {
			Msg m = new Msg();
			m.method = method;
			m.uri = uri;
			return m;
		}

		static Msg parse(String text) {
			int split = text.indexOf("\r\n\r\n");
			String head = split < 0 ? text : text.substring(0, split);
			String[] lines = head.split("\r?\n");
			String[] first = lines[0].trim().split(" ", 3);
			if (first.length < 3) {
				return null;
			}
			Msg m = new Msg();
			if (first[0].startsWith("SIP/")) {
				try {
					m.code = Integer.parseInt(first[1]);
				} catch (NumberFormatException e) {
					return null;
				}
				m.reason = first[2];
			} else if (first[2].startsWith("SIP/")) {
				m.method = first[0];
				m.uri = first[1];
			} else {
				return null;
			}
			for (int i = 1; i < lines.length; i++) {
				String l = lines[i];
				if ((l.startsWith(" ") || l.startsWith("\t")) && !m.headers.isEmpty()) {
					String[] last = m.headers.get(m.headers.size() - 1);
					last[1] += " " + l.trim();
					continue;
				}
				int colon = l.indexOf(':');
				if (colon > 0) {
					m.headers.add(new String[] { full(l.substring(0, colon).trim()), l.substring(colon + 1).trim() });
				}
			}
			if (split >= 0) {
				m.body = text.substring(split + 4);
				String cl = m.get("Content-Length");
				if (cl != null) {
					byte[] b = m.body.getBytes(StandardCharsets.UTF_8);
					int n = Math.min(b.length, Integer.parseInt(cl.trim()));
					m.body = new String(b, 0, n, StandardCharsets.UTF_8);
				}
			}
			return m;
		}

		/**
		 * Only seven compact header names are expanded. SIP also defines e (Content-Encoding), k
		 * (Supported) and s (Subject), and those stay under their one-letter names, so a lookup by
		 * the full name misses them.
		 */
		static String full(String n) {
			switch (n.toLowerCase()) {
			case "v": return "Via";
			case "f": return "From";
			case "t": return "To";
			case "i": return "Call-ID";
			case "m": return "Contact";
			case "l": return "Content-Length";
			case "c": return "Content-Type";
			default: return n;
			}
		}

		String get(String name) {
			for (String[] h : headers) {
				if (h[0].equalsIgnoreCase(name)) {
					return h[1];
				}
			}
			return null;
		}

		void add(String name, String value) {
			headers.add(new String[] { name, value });
		}

		void set(String name, String value) {
			for (String[] h : headers) {
				if (h[0].equalsIgnoreCase(name)) {
					h[1] = value;
					return;
				}
			}
			add(name, value);
		}

		void setBody(String type, String b) {
			set("Content-Type", type);
			body = b;
		}

		long cseqNumber() {
			return Long.parseLong(get("CSeq").trim().split("\\s+")[0]);
		}

		String cseqMethod() {
			String[] p = get("CSeq").trim().split("\\s+");
			return p.length > 1 ? p[1] : "";
		}

		String contactUri() {
			String c = get("Contact");
			return c == null ? null : uri(c);
		}

		/** A response: Via headers, From, To (with tag if it has none), Call-ID, CSeq. */
		Msg response(int code, String reason, String tag) {
			Msg r = new Msg();
			r.code = code;
			r.reason = reason;
			// Only Via, From, To, Call-ID and CSeq are carried into a response. A SIP UAS also
			// copies any Record-Route of the request into a response that sets up a dialog, which
			// this stub never does.
			for (String[] h : headers) {
				if (h[0].equalsIgnoreCase("Via")) {
					r.add("Via", h[1]);
				}
			}
			r.add("From", get("From"));
			String to = get("To");
			if (tag != null && param(to, "tag") == null) {
				to += ";tag=" + tag;
			}
			r.add("To", to);
			r.add("Call-ID", get("Call-ID"));
			r.add("CSeq", get("CSeq"));
			return r;
		}

		String firstLine() {
			return method != null ? method + " " + uri : code + " " + reason;
		}

		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(method != null ? method + " " + uri + " SIP/2.0" : "SIP/2.0 " + code + " " + reason).append("\r\n");
			for (String[] h : headers) {
				if (!h[0].equalsIgnoreCase("Content-Length")) {
					sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
				}
			}
			sb.append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length).append("\r\n\r\n").append(body);
			return sb.toString();
		}

		/** A ;name=value parameter after the URI of a header value. */
		static String param(String value, String name) {
			int gt = value.lastIndexOf('>');
			for (String p : value.substring(gt + 1).split(";")) {
				int eq = p.indexOf('=');
				if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(name)) {
					return p.substring(eq + 1).trim();
				}
			}
			return null;
		}

		static String uri(String value) {
			int lt = value.indexOf('<');
			if (lt >= 0) {
				int gt = value.indexOf('>', lt);
				return value.substring(lt + 1, gt < 0 ? value.length() : gt);
			}
			int semi = value.indexOf(';');
			return (semi < 0 ? value : value.substring(0, semi)).trim();
		}

		static String userOf(String uri) {
			String s = uri.startsWith("sip:") ? uri.substring(4) : uri;
			int at = s.indexOf('@');
			return at < 0 ? null : s.substring(0, at);
		}

		/** A parameter of digest credentials, unquoted. */
		static String authParam(String value, String name) {
			java.util.regex.Matcher mt = java.util.regex.Pattern
					.compile("(?i)(?:^|[\\s,])" + name + "\\s*=\\s*(\"([^\"]*)\"|[^\\s,]+)").matcher(value);
			if (!mt.find()) {
				return null;
			}
			return mt.group(2) != null ? mt.group(2) : mt.group(1);
		}

		/** The payload types of the first audio line of an SDP body. */
		static int[] sdpPayloads(String sdp) {
			for (String line : sdp.split("\r?\n")) {
				if (line.startsWith("m=audio ")) {
					String[] p = line.trim().split("\\s+");
					int[] pts = new int[Math.max(0, p.length - 3)];
					for (int i = 3; i < p.length; i++) {
						try {
							pts[i - 3] = Integer.parseInt(p[i]);
						} catch (NumberFormatException e) {
							pts[i - 3] = -1;
						}
					}
					return pts;
				}
			}
			return new int[0];
		}
	}
}
