/*
 * Handles one SIP call at a time. call() and accept() start a call, hangup() ends it,
 * onReceivedMessage() handles the peer's requests, and each Call's client-transaction callbacks
 * handle the answers to its own INVITE. The current call, the short list of ended calls and every
 * Call field are read and changed only under the agent's monitor, and the 200 OK resend timer
 * takes that monitor too. Listener methods are never called directly: post() queues them for one
 * worker thread, so they run in the order the locked code queued them. listen() must be called
 * before any incoming INVITE reaches the user; until then such INVITEs are refused.
 */
package com.garlero.sip;

import android.util.Log;

import com.garlero.voice.VoiceEngine;
import com.garlero.voice.codec.Codecs;
import com.zoolu.sip.address.NameAddress;
import com.zoolu.sip.authentication.DigestAuthentication;
import com.zoolu.sip.message.Message;
import com.zoolu.sip.provider.SipProvider;
import com.zoolu.sip.provider.SipProviderListener;
import com.zoolu.sip.provider.SipStack;
import com.zoolu.sip.transaction.ClientTransaction;
import com.zoolu.sip.transaction.ClientTransactionListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Places and takes one call at a time over the SIP provider, and drives the voice engine for it
 * (ringback, media start and stop). Every request goes to the server named by cfg.realm
 * ("ip:port"); answers go back to where a request came from. The listener hears the events in
 * order on the agent's own event thread, never while the agent holds its lock.
 */
public class CallAgent implements SipProviderListener
{
	private static final String LOG_TAG = "CallAgent";

	/** States, as reported by onStatusChanged; they match SIPEngine's CALLSTATE_ values. */
	public static final int STATE_IDLE		= 0;
	public static final int STATE_INCOMING	= 1;
	public static final int STATE_OUTGOING	= 2;
	public static final int STATE_RINGING	= 3;
	public static final int STATE_ON		= 4;

	private SipProvider			sipProvider;
	private CallAgentListener	listener;
	private SIPConfig			sipConfig;
	private VoiceEngine			voiceEngine;
	/**
	 * Parsed from cfg.realm in the constructor; every request this agent starts, ACKs included,
	 * goes to this host and port.
	 */
	private String				proxyHost;
	private int					proxyPort;
	/**
	 * Stays false until listen(); while false, every INVITE with an unknown Call-ID is answered
	 * 480.
	 */
	private boolean				listening = false;
	/** The current call, null when idle. */
	private Call				call;
	/** Calls just ended, kept to answer their late or repeated requests. */
	private final LinkedList<Call>	ended = new LinkedList<Call>();
	/**
	 * Core size 0, at most one thread and an unbounded queue: events run one at a time in the
	 * order they were queued, and the thread exits after 10 s with nothing to do.
	 */
	private final ThreadPoolExecutor	events;

