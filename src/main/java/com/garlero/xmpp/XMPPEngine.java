package com.garlero.xmpp;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.garlero.xmpp.utils.Status;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;

/**
 * The one XMPP client of the app: logs in with the account in XMPPConfig, keeps the connection
 * alive, sends and receives messages, handles friend requests and the roster, and reads and
 * writes vCards. Every result goes to the XMPPListener. Login, logout, sending and the vCard
 * setters block the calling thread (XMPPCore's); roster changes and contact cards are reported
 * from the engine's own worker thread.
 */
public class XMPPEngine {
	private final static String LOGTAG = "XMPPEngine";

	/** 名册推送后等待Smack的Roster更新的时间 */
	private final static int ROSTER_WAIT_MS = 50;
	private final static int ROSTER_WAIT_COUNT = 40;

	private static XMPPEngine xmppEngine = null;

	private XMPPListener listener;
	private XMPPConnectionAdapter connAdapter;
	private XMPPPacketListener packetListener;
	/** 名册变化与好友名片在此线程上报 */
	private ExecutorService worker = Executors.newSingleThreadExecutor();

	/**
	 * Only the first call's listener is kept.
	 */
	public static synchronized XMPPEngine getInstance(Context ctx, XMPPListener listener) {
		if (xmppEngine == null) {
			xmppEngine = new XMPPEngine(listener);
		}
		return xmppEngine;
	}

	private XMPPEngine(XMPPListener listener) {
		this.listener = listener;
		packetListener = new XMPPPacketListener(this);
	}

	/**
	 * Builds the connection from XMPPConfig. Nothing goes on the network until login.
	 */
	public synchronized void start() {
		if (connAdapter == null) {
			connAdapter = new XMPPConnectionAdapter(this);
		}
	}

	/**
	 * Closes the connection. The account stays set, so login or keepAlive can reconnect.
	 */
	public synchronized void stop() {
		if (connAdapter != null) {
			XMPPConnection conn = connAdapter.getXMPPConnection();
			packetListener.removePacketListener(conn);
			connAdapter.disconnect();
			// A connection closed by an error (kicked, network lost) still holds its account, and
			// Smack's next connect() would log in with it again; disconnect() clears it.
			conn.disconnect();
		}
		resetAliveData();
		XMPPConfig.setXMPPStatus(XMPPConfig.XMPP_STATUS_AWAY);
	}

	public void setLoginInfo(String user, String pwd) {
		XMPPConfig.setUserName(user);
		XMPPConfig.setPsd(pwd);
	}

	/**
	 * Connects and logs in with the account set by setLoginInfo, loads the roster, sends the
	 * initial presence (pending friend requests arrive after it) and loads the own vCard. On
	 * failure the keep-alive timer is armed, so keepAlive tries again.
	 */
	public synchronized void login() {
		if (TextUtils.isEmpty(XMPPConfig.getUserName()) || TextUtils.isEmpty(XMPPConfig.getPassWord())) {
			listener.onLoginEvent(1);
			return;
		}
		start();
		if (connAdapter.isConnectionValid()) {
			listener.onLoginEvent(0);
			return;
		}

		XMPPConfig.setXMPPStatus(XMPPConfig.XMPP_STATUS_REG);
		XMPPConnection conn = connAdapter.getXMPPConnection();
		try {
			connAdapter.connect();
			packetListener.registerPacketListener(conn);
			if (connAdapter.login()) {
				resetAliveData();
				listener.onContactsLoaded(getFriends(conn.getRoster()));
				connAdapter.changeStatus(Status.STATUS_AVAILABLE, null);
				XMPPConfig.setXMPPStatus(XMPPConfig.XMPP_STATUS_AVAILABLE);
				listener.onLoginEvent(0);

				VCard vCard = loadVCard(conn, null);
				if (vCard != null) {
					listener.onInfoLoaded(vCard);
				}
				listener.onKeepAlive(XMPPConfig.PING_PERIOD);
				return;
			}
		} catch (Exception e) {
			if (XMPPConfig.LOG_ENABLE) {
				Log.d(LOGTAG, "login failed: " + e);
			}
		}
		// A failed authentication leaves the stream in a state Smack can't log in on again.
		packetListener.removePacketListener(conn);
		conn.disconnect();
		XMPPConfig.setXMPPStatus(XMPPConfig.XMPP_STATUS_AWAY);
		listener.onLoginEvent(1);
		listener.onKeepAlive(XMPPConfig.PING_PERIOD);
	}

	/**
	 * Cancels the timer, closes the connection (Smack sends the unavailable presence) and forgets
	 * the account.
	 */
	public synchronized void logout() {
		listener.onKeepAlive(0);
		stop();
		setLoginInfo("", "");
	}

