/*
 * Opens the contacts tab with three phone contacts and waits until the ViewPager holds a list for
 * each page. It then switches pages through the title bar and checks the selection, the count in
 * the search hint and each list's header row. The list and header helpers read the live views, so
 * they are called again after each switch rather than kept. The address list then opens a contact
 * card, and a second card is built for a contact that is not in the book.
 */
package com.meldator.ui.activitys;

import static com.meldator.AppTestSupport.registerAndLogin;
import static com.meldator.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garlero.vphone.R;
import com.meldator.AppTestSupport;
import com.meldator.MsgTestSupport;
import com.meldator.MsgTestSupport.Contacts;
import com.meldator.core.UCore;
import com.meldator.data.cell.UContact;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The contacts tab's two pages, address book and friends, switched by the title bar, each list
 * with its own header row; a phone contact's card (the address book itself: ContactsFlowTest).
 */
@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest {

	@Test
	public void twoPagesWithTheirHeaderRows() throws Exception {
		// Read as id, name and number per contact: 张三, a name made of a single space, and 1号,
		// three contacts in all.
		Contacts.setUp("1", "张三", "13900000003", "2", " ", "13900000004", "3", "1号", "13900000005");
		registerAndLogin("secret1");
		TabActivity tabs = AppTestSupport.startTabs();
		TabActivity.mNavigationBar.getView().findViewById(R.id.iv_navigationbar_contact).performClick();
		ContactActivity page = MsgTestSupport.tab(tabs, ContactActivity.class);
		ViewPager pager = page.findViewById(R.id.viewpager_contact_lists);
		// both lists replace their loading views once the address book and the friends are read
		assertTrue(waitFor(20000, () -> {
			idle();
			return list(pager, 0) != null && list(pager, 1) != null;
		}));
		TextView left = page.findViewById(R.id.tv_title_bar_mid_left);
		TextView right = page.findViewById(R.id.tv_title_bar_mid_right);
		EditText search = page.findViewById(R.id.et_search_input_keywords);
		assertEquals(page.getString(R.string.text_contact_list_title_address), left.getText().toString());
		assertEquals(page.getString(R.string.text_contact_list_title_buddy), right.getText().toString());
		assertTrue(left.isSelected());
		// The hint is made of the total text, the count and a suffix: 3 contacts on this page, 0
		// friends on the other.
		assertEquals(page.getString(R.string.total) + 3 + page.getString(R.string.total_contacts),
				search.getHint().toString());
		assertEquals(page.getString(R.string.add_contact_number), header(list(pager, 0)));

		// the friends page: its own header row adds a friend by number
		right.performClick();
		idle();
		assertEquals(1, pager.getCurrentItem());
		assertTrue(right.isSelected());
		assertFalse(left.isSelected());
		assertEquals(page.getString(R.string.total) + 0 + page.getString(R.string.total_friends),
				search.getHint().toString());
		ListView friends = list(pager, 1);
		assertEquals(page.getString(R.string.add_xmpp_number), header(friends));
		// Child 0 of the friends list is its header row.
		friends.getChildAt(0).findViewById(R.id.ll_add_firend).performClick();
		Intent add = shadowOf(page).getNextStartedActivity();
		// Adding a friend opens the settings activity on page PAGE_ADD_XMPP_NUMBER.
		assertEquals(SettingPageActivity.class.getName(), add.getComponent().getClassName());
		assertEquals(SettingPageActivity.PAGE_ADD_XMPP_NUMBER, add.getIntExtra("SETTING_PAGE", 0));

		left.performClick();
		idle();
		assertEquals(0, pager.getCurrentItem());
		assertTrue(left.isSelected());
		assertEquals(page.getString(R.string.add_contact_number), header(list(pager, 0)));

		// a phone contact's card stays open when the friends change
		ListView book = list(pager, 0);
		// Child 1 is the first contact under the header row, 张三, the only name with letters.
		book.getChildAt(1).findViewById(R.id.rl_contact_list_item).performClick();
		Intent card = shadowOf(page).getNextStartedActivity();
		Activity info = Robolectric.buildActivity(ContactInfoActivity.class, card).setup().get();
		assertEquals("张三", ((TextView) info.findViewById(R.id.txt_title_name)).getText().toString());
		// The event is posted straight to UCore, and the looper is run so the card has handled it
		// before isFinishing is read.
		UCore.getInstance().notifyUIEvent(222, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(info.isFinishing());

		// scrolled down: a name of a space (no pinyin) sorts after the letters, before "1号"
		book.setSelection(3);
		idle();
		// With a header and three contacts, selecting row 3 reaches the end of the list, so the
		// last drawn child is the last contact.
		View last = book.getChildAt(book.getChildCount() - 1);
		assertEquals("1号", ((TextView) last.findViewById(R.id.tv_contact_name)).getText().toString());

		// the card of a contact no longer there closes; an update before it is gone changes nothing
		UContact gone = new UContact(UContact.TYPE_LOCAL);
		gone.setPNumber("13900000009");
		// The card is rebuilt from the same intent with a contact whose number matches no address
		// book entry, and it finishes during setup.
		Activity none = Robolectric.buildActivity(ContactInfoActivity.class, card.putExtra("contact", gone)).setup().get();
		assertTrue(none.isFinishing());
		// Sent after the card has finished; the looper only has to run it through without failing.
		UCore.getInstance().notifyUIEvent(216, gone);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Advances the main looper by 500 ms per call.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** The list of page i (0 address book, 1 friends), once it has replaced the loading view. */
	private static ListView list(ViewPager pager, int i) {
		// The pager lays its pages side by side, one width apart, so page i is the child whose
		// left edge is i times the width; the result is null until that child exists or while it
		// holds no list.
		for (int c = 0; c < pager.getChildCount(); c++) {
			View child = pager.getChildAt(c);
			if (child.getLeft() == i * pager.getWidth()) {
				return child instanceof ListView ? (ListView) child
						: (ListView) child.findViewById(R.id.lv_layout_listview);
			}
		}
		return null;
	}

	private static String header(ListView list) {
		// Position 0 of the list's own adapter is the header row, drawn fresh and read through its
		// tv_add_name text.
		View row = list.getAdapter().getView(0, null, list);
		return ((TextView) row.findViewById(R.id.tv_add_name)).getText().toString();
	}
}