	public CallAgent(SipProvider sp, CallAgentListener l, SIPConfig cfg, VoiceEngine ve)
	{
		this.sipProvider = sp;
		this.listener = l;
		this.sipConfig = cfg;
		this.voiceEngine = ve;
		String realm = cfg.realm;
		// The last colon splits host from port, so "host:5070" gives port 5070 and a realm without
		// a colon gives 5060; a non-numeric port makes parseInt throw and the constructor fails.
		int colon = realm.lastIndexOf(':');
		proxyHost = colon < 0 ? realm : realm.substring(0, colon);
		proxyPort = colon < 0 ? 5060 : Integer.parseInt(realm.substring(colon + 1));
		events = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
				new ThreadFactory() {
					public Thread newThread(Runnable r)
					{
						Thread t = new Thread(r, "CallAgent-events");
						// A daemon thread does not keep the process alive when only queued events
						// remain.
						t.setDaemon(true);
						return t;
					}
				});
		// Registered last, after every field is set, so a message delivered at once finds the
		// agent complete.
		sp.addSipProviderListener(this);
	}

	/** Takes incoming calls from now on. */
	public synchronized void listen()
	{
		listening = true;
	}

	/**
	 * Sends an INVITE with an SDP offer to target (a number, user@host or a sip: URI). Returns
	 * false when a call is already running or the INVITE could not be sent.
	 */
	public boolean call(String target, boolean f)
	{
		synchronized (this)
		{
			// Only the current call blocks a new one; ended calls kept in the ended list do not.
			if (call != null)
			{
				return false;
			}
			Call c = new Call();
			c.outgoing = true;
			c.callId = sipProvider.pickCallId();
			c.localTag = SipProvider.pickTag();
			c.localHdr = "<" + RegisterAgent.withScheme(sipConfig.from_url) + ">;tag=" + c.localTag;
			// "sip:bob@host" is kept as it is, "bob@host" gets the scheme, and a bare number such
			// as "123" becomes "sip:123@" followed by the realm.
			if (target.startsWith("sip:"))
			{
				c.requestUri = target;
			}
			else if (target.indexOf('@') >= 0)
			{
				c.requestUri = "sip:" + target;
			}
			else
			{
				c.requestUri = "sip:" + target + "@" + sipConfig.realm;
			}
			// No tag yet; the To header of the 2xx answer replaces this, peer tag included.
			c.remoteHdr = "<" + c.requestUri + ">";
			c.remoteNumber = target;
			c.state = STATE_OUTGOING;
			// If the INVITE cannot be sent, call stays null, so the agent remains idle and no
			// event is queued.
			if (!c.sendInvite(null, false))
			{
				return false;
			}
			call = c;
			// status() only queues the event, so calling it while holding the lock is allowed.
			status(STATE_OUTGOING, target);
		}
		return true;
	}

	/**
	 * Answers the ringing incoming call: 200 OK with the SDP answer, resent until the ACK, and
	 * starts the media. Returns false when no call is ringing.
	 */
	public boolean accept()
	{
		synchronized (this)
		{
			Call c = call;
			// Only an incoming call that is still ringing can be answered; an outgoing call, or
			// one already answered or ended, returns false.
			if (c == null || c.outgoing || c.state != STATE_INCOMING)
			{
				return false;
			}
			Message ok = c.inviteResponse(200, "OK");
			// The answer names only the one payload type picked from the offer, and adds
			// telephone-event only when the caller offered cfg.dtmf_avp.
			ok.setBody("application/sdp", makeSdp(new int[] { c.map.number }, c.peerDtmf));
			// Kept so that okTimer() and a repeated INVITE can send the same 200 OK again.
			c.lastResponse = ok;
			// Answers go to where the INVITE came from, not to the proxy.
			sipProvider.sendMessage(ok, c.srcHost, c.srcPort);
			c.state = STATE_ON;
			// The resend chain starts at SipStack.retransmission_timeout and stops at the ACK, or
			// gives up transaction_timeout from now.
			c.ackPending = true;
			c.okInterval = SipStack.retransmission_timeout;
			c.okDeadline = System.currentTimeMillis() + SipStack.transaction_timeout;
			c.scheduleOk();
			// Media flow from the local cfg.audio_port to the address and port of the caller's
			// offer, with the codec chosen in onInvite().
			voiceEngine.start(sipConfig.audio_port, c.mediaAddr, c.mediaPort, c.map);
			status(STATE_ON, c.remoteNumber);
		}
		return true;
	}

	/**
	 * Ends the current call, whatever its state: CANCEL before the answer to our INVITE, 603 to an
	 * incoming call not answered, BYE once answered. Stops ringback and media. Safe when idle.
	 */
	public void hangup()
	{
		synchronized (this)
		{
			// Ringback and media are stopped even when there is no call, which makes hangup()
			// usable as a general reset.
			voiceEngine.ringback(false);
			voiceEngine.stop();
			Call c = call;
			if (c == null)
			{
				return;
			}
			// end() runs first, so call is null before any answer arrives; the Call stays in the
			// ended list, where late requests and its transaction callbacks still find it.
			end(c);
			// An outgoing call not yet answered (OUTGOING or RINGING) is cancelled; the canceled
			// flag makes a later 2xx get a BYE and keeps refusal or timeout events from reaching
			// the listener.
			if (c.outgoing && c.state != STATE_ON)
			{
				c.canceled = true;
				c.sendCancel();
			}
			else if (c.state == STATE_INCOMING)
			{
				// Stored as lastResponse so that a repeated INVITE gets the 603 again.
				c.lastResponse = c.inviteResponse(603, "Decline");
				sipProvider.sendMessage(c.lastResponse, c.srcHost, c.srcPort);
			}
			else
			{
				// Clearing ackPending stops the 200 OK resend chain of an answered incoming call.
				c.ackPending = false;
				c.send(c.newRequest("BYE", null));
			}
			status(STATE_IDLE, c.remoteNumber);
		}
	}

	/** Sends a DTMF key as SIP INFO (application/dtmf-relay) in the running call. */
	public void info(char c, int duration)
	{
		synchronized (this)
		{
			Call cl = call;
			// DTMF goes only into a call in STATE_ON; otherwise the key is dropped without a
			// message.
			if (cl == null || cl.state != STATE_ON)
			{
				return;
			}
			Message m = cl.newRequest("INFO", null);
			// For key '5' held 160 ms, the body is "Signal=5\r\nDuration=160\r\n".
			m.setBody("application/dtmf-relay", "Signal=" + c + "\r\nDuration=" + duration + "\r\n");
			cl.send(m);
		}
	}

	/** The RR_ code shown for a SIP refusal. */
	public static int toRR(int code)
	{
		// Used for final failure answers to our INVITE; any code not listed, such as 500 or a 401
		// after the credentials retry, maps to RR_FAILED.
		switch (code)
		{
		case 486:
		case 600:
			return SIPConfig.RR_BUSY;
		case 404:
		case 484:
		case 604:
			return SIPConfig.RR_INVALID_NUMBER;
		case 480:
			return SIPConfig.RR_OFFLINE;
		case 408:
			return SIPConfig.RR_NO_ANSWER;
		case 402:
			return SIPConfig.RR_OUT_OF_BALANCE;
		case 403:
			return SIPConfig.RR_SERVICE_FORBID;
		case 503:
			return SIPConfig.RR_SERVICE_NOT_AVAILABLE;
		default:
			return SIPConfig.RR_FAILED;
		}
	}

	// ---- events -------------------------------------------------------------------------------

	/** Queues r for the event thread; callers may hold the lock. */
	private void post(final Runnable r)
	{
		// A RuntimeException from the listener is logged and swallowed here, so the events queued
		// after it still run.
		events.execute(new Runnable() {
			public void run()
			{
				try
				{
					r.run();
				}
				catch (RuntimeException e)
				{
					Log.w(LOG_TAG, "listener failed", e);
				}
			}
		});
	}

	private void status(final int state, final String who)
	{
		post(new Runnable() {
			public void run()
			{
				listener.onStatusChanged(state, who);
			}
		});
	}

	/** Makes c no longer current and keeps it a while for late requests. */
	private void end(Call c)
	{
		// A call that is not current (for example one already ended) leaves call untouched.
		if (call == c)
		{
			call = null;
		}
		// Moves c to the front without duplicates and keeps at most 8 ended calls; requests for a
		// call that drops off the end get 481 from then on.
		ended.remove(c);
		ended.addFirst(c);
		while (ended.size() > 8)
		{
			ended.removeLast();
		}
	}

	private Call find(String callId)
	{
		// The current call is checked first, then ended calls from newest to oldest; null means
		// the Call-ID is unknown.
		if (call != null && call.callId.equals(callId))
		{
			return call;
		}
		for (Call c : ended)
		{
			if (c.callId.equals(callId))
			{
				return c;
			}
		}
		return null;
	}

	// ---- requests received --------------------------------------------------------------------

	@Override
	public void onReceivedMessage(SipProvider sp, Message msg, String host, int port)
	{
		// Responses are not handled here, and requests without a Call-ID are dropped unanswered.
		if (!msg.isRequest() || msg.getCallId() == null)
		{
			return;
		}
		String method = msg.getMethod();
		// Every request is handled under the lock, so it cannot interleave with call(), hangup(),
		// the resend timer or the transaction callbacks.
		synchronized (this)
		{
			Call c = find(msg.getCallId());
			if (method.equals("INVITE"))
			{
				onInvite(c, msg, host, port);
			}
			else if (method.equals("ACK"))
			{
				// ackPending is set only in accept(), on incoming calls whose invite is non-null,
				// so the CSeq compare is reached only for them; only the first matching ACK clears
				// the flag and reports onCallConfirmed.
				if (c != null && c.ackPending && msg.getCSeqNumber() == c.invite.getCSeqNumber())
				{
					c.ackPending = false;
					post(new Runnable() {
						public void run()
						{
							listener.onCallConfirmed();
						}
					});
				}
			}
			else if (method.equals("CANCEL"))
			{
				onCancel(c, msg, host, port);
			}
			else if (method.equals("BYE"))
			{
				onBye(c, msg, host, port);
			}
			else if (method.equals("INFO"))
			{
				// INFO is acknowledged for any known call, ended ones included, and its body is
				// not read.
				reply(msg, c != null ? 200 : 481, host, port);
			}
			else
			{
				reply(msg, 501, host, port);
			}
		}
	}

	private void onInvite(Call c, Message msg, String host, int port)
	{
		if (c != null)
		{
			// Same Call-ID and same CSeq as the stored INVITE means a resend, answered with
			// whatever was sent last: 180, 200, 603 or 487.
			if (c.invite != null && msg.getCSeqNumber() == c.invite.getCSeqNumber())
			{
				// the INVITE again: repeat our last answer
				if (c.lastResponse != null)
				{
					sipProvider.sendMessage(c.lastResponse, host, port);
				}
			}
			else if (c == call && c.state == STATE_ON)
			{
				// re-INVITE: the media stay as they are
				Message ok = Message.createResponse(msg, 200, "OK", c.localTag);
				ok.addHeader("Contact", "<" + RegisterAgent.withScheme(sipConfig.contact_url) + ">");
				ok.setBody("application/sdp", makeSdp(new int[] { c.map.number }, c.peerDtmf));
				sipProvider.sendMessage(ok, host, port);
				post(new Runnable() {
					public void run()
					{
						listener.onCallModifying();
					}
				});
			}
			else
			{
				// Covers a new INVITE on an ended call and one on a current call that is not yet
				// in STATE_ON.
				reply(msg, 481, host, port);
			}
			return;
		}
		// New INVITEs are checked in this order: not listening gives 480, busy gives 486, and no
		// common codec gives 488.
		if (!listening)
		{
			reply(msg, 480, host, port);
			return;
		}
		if (call != null)
		{
			reply(msg, 486, host, port);
			return;
		}
		Sdp offer = Sdp.parse(msg.getBody());
		// The caller's order decides: offer "18 8 0" with allowed {0, 8} picks 8, because 18 is
		// not supported.
		Codecs.Map map = offer == null ? null : Codecs.select(offer.pts, sipConfig.audio_codecs);
		if (map == null)
		{
			reply(msg, 488, host, port);
			return;
		}
		final Call in = new Call();
		in.outgoing = false;
		in.invite = msg;
		in.srcHost = host;
		in.srcPort = port;
		in.callId = msg.getCallId();
		in.localTag = SipProvider.pickTag();
		in.remoteHdr = msg.getHeader("From");
		// Our tag is added to the caller's To, and this header is then used as our From in
		// requests we send into the dialog.
		in.localHdr = msg.getHeader("To") + ";tag=" + in.localTag;
		// In-dialog requests go to the caller's Contact, or to the URI in its From when there is
		// none.
		in.requestUri = msg.getContactUri() != null ? msg.getContactUri() : NameAddress.uriOf(in.remoteHdr);
		in.remoteNumber = new NameAddress(in.remoteHdr).getAddress().getUserName();
		in.state = STATE_INCOMING;
		in.map = map;
		in.mediaAddr = offer.addr;
		in.mediaPort = offer.port;
		in.peerDtmf = offer.has(sipConfig.dtmf_avp);
		// 100 then 180; only the 180 is kept for resends.
		sipProvider.sendMessage(Message.createResponse(msg, 100, "Trying", null), host, port);
		in.lastResponse = in.inviteResponse(180, "Ringing");
		sipProvider.sendMessage(in.lastResponse, host, port);
		call = in;
		// Both events are queued in this order, so the listener hears onCallIncoming before
		// onStatusChanged(STATE_INCOMING).
		post(new Runnable() {
			public void run()
			{
				listener.onCallIncoming(in.remoteNumber);
			}
		});
		status(STATE_INCOMING, in.remoteNumber);
	}

	private void onCancel(Call c, Message msg, String host, int port)
	{
		// A null invite marks an outgoing call, so a CANCEL for it is treated as unknown.
		if (c == null || c.invite == null)
		{
			reply(msg, 481, host, port);
			return;
		}
		// Any CANCEL for a known incoming call gets 200, even after the call was answered or
		// ended; only a ringing current call is then ended.
		sipProvider.sendMessage(Message.createResponse(msg, 200, "OK", c.localTag), host, port);
		if (c == call && c.state == STATE_INCOMING)
		{
			// The 487 answers the INVITE and goes to the INVITE's source, which need not be where
			// the CANCEL came from; it becomes lastResponse for repeated INVITEs.
			c.lastResponse = c.inviteResponse(487, "Request Terminated");
			sipProvider.sendMessage(c.lastResponse, c.srcHost, c.srcPort);
			end(c);
			post(new Runnable() {
				public void run()
				{
					listener.onCallCanceling();
				}
			});
			status(STATE_IDLE, c.remoteNumber);
		}
	}

	private void onBye(Call c, Message msg, String host, int port)
	{
		if (c == null)
		{
			reply(msg, 481, host, port);
			return;
		}
		// BYE for any known call gets 200, so a resent BYE after the call ended is still answered;
		// only the current call in STATE_ON is torn down.
		reply(msg, 200, host, port);
		if (c == call && c.state == STATE_ON)
		{
			// Stops a 200 OK resend chain that may still be running when the BYE comes before the
			// ACK.
			c.ackPending = false;
			voiceEngine.stop();
			end(c);
			post(new Runnable() {
				public void run()
				{
					listener.onCallClosing();
					listener.onCallClosed();
				}
			});
			status(STATE_IDLE, c.remoteNumber);
		}
	}

	private void reply(Message req, int code, String host, int port)
	{
		String reason;
		switch (code)
		{
		case 200: reason = "OK"; break;
		case 480: reason = "Temporarily Unavailable"; break;
		case 481: reason = "Call/Transaction Does Not Exist"; break;
		case 486: reason = "Busy Here"; break;
		case 488: reason = "Not Acceptable Here"; break;
		// Covers 501 and any other code passed in.
		default: reason = "Not Implemented"; break;
		}
		// Requests that arrive without a To tag get a fresh random tag in each reply; requests
		// inside a dialog keep theirs.
		sipProvider.sendMessage(Message.createResponse(req, code, reason,
				req.getToTag() == null ? SipProvider.pickTag() : null), host, port);
	}

	// ---- SDP ----------------------------------------------------------------------------------

	/** Our SDP: one audio line with the given payload types, plus telephone-event if dtmf. */
	private String makeSdp(int[] pts, boolean dtmf)
	{
		// The same address is used for the o= and c= lines; the seconds since the epoch serve as
		// both session id and version.
		String ip = sipProvider.getViaAddress();
		long id = System.currentTimeMillis() / 1000;
		StringBuilder sb = new StringBuilder();
		sb.append("v=0\r\n");
		sb.append("o=").append(sipConfig.username).append(' ').append(id).append(' ').append(id).append(" IN IP4 ").append(ip).append("\r\n");
		sb.append("s=-\r\n");
		sb.append("c=IN IP4 ").append(ip).append("\r\n");
		sb.append("t=0 0\r\n");
		// Payload types are listed in the given order, then the DTMF type when asked for.
		sb.append("m=audio ").append(sipConfig.audio_port).append(" RTP/AVP");
		for (int pt : pts)
		{
			sb.append(' ').append(pt);
		}
		if (dtmf)
		{
			sb.append(' ').append(sipConfig.dtmf_avp);
		}
		sb.append("\r\n");
		for (int pt : pts)
		{
			// Codecs.get() must not return null here: callers pass either a negotiated map.number
			// or offeredCodecs(), which keeps only supported types.
			Codecs.Codec c = Codecs.get(pt);
			sb.append("a=rtpmap:").append(pt).append(' ').append(c.name()).append('/').append(c.sampleRate()).append("\r\n");
		}
		if (dtmf)
		{
			sb.append("a=rtpmap:").append(sipConfig.dtmf_avp).append(" telephone-event/8000\r\n");
			sb.append("a=fmtp:").append(sipConfig.dtmf_avp).append(" 0-15\r\n");
		}
		// A 160-sample frame at 8000 Hz gives 160 * 1000 / 8000 = 20; multiplying before dividing
		// keeps integer division from truncating to 0.
		sb.append("a=ptime:").append(sipConfig.audio_frame_size * 1000 / sipConfig.audio_sample_rate).append("\r\n");
		return sb.toString();
	}

	/** Our offer: the configured codecs we can carry, in the configured order. */
	private int[] offeredCodecs()
	{
		List<Integer> l = new ArrayList<Integer>();
		// Configured {18, 0, 8} gives [0, 8]; if nothing is supported the offer lists only the
		// DTMF type.
		for (int pt : sipConfig.audio_codecs)
		{
			if (Codecs.get(pt) != null)
			{
				l.add(pt);
			}
		}
		int[] pts = new int[l.size()];
		for (int i = 0; i < pts.length; i++)
		{
			pts[i] = l.get(i);
		}
		return pts;
	}

	/** The audio address, port and payload types of an SDP body. */
	static class Sdp
	{
		String	addr;
		int		port;
		int[]	pts;

		boolean has(int pt)
		{
			// Only called on a result of parse(), where pts is non-null.
			for (int p : pts)
			{
				if (p == pt)
				{
					return true;
				}
			}
			return false;
		}

		/** null when the body has no usable audio line. */
		static Sdp parse(String body)
		{
			if (body == null)
			{
				return null;
			}
			Sdp sdp = new Sdp();
			boolean inAudio = false;
			// Accepts CRLF or bare LF line endings.
			for (String line : body.split("\r?\n"))
			{
				line = line.trim();
				if (line.startsWith("m="))
				{
					// Reading stops at the m= line after the first audio section, so only that
					// section counts.
					if (sdp.pts != null)
					{
						break;
					}
					String[] p = line.substring(2).split("\\s+");
					// At least four fields are needed: "m=audio 4000 RTP/AVP 0 8 101" gives port
					// 4000 and pts [0, 8, 101].
					inAudio = p[0].equals("audio") && p.length > 3;
					if (inAudio)
					{
						try
						{
							sdp.port = Integer.parseInt(p[1]);
							sdp.pts = new int[p.length - 3];
							for (int i = 3; i < p.length; i++)
							{
								sdp.pts[i - 3] = Integer.parseInt(p[i]);
							}
						}
						catch (NumberFormatException e)
						{
							// One non-numeric port or payload type rejects the whole body.
							return null;
						}
					}
				}
				else if (line.startsWith("c=") && (sdp.pts == null || inAudio))
				{
					String[] p = line.substring(2).split("\\s+");
					// "c=IN IP4 host" splits into three fields, and the address is the third.
					if (p.length >= 3)
					{
						sdp.addr = p[2];
					}
				}
			}
			// A port of 0 is rejected like a missing audio line or address.
			if (sdp.pts == null || sdp.addr == null || sdp.port <= 0)
			{
				return null;
			}
			return sdp;
		}
	}

	// ---- one call -----------------------------------------------------------------------------

	private class Call implements ClientTransactionListener
	{
		boolean	outgoing;
		int		state;
		String	callId;
		String	localTag;
		/** Our From in requests we send, with our tag. */
		String	localHdr;
		/** Our To in requests we send, with the peer's tag once known. */
		String	remoteHdr;
		/** Request-URI of requests in the dialog. */
		String	requestUri;
		String	remoteNumber;
		/**
		 * Incremented by newRequest() before each use, so the first INVITE carries CSeq 1.
		 */
		long	localCSeq = 0;

		// outgoing
		ClientTransaction	inviteTx;
		/**
		 * Allows one credentials retry for the whole call.
		 */
		boolean	authTried;
		/**
		 * Set by the first 2xx, so any later 2xx is only ACKed and not handled again.
		 */
		boolean	answered;
		boolean	canceled;

		// incoming
		Message	invite;
		String	srcHost;
		int		srcPort;
		Message	lastResponse;
		boolean	ackPending;
		long	okInterval;
		long	okDeadline;
		TimerTask	okTask;

		// media
		Codecs.Map	map;
		String	mediaAddr;
		int		mediaPort;
		boolean	peerDtmf;

		Message newRequest(String method, String contact)
		{
			// Each request takes the next CSeq: INVITE 1, an INVITE with credentials 2, then BYE
			// 3.
			return sipProvider.newRequest(method, requestUri, localHdr, remoteHdr, callId, ++localCSeq, contact);
		}

		void send(Message m)
		{
			// Each request gets its own transaction through the proxy, with this Call as listener;
			// onTransResponse ignores every answer that is not to inviteTx.
			new ClientTransaction(sipProvider, m, proxyHost, proxyPort, this).request();
		}

		/** Sends the INVITE (again, with credentials, when challenge is given). */
		boolean sendInvite(String challenge, boolean proxy)
		{
			Message inv = newRequest("INVITE", "<" + RegisterAgent.withScheme(sipConfig.contact_url) + ">");
			if (challenge != null)
			{
				// A 407 challenge is answered in Proxy-Authorization and a 401 challenge in
				// Authorization, each computed over this INVITE's method and request URI.
				inv.addHeader(proxy ? "Proxy-Authorization" : "Authorization",
						DigestAuthentication.authorization(challenge, "INVITE", requestUri, sipConfig.username,
								sipConfig.passwd, 1, SipProvider.pickTag()));
			}
			// The offer lists every supported configured codec and always includes
			// telephone-event.
			inv.setBody("application/sdp", makeSdp(offeredCodecs(), true));
			// inviteTx is replaced before the request goes out, so answers to an earlier INVITE
			// fail the t != inviteTx check.
			inviteTx = new ClientTransaction(sipProvider, inv, proxyHost, proxyPort, this);
			return inviteTx.request();
		}

		void sendCancel()
		{
			Message inv = inviteTx.getRequest();
			// The CANCEL copies the INVITE's Via, From, To, Call-ID and CSeq number, so the server
			// matches it to that INVITE.
			Message m = Message.createRequest("CANCEL", inv.getRequestUri());
			m.addHeader("Via", inv.getHeader("Via"));
			m.addHeader("Max-Forwards", "70");
			m.addHeader("From", inv.getHeader("From"));
			m.addHeader("To", inv.getHeader("To"));
			m.addHeader("Call-ID", callId);
			m.addHeader("CSeq", inv.getCSeqNumber() + " CANCEL");
			send(m);
		}

		void sendAck()
		{
			// The ACK for a 2xx carries the INVITE's CSeq and is sent outside any transaction; it
			// uses requestUri and remoteHdr, so these must already hold the 2xx's Contact and To.
			Message ack = sipProvider.newRequest("ACK", requestUri, localHdr, remoteHdr, callId,
					inviteTx.getRequest().getCSeqNumber(), null);
			sipProvider.sendMessage(ack, proxyHost, proxyPort);
		}

		/** An answer to the incoming INVITE, with our tag; 1xx-2xx also with our Contact. */
		Message inviteResponse(int code, String reason)
		{
			// Only valid for incoming calls, whose invite is set.
			Message r = Message.createResponse(invite, code, reason, localTag);
			if (code < 300)
			{
				// 1xx and 2xx answers carry our Contact so the caller can reach us inside the
				// dialog.
				r.addHeader("Contact", "<" + RegisterAgent.withScheme(sipConfig.contact_url) + ">");
			}
			return r;
		}

		/** Resends our 200 OK (T1 doubling to T2) until the ACK; without ACK the call ends. */
		void scheduleOk()
		{
			// The next run happens okInterval milliseconds from now, and each run schedules the
			// one after it.
			okTask = sipProvider.schedule(new Runnable() {
				public void run()
				{
					okTimer();
				}
			}, okInterval);
		}

		void okTimer()
		{
			synchronized (CallAgent.this)
			{
				// A cleared ackPending (ACK received, hangup, BYE or give-up) ends the chain.
				if (!ackPending)
				{
					return;
				}
				if (System.currentTimeMillis() < okDeadline)
				{
					sipProvider.sendMessage(lastResponse, srcHost, srcPort);
					// Doubling with a cap: with 500 and 4000, the waits are 500, 1000, 2000, 4000,
					// 4000, and so on.
					okInterval = Math.min(okInterval * 2, SipStack.max_retransmission_timeout);
					scheduleOk();
					return;
				}
				ackPending = false;
				// After a hangup the call is no longer current, and giving up needs no further
				// action.
				if (call != this)
				{
					return;
				}
				voiceEngine.stop();
				end(this);
				send(newRequest("BYE", null));
				post(new Runnable() {
					public void run()
					{
						listener.onCallEnd();
					}
				});
				status(STATE_IDLE, remoteNumber);
			}
		}

		@Override
		public void onTransResponse(ClientTransaction t, Message resp)
		{
			// Checked before taking the lock; answers to BYE, INFO, CANCEL or a replaced INVITE
			// end here.
			if (t != inviteTx)
			{
				// answers to BYE, INFO and CANCEL, or to an INVITE that was sent again, change nothing
				return;
			}
			int code = resp.getStatusCode();
			synchronized (CallAgent.this)
			{
				if (code < 200)
				{
					// Only the first 180 or 183 while OUTGOING counts; a later one finds the state
					// already RINGING.
					if ((code == 180 || code == 183) && state == STATE_OUTGOING && call == this)
					{
						state = STATE_RINGING;
						voiceEngine.ringback(true);
						post(new Runnable() {
							public void run()
							{
								listener.onCallRinging();
							}
						});
						status(STATE_RINGING, remoteNumber);
					}
					return;
				}
				if (code < 300)
				{
					// The To header now holds the peer's tag and becomes the To of ACK and BYE;
					// the Contact becomes the target of in-dialog requests.
					remoteHdr = resp.getHeader("To");
					if (resp.getContactUri() != null)
					{
						requestUri = resp.getContactUri();
					}
					// Every 2xx is ACKed, resends included, before the answered check.
					sendAck();
					if (answered)
					{
						return;
					}
					answered = true;
					// The peer answered after our hangup: the dialog that now exists is closed at
					// once.
					if (call != this || canceled)
					{
						// answered after we hung up
						send(newRequest("BYE", null));
						return;
					}
					voiceEngine.ringback(false);
					Sdp answer = Sdp.parse(resp.getBody());
					// The answer's order decides among the types also allowed by cfg.audio_codecs.
					map = answer == null ? null : Codecs.select(answer.pts, sipConfig.audio_codecs);
					if (map == null)
					{
						send(newRequest("BYE", null));
						end(this);
						refused(SIPConfig.RR_CODEC_ERROR);
						return;
					}
					mediaAddr = answer.addr;
					mediaPort = answer.port;
					// The state is ON before the listener is asked; media start only in
					// accepted().
					state = STATE_ON;
					post(new Runnable() {
						public void run()
						{
							// onCallAccepted() runs on the event thread without the lock; its
							// result then goes to accepted(), which takes the lock again.
							accepted(listener.onCallAccepted());
						}
					});
					return;
				}
				// Only one credentials retry per call. A second challenge, a missing challenge
				// header or a failed resend falls through to a refusal with RR_FAILED.
				if ((code == 401 || code == 407) && !authTried && call == this && !canceled)
				{
					String challenge = resp.getHeader(code == 401 ? "WWW-Authenticate" : "Proxy-Authenticate");
					if (challenge != null)
					{
						authTried = true;
						if (sendInvite(challenge, code == 407))
						{
							return;
						}
					}
				}
				// After a hangup, a failure answer is not reported.
				if (call != this || canceled)
				{
					return;
				}
				voiceEngine.ringback(false);
				end(this);
				refused(toRR(code));
			}
		}

		private void refused(final int rr)
		{
			// onCallRefused is queued ahead of the change to idle.
			post(new Runnable() {
				public void run()
				{
					listener.onCallRefused(rr);
				}
			});
			status(STATE_IDLE, remoteNumber);
		}

		/** On the event thread, after the listener took (or did not take) the answer. */
		void accepted(boolean taken)
		{
			synchronized (CallAgent.this)
			{
				// The call may have been hung up while the listener was deciding; then nothing is
				// done.
				if (call != this)
				{
					return;
				}
				if (taken)
				{
					voiceEngine.start(sipConfig.audio_port, mediaAddr, mediaPort, map);
					status(STATE_ON, remoteNumber);
				}
				else
				{
					send(newRequest("BYE", null));
					end(this);
					status(STATE_IDLE, remoteNumber);
				}
			}
		}

		@Override
		public void onTransTimeout(ClientTransaction t)
		{
			synchronized (CallAgent.this)
			{
				// Only a timeout of the current, uncancelled INVITE ends the call; timeouts of
				// other requests are ignored.
				if (t != inviteTx || call != this || canceled)
				{
					return;
				}
				voiceEngine.ringback(false);
				end(this);
				post(new Runnable() {
					public void run()
					{
						listener.onCallTimeout();
					}
				});
				status(STATE_IDLE, remoteNumber);
			}
		}
	}
}
