/*
 * A single test walks the phone tab. It covers keypad typing and when the prompt and delete button
 * show, the add-contact offer for an unknown number, the *#06# code, and folding the keypad away
 * with the tab icon. It ends with the two call-log pages, where a swipe either turns the page or
 * opens the side menu. type clicks key views in order, idle runs the main looper for one second,
 * and swipeRight sends a made-up touch sequence to the tabs' decor view so that both the pager and
 * the drawer receive it.
 */
package com.meldator.ui.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garlero.vphone.R;
import com.meldator.AppTestSupport;
import com.meldator.MsgTestSupport;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/**
 * The dial pad of the phone tab and its title bar's two call-log pages (calling itself:
 * CallOutTest).
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneActivityTest {

	@Test
	public void dialPadAndCallLogPages() {
		TabActivity tabs = AppTestSupport.startTabs();
		PhoneActivity phone = MsgTestSupport.tab(tabs, PhoneActivity.class);
		EditText number = phone.findViewById(R.id.et_text_number);
		View prompt = phone.findViewById(R.id.text_prompt);
		View delete = phone.findViewById(R.id.btn_del_id);

		// the keys type; the long press on delete clears
		assertEquals(View.VISIBLE, prompt.getVisibility());
		// Keys append in click order, so 1, 3, *, #, 0 gives "13*#0".
		type(phone, R.id.d_one, R.id.d_three, R.id.d_star, R.id.d_pound, R.id.d_zero);
		assertEquals("13*#0", number.getText().toString());
		assertEquals(View.GONE, prompt.getVisibility());
		assertEquals(View.VISIBLE, delete.getVisibility());
		// The long press empties the whole field. With empty text the prompt comes back and delete
		// hides.
		delete.performLongClick();
		assertEquals("", number.getText().toString());
		assertEquals(View.VISIBLE, prompt.getVisibility());
		assertEquals(View.GONE, delete.getVisibility());

		// a number no one has offers "add contact", which opens the contacts app with it
		View tips = phone.findViewById(R.id.add_contact_tips);
		assertEquals(View.GONE, tips.getVisibility());
		type(phone, R.id.d_one, R.id.d_three, R.id.d_nine, R.id.d_eight);
		// After "1398" the tips row shows, because no contact has that number.
		assertEquals(View.VISIBLE, tips.getVisibility());
		phone.findViewById(R.id.rl_add_contact_tips).performClick();
		// The insert intent is recorded on the tabs activity, with request code
		// RESULT_CREATE_NEW_CONTACT.
		IntentForResult insert = shadowOf(tabs).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_INSERT, insert.intent.getAction());
		assertEquals("1398", insert.intent.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		assertEquals(TabActivity.RESULT_CREATE_NEW_CONTACT, insert.requestCode);
		// The same intent also sits in the plain started list. Taking it out here means the null
		// check after *#06# concerns only that step.
		assertEquals(insert.intent, shadowOf(tabs).getNextStartedActivity());

		// *#06# shows the internal version instead of calling
		delete.performLongClick();
		// call_ll_id is the call key, pressed after the code has been typed.
		type(phone, R.id.d_star, R.id.d_pound, R.id.d_zero, R.id.d_six, R.id.d_pound, R.id.call_ll_id);
		assertTrue(MsgTestSupport.showsText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
				"VPhone For Android V4.2.2_a3.328"));
		// No activity was started, so the code showed its dialog and did not place a call.
		assertEquals(null, shadowOf(tabs).getNextStartedActivity());

		// the phone tab's icon, tapped again, folds the keypad away and back
		View pad = phone.findViewById(R.id.keyboard_number);
		View icon = TabActivity.mNavigationBar.getView().findViewById(R.id.iv_navigationbar_calllog);
		icon.performClick();
		assertEquals(View.GONE, pad.getVisibility());
		icon.performClick();
		assertEquals(View.VISIBLE, pad.getVisibility());

		// the title's right segment shows the missed calls; there a swipe turns the page back
		// instead of opening the side menu, which it opens on the first page
		ViewPager pages = phone.findViewById(R.id.viewpager_calllogs_lists);
		TextView all = phone.findViewById(R.id.tv_title_bar_mid_left);
		TextView missed = phone.findViewById(R.id.tv_title_bar_mid_right);
		assertEquals(phone.getString(R.string.text_record_list_title), all.getText().toString());
		assertEquals(phone.getString(R.string.text_missed_list_title), missed.getText().toString());
		missed.performClick();
		// idle lets the pager finish its page change before the current item is read.
		idle();
		assertEquals(1, pages.getCurrentItem());
		assertTrue(missed.isSelected());
		assertFalse(all.isSelected());
		// On page 1 the swipe only turns back to page 0. The second swipe, made on page 0, opens
		// the drawer.
		swipeRight(tabs, pages);
		assertFalse(tabs.mMenuDrawer.isMenuVisible());
		assertEquals(0, pages.getCurrentItem());
		assertTrue(all.isSelected());
		swipeRight(tabs, pages);
		assertTrue(tabs.mMenuDrawer.isMenuVisible());
	}

	private static void type(PhoneActivity phone, int... keys) {
		for (int key : keys) {
			phone.findViewById(key).performClick();
		}
	}

	/**
	 * Advances the main looper by one second so that posted and delayed work runs.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** A finger drawn from the left edge to the right across the call-log pages. */
	private static void swipeRight(TabActivity tabs, View over) {
		int[] at = new int[2];
		// The window location makes the event coordinates match the decor view that receives them.
		over.getLocationInWindow(at);
		float y = at[1] + over.getHeight() / 2f;
		float w = over.getWidth();
		View window = tabs.getWindow().getDecorView();
		// The touch goes down at x=5, mid-height. Four moves follow at 20 ms steps, each adding
		// 20% of the width, and the finger lifts at 80% at 100 ms. For a width of 400, the moves
		// land at 85, 165, 245 and 325, and the lift at 325.
		window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
		for (int i = 1; i <= 4; i++) {
			window.dispatchTouchEvent(MotionEvent.obtain(0, 20 * i, MotionEvent.ACTION_MOVE, 5 + w * 0.2f * i, y, 0));
		}
		window.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 5 + w * 0.8f, y, 0));
		idle();
	}
}