	public synchronized void reStart(String user, String pwd) {
		setLoginInfo(user, pwd);
		stop();
		login();
	}

	/**
	 * The timer's beat. Offline, it logs in again. Online, it pings the server; after
	 * MAX_LOST_PACKAGE_COUNT unanswered pings the connection is started again. The timer is armed
	 * again at PING_PERIOD.
	 */
	public synchronized void keepAlive() {
		if (TextUtils.isEmpty(XMPPConfig.getUserName())) {
			return;
		}
		if (connAdapter == null || !connAdapter.isConnectionValid()) {
			login();
			return;
		}
		if (!TextUtils.isEmpty(XMPPConfig.pingMsgId)) {
			XMPPConfig.lostPingPackegcount++;
			if (XMPPConfig.lostPingPackegcount >= XMPPConfig.MAX_LOST_PACKAGE_COUNT) {
				reStart(XMPPConfig.getUserName(), XMPPConfig.getPassWord());
				return;
			}
		}
		XMPPConnection conn = connAdapter.getXMPPConnection();
		PingIQ ping = new PingIQ();
		ping.setTo(conn.getServiceName());
		XMPPConfig.pingMsgId = ping.getPacketID();
		try {
			conn.sendPacket(ping);
		} catch (IllegalStateException e) {
			// closed meanwhile; the next beat logs in again
		}
		listener.onKeepAlive(XMPPConfig.PING_PERIOD);
	}

	public boolean isOnline() {
		return connAdapter != null && connAdapter.isConnectionValid();
	}

	public void resetAliveData() {
		XMPPConfig.pingMsgId = "";
		XMPPConfig.lostPingPackegcount = 0;
	}

	/**
	 * In seconds.
	 */
	public int getPingPeriod() {
		return XMPPConfig.PING_PERIOD;
	}

	/**
	 * Sends a chat message to jid. The result is reported under the message's packet ID: 0 when
	 * it went out, non-zero when offline or on an error; a later error reply from the server is
	 * reported by processMessagePacket.
	 */
	public void sendMessage(String jid, Message message) {
		message.setTo(jid);
		message.setType(Message.Type.chat);
		XMPPConnection conn = getConnection();
		int result = 1;
		if (conn != null) {
			try {
				conn.sendPacket(message);
				result = 0;
			} catch (IllegalStateException e) {
				result = 1;
			}
		}
		listener.onMessageEvent(message.getPacketID(), result);
	}

	/**
	 * Asks uNumber (a bare number) for friendship. The server adds it to the roster as a pending
	 * entry; the remark is the request's text.
	 */
	public void addContact(String uNumber, String remark) {
		XMPPConnection conn = getConnection();
		if (conn != null) {
			Presence subscribe = new Presence(Presence.Type.subscribe);
			subscribe.setTo(uNumber + "@" + XMPPConfig.XMPP_HOST);
			if (!TextUtils.isEmpty(remark)) {
				subscribe.setStatus(remark);
			}
			conn.sendPacket(subscribe);
		}
	}

	/**
	 * Approves jid's request and asks jid back, unless that request is already out or granted.
	 */
	public void acceptContact(String jid) {
		XMPPConnection conn = getConnection();
		if (conn != null) {
			Presence subscribed = new Presence(Presence.Type.subscribed);
			subscribed.setTo(jid);
			conn.sendPacket(subscribed);

			if (!isSubscribedTo(conn, jid)) {
				Presence subscribe = new Presence(Presence.Type.subscribe);
				subscribe.setTo(jid);
				conn.sendPacket(subscribe);
			}
		}
	}

	/**
	 * Removes jid from the roster; the server then cancels both subscriptions and the roster push
	 * reports the removal. A contact the roster doesn't hold is reported removed at once.
	 */
	public void deleteContact(String jid) {
		XMPPConnection conn = getConnection();
		if (conn != null) {
			Roster roster = conn.getRoster();
			RosterEntry entry = roster.getEntry(jid);
			if (entry != null) {
				try {
					roster.removeEntry(entry);
				} catch (XMPPException e) {
					if (XMPPConfig.LOG_ENABLE) {
						Log.d(LOGTAG, "removeEntry " + jid + ": " + e);
					}
				}
			} else {
				listener.onContactDeleted(jid);
			}
		}
	}

	/**
	 * Loads jid's vCard on the worker thread and reports it: the own one through onInfoLoaded,
	 * another's through onContactInfoLoaded. Nothing is reported when it can't be loaded.
	 */
	public void loadXMPPInfo(final String jid) {
		worker.execute(new Runnable() {
			public void run() {
				XMPPConnection conn = getConnection();
				if (conn == null) {
					return;
				}
				VCard vCard = loadVCard(conn, jid);
				if (vCard != null) {
					if (StringUtils.parseBareAddress(conn.getUser()).equalsIgnoreCase(jid)) {
						listener.onInfoLoaded(vCard);
					} else {
						listener.onContactInfoLoaded(jid, vCard);
					}
				}
			}
		});
	}

