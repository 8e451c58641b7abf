/*
 * Helpers for the messaging tests: a second user played by a Smack client (Peer), toast and dialog
 * readers, clicks on bottom menus, a contacts provider (Contacts), and lookups of stored friend
 * requests. loginWithFriend ties them together. It registers and logs in the app's user and
 * registers a peer over HTTP. It then waits for the app's XMPP core to be online with the
 * check-contact preference off, has the peer ask for friendship, and waits until the app holds the
 * contact.
 */
package com.meldator;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garlero.vphone.R;
import com.garlero.xmpp.XMPPConfig;
import com.meldator.common.PreferencesUtil;
import com.meldator.core.XMPPCore;
import com.meldator.data.ContactManager;
import com.meldator.data.DBManager;
import com.meldator.data.cell.UMsgLog;
import com.meldator.ui.activitys.TabActivity;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * What the messaging tests share: another user played by plain Smack, and the app's toasts and
 * bottom menus.
 */
public final class MsgTestSupport {
	/**
	 * The password for every user made here; Peer logs in with its md5, so app users and peers
	 * share it.
	 */
	public static final String PWD = "pass1234";

	private MsgTestSupport() {
	}

	public static String jid(String uNumber) {
		return uNumber + "@" + XMPPConfig.XMPP_HOST;
	}

	/**
	 * A new user logged in, and a friend of it: a second user, played by plain Smack, who asked for
	 * friendship. Verification reads as off once the own vCard (no AUTOROSTER) is loaded, so the
	 * app accepts at once.
	 */
	public static Peer loginWithFriend() throws Exception {
		String me = AppTestSupport.registerAndLogin(PWD).getNumber();
		// This user is only registered over HTTP; the app stays logged in as me.
		String u = AppTestSupport.register(AppTestSupport.newPhone(), PWD).getNumber();
		// Fails the test unless, within 20 s, the app is online and the contact check preference
		// reads as off.
		assertTrue(AppTestSupport.waitFor(20000,
				() -> XMPPCore.getXMPPCore().isOnline() && !PreferencesUtil.getCheckContact()));
		Peer peer = new Peer(u, "peer");
		// The peer asks the app's user for friendship; the wait below passes once the app has
		// stored the peer as a contact.
		peer.presence(Presence.Type.subscribe, jid(me), null);
		assertTrue(AppTestSupport.waitFor(20000, () -> ContactManager.getInstance().getXMPPContact(u) != null));
		return peer;
	}

	/** The tab activity of class c (LocalActivityManager id: its simple name). */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T tab(TabActivity tabs, Class<T> c) {
		// Tabs are kept in LocalActivityManager under their class's simple name; the cast is
		// unchecked, and a tab that was never started gives null.
		return (T) tabs.getLocalActivityManager().getActivity(c.getSimpleName());
	}

