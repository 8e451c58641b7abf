/*
 * Drives UCore with posted core events for call logs, message logs and friend requests, and reads
 * the results back from the lists the core hands to UI listeners and from DBManager. One listener
 * records the latest non-null payload for each event id and counts event 238; calls(), sessions()
 * and session() read from that record. Core events are handled asynchronously, so every check
 * polls with waitFor. The four steps run in order on the process-wide managers, and each leaves
 * the database as the next expects: the call and message steps end by deleting everything.
 */
package com.meldator.core;

import static com.meldator.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garlero.xmpp.XMPPConfig;
import com.meldator.data.DBManager;
import com.meldator.data.MsgLogManager;
import com.meldator.data.cell.UCallLog;
import com.meldator.data.cell.UContact;
import com.meldator.data.cell.UMsgLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * DataCore's handling of the call-log and message-log events, seen in the lists it sends the
 * screens and in the database.
 */
@RunWith(RobolectricTestRunner.class)
public class DataCoreTest {
	/**
	 * Latest payload per event id; concurrent because the listener runs on core threads while the
	 * test thread reads it.
	 */
	private final Map<Integer, Object> last = new ConcurrentHashMap<Integer, Object>();
	private final AtomicInteger missedAlerts = new AtomicInteger();
	private final UCore core = UCore.getInstance();

	/**
	 * One test: the managers are process-wide and keep the database of the first test's
	 * application.
	 */
	@Test
	public void logEvents() throws InterruptedException {
		// Registered once, before any event is posted, so no list sent during the steps is missed.
		core.addUIListener((sender, id, data) -> {
			if (data != null) {
				last.put(id, data);
			}
			if (id == 238) {
				missedAlerts.incrementAndGet();
			}
		});
		callLogEvents();
		msgLogEvents();
		receivedMessages();
		listenerAddedDuringNotify();
	}

	private void callLogEvents() {
		String a = "13811110001", b = "13822220002";
		long t = System.currentTimeMillis();
		// Timestamps t..t+3 keep the IDs distinct and fix the order: number a gets one type-1 and
		// two type-3 calls, b gets one type-3 call, and the test expects event 238 once for each
		// type-3 call, three in all.
		call(a, 1, t);
		call(a, 3, t + 1);
		call(b, 3, t + 2);
		call(a, 3, t + 3);
		// all: one entry a number, newest first, counted; missed: the missed ones
		assertTrue(waitFor(5000, () -> missedAlerts.get() == 3));
		// Worked numbers: all holds a (3 calls, newest at t+3) and then b; missed holds a first
		// with count 2, because its newest missed call at t+3 is newer than b's at t+2.
		List<UCallLog> all = calls(236), missed = calls(237);
		assertEquals(2, all.size());
		assertEquals(a, all.get(0).getNumber());
		assertEquals(3, all.get(0).getContactLogCount());
		assertEquals(2, missed.size());
		assertEquals(2, missed.get(0).getContactLogCount());

		// deleting a number from the missed list leaves its other calls
		core.postCoreEvent(232, missed.get(0));
		assertTrue(waitFor(5000, () -> calls(237).size() == 1));
		assertEquals(1, DBManager.getInstance().getCallLogs(a).size());
		assertEquals(1, calls(236).get(1).getContactLogCount());

		// the lists come back from the database
		core.postCoreEvent(104, null);
		core.postCoreEvent(230, null);
		assertTrue(waitFor(5000, () -> calls(236).size() == 2 && calls(237).size() == 1));
		assertEquals(b, calls(237).get(0).getNumber());

		// Event 231 clears every call log: both lists and the stored rows.
		core.postCoreEvent(231, null);
		assertTrue(waitFor(5000, () -> calls(236).isEmpty() && calls(237).isEmpty()));
		assertTrue(DBManager.getInstance().getCallLogs(b).isEmpty());

		// a friend's two numbers, each with its own entry: deleting the friend's logs takes both
		String u = "95013000915";
		call(u, 1, t + 4);
		call(a, 1, t + 5);
		assertTrue(waitFor(5000, () -> calls(236).size() == 2));
		UContact friend = new UContact(UContact.TYPE_XMPP);
		friend.setUNumber(u);
		friend.setPNumber(a);
		friend.setMatch(true);
		// A copy of the newest entry with the friend set as its contact; posting it with 232 must
		// empty the whole list, not just the entry for one number.
		UCallLog del = new UCallLog(calls(236).get(0));
		del.setContact(friend);
		core.postCoreEvent(232, del);
		assertTrue(waitFor(5000, () -> calls(236).isEmpty()));
	}

