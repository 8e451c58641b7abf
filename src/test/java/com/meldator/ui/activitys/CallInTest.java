/*
 * Drives incoming calls end to end: the test's SIP server places a call to the logged-in user, and
 * the test checks that the app starts CallActivity and that the server sees the call ringing.
 * `ring` drains earlier activity starts, places the call and builds the ringing screen. It returns
 * the screen and writes the server's call id into a one-slot array that every later lambda reads.
 * The test then answers, rejects or lets the caller cancel each call, reading the server's call
 * state and the app's call log.
 */
package com.meldator.ui.activitys;

import static com.meldator.AppTestSupport.waitFor;
import static com.meldator.SipTestSupport.call;
import static com.meldator.SipTestSupport.control;
import static com.meldator.SipTestSupport.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.garlero.vphone.R;
import com.meldator.SipTestSupport;
import com.meldator.UApplication;
import com.meldator.common.PreferencesUtil;
import com.meldator.data.CallLogManager;
import com.meldator.data.cell.UCallLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Calls to the app, placed by the SIP server as another phone's call arrives: the ringing screen
 * opens; one call is answered and hung up by the caller, one is rejected, one is cancelled by the
 * caller and counted as missed on the phone tab's badge. Each ends with its call log.
 */
@RunWith(RobolectricTestRunner.class)
public class CallInTest {

	/**
	 * The logged-in user's own number, used as the "to" of every call `ring` places; it must be
	 * set before the first `ring`.
	 */
	private String number;

	/** Places a call from caller; returns its server id once the app shows the ringing screen. */
	private CallActivity ring(String caller, String[] id) throws Exception {
		// Empties the queue of activities started before this call, so the next started activity
		// taken below is the one this call opens.
		while (shadowOf(UApplication.getApplication()).getNextStartedActivity() != null) {
			// earlier screens
		}
		// The server's reply is trimmed and loses its first three characters, leaving the call id;
		// `id` is an array so the wait lambdas can read the id that the latest `ring` stored.
		id[0] = control("/sip/call?from=" + caller + "&to=" + number).trim().substring(3);
		Intent[] in = new Intent[1];
		assertTrue("no ringing screen", waitFor(10000,
				() -> (in[0] = shadowOf(UApplication.getApplication()).getNextStartedActivity()) != null));
		assertEquals(CallActivity.class.getName(), in[0].getComponent().getClassName());
		assertEquals(caller, in[0].getStringExtra("number"));
		CallActivity a = Robolectric.buildActivity(CallActivity.class, in[0]).setup().get();
		assertEquals(a.getString(R.string.incoming), ((TextView) a.findViewById(R.id.tv_call_status)).getText().toString());
		// The spaces around the state keep it from matching inside a longer word of the server's
		// call description.
		assertTrue(waitFor(5000, () -> call(id[0]).contains(" state=ringing ")));
		return a;
	}

	private static boolean logged(String caller, int type) {
		for (UCallLog l : CallLogManager.getInstance().getCallLogs(caller)) {
			if (l.getType() == type) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void answerRejectAndMiss() throws Exception {
		TabActivity tab = SipTestSupport.loginOnTabs("pw0002");
		// Read after login, because `ring` addresses every call to this number.
		number = PreferencesUtil.getUserNumber();
		String[] id = new String[1];

		// answered, media both ways, then the caller hangs up
		CallActivity answered = ring("13900001111", id);
		answered.findViewById(R.id.dail_incoming_answer).performClick();
		assertTrue("not answered", waitFor(5000, () -> call(id[0]).contains(" state=talking ")));
		// More than 10 RTP packets counted in each direction shows media flowed both ways, not
		// just signalling.
		assertTrue("no RTP", waitFor(5000, () -> field(call(id[0]), "rtp-in") > 10 && field(call(id[0]), "rtp-out") > 10));
		control("/sip/hangup?id=" + id[0]);
		assertTrue("not ended", waitFor(5000, answered::isFinishing));
		assertTrue(waitFor(5000, () -> logged("13900001111", UCallLog.CALL_IN)));

		// rejected on the ringing screen
		CallActivity rejected = ring("13900002222", id);
		rejected.findViewById(R.id.dail_incoming_reject).performClick();
		// Rejecting finishes the screen at once, unlike the caller's hangup above, which arrives
		// from the server and has to be waited for.
		assertTrue(rejected.isFinishing());
		assertTrue("not refused", waitFor(5000, () -> call(id[0]).contains(" state=rejected code=603 ")));
		assertTrue(waitFor(5000, () -> logged("13900002222", UCallLog.CALL_IN)));

		// away from the phone tab, a call the caller cancels is missed and shown on the badge
		TabActivity.mNavigationBar.getView().findViewById(R.id.iv_navigationbar_contact).performClick();
		CallActivity missed = ring("13900003333", id);
		control("/sip/hangup?id=" + id[0]);
		assertTrue("not ended", waitFor(5000, missed::isFinishing));
		assertTrue(call(id[0]).contains(" state=canceled "));
		assertTrue(waitFor(5000, () -> logged("13900003333", UCallLog.CALL_MISSED)));
		TextView badge = TabActivity.mNavigationBar.getView().findViewById(R.id.tv_missed_call);
		assertTrue("no badge", waitFor(5000, () -> badge.getVisibility() == View.VISIBLE));
		// Only this third call was missed, so the badge reads exactly one.
		assertEquals("1", badge.getText().toString());
	}
}