	/**
	 * Blocks until jid's vCard arrives. Never null: an empty vCard stands for none, for a
	 * timeout and for being offline.
	 */
	public VCard getUserVCard(String jid) {
		VCard vCard = null;
		XMPPConnection conn = getConnection();
		if (conn != null) {
			vCard = loadVCard(conn, jid);
		}
		return vCard != null ? vCard : new VCard();
	}

	public boolean setNickname(String nickname) {
		VCard vCard = loadOwnVCard();
		if (vCard == null) {
			return false;
		}
		vCard.setNickName(nickname);
		return saveOwnVCard(vCard);
	}

	public boolean setMood(String mood) {
		return setOwnField("MOOD", mood);
	}

	/**
	 * @param photo Base64 of the image; empty removes the photo
	 */
	public boolean setPhoto(String photo) {
		VCard vCard = loadOwnVCard();
		if (vCard == null) {
			return false;
		}
		vCard.setAvatar(TextUtils.isEmpty(photo) ? null : StringUtils.decodeBase64(photo));
		return saveOwnVCard(vCard);
	}

	public boolean setBirthday(String birthday) {
		return setOwnField("BDAY", birthday);
	}

	public boolean setGender(String gender) {
		return setOwnField("GENDER", gender);
	}

	public boolean setExtras(String extras) {
		return setOwnField("EXTRAS", extras);
	}

	public boolean setInfoPercent(String percent) {
		return setOwnField("INFO-PERCENT", percent);
	}

	/**
	 * AUTOROSTER "0": friend requests wait for the user; "1": they are accepted at once.
	 */
	public boolean setCheckContact(boolean bCheck) {
		return setOwnField("AUTOROSTER", bCheck ? "0" : "1");
	}

	/**
	 * The server closed the stream because the account logged in elsewhere. Reported once, even
	 * when several connection listeners report it.
	 */
	public synchronized void onConnectionReplaced() {
		if (XMPPConfig.getXMPPStatus() == XMPPConfig.XMPP_STATUS_AWAY) {
			return;
		}
		XMPPConfig.setXMPPStatus(XMPPConfig.XMPP_STATUS_AWAY);
		listener.onKeepAlive(0);
		listener.onStatusEvent(12);
	}

	/**
	 * Roster pushes. A contact with a subscription is reported added (once Smack's Roster holds
	 * the change, as RosterEntry comes from it alone); a removed one, or one whose subscriptions
	 * are gone (the peer deleted the user), deleted. A pending request of the user's own is
	 * neither. The roster of the login is read in login.
	 */
	public void processRosterPacket(Packet packet) {
		RosterPacket rosterPacket = (RosterPacket) packet;
		if (rosterPacket.getType() != IQ.Type.SET) {
			return;
		}
		for (RosterPacket.Item item : rosterPacket.getRosterItems()) {
			final String jid = item.getUser();
			final RosterPacket.ItemType type = item.getItemType();
			if (type == RosterPacket.ItemType.none && item.getItemStatus() != null) {
				continue;
			}
			worker.execute(new Runnable() {
				public void run() {
					if (type == RosterPacket.ItemType.remove) {
						listener.onContactDeleted(jid);
					} else if (type == RosterPacket.ItemType.none) {
						listener.onDelContact(jid);
						listener.onContactDeleted(jid);
					} else {
						RosterEntry entry = waitRosterEntry(jid, type);
						if (entry != null) {
							listener.onContactAdded(entry);
						}
					}
				}
			});
		}
	}

	/**
	 * An error reply to a sent message reports it failed; a message with a body is received.
	 */
	public void processMessagePacket(Packet packet) {
		Message message = (Message) packet;
		if (message.getType() == Message.Type.error) {
			XMPPError error = message.getError();
			int code = (error != null && error.getCode() != 0) ? error.getCode() : -1;
			listener.onMessageEvent(message.getPacketID(), code);
		} else if (message.getBody() != null
				&& (message.getType() == Message.Type.chat || message.getType() == Message.Type.normal)) {
			listener.onRecvMessage(message);
		}
	}

	/**
	 * A friend request. It is the answer to the user's own request when the user already asked
	 * the sender (or has the sender's approval); it is approved then. Any other goes to the app,
	 * with its text.
	 */
	public void processSubscribePacket(Packet packet) {
		Presence presence = (Presence) packet;
		String from = StringUtils.parseBareAddress(presence.getFrom());
		XMPPConnection conn = getConnection();
		if (conn != null && isSubscribedTo(conn, from)) {
			acceptContact(from);
		} else {
			listener.onAddContact(from, presence.getStatus());
		}
	}