	private void msgLogEvents() {
		String u1 = "95013000911", u2 = "95013000912", u3 = "95013000913";
		long t = System.currentTimeMillis();
		// Incoming type-0 messages with status 6, which the counts below treat as unread: two from
		// u1 and one from u2. The explicit IDs let matchID find them later.
		msg("m1", u1, 0, 6, t, "one");
		msg("m2", u1, 0, 6, t + 1, "two");
		msg("m3", u2, 0, 6, t + 2, "three");
		// one session a number, newest first, unread counted
		assertTrue(waitFor(5000, () -> sessions().size() == 2 && sessions().get(0).matchID("m3")));
		assertEquals(2, session(u1).getNewCount());
		assertEquals(3, MsgLogManager.getInstance().getNewMsgCount());
		// Event 247 with a number marks that session read: 3 minus u1's 2 leaves 1, the message
		// from u2.
		core.postCoreEvent(247, u1);
		assertTrue(waitFor(5000, () -> MsgLogManager.getInstance().getNewMsgCount() == 1));
		// a sent message's status
		msg("m4", u1, 1, 1, t + 3, "four");
		core.postCoreEvent(245, status("m4", 2));
		assertTrue(waitFor(5000, () -> sessions().get(0).matchID("m4")
				&& statusOf(DBManager.getInstance().getMsgLogs(u1), "m4") == 2));

		// one message deleted; the next older one stands for the session
		HashMap<String, UMsgLog> del = new HashMap<String, UMsgLog>();
		del.put("del_log", find(DBManager.getInstance().getMsgLogs(u1), "m4"));
		del.put("replace_log", find(DBManager.getInstance().getMsgLogs(u1), "m2"));
		core.postCoreEvent(244, del);
		assertTrue(waitFor(5000, () -> DBManager.getInstance().getMsgLogs(u1).size() == 2));
		assertTrue(waitFor(5000, () -> "two".equals(session(u1).getContent())));

		// a second request of the same friend replaces the first
		request(u3, "hi");
		request(u3, "hello");
		assertTrue(waitFor(5000, () -> "hello".equals(endOf(session("9501377X")))));
		assertEquals(1, DBManager.getInstance().getMsgLogs("9501377X").size());

		// a session deleted, then all
		core.postCoreEvent(242, session(u2));
		assertTrue(waitFor(5000, () -> sessions().size() == 2 && DBManager.getInstance().getMsgLogs(u2).isEmpty()));
		// Event 241 with null removes every session and its rows.
		core.postCoreEvent(241, null);
		assertTrue(waitFor(5000, () -> sessions().isEmpty() && DBManager.getInstance().getMsgLogs(u1).isEmpty()));
	}

	/**
	 * Messages received right after each other are all stored, newest first; without distinct
	 * IDs those that land in the same millisecond are lost.
	 */
	private void receivedMessages() {
		String u = "95013000914";
		// Ten messages go straight into XMPPCore as if they came from the server, with no pause,
		// so several may share a millisecond.
		for (int i = 0; i < 10; i++) {
			XMPPCore.getXMPPCore().onRecvMessage(recv(u, "m" + i));
		}
		assertTrue(waitFor(5000, () -> session(u) != null && session(u).getNewCount() == 10));
		List<UMsgLog> logs = DBManager.getInstance().getMsgLogs(u);
		assertEquals(10, logs.size());
		// Newest first: m9 at index 0 down to m0 at index 9.
		for (int i = 0; i < 10; i++) {
			assertEquals("m" + (9 - i), logs.get(i).getContent());
		}
	}

