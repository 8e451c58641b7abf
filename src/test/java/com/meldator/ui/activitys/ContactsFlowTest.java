/*
 * Builds an address book of 27 contacts, opens the contacts tab and works the address list through
 * its ContactsAdapter: the order and section headers, the letter index beside the list, the search
 * box and a contact inserted through the system contacts app. The adapter object is fetched once
 * and kept, so its count follows filtering and reloads in place. Positions in the checks come from
 * the sort: Aname to Kname at 0 to 10, 李四 at 11 under L, then Lname, and so on up to Yname at 25
 * and 张三 at 26.
 */
package com.meldator.ui.activitys;

import static com.meldator.AppTestSupport.idle;
import static com.meldator.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garlero.vphone.R;
import com.meldator.AppTestSupport;
import com.meldator.MsgTestSupport;
import com.meldator.MsgTestSupport.Contacts;
import com.meldator.data.ContactManager;
import com.meldator.ui.adapter.ContactsAdapter;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The address book in the contacts tab: the list by letter, the letter index, the search, and a
 * contact added through the phone's contacts app.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsFlowTest {

	@Test
	public void addressBook() {
		ArrayList<String> rows = new ArrayList<String>();
		// One contact per letter from Y down to A, added in reverse so the list's order has to
		// come from the sort; 'A' gives 1380000 followed by 1065, that is 13800001065.
		for (char c = 'Y'; c >= 'A'; c--) {
			rows.add("" + c);
			rows.add(c + "name");
			rows.add("1380000" + (1000 + c));
		}
		rows.addAll(java.util.Arrays.asList("90", "李四", "139 0000 0002", "91", "张三", "13900000003"));
		Contacts.setUp(rows.toArray(new String[0]));
		TabActivity tab = AppTestSupport.startTabs();
		TabActivity.mNavigationBar.getView().findViewById(R.id.iv_navigationbar_contact).performClick();
		ContactActivity page = MsgTestSupport.tab(tab, ContactActivity.class);
		// 27 is the 25 letter contacts plus the two Chinese names; the header row is not counted
		// by the wrapped adapter.
		assertTrue(waitFor(5000, () -> addressList(page) != null && adapter(addressList(page)).getCount() == 27));
		ListView list = addressList(page);
		ContactsAdapter contacts = adapter(list);

		// by letter: 李四 under L, 张三 last under Z; the number as stored, spaces gone
		assertEquals("Aname", contacts.getItem(0).getName());
		assertEquals("李四", contacts.getItem(11).getName());
		assertEquals("13900000002", contacts.getItem(11).getPNumber());
		assertEquals("张三", contacts.getItem(26).getName());
		assertEquals("L", contacts.getHeader(11));
		// Only the first row of a letter carries a header, so Lname at 12 has none.
		assertEquals("", contacts.getHeader(12));

		// the letter index: a touch on W's band shows W and scrolls to its first contact
		View index = ((ViewGroup) list.getParent()).findViewById(R.id.rapidview_img);
		// The integer division happens before the float conversion: the index's height is cut into
		// 28 equal bands, and the touch lands one pixel into band 23.
		float band = index.getHeight() / 28;
		index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, band * 23 + 1, 0));
		TextView letter = ((ViewGroup) list.getParent()).findViewById(R.id.tv_toast);
		assertEquals(View.VISIBLE, letter.getVisibility());
		assertEquals("W", letter.getText().toString());
		idle(200);
		// W's first contact is at 23, not 22, because 李四 sits among the L rows before it.
		assertEquals(23, list.getFirstVisiblePosition());
		// Lifting the finger hides the letter again.
		index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, band * 23 + 1, 0));
		assertEquals(View.GONE, letter.getVisibility());

		// search by the initials, then by part of a number
		EditText search = page.findViewById(R.id.et_search_input_keywords);
		search.setText("zs");
		assertEquals(1, contacts.getCount());
		assertEquals("张三", contacts.getItem(0).getName());
		// Only 13900000002 and 13900000003 contain seven zeros in a row; the letter contacts'
		// numbers, such as 13800001065, have just four.
		search.setText("0000000");
		assertEquals(2, contacts.getCount());
		search.setText("");
		assertEquals(27, contacts.getCount());

		// a new contact through the contacts app; its own change notice is no reload
		list.getAdapter().getView(0, null, list).findViewById(R.id.ll_add_firend).performClick();
		IntentForResult insert = shadowOf(tab).getNextStartedActivityForResult();
		assertEquals(2, insert.requestCode);
		assertEquals(Intent.ACTION_INSERT, insert.intent.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, insert.intent.getData());
		// The contact is in place before the result arrives, and the result carries its id, 92.
		Contacts.add("92", "Zoe", "13600000009");
		assertFalse(ContactManager.bAddLocalContact);
		shadowOf(tab).receiveResult(insert.intent, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 92)));
		// The reload makes 28 contacts, with Zoe ending last at 27.
		assertTrue(waitFor(5000, () -> contacts.getCount() == 28));
		assertEquals("Zoe", contacts.getItem(27).getName());
		assertEquals("13600000009", contacts.getItem(27).getPNumber());
	}

	/** The list of the address page, once the contacts are there. */
	private static ListView addressList(ContactActivity page) {
		// Returns the first pager child that contains lv_layout_listview, or null while there is
		// none.
		ViewGroup pager = page.findViewById(R.id.viewpager_contact_lists);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View list = pager.getChildAt(i).findViewById(R.id.lv_layout_listview);
			if (list != null) {
				return (ListView) list;
			}
		}
		return null;
	}

	private static ContactsAdapter adapter(ListView list) {
		return (ContactsAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}
}