	/**
	 * The server's answer to the last ping.
	 */
	public void processOtherPacket(Packet packet) {
		if (packet instanceof IQ && ((IQ) packet).getType() == IQ.Type.RESULT
				&& !TextUtils.isEmpty(XMPPConfig.pingMsgId)
				&& XMPPConfig.pingMsgId.equals(packet.getPacketID())) {
			resetAliveData();
		}
	}

	/**
	 * The logged-in connection, or null.
	 */
	private XMPPConnection getConnection() {
		return connAdapter == null ? null : connAdapter.getValidXMPPConnection();
	}

	/**
	 * Roster entries that hold a subscription either way; pending requests of the user's own and
	 * contacts whose subscriptions were cancelled are left out. Smack 3.2.1's getEntries() keeps
	 * an entry's first state after pushes, so each one is read again by getEntry().
	 */
	private ArrayList<RosterEntry> getFriends(Roster roster) {
		ArrayList<RosterEntry> friends = new ArrayList<RosterEntry>();
		if (roster != null) {
			for (RosterEntry listed : roster.getEntries()) {
				RosterEntry entry = roster.getEntry(listed.getUser());
				if (entry != null && entry.getType() != RosterPacket.ItemType.none
						&& entry.getType() != RosterPacket.ItemType.remove) {
					friends.add(entry);
				}
			}
		}
		return friends;
	}

	/**
	 * True when the user receives jid's presence or has asked for it.
	 */
	private boolean isSubscribedTo(XMPPConnection conn, String jid) {
		Roster roster = conn.getRoster();
		RosterEntry entry = roster == null ? null : roster.getEntry(jid);
		return entry != null
				&& (entry.getType() == RosterPacket.ItemType.to
						|| entry.getType() == RosterPacket.ItemType.both
						|| entry.getStatus() == RosterPacket.ItemStatus.SUBSCRIPTION_PENDING);
	}

	/**
	 * Smack's Roster and this engine hear a roster push on the same thread in no fixed order, so
	 * the entry is read once the Roster shows the pushed subscription.
	 */
	private RosterEntry waitRosterEntry(String jid, RosterPacket.ItemType type) {
		RosterEntry entry = null;
		for (int i = 0; i < ROSTER_WAIT_COUNT; i++) {
			XMPPConnection conn = getConnection();
			Roster roster = conn == null ? null : conn.getRoster();
			if (roster == null) {
				return null;
			}
			entry = roster.getEntry(jid);
			if (entry != null && entry.getType() == type) {
				break;
			}
			try {
				Thread.sleep(ROSTER_WAIT_MS);
			} catch (InterruptedException e) {
				break;
			}
		}
		return entry;
	}

	/**
	 * jid's vCard, or the own one for null. An account without a vCard gets an empty one; null
	 * when it could not be loaded.
	 */
	private VCard loadVCard(XMPPConnection conn, String jid) {
		VCard vCard = new VCard();
		try {
			if (jid == null) {
				vCard.load(conn);
			} else {
				vCard.load(conn, jid);
			}
			return vCard;
		} catch (XMPPException e) {
			XMPPError error = e.getXMPPError();
			if (error != null && "item-not-found".equals(error.getCondition())) {
				return new VCard();
			}
		} catch (Exception e) {
			// a reply that is no vCard
		}
		if (XMPPConfig.LOG_ENABLE) {
			Log.d(LOGTAG, "vCard of " + jid + " not loaded");
		}
		return null;
	}

	private VCard loadOwnVCard() {
		XMPPConnection conn = getConnection();
		return conn == null ? null : loadVCard(conn, null);
	}

	private boolean saveOwnVCard(VCard vCard) {
		XMPPConnection conn = getConnection();
		if (conn == null) {
			return false;
		}
		try {
			vCard.save(conn);
			return true;
		} catch (XMPPException e) {
			if (XMPPConfig.LOG_ENABLE) {
				Log.d(LOGTAG, "vCard not saved: " + e);
			}
			return false;
		}
	}

	private boolean setOwnField(String field, String value) {
		VCard vCard = loadOwnVCard();
		if (vCard == null) {
			return false;
		}
		vCard.setField(field, value);
		return saveOwnVCard(vCard);
	}

	/**
	 * XEP-0199 ping; Smack 3.2.1 has none.
	 */
	private static class PingIQ extends IQ {
		@Override
		public String getChildElementXML() {
			return "<ping xmlns=\"urn:xmpp:ping\"/>";
		}
	}
}