	/**
	 * A screen that registers while a core thread notifies the screens waits until that
	 * notification is done, which then goes on.
	 */
	private void listenerAddedDuringNotify() throws InterruptedException {
		// inside signals that the notifier is within the slow listener, and added signals that the
		// second registration returned. The slow listener waits at most one second for added, so
		// if registration blocks until the notification ends, that wait times out and both threads
		// still finish.
		CountDownLatch inside = new CountDownLatch(1), added = new CountDownLatch(1);
		AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
		UIEventListener slow = (sender, id, data) -> {
			if (id == 999) {
				inside.countDown();
				try {
					added.await(1, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
		}, later = (sender, id, data) -> { };
		core.addUIListener(slow);
		Thread notifier = new Thread(() -> {
			try {
				core.notifyUIEvent(999, null);
			} catch (Throwable e) {
				failure.set(e);
			}
		});
		notifier.start();
		assertTrue(inside.await(5, TimeUnit.SECONDS));
		Thread screen = new Thread(() -> {
			core.addUIListener(later);
			added.countDown();
		});
		screen.start();
		// Bounded joins keep a stuck thread from hanging the test; both listeners are then removed
		// so later code does not see them.
		notifier.join(5000);
		screen.join(5000);
		core.removeUIListener(slow);
		core.removeUIListener(later);
		assertNull(failure.get());
	}

	private static Message recv(String from, String body) {
		Message message = new Message();
		message.setFrom(from + "@" + XMPPConfig.XMPP_HOST);
		message.setBody(body);
		return message;
	}

	private void call(String number, int type, long time) {
		UCallLog log = new UCallLog();
		// The time doubles as the ID, so calls posted at different times never share an ID.
		log.setID(String.valueOf(time));
		log.setNumber(number, true);
		log.setType(type);
		log.setTime(time);
		core.postCoreEvent(233, log);
	}

	private void msg(String id, String number, int type, int status, long time, String content) {
		UMsgLog log = new UMsgLog();
		log.setID(id);
		log.setNumber(number);
		log.setType(type);
		log.setStatus(status);
		log.setTime(time);
		log.setContent(content);
		core.postCoreEvent(243, log);
	}

	private static UMsgLog status(String id, int status) {
		UMsgLog log = new UMsgLog();
		log.setID(id);
		log.setStatus(status);
		return log;
	}

	private void request(String uNumber, String remark) {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("unumber", uNumber);
		data.put("remark", remark);
		data.put("type", "7");
		data.put("state", "11");
		// Event 221 takes the request as a map of strings under these keys.
		core.postCoreEvent(221, data);
	}

	/** The last call-log list of event 236 or 237. */
	@SuppressWarnings("unchecked")
	private List<UCallLog> calls(int event) {
		Object data = last.get(event);
		// Before any list has been sent an empty list is returned, so callers can test size()
		// without a null check.
		return data == null ? new ArrayList<UCallLog>() : (List<UCallLog>) data;
	}

	/** The last session list (246). */
	@SuppressWarnings("unchecked")
	private List<UMsgLog> sessions() {
		Object data = last.get(246);
		return data == null ? new ArrayList<UMsgLog>() : (List<UMsgLog>) data;
	}

	private UMsgLog session(String number) {
		for (UMsgLog log : sessions()) {
			if (number.equals(log.getNumber())) {
				return log;
			}
		}
		return null;
	}

	private static String endOf(UMsgLog request) {
		// The remark is whatever follows the first "__": for "x__hello", indexOf gives 1, the
		// substring starts at 3 and yields hello. A missing session gives null, so waitFor keeps
		// polling.
		return request == null ? null : request.getContent().substring(request.getContent().indexOf("__") + 2);
	}

	private static int statusOf(List<UMsgLog> logs, String id) {
		UMsgLog log = find(logs, id);
		// -1 marks an ID that is not in the list, so a waiting status check keeps polling.
		return log == null ? -1 : log.getStatus();
	}

	private static UMsgLog find(List<UMsgLog> logs, String id) {
		for (UMsgLog log : logs) {
			if (log.matchID(id)) {
				return log;
			}
		}
		return null;
	}
}
