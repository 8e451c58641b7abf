/*
 * Checks the phone tab's call-log lists, its dial-pad search, the detail screen and deletion. Four
 * logs for three numbers are stored through a core event, the same way a finished call stores its
 * log. The test then reads the "all" and "missed" list adapters straight out of the ViewPager.
 * Digits typed on the dial pad filter the "all" list until a long press on delete clears them. The
 * adapter counts checked after each step depend on that typed filter.
 */
package com.meldator.ui.activitys;

import static com.meldator.AppTestSupport.waitFor;
import static com.meldator.MsgTestSupport.clickMenu;
import static com.meldator.MsgTestSupport.confirm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.garlero.vphone.R;
import com.meldator.AppTestSupport;
import com.meldator.MsgTestSupport;
import com.meldator.MsgTestSupport.Contacts;
import com.meldator.core.UCore;
import com.meldator.data.CallLogManager;
import com.meldator.data.ContactManager;
import com.meldator.data.cell.UCallLog;
import com.meldator.data.cell.UContact;
import com.meldator.ui.adapter.CallLogsAdapter;
import com.meldator.ui.adapter.ViewPagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Call logs on the phone tab: all and missed lists with the numbers' areas, T9 search on the dial
 * pad over logs and contacts, the detail screen, one number's logs deleted, all cleared.
 */
@RunWith(RobolectricTestRunner.class)
public class CallLogsFlowTest {
	/**
	 * The first number belongs to a contact; the other two have no contact, so their rows show an
	 * area instead of a name.
	 */
	private static final String ZHANG = "13800000001", MOBILE = "13912345678", LANDLINE = "02087654321";

