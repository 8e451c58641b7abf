/*
 * Drives ChatActivity through Robolectric against a friend logged in on a second Smack connection.
 * Each step acts on the activity's views, then checks both what the peer receives and the rows of
 * the ChatMessageAdapter unwrapped from the message list. All steps share one conversation, so
 * each row count and index rests on the steps before it: 1 sent, 2 received, 3 voice sent, 4 voice
 * received, 5 resent, 4 after the delete, 5 with the new chat's message, 6 with the voice sent
 * from the chat opened by number. The later activities read the same stored history, which is why
 * their counts continue the first one's.
 */
package com.meldator.ui.activitys;

import static com.meldator.AppTestSupport.idle;
import static com.meldator.AppTestSupport.waitFor;
import static com.meldator.MsgTestSupport.clickMenu;
import static com.meldator.MsgTestSupport.confirm;
import static com.meldator.MsgTestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garlero.vphone.R;
import com.garlero.xmpp.cvttmessage.CVTTMessage;
import com.garlero.xmpp.cvttmessage.CVTTMessageParser;
import com.meldator.MsgTestSupport;
import com.meldator.MsgTestSupport.Peer;
import com.meldator.UApplication;
import com.meldator.common.PreferencesUtil;
import com.meldator.common.UBase64;
import com.meldator.data.ContactManager;
import com.meldator.data.DBManager;
import com.meldator.data.cell.UMsgLog;
import com.meldator.data.face.FaceItem;
import com.meldator.data.face.FaceUtil;
import com.meldator.ui.adapter.ChatMessageAdapter;

