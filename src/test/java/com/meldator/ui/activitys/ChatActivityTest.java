/*
 * Tests ChatActivity's own views against stored messages and a padded face list, not message
 * sending. Thirty received messages are stored through a core event before the screen opens. The
 * list shows the newest 25 until a long enough pull at the top loads the rest. Double taps open a
 * recording popup, and the face panel pages the padded list. The touch helpers post synthetic
 * MotionEvents and then run the main looper, so any handlers or delayed layout work run before the
 * assertions that follow.
 */
package com.meldator.ui.activitys;

import static com.meldator.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garlero.vphone.R;
import com.meldator.MsgTestSupport;
import com.meldator.UApplication;
import com.meldator.core.UCore;
import com.meldator.data.DBManager;
import com.meldator.data.cell.UMsgLog;
import com.meldator.data.face.FaceItem;
import com.meldator.ui.view.ChatInfoListView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The chat screen's own views: pull down for older messages, double tap to record, the pages of
 * faces with their dots (sending and receiving: ChatFlowTest).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

	private static final String PEER = "95013000555";
	private static final String SYSTEM = "9501377X";

	@Test
	public void olderMessagesRecordingAndFaces() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The thirty messages are one second apart, so "消息29" is the newest and "消息0" the oldest.
		long t = System.currentTimeMillis() - 100000;
		for (int i = 0; i < 30; i++) {
			store(PEER, "消息" + i, UMsgLog.MSG_TEXT_RECV, UMsgLog.STATUS_UNREAD, t + i * 1000);
		}
		// Storing is asynchronous, so the test waits until all 30 messages are in the database
		// before opening the screen.
		assertTrue(waitFor(5000, () -> DBManager.getInstance().getMsgLogs(PEER).size() == 30));
		// 18 faces: a page of 17, and a second one
		ArrayList<FaceItem> faces = UApplication.getApplication().getFaceLists();
		// Grows the app's own face list to 18 by repeating earlier entries by index modulo 8; a
		// list that already has 18 or more is left alone.
		for (int i = faces.size(); i < 18; i++) {
			faces.add(faces.get(i % 8));
		}

		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("number", PEER))
				.setup().get();
		assertTrue(MsgTestSupport.showsText(chat.findViewById(R.id.activity_base_title), PEER));
		ChatInfoListView list = chat.findViewById(R.id.lv_chat_message_list);

		// the newest 25 first; pulling down at the top shows the 5 older ones
		assertTrue(waitFor(5000, () -> rows(list) == 25));
		assertEquals("消息29", row(list, 24).getContent());
		list.setSelection(0);
		idle();
		pull(list, 20);
		// A 20-pixel pull is too short to load anything; 400 pixels brings in the 5 older
		// messages.
		assertEquals(25, rows(list));
		pull(list, 400);
		assertEquals(30, rows(list));
		assertEquals("消息0", row(list, 0).getContent());

		// a double tap on the list opens the hands-free recording; Cancel closes it
		doubleTap(list);
		PopupWindow popup = shadowOf(UApplication.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertTrue(popup.getContentView().findViewById(R.id.chronometer_record) != null);
		popup.getContentView().findViewById(R.id.btn_cancel).performClick();
		assertFalse(popup.isShowing());
		// Send, refused in a chat without a U number, ends the recording: press to talk works again
		doubleTap(list);
		shadowOf(UApplication.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_ensure)
				.performClick();
		chat.findViewById(R.id.btn_chat_record_audio)
				.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// The press-to-talk label changes on touch-down, which shows the refused hands-free
		// recording no longer holds the recorder.
		assertEquals(chat.getString(R.string.chatting_ptt_pressed),
				((TextView) chat.findViewById(R.id.tv_chat_record_audio)).getText().toString());

		// the faces: a face goes in as its image, the delete key takes it out
		chat.findViewById(R.id.btn_face).performClick();
		idle();
		// the panel takes the place of the keyboard below the input row, all on screen
		View panel = chat.findViewById(R.id.ll_emojiLayout);
		View input = chat.findViewById(R.id.layout_messsage_edit);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertTrue(input.getHeight() > 0 && panel.getHeight() > 0);
		// The panel's bottom stays inside its parent's height, so no part of it is pushed off
		// screen.
		assertTrue(panel.getBottom() <= ((View) panel.getParent()).getHeight());
		ViewPager pages = chat.findViewById(R.id.face_viewPager);
		assertEquals(2, pages.getAdapter().getCount());
		GridView first = grid(pages, 0);
		// Page one has 18 cells for 17 faces, so each page adds one cell beyond its faces.
		assertEquals(18, first.getAdapter().getCount());
		shadowOf(first).performItemClick(0);
		EditText edit = chat.findViewById(R.id.et_chat_edit_content);
		// Choosing a face puts its name into the text, displayed as a single image span.
		assertEquals(faces.get(0).facename, edit.getText().toString());
		assertEquals(1, edit.getText().getSpans(0, edit.length(), ImageSpan.class).length);

		pages.setCurrentItem(1);
		idle();
		GridView second = grid(pages, 1);
		// The second page holds the 18th face plus its extra cell. Clicking cell 1 there empties
		// the text, so that extra cell is the delete key.
		assertEquals(2, second.getAdapter().getCount());
		shadowOf(second).performItemClick(1);
		assertEquals("", edit.getText().toString());
	}

	@Test
	public void systemChatHasNoInputAndNoRecording() {
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("number", SYSTEM))
				.setup().get();
		assertTrue(MsgTestSupport.showsText(chat.findViewById(R.id.activity_base_title),
				chat.getString(R.string.chatting_system_msg)));
		assertEquals(View.GONE, chat.findViewById(R.id.layout_messsage_edit).getVisibility());
		doubleTap(chat.findViewById(R.id.lv_chat_message_list));
		// With input hidden for the system chat, a double tap opens no popup at all during this
		// test.
		assertNull(shadowOf(UApplication.getApplication()).getLatestPopupWindow());
	}

	private static void store(String number, String content, int type, int status, long time) {
		UMsgLog msg = new UMsgLog();
		msg.setID(String.valueOf(time));
		msg.setTime(time);
		msg.setNumber(number);
		msg.setType(type);
		msg.setStatus(status);
		msg.setContent(content);
		// Each message is posted as a core event and stored asynchronously, which is why callers
		// wait on the database.
		UCore.getInstance().postCoreEvent(243, msg);
	}

	private static void idle() {
		// Runs the main looper for 1 s of virtual time, so delayed posts such as loading and page
		// layout run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static int rows(ChatInfoListView list) {
		// Header views (the pull-down header) are left out, so the count is messages only.
		return list.getAdapter().getCount() - list.getHeaderViewsCount();
	}

	private static UMsgLog row(ChatInfoListView list, int i) {
		return (UMsgLog) list.getAdapter().getItem(list.getHeaderViewsCount() + i);
	}

	/** A finger put on the list and drawn down by dy pixels. */
	private static void pull(View list, float dy) {
		float x = list.getWidth() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
		for (int i = 1; i <= 4; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(0, 50 * i, MotionEvent.ACTION_MOVE, x, 10 + dy * i / 4, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(0, 250, MotionEvent.ACTION_UP, x, 10 + dy, 0));
		idle();
	}

	private static void doubleTap(View list) {
		float x = list.getWidth() / 2f;
		float y = list.getHeight() / 2f;
		// Two taps 100 ms apart, each lifted 50 ms after it touches down, so the list's gesture
		// handling sees them as one double tap.
		for (long t : new long[] { 0, 100 }) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		}
		// Runs the callbacks the taps posted, so a popup is shown before the caller looks for it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The grid of faces on page i. */
	private static GridView grid(ViewPager pages, int i) {
		// ViewPager children are not kept in page order, so the page is found by its left edge:
		// page i starts at i times the pager's width.
		for (int c = 0; c < pages.getChildCount(); c++) {
			View page = pages.getChildAt(c);
			if (page.getLeft() == i * pages.getWidth()) {
				return page.findViewById(R.id.face_grid);
			}
		}
		// Reached when page i has not been laid out, for example before the pager has moved to it.
		throw new AssertionError("no face page " + i);
	}
}
