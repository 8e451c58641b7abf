/*
 * Starts the tab screen once and walks through it in a single test: tabs switch through the static
 * navigation bar's icons, badges follow events posted to UCore and are polled with waitFor, and
 * the options menu is prepared into a RoboMenu. Order matters: the missed-call badge is checked
 * before the phone tab is selected, since selecting it clears the count, and the chats menu is
 * opened after the unread badge shows, so its clearing can be seen.
 */
package com.meldator.ui.activitys;

import static com.meldator.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garlero.vphone.R;
import com.meldator.AppTestSupport;
import com.meldator.MsgTestSupport;
import com.meldator.common.PreferencesUtil;
import com.meldator.core.UCore;
import com.meldator.data.MsgLogManager;
import com.meldator.data.cell.UCallLog;
import com.meldator.data.cell.UMsgLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/**
 * The main screen: four tabs, the missed-call and unread badges, the options menu (the side menu:
 * SideMenuTest).
 */
@RunWith(RobolectricTestRunner.class)
public class TabActivityTest {

	/**
	 * Index i must match TabActivity.ConValue.mTabClassArray[i], since the loop pairs them to find
	 * the tab shown.
	 */
	private static final int[] ICONS = { R.id.iv_navigationbar_calllog, R.id.iv_navigationbar_contact,
			R.id.iv_navigationbar_chatlist, R.id.iv_navigationbar_setting };

	@Test
	public void tabsBadgesAndOptionsMenu() {
		TabActivity tabs = AppTestSupport.startTabs();
		View bar = TabActivity.mNavigationBar.getView();
		ViewGroup container = tabs.findViewById(R.id.container);
		// each tab is started once and shown alone, with its own title
		String[] titles = { null, null, null, tabs.getString(R.string.text_setting_title) };
		// The order visits every tab and comes back to one already started, so the count of 4
		// below shows a revisit adds no child.
		for (int i : new int[] { 3, 2, 1, 0, 3 }) {
			bar.findViewById(ICONS[i]).performClick();
			Activity shown = MsgTestSupport.tab(tabs, TabActivity.ConValue.mTabClassArray[i]);
			assertTrue(bar.findViewById(ICONS[i]).isSelected());
			for (int c = 0; c < container.getChildCount(); c++) {
				View v = container.getChildAt(c);
				// Exactly one child, the shown tab's decor view, is visible.
				assertEquals(v == shown.getWindow().getDecorView(), v.getVisibility() == View.VISIBLE);
			}
			if (titles[i] != null) {
				assertTrue(MsgTestSupport.showsText(shown.findViewById(R.id.activity_base_title), titles[i]));
			}
		}
		assertEquals(4, container.getChildCount());
		// the chats tab's title: the right button starts a new chat
		MsgTestSupport.tab(tabs, MessageActivity.class).findViewById(R.id.btn_title_right).performClick();
		Intent chat = shadowOf(tabs).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertTrue(chat.getBooleanExtra("isNewChat", false));

		// a missed call shows on the phone tab's badge, capped at 99+, cleared on the phone tab
		TextView missed = bar.findViewById(R.id.tv_missed_call);
		assertEquals(View.GONE, missed.getVisibility());
		missedCall("13811112222");
		// The badge changes asynchronously, so waitFor polls for up to 5 seconds.
		assertTrue(waitFor(5000, () -> missed.getVisibility() == View.VISIBLE));
		assertEquals("1", missed.getText().toString());
		PreferencesUtil.setNewMissedCallCount(99);
		missedCall("13811112223");
		// The count set to 99 plus this call's increment passes 99, which the badge shows as 99+.
		assertTrue(waitFor(5000, () -> "99+".equals(missed.getText().toString())));

		// an incoming message shows on the chats tab's badge
		TextView unread = bar.findViewById(R.id.iv_unread_msg);
		assertEquals(View.GONE, unread.getVisibility());
		UMsgLog msg = new UMsgLog();
		msg.setID("1001");
		msg.setTime(System.currentTimeMillis());
		msg.setNumber("95013000999");
		msg.setType(UMsgLog.MSG_TEXT_RECV);
		msg.setStatus(UMsgLog.STATUS_UNREAD);
		msg.setContent("你好");
		// The message goes out as core event 243; the badge then counts one unread.
		UCore.getInstance().postCoreEvent(243, msg);
		assertTrue(waitFor(5000, () -> unread.getVisibility() == View.VISIBLE));
		assertEquals("1", unread.getText().toString());

		bar.findViewById(ICONS[0]).performClick();
		assertEquals(View.GONE, missed.getVisibility());
		// Selecting the phone tab hides the badge and resets the stored count to 0.
		assertEquals(0, PreferencesUtil.getNewMissedCallCount());

		// the options menu: exit always; on the phone tab "clear call logs" (CallLogsFlowTest)
		Menu menu = options(tabs);
		assertEquals(2, menu.size());
		assertEquals(tabs.getString(R.string.exit), menu.getItem(0).getTitle().toString());
		assertEquals(tabs.getString(R.string.menu_clear_calllog_list), menu.getItem(1).getTitle().toString());

		// on the contacts tab exit alone; on the chats tab "clear session list", which clears the
		// unread badge too
		bar.findViewById(ICONS[1]).performClick();
		assertEquals(1, options(tabs).size());
		bar.findViewById(ICONS[2]).performClick();
		menu = options(tabs);
		assertEquals(tabs.getString(R.string.menu_clear_session_list), menu.getItem(1).getTitle().toString());
		tabs.onOptionsItemSelected(menu.getItem(1));
		// Clearing the session list also zeroes the new-message count.
		assertTrue(waitFor(5000, () -> unread.getVisibility() == View.GONE));
		assertEquals(0, MsgLogManager.getInstance().getNewMsgCount());

		// exit asks first, then closes the app
		tabs.onOptionsItemSelected(menu.getItem(0));
		assertFalse(tabs.isFinishing());
		MsgTestSupport.confirm();
		assertTrue(tabs.isFinishing());
	}

	/** A call missed, as the call screen records it. */
	private static void missedCall(String number) {
		// The stored count is raised before the log is posted as event 233, with the time in
		// milliseconds as its id.
		PreferencesUtil.addNewMissedCallCount();
		UCallLog log = new UCallLog();
		long now = System.currentTimeMillis();
		log.setID(String.valueOf(now));
		log.setNumber(number, true);
		log.setType(3);
		log.setTime(now);
		UCore.getInstance().postCoreEvent(233, log);
	}

	/** The options menu as the Menu key opens it. */
	private static Menu options(TabActivity tabs) {
		Menu menu = new RoboMenu(tabs);
		// Only onPrepareOptionsMenu is called, so the items counted are the ones it adds to the
		// empty menu.
		tabs.onPrepareOptionsMenu(menu);
		return menu;
	}
}
