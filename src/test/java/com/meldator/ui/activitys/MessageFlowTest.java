/*
 * Sets up a friend and a stranger as Smack peers and fills the message tab with their messages and
 * four broadcast push messages. It then works the session list's MessageAdapter: the unread badge,
 * a recycled row, opening the friend's chat, deleting push messages, deleting the stranger's
 * session and clearing everything. Sessions are found by number through position on every use,
 * since their order changes as messages arrive and rows are deleted. The badge follows the
 * messages: 2 from the friend, 1 from the stranger and 4 pushes make 7, and reading the friend's
 * two leaves 5.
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

import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garlero.vphone.R;
import com.meldator.AppTestSupport;
import com.meldator.MsgTestSupport;
import com.meldator.MsgTestSupport.Peer;
import com.meldator.UApplication;
import com.meldator.common.PreferencesUtil;
import com.meldator.core.XMPPCore;
import com.meldator.data.ContactManager;
import com.meldator.data.DBManager;
import com.meldator.ui.adapter.ChatMessageAdapter;
import com.meldator.ui.adapter.MessageAdapter;
import com.meldator.ui.adapter.PushMessageAdapter;

import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The session list on the message tab: sessions of a friend, a stranger and the push messages
 * with the unread count; a session opened, push messages listed and one deleted, a session
 * deleted, all cleared.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageFlowTest {

	@Test
	public void sessions() throws Exception {
		String me = AppTestSupport.registerAndLogin(PWD).getNumber();
		String u1 = AppTestSupport.register(AppTestSupport.newPhone(), PWD).getNumber();
		String u2 = AppTestSupport.register(AppTestSupport.newPhone(), PWD).getNumber();
		assertTrue(waitFor(20000, () -> XMPPCore.getXMPPCore().isOnline() && !PreferencesUtil.getCheckContact()));
		Peer friend = new Peer(u1, "peer");
		Peer stranger = new Peer(u2, "peer");
		// The friend subscribes while verification is off, so it is accepted at once; the stranger
		// never subscribes.
		friend.presence(Presence.Type.subscribe, jid(me), null);
		assertTrue(waitFor(20000, () -> ContactManager.getInstance().getXMPPContact(u1) != null));

		TabActivity tab = AppTestSupport.startTabs();
		TabActivity.mNavigationBar.getView().findViewById(R.id.iv_navigationbar_chatlist).performClick();
		MessageActivity page = MsgTestSupport.tab(tab, MessageActivity.class);
		ListView list = page.findViewById(R.id.lv_session_list);
		MessageAdapter sessions = (MessageAdapter) list.getAdapter();
		friend.send(me, "one");
		friend.send(me, "two");
		stranger.send(me, "three");
		// push messages, broadcast as the push service does, newest last
		for (int n = 1; n <= 4; n++) {
			// Ids 7001 to 7004, with time advanced between them so they arrive in order.
			push(7000 + n, "news " + n);
			MsgTestSupport.advance(10);
		}
		// Three sessions: the friend, the stranger and one shared by all push messages.
		assertTrue(waitFor(10000, () -> sessions.getCount() == 3));
		TextView badge = TabActivity.mNavigationBar.getView().findViewById(R.id.iv_unread_msg);
		// the badge counts a message before it is stored: wait for the friend's two in the database
		assertTrue(waitFor(5000, () -> "7".contentEquals(badge.getText())
				&& DBManager.getInstance().getMsgLogs(u1).size() == 2));
		// the push row drawn on a stranger's recycled row: its photo is no button, no time shown
		View row = sessions.getView(position(sessions, u2), null, list);
		// The push row is drawn into the stranger's row as its convertView, so it must reset what
		// that row had set.
		sessions.getView(position(sessions, "95013770XX"), row, list);
		assertFalse(row.findViewById(R.id.iv_history_friend_photo).isClickable());
		assertEquals("", ((TextView) row.findViewById(R.id.tv_history_final_time)).getText().toString());

		// the friend's session opened: its two messages, read
		shadowOf(list).performItemClick(position(sessions, u1));
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(page).getNextStartedActivity())
				.setup().get();
		MsgTestSupport.advance(10);
		ChatMessageAdapter messages = (ChatMessageAdapter) ((HeaderViewListAdapter) ((ListView) chat
				.findViewById(R.id.lv_chat_message_list)).getAdapter()).getWrappedAdapter();
		assertTrue(waitFor(2000, () -> messages.getCount() == 2));
		assertEquals("one", messages.getItem(0).getContent());
		assertTrue(waitFor(2000, () -> "5".contentEquals(badge.getText())));
		chat.finish();

		// the push messages, the newest deleted three times: the session shows the one left
		shadowOf(list).performItemClick(position(sessions, "95013770XX"));
		PushMessageActivity pushes = Robolectric.buildActivity(PushMessageActivity.class,
				shadowOf(page).getNextStartedActivity()).setup().get();
		PushMessageAdapter pushList = (PushMessageAdapter) ((ListView) pushes.findViewById(R.id.push_list_view)).getAdapter();
		assertTrue(waitFor(2000, () -> pushList.getCount() == 4));
		// Row 0 is the newest push each time; the count drops from 4 to 3, 2 and 1, leaving news
		// 1.
		for (int n = 3; n >= 1; n--) {
			pushList.getView(0, null, null).findViewById(R.id.ll_push_mesage).performLongClick();
			confirm();
			MsgTestSupport.advance(10); // the posted database delete, before the next tap
			assertEquals(n, pushList.getCount());
		}
		assertTrue(waitFor(2000, () -> DBManager.getInstance().getPushCount() == 1));
		assertTrue(waitFor(2000, () -> "news 1".equals(sessions.getItem(position(sessions, "95013770XX")).getContent())));

		// the stranger's session deleted, confirmed after leaving the app and coming back
		int i = position(sessions, u2);
		// The listener is called directly with no view; the confirm dialog has to survive the
		// pause and resume of the tab's activities.
		list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
		tab.getLocalActivityManager().dispatchPause(false);
		tab.getLocalActivityManager().dispatchResume();
		confirm();
		assertTrue(waitFor(5000, () -> sessions.getCount() == 2 && DBManager.getInstance().getMsgLogs(u2).isEmpty()));

		// all cleared from the menu
		shadowOf(tab).clickMenuItem(102);
		assertTrue(waitFor(5000, () -> sessions.getCount() == 0 && DBManager.getInstance().getMsgLogs(u1).isEmpty()));
		friend.close();
		stranger.close();
	}

	/**
	 * Sends the action and extras that the push service broadcasts; the title is always News.
	 */
	private static void push(long msgId, String content) {
		UApplication.getApplication().sendBroadcast(new Intent("com.garlero.vphone.PUSH_MESSAGE")
				.putExtra(DBManager.XG_PUSH_MSG_ID, msgId).putExtra(DBManager.XG_PUSH_TITLE, "News")
				.putExtra(DBManager.XG_PUSH_CONTENT, content));
	}

	/**
	 * Linear search by number; throws an AssertionError naming the number when no session matches.
	 */
	private static int position(MessageAdapter sessions, String number) {
		for (int i = 0; i < sessions.getCount(); i++) {
			if (number.equals(sessions.getItem(i).getNumber())) {
				return i;
			}
		}
		throw new AssertionError("no session of " + number);
	}
}