	/** Runs the main looper's tasks due in the next ms (the screens' delayed loads). */
	public static void advance(long ms) {
		// Unlike AppTestSupport.idle, this moves the looper's clock forward, so delayed tasks run
		// without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The text of the app's latest toast (CustomToast). */
	public static String toast() {
		// Expects the latest toast to use the app's custom layout, which contains
		// tv_toast_content.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast_content))
				.getText().toString();
	}

	/** Clicks the row of the latest bottom list menu that shows the text of res. */
	public static void clickMenu(int res) {
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.content_list);
		String text = list.getContext().getString(res);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row view is built fresh from the adapter and searched through its whole tree;
			// the first row showing the text is clicked.
			if (showsText(adapter.getView(i, null, list), text)) {
				shadowOf(list).performItemClick(i);
				return;
			}
		}
		// When no row matches, the test fails with the text that was looked for.
		throw new AssertionError("no menu item " + text);
	}

	/** Clicks the right (confirm) button of the latest dialog. */
	public static void confirm() {
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_menu_right).performClick();
	}

	public static boolean showsText(View v, String text) {
		if (v instanceof TextView) {
			// Exact match against the characters of whatever CharSequence the view holds.
			return text.contentEquals(((TextView) v).getText());
		}
		// Depth-first search: any descendant TextView with exactly this text counts.
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				if (showsText(g.getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The stored friend-request message about uNumber, or null. */
	public static UMsgLog requestLog(String uNumber) {
		// Friend requests are stored under this fixed log id, and each content starts with the
		// requester's number followed by two underscores; the first such log is returned.
		for (UMsgLog log : DBManager.getInstance().getMsgLogs("9501377X")) {
			if (log.getContent().startsWith(uNumber + "__")) {
				return log;
			}
		}
		return null;
	}

	/**
	 * The phone's address book, as the contacts provider answers the app: phone rows (contact id,
	 * name, number), and a contact row for the address the contacts app returns after an insert.
	 */
	public static class Contacts extends ContentProvider {
		/**
		 * Static and copy-on-write, so rows added by a test are seen by queries on other threads
		 * and survive new provider instances.
		 */
		private static final List<String[]> ROWS = new CopyOnWriteArrayList<String[]>();

		/** Registers the provider with the rows given as id, name, number, ... */
		public static void setUp(String... rows) {
			// Registers and creates this provider under the contacts authority, so the app's
			// contact queries reach query below.
			Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
			add(rows);
		}

		/** Saves contacts, as the contacts app does, and tells the observers. */
		public static void add(String... rows) {
			// The arguments are read as flat triples of id, name and number.
			for (int i = 0; i < rows.length; i += 3) {
				ROWS.add(new String[] { rows[i], rows[i + 1], rows[i + 2] });
			}
			UApplication.getApplication().getContentResolver()
					.notifyChange(ContactsContract.RawContacts.CONTENT_URI, null);
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// A URI whose first segment is contacts is a lookup of one contact, and its single row
			// echoes the last path segment as the id; every other URI is answered as a phone
			// query.
			if (uri.getPathSegments().get(0).equals("contacts")) {
				MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Contacts._ID });
				c.addRow(new Object[] { uri.getLastPathSegment() });
				return c;
			}
			MatrixCursor c = new MatrixCursor(new String[] { Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER });
			for (String[] row : ROWS) {
				// The selection text is ignored. With args, only rows whose id equals args[0] are
				// returned, so {"2"} gives the rows of contact 2; with no args, all rows are
				// returned.
				if (args == null || args[0].equals(row[0])) {
					c.addRow(row);
				}
			}
			return c;
		}

		/**
		 * Writes change nothing: insert returns null, and delete and update report 0 rows.
		 */
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * Another user of the service, as a plain Smack client on prosody: a second phone. It approves
	 * every friend request it gets and asks back once, as the app does (the JVM-wide roster mode is
	 * manual).
	 */
	public static final class Peer {
		public final XMPPConnection conn;
		/** Its U-number */
		public final String number;
		private final PacketCollector messages;
		private final Set<String> asked = Collections.synchronizedSet(new HashSet<String>());
		/** The text of the last friend request received */
		public volatile String requestText;

		public Peer(String uNumber, String resource) throws Exception {
			number = uNumber;
			ConnectionConfiguration config = new ConnectionConfiguration(XMPPConfig.XMPP_HOST, 5222);
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
			config.setReconnectionAllowed(false);
			conn = new XMPPConnection(config);
			conn.connect();
			// The collector is created before login, so chat messages that arrive right after
			// login are kept for next.
			messages = conn.createPacketCollector(new PacketTypeFilter(Message.class));
			// Only Presence packets pass the filter, so the cast holds; registering before login
			// lets requests that arrive at once be answered.
			conn.addPacketListener((Packet p) -> {
				Presence in = (Presence) p;
				if (in.getType() == Presence.Type.subscribe) {
					requestText = in.getStatus();
					// Every request is approved; the asked set limits the ask back to once per
					// sender address.
					presence(Presence.Type.subscribed, in.getFrom(), null);
					if (asked.add(in.getFrom())) {
						presence(Presence.Type.subscribe, in.getFrom(), null);
					}
				}
			}, new PacketTypeFilter(Presence.class));
			// Logs in with the md5 of PWD, the same hash the app sends as its password.
			conn.login(uNumber, AppTestSupport.md5(PWD), resource);
		}

		public void presence(Presence.Type type, String to, String status) {
			Presence p = new Presence(type);
			p.setTo(to);
			p.setStatus(status);
			if (type == Presence.Type.subscribe) {
				// Records the address, so the listener will not ask it again when it later asks
				// this peer.
				asked.add(to);
			}
			conn.sendPacket(p);
		}

		public void send(String uNumber, String body) {
			Message m = new Message(jid(uNumber), Message.Type.chat);
			m.setBody(body);
			conn.sendPacket(m);
		}

		/** The next chat message with a body, or null after ms. */
		public Message next(long ms) {
			Message m;
			long end = System.currentTimeMillis() + ms;
			do {
				// Waits only for the time left, but at least 1 ms, so the whole call stays close
				// to ms; messages without a body are skipped.
				m = (Message) messages.nextResult(Math.max(1, end - System.currentTimeMillis()));
			} while (m != null && m.getBody() == null);
			return m;
		}

		/** uNumber's vCard as another user reads it. */
		public VCard vCard(String uNumber) throws Exception {
			VCard v = new VCard();
			// Loaded over the peer's own connection, so it shows what the server gives another
			// user.
			v.load(conn, jid(uNumber));
			return v;
		}

		public void close() {
			conn.disconnect();
		}
	}
}
