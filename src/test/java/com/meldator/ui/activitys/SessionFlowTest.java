/*
 * One test follows the XMPP session from login onward. It checks the online status in the side
 * menu, then the keep-alive ping fired by the alarm. It then drops and restores the network to
 * check the reconnect and the refreshed roster. Finally it logs the same account in from another
 * connection and checks the kick that leads back to login. A connection-creation listener,
 * registered before any login, records sent ping IDs and all incoming IQ IDs in concurrent sets,
 * because Smack's threads fill them while waitFor reads them.
 */
package com.meldator.ui.activitys;

import static com.meldator.AppTestSupport.waitFor;
import static com.meldator.MsgTestSupport.PWD;
import static com.meldator.MsgTestSupport.confirm;
import static com.meldator.MsgTestSupport.jid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.garlero.vphone.R;
import com.garlero.xmpp.XMPPConfig;
import com.meldator.AppTestSupport;
import com.meldator.MsgTestSupport;
import com.meldator.MsgTestSupport.Peer;
import com.meldator.UApplication;
import com.meldator.common.PreferencesUtil;
import com.meldator.core.XMPPCore;
import com.meldator.data.ContactManager;
import com.meldator.core.XMPPTimerReceiver;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The XMPP session: log in and the online state in the side menu, the keep-alive ping on the
 * alarm, log in again once the network returns (the friends taken from the roster again), and the kick when the account logs in
 * elsewhere, back to the log in screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionFlowTest {

	@Test
	public void session() throws Exception {
		// the pings the app sends and the server's answers, as Smack sees them
		Set<String> pings = ConcurrentHashMap.newKeySet(), pongs = ConcurrentHashMap.newKeySet();
		// The listener is registered before login, so it also attaches to the connection that the
		// reconnect creates later.
		Connection.addConnectionCreationListener(c -> {
			c.addPacketSendingListener(p -> {
				// The cast holds because the filter passes only IQ packets.
				if (((IQ) p).getChildElementXML().contains("urn:xmpp:ping")) {
					pings.add(p.getPacketID());
				}
			}, new PacketTypeFilter(IQ.class));
			// Every incoming IQ ID is collected, not only ping answers. An answer counts when its
			// ID matches a sent ping.
			c.addPacketListener(p -> pongs.add(p.getPacketID()), new PacketTypeFilter(IQ.class));
		});
		String me = AppTestSupport.registerAndLogin(PWD).getNumber();
		// This second account is registered but never logged in by the app. The Peer below uses
		// it.
		String u = AppTestSupport.register(AppTestSupport.newPhone(), PWD).getNumber();
		TabActivity tab = AppTestSupport.startTabs();
		TextView status = tab.getWindow().getDecorView().findViewById(R.id.tv_status);
		String online = tab.getString(R.string.user_status_online);
		assertTrue(waitFor(20000, () -> online.contentEquals(status.getText())));

		Peer friend = new Peer(u, "peer");
		// The peer asks to subscribe to the user, and the test waits until the app lists it as a
		// contact.
		friend.presence(Presence.Type.subscribe, jid(me), null);
		assertTrue(waitFor(20000, () -> ContactManager.getInstance().getXMPPContact(u) != null));

		// the alarm's beat pings; the answer clears the wait for it
		fireXMPPAlarm();
		// The conditions are exactly one ping sent, an incoming IQ with its ID, and an empty
		// XMPPConfig.pingMsgId, meaning no ping is still waiting for an answer.
		assertTrue(waitFor(5000, () -> pings.size() == 1 && pongs.containsAll(pings)
				&& XMPPConfig.pingMsgId.isEmpty()));
		assertEquals(0, XMPPConfig.lostPingPackegcount);

		// the network goes and comes back
		ConnectivityManager cm = (ConnectivityManager) UApplication.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network info is kept so that a connected one with the same type and subtype
		// can be built later.
		NetworkInfo wifi = cm.getActiveNetworkInfo();
		// With no active network plus the ACTION_NETCHANGE broadcast, the app must go offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		UApplication.getApplication().sendBroadcast(new Intent(UApplication.ACTION_NETCHANGE));
		assertTrue(waitFor(10000, () -> !XMPPCore.getXMPPCore().isOnline()));
		// meanwhile the friend drops the user: the roster of the next log in has no such friend
		friend.conn.getRoster().removeEntry(friend.conn.getRoster().getEntry(jid(me)));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				wifi.getType(), wifi.getSubtype(), true, NetworkInfo.State.CONNECTED));
		UApplication.getApplication().sendBroadcast(new Intent(UApplication.ACTION_NETCHANGE));
		assertTrue(waitFor(20000, () -> XMPPCore.getXMPPCore().isOnline()));
		// After the reconnect, contact u must be gone from ContactManager.
		assertTrue(waitFor(5000, () -> ContactManager.getInstance().getXMPPContact(u) == null));
		friend.close();

		// the same account logs in elsewhere
		Peer other = new Peer(me, "vPhone for Android");
		assertTrue(waitFor(10000, () -> shadowOf(UApplication.getApplication()).peekNextStartedActivity() != null));
		Intent kicked = shadowOf(UApplication.getApplication()).getNextStartedActivity();
		assertEquals(KickedAlertActivity.class.getName(), kicked.getComponent().getClassName());
		// The user info is already cleared by the time the kick screen is started.
		assertFalse(PreferencesUtil.hasUserInfo());
		KickedAlertActivity alert = Robolectric.buildActivity(KickedAlertActivity.class, kicked).setup().get();
		confirm();
		Intent login = shadowOf(alert).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// getBooleanExtra defaults to true, so this passes only when the extra is present and
		// false.
		assertFalse(login.getBooleanExtra("autoLogin", true));
		// The other session stays authenticated after the app gives way.
		assertTrue(other.conn.isAuthenticated());
		other.close();
	}

	/**
	 * Finds the scheduled alarm whose PendingIntent targets XMPPTimerReceiver and fires only the
	 * first such alarm. If none is scheduled, it throws AssertionError.
	 */
	private static void fireXMPPAlarm() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) UApplication.getApplication()
				.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			if (XMPPTimerReceiver.class.getName().equals(
					shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) {
				alarms.fireAlarm(a);
				return;
			}
		}
		throw new AssertionError("no XMPP alarm");
	}
}
