/*
 * Registers the user and three others, each of the others also logged in as a plain Smack Peer,
 * then runs the friend steps in order against one shared ContactManager. Each step waits for its
 * effect seen from both ends: the contact appearing or vanishing, the request log's type and
 * status, and the AUTOROSTER field of the user's vCard, which the verification switch sets. The
 * order matters: u1 is added with the settings left as they are after login, u2 asks while
 * verification is on, u3 after it is off, and the friends page then holds all three before u1 is
 * deleted.
 */
package com.meldator.ui.activitys;

import static com.meldator.AppTestSupport.idle;
import static com.meldator.AppTestSupport.waitFor;
import static com.meldator.MsgTestSupport.PWD;
import static com.meldator.MsgTestSupport.clickMenu;
import static com.meldator.MsgTestSupport.confirm;
import static com.meldator.MsgTestSupport.jid;
import static com.meldator.MsgTestSupport.requestLog;
import static com.meldator.MsgTestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.garlero.vphone.R;
import com.meldator.AppTestSupport;
import com.meldator.MsgTestSupport.Peer;
import com.meldator.MsgTestSupport;
import com.meldator.UApplication;
import com.meldator.common.PreferencesUtil;
import com.meldator.core.UCore;
import com.meldator.core.XMPPCore;
import com.meldator.data.ContactManager;
import com.meldator.data.cell.UMsgLog;
import com.meldator.ui.adapter.ChatMessageAdapter;
import com.meldator.ui.adapter.ContactsAdapter;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Friends: add by number (page 3, a number that is no U-number refused), a request waiting as a
 * system message while verification is on (page 10) and accepted there, one accepted at once
 * with verification off, the friends page of the contacts tab and a friend deleted there.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsFlowTest {

	@Test
	public void friends() throws Exception {
		String me = AppTestSupport.registerAndLogin(PWD).getNumber();
		String u1 = AppTestSupport.register(AppTestSupport.newPhone(), PWD).getNumber();
		String u2 = AppTestSupport.register(AppTestSupport.newPhone(), PWD).getNumber();
		String u3 = AppTestSupport.register(AppTestSupport.newPhone(), PWD).getNumber();
		// Waits to be online, with verification off, before any request is made.
		assertTrue(waitFor(20000, () -> XMPPCore.getXMPPCore().isOnline() && !PreferencesUtil.getCheckContact()));
		Peer p1 = new Peer(u1, "peer");
		Peer p2 = new Peer(u2, "peer");
		Peer p3 = new Peer(u3, "peer");
		ContactManager contacts = ContactManager.getInstance();

		// add by number
		SettingPageActivity add = page(3);
		EditText number = add.findViewById(R.id.et_pnumber);
		number.setText("13800000000");
		add.findViewById(R.id.btn_title_right).performClick();
		// The page stays open after the refusal, so the same field is filled again.
		assertEquals("输入的微话号码有误，请重新输入!", toast());
		number.setText(u1);
		((EditText) add.findViewById(R.id.et_verify_content)).setText("it is me");
		add.findViewById(R.id.btn_title_right).performClick();
		assertTrue(add.isFinishing());
		assertTrue(waitFor(20000, () -> contacts.getXMPPContact(u1) != null));
		assertEquals("it is me", p1.requestText);
		// The sent request's log reaches status 13 once the friend is in, and has type 6.
		assertTrue(waitFor(5000, () -> requestLog(u1).getStatus() == 13));
		assertEquals(6, requestLog(u1).getType());

		// verification on: the request waits as a system message and is accepted there
		SettingPageActivity verify = page(10);
		verify.findViewById(R.id.setting_cb_need_varify).performClick();
		assertTrue(PreferencesUtil.getCheckContact());
		// The vCard is read through p1; autoRoster returns null on any failure, so the poll keeps
		// trying.
		assertTrue(waitFor(10000, () -> "0".equals(autoRoster(p1, me))));
		p2.presence(Presence.Type.subscribe, jid(me), "hello");
		assertTrue(waitFor(10000, () -> requestLog(u2) != null));
		UMsgLog request = requestLog(u2);
		assertEquals(7, request.getType());
		assertEquals(11, request.getStatus());
		// The content is the number and the greeting joined by two underscores.
		assertEquals(u2 + "__hello", request.getContent());
		// Half a second for an automatic accept to show up, before checking that none came.
		idle(500);
		assertNull(contacts.getXMPPContact(u2));
		// The chat opened under 9501377X lists two logs in no fixed order, so the row of type 7 is
		// picked.
		ChatActivity system = Robolectric.buildActivity(ChatActivity.class, new Intent(
				UApplication.getApplication(), ChatActivity.class).putExtra("number", "9501377X")).setup().get();
		MsgTestSupport.advance(10);
		ChatMessageAdapter messages = (ChatMessageAdapter) ((HeaderViewListAdapter) ((ListView) system
				.findViewById(R.id.lv_chat_message_list)).getAdapter()).getWrappedAdapter();
		assertTrue(waitFor(2000, () -> messages.getCount() == 2));
		int row = messages.getItem(0).getType() == 7 ? 0 : 1;
		messages.getView(row, null, null).findViewById(R.id.tv_system_msg_btn).performClick();
		assertTrue(waitFor(20000, () -> contacts.getXMPPContact(u2) != null));
		// The accepted request ends in the same status 13 as the one sent.
		assertTrue(waitFor(5000, () -> requestLog(u2).getStatus() == 13));

		// verification off: accepted at once
		verify.findViewById(R.id.setting_cb_no_varify).performClick();
		assertTrue(waitFor(10000, () -> "1".equals(autoRoster(p1, me))));
		p3.presence(Presence.Type.subscribe, jid(me), null);
		assertTrue(waitFor(20000, () -> contacts.getXMPPContact(u3) != null));
		// With verification off, no request log is kept.
		assertNull(requestLog(u3));

		// the friends page of the contacts tab; a friend deleted there
		TabActivity tab = AppTestSupport.startTabs();
		TabActivity.mNavigationBar.getView().findViewById(R.id.iv_navigationbar_contact).performClick();
		ContactActivity page = MsgTestSupport.tab(tab, ContactActivity.class);
		page.findViewById(R.id.tv_title_bar_mid_right).performClick();
		assertTrue(waitFor(5000, () -> friendsAdapter(page) != null));
		ContactsAdapter friends = friendsAdapter(page);
		// Three friends: u1, u2 and u3.
		assertTrue(waitFor(5000, () -> friends.getCount() == 3));
		int i = 0;
		// Finds u1's position in the friends list.
		while (!friends.getItem(i).matchUNumber(u1)) {
			i++;
		}
		assertTrue(waitFor(20000, () -> UCore.getInstance().isOnline()));
		// A long click on the row's item view opens the context menu.
		friends.getView(i, null, null).findViewById(R.id.rl_contact_list_item).performLongClick();
		clickMenu(R.string.btn_call_delete_xmpp_budy);
		confirm();
		assertTrue(waitFor(10000, () -> contacts.getXMPPContact(u1) == null && friends.getCount() == 2));
		// Deleted on p1's side too: its entry for the user is gone or has the subscription type
		// none.
		assertTrue(waitFor(10000, () -> {
			RosterEntry e = p1.conn.getRoster().getEntry(jid(me));
			return e == null || e.getType() == org.jivesoftware.smack.packet.RosterPacket.ItemType.none;
		}));
		p1.close();
		p2.close();
		p3.close();
	}

	/**
	 * Builds a fresh settings activity with the given page number as SETTING_PAGE.
	 */
	private static SettingPageActivity page(int page) {
		return Robolectric.buildActivity(SettingPageActivity.class, new Intent(UApplication.getApplication(),
				SettingPageActivity.class).putExtra("SETTING_PAGE", page)).setup().get();
	}

	/**
	 * Returns null on any exception, so waitFor keeps polling until the vCard has the field.
	 */
	private static String autoRoster(Peer peer, String uNumber) {
		try {
			return peer.vCard(uNumber).getField("AUTOROSTER");
		} catch (Exception e) {
			return null;
		}
	}

	/** The adapter of the friends page: the list without an id in the contacts pager. */
	private static ContactsAdapter friendsAdapter(ContactActivity page) {
		// The friends list is the pager child that is itself a ListView; the address page's list
		// sits inside another view.
		ViewGroup pager = page.findViewById(R.id.viewpager_contact_lists);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View v = pager.getChildAt(i);
			if (v instanceof ListView) {
				return (ContactsAdapter) ((HeaderViewListAdapter) ((ListView) v).getAdapter()).getWrappedAdapter();
			}
		}
		return null;
	}
}