	@Test
	public void callLogs() {
		Contacts.setUp("1", "张三", ZHANG, "2", "李四", "13900000002");
		assertTrue(waitFor(5000, () -> ContactManager.getInstance().getContact(ZHANG) != null));
		// Logs start a minute in the past, one second apart, so their order is fixed: MOBILE's
		// second log at t+3000 is the newest.
		long t = System.currentTimeMillis() - 60000;
		// Durations are in seconds; both type-3 logs belong to MOBILE and make up the missed
		// list's single row.
		call(ZHANG, 1, t, 65);
		call(MOBILE, 3, t + 1000, 0);
		call(LANDLINE, 2, t + 2000, 12);
		call(MOBILE, 3, t + 3000, 0);
		TabActivity tab = AppTestSupport.startTabs();
		PhoneActivity phone = MsgTestSupport.tab(tab, PhoneActivity.class);
		CallLogsAdapter all = adapter(phone, 0), missed = adapter(phone, 1);
		// The four logs give three rows because the list keeps one row per number.
		assertTrue(waitFor(5000, () -> all.getCount() == 3 && missed.getCount() == 1));

		// one row a number, newest first, with the area; the missed list has the missed number
		View row = all.getView(0, null, null);
		assertEquals(MOBILE, text(row, R.id.tv_calllogs_phone));
		assertEquals("四川成都", text(row, R.id.tv_calllogs_address));
		// The row's count is the number of logs stored for MOBILE, which is two.
		assertEquals("(2)", text(row, R.id.tv_calllogs_number));
		assertEquals("广东广州", text(all.getView(1, null, null), R.id.tv_calllogs_address));
		assertEquals("张三", text(all.getView(2, null, null), R.id.tv_calllogs_name));
		assertEquals(MOBILE, ((UCallLog) missed.getItem(0)).getNumber());

		// T9 on the dial pad: a contact's initials find its log, or the contact without one
		phone.findViewById(R.id.d_nine).performClick();
		phone.findViewById(R.id.d_seven).performClick();
		// With only these two keys typed, the list narrows to ZHANG's log.
		assertEquals(1, all.getCount());
		assertEquals(ZHANG, ((UCallLog) all.getItem(0)).getNumber());
		// A long press on delete clears all typed digits, so the next search starts empty.
		phone.findViewById(R.id.btn_del_id).performLongClick();
		phone.findViewById(R.id.d_five).performClick();
		phone.findViewById(R.id.d_seven).performClick();
		assertEquals(1, all.getCount());
		// The match is a contact with no call log, so the adapter holds a UContact here instead of
		// a UCallLog.
		assertEquals("李四", ((UContact) all.getItem(0)).getName());
		phone.findViewById(R.id.btn_del_id).performLongClick();
		// Clearing the digits brings back all three rows.
		assertEquals(3, all.getCount());

		// the detail screen of a number
		all.getView(0, null, null).findViewById(R.id.rl_calllog_info).performClick();
		Intent detail = shadowOf(phone).getNextStartedActivity();
		assertEquals(CallLogInfoActivity.class.getName(), detail.getComponent().getClassName());
		CallLogInfoActivity info = Robolectric.buildActivity(CallLogInfoActivity.class, detail).setup().get();
		ListView logs = info.findViewById(R.id.calllog_list);
		// Lets the detail screen's loading run before its list is counted.
		MsgTestSupport.advance(50);
		// Row 0 is MOBILE, the newest, and its screen lists both of its logs.
		assertEquals(2, logs.getAdapter().getCount());
		assertEquals(MOBILE, text(info.getWindow().getDecorView(), R.id.txt_title_name));
		// a contact's screen without its number, then its number without the contact: its own log
		UContact zhang = ContactManager.getInstance().getContact(ZHANG);
		// Opening the screen from the contact alone, or from the number alone, lists ZHANG's
		// single log either way.
		for (Intent i : new Intent[] { new Intent().putExtra("contact", zhang), new Intent().putExtra("number", ZHANG) }) {
			CallLogInfoActivity c = Robolectric.buildActivity(CallLogInfoActivity.class, i).setup().get();
			MsgTestSupport.advance(50);
			assertEquals(1, ((ListView) c.findViewById(R.id.calllog_list)).getAdapter().getCount());
		}

		// a missed call's row opens its screen while the all-calls page is filtered short
		for (int key : new int[] { R.id.d_one, R.id.d_three, R.id.d_nine, R.id.d_eight }) {
			phone.findViewById(key).performClick();
		}
		// "1398" is a prefix of none of the three numbers (MOBILE starts "1391"), so the filtered
		// "all" page is empty.
		assertEquals(0, all.getCount());
		phone.findViewById(R.id.tv_title_bar_mid_right).performClick();
		missed.getView(0, null, null).findViewById(R.id.rl_calllog_info).performClick();
		// The missed page still has its row and opens MOBILE's screen, so the typed filter did not
		// empty that page.
		assertEquals(MOBILE, shadowOf(phone).getNextStartedActivity().getStringExtra("number"));
		phone.findViewById(R.id.tv_title_bar_mid_left).performClick();
		// After switching back to the left page, all three rows show again.
		assertEquals(3, all.getCount());

		// one number's logs deleted
		all.getView(1, null, null).findViewById(R.id.rl_calllog_info).performLongClick();
		clickMenu(R.string.delete);
		confirm();
		assertTrue(waitFor(5000, () -> CallLogManager.getInstance().getCallLogs(LANDLINE).isEmpty()));
		assertTrue(waitFor(5000, () -> all.getCount() == 2));

		// all cleared from the menu
		shadowOf(tab).clickMenuItem(103);
		assertTrue(waitFor(5000, () -> all.getCount() == 0 && missed.getCount() == 0));
		// The cleared list is backed by cleared storage: the manager also has no logs left for
		// ZHANG.
		assertTrue(CallLogManager.getInstance().getCallLogs(ZHANG).isEmpty());
	}

	/** The call log CallActivity stores when a call ends. */
	private static void call(String number, int type, long time, int seconds) {
		// The ID is taken from the time, so every log stored here is distinct.
		UCallLog log = new UCallLog();
		log.setID(String.valueOf(time));
		log.setNumber(number, true);
		log.setType(type);
		log.setTime(time);
		log.setDuration(seconds);
		// Attaches the contact only when the number belongs to one; otherwise `getContact` gives
		// whatever it returns for an unknown number.
		log.setContact(ContactManager.getInstance().getContact(number));
		UCore.getInstance().postCoreEvent(233, log);
	}

	private static CallLogsAdapter adapter(PhoneActivity phone, int page) {
		ViewPager pager = phone.findViewById(R.id.viewpager_calllogs_lists);
		// Reaches into the pager adapter's own views: page 0 is the list of all calls, page 1 the
		// missed calls.
		return (CallLogsAdapter) ((ListView) ((ViewPagerAdapter) pager.getAdapter()).mViews.get(page)).getAdapter();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