import java.io.File;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Chat with a friend (a second phone played by plain Smack): text and faces both ways, a voice
 * message recorded, sent, received and played, resend and delete, and the empty message refused;
 * a new chat and a chat opened by number.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatFlowTest {

	@Test
	public void chatWithFriend() throws Exception {
		// Storage is reported mounted before anything starts, since the voice messages below are
		// recorded to and read back from files.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Peer peer = MsgTestSupport.loginWithFriend();
		String me = PreferencesUtil.getUserNumber();
		String u = peer.number;

		// Both the number and the friend's contact are passed here; the chat opened at the end
		// gets the number alone.
		Intent intent = new Intent(UApplication.getApplication(), ChatActivity.class)
				.putExtra("number", u).putExtra("contact", ContactManager.getInstance().getXMPPContact(u));
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
		ChatMessageAdapter adapter = adapter(chat);
		MsgTestSupport.advance(10);

		// an empty message is refused
		View send = chat.findViewById(R.id.btn_chat_send_msg);
		send.performClick();
		assertEquals(chat.getString(R.string.send_message_fail_empty), toast());

		// text with a face, sent
		FaceItem face = UApplication.getApplication().getFaceLists().get(0);
		// the faces are listed once, however often they are loaded
		int faces = UApplication.getApplication().getFaceLists().size();
		assertEquals(faces, FaceUtil.getInstace().getFaceData(chat).size());
		EditText edit = chat.findViewById(R.id.et_chat_edit_content);
		edit.setText("hello ");
		// The cursor is put at the end so the face inserted next follows the text; the peer then
		// gets "hello " followed by the face's name as plain text.
		edit.setSelection(edit.length());
		chat.onFaceStateChanged(face);
		send.performClick();
		Message got = peer.next(10000);
		assertNotNull(got);
		assertEquals("hello " + face.facename, got.getBody());
		// Polls until row 0 reaches status 2, because the click returns before the send completes.
		assertTrue(waitFor(5000, () -> adapter.getCount() == 1 && adapter.getItem(0).getStatus() == 2));

		// received
		peer.send(me, "hi " + face.facename);
		assertTrue(waitFor(10000, () -> adapter.getCount() == 2));
		assertEquals("hi " + face.facename, adapter.getItem(1).getContent());
		assertEquals(0, adapter.getItem(1).getType());
		// The row is drawn fresh, with no recycled view, so the face's name in the received text
		// must come out as exactly one ImageSpan.
		CharSequence shown = ((TextView) adapter.getView(1, null, null).findViewById(R.id.tv_chatting_content)).getText();
		assertEquals(1, ((Spanned) shown).getSpans(0, shown.length(), ImageSpan.class).length);

		// voice: press, hold more than a second, release
		View record = chat.findViewById(R.id.btn_chat_record_audio);
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// 1300 ms of idle time on the main looper keeps the press down past one second.
		idle(1300);
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		got = peer.next(10000);
		assertNotNull(got);
		// The voice goes out as a CVTT message with a Base64 attachment; its first four decoded
		// bytes, read as ASCII, must be the RIFF marker of a WAV file.
		CVTTMessage voice = new CVTTMessageParser(got.getBody()).getCVTTMessage();
		assertEquals("MSG_AUDIO", voice.getType());
		assertEquals("RIFF", new String(UBase64.decode(voice.getAttachment()), 0, 4, "US-ASCII"));
		assertTrue(waitFor(5000, () -> adapter.getCount() == 3 && adapter.getItem(2).getType() == 5));

		// a voice message received, then played, which marks it read
		peer.send(me, got.getBody());
		// The peer echoes the voice message's own body back, so the received message carries the
		// recorded audio.
		assertTrue(waitFor(10000, () -> adapter.getCount() == 4));
		UMsgLog in = adapter.getItem(3);
		assertEquals(4, in.getType());
		assertEquals(6, in.getStatus());
		// The received audio is saved to the file named by the content; more than 44 bytes means
		// more than a bare WAV header.
		assertTrue(new File(in.getContent()).length() > 44);
		// Every data source reports a 1000 ms duration with no preparation delay, so the shadow
		// player can prepare and start when the row is clicked.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		adapter.getView(3, null, null).findViewById(R.id.rl_message_body_layout).performClick();
		assertTrue(in.isPlaying());
		assertEquals(5, in.getStatus());

		// resend the sent text
		chat.onCreateContextMenu(null, adapter.getView(0, null, null).findViewById(R.id.rl_message_body_layout), null);
		// The menu is built for the body view of row 0, the first sent text; the resend adds a
		// fifth row rather than reusing that one.
		clickMenu(R.string.context_menu_item_resend);
		got = peer.next(10000);
		assertNotNull(got);
		assertEquals("hello " + face.facename, got.getBody());
		assertTrue(waitFor(5000, () -> adapter.getCount() == 5));

		// delete the received text
		UMsgLog del = adapter.getItem(1);
		// The row is kept before the delete so its ID can still be looked up in the database
		// afterwards.
		chat.onCreateContextMenu(null, adapter.getView(1, null, null).findViewById(R.id.rl_message_body_layout), null);
		clickMenu(R.string.delete);
		confirm();
		// The adapter drops the row at once, while the database delete happens later and is
		// therefore polled for.
		assertEquals(4, adapter.getCount());
		assertTrue(waitFor(5000, () -> !contains(DBManager.getInstance().getMsgLogs(u), del.getID())));
		assertEquals(4, DBManager.getInstance().getMsgLogs(u).size());

		// a new chat: the friend picked from the list, the first message sent below the history
		ChatActivity fresh = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("isNewChat", true))
				.setup().get();
		// Item 0 of the new-chat list is the only friend; picking it loads that friend's four
		// stored messages above the one sent next.
		shadowOf((ListView) fresh.findViewById(R.id.newchatListview)).performItemClick(0);
		MsgTestSupport.advance(10);
		((EditText) fresh.findViewById(R.id.et_chat_edit_content)).setText("bye");
		fresh.findViewById(R.id.btn_chat_send_msg).performClick();
		// 5 is the four stored messages plus "bye".
		assertEquals(5, adapter(fresh).getCount());
		assertTrue(waitFor(5000, () -> DBManager.getInstance().getMsgLogs(u).size() == 5));

		// the chat opened with the friend's number alone: a voice message is sent there
		ChatActivity byNumber = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("number", u))
				.setup().get();
		MsgTestSupport.advance(10);
		record = byNumber.findViewById(R.id.btn_chat_record_audio);
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		idle(1300);
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		// Six rows: the five in the history plus the new voice message, which has type 5 like the
		// first voice message sent.
		assertTrue(waitFor(5000, () -> adapter(byNumber).getCount() == 6 && adapter(byNumber).getItem(5).getType() == 5));
		peer.close();
	}

	/**
	 * The message list wraps its adapter in a HeaderViewListAdapter, so the ChatMessageAdapter is
	 * taken from inside it.
	 */
	private static ChatMessageAdapter adapter(ChatActivity chat) {
		return (ChatMessageAdapter) ((HeaderViewListAdapter) ((ListView) chat
				.findViewById(R.id.lv_chat_message_list)).getAdapter()).getWrappedAdapter();
	}

	/**
	 * Linear scan using matchID; returns false for an empty list.
	 */
	private static boolean contains(List<UMsgLog> logs, String id) {
		for (UMsgLog log : logs) {
			if (log.matchID(id)) {
				return true;
			}
		}
		return false;
	}
}
