/*
 * Logs a fresh user in end to end and follows the SIP registration. The test waits until SIPCore
 * is online and the server and the status view agree, then fires the keep-alive alarm to force a
 * new REGISTER, counted in the backend log. It then resets the password through the HTTP code
 * flow, so the next alarm-driven REGISTER is refused and the app logs out to LoginActivity. The
 * two static helpers read the backend's log file and Robolectric's shadow AlarmManager; the steps
 * must run in this order because each relies on the registration state the previous one left.
 */
package com.meldator.core;

import static com.meldator.AppTestSupport.md5;
import static com.meldator.AppTestSupport.verifyCode;
import static com.meldator.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.garlero.vphone.R;
import com.meldator.AppTestSupport;
import com.meldator.SipTestSupport;
import com.meldator.UApplication;
import com.meldator.common.PreferencesUtil;
import com.meldator.http.HTTPInterface;
import com.meldator.http.result.RegisterResult;
import com.meldator.ui.activitys.LoginActivity;
import com.meldator.ui.activitys.TabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * SIP log in through the app as it joins itself: the HTTP log in, the main screen, SIPCore and the
 * SIP server. Registered and online; the keep-alive alarm registers again; a registration refused
 * with 403 (the password was reset on another phone) logs the user out.
 */
@RunWith(RobolectricTestRunner.class)
public class SipLoginTest {

	/** How many REGISTERs of number the SIP server accepted (its log). */
	static int registered(String number) {
		// Counts matching lines over the whole file on every call, so the value only grows;
		// callers compare it with a count taken before an action.
		try {
			int n = 0;
			for (String l : Files.readAllLines(Paths.get("target/stubs/backend.log"), StandardCharsets.UTF_8)) {
				if (l.contains("sip: " + number + " registered from")) {
					n++;
				}
			}
			return n;
		} catch (IOException e) {
			// Rethrown unchecked so the helper can be used inside waitFor's lambda.
			throw new UncheckedIOException(e);
		}
	}

	/** The keep-alive alarm SIPCore armed, null when none is set. */
	static ShadowAlarmManager.ScheduledAlarm sipAlarm() {
		AlarmManager am = (AlarmManager) UApplication.getApplication().getSystemService(Context.ALARM_SERVICE);
		// Picks the alarm whose PendingIntent targets SIPTimerReceiver and ignores any other alarm
		// the app has set.
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			Intent i = shadowOf(a.operation).getSavedIntent();
			if (i.getComponent() != null && i.getComponent().getClassName().equals(SIPTimerReceiver.class.getName())) {
				return a;
			}
		}
		return null;
	}

	@Test
	public void registersRefreshesAndLogsOutOn403() throws Exception {
		String phone = AppTestSupport.newPhone();
		RegisterResult res = AppTestSupport.register(phone, "secret1");
		String number = res.getNumber();
		// Skips the login screen: the app receives the HTTP login result directly, with the plain
		// and the MD5 password, as after a successful log in.
		UApplication.getApplication().onHTTPLoginSuccess(res, phone, "secret1", md5("secret1"));
		TabActivity tab = AppTestSupport.startTabs();

		// registered: online, bound at the server from the app's address, the keep-alive alarm set
		assertTrue("not registered", waitFor(20000, () -> SIPCore.getSIPCore().isOnline()));
		// The server's control endpoint lists the bindings; the app registers from the loopback
		// address.
		assertTrue(SipTestSupport.control("/sip/registrations").contains(number + " 127.0.0.1:"));
		assertTrue(waitFor(5000, () -> sipAlarm() != null));
		TextView status = tab.findViewById(R.id.tv_status);
		assertTrue("not shown online", waitFor(20000, () -> UCore.getInstance().isOnline()
				&& tab.getString(R.string.user_status_online).equals(status.getText().toString())));

		// the alarm registers again
		int before = registered(number);
		// Sending the PendingIntent runs the receiver now instead of waiting for the alarm's time.
		sipAlarm().operation.send();
		assertTrue("not refreshed", waitFor(10000, () -> registered(number) > before));
		assertTrue(SIPCore.getSIPCore().isOnline());

		// the password is reset on another phone: the next registration is refused with 403
		HTTPInterface http = HTTPInterface.getInstance();
		AppTestSupport.Reply r = new AppTestSupport.Reply();
		// Code request, code check and reset each must succeed before the next is sent; code type
		// 2 is the one the reset-password screen uses in LoginFlowTest.
		http.getCodeInterface(2, phone, r, 4);
		assertTrue(r.await().isValid());
		r = new AppTestSupport.Reply();
		http.checkCodeInterface(2, phone, verifyCode(phone, 2), r, 6);
		assertTrue(r.await().isValid());
		r = new AppTestSupport.Reply();
		http.resetPwdInterface(phone, md5("secret2"), r, 5);
		assertTrue(r.await().isValid());

		// The server now holds the new password while the app still registers with the old one.
		sipAlarm().operation.send();
		assertTrue("not logged out", waitFor(15000, () -> !PreferencesUtil.hasUserInfo()));
		assertFalse(SIPCore.getSIPCore().isOnline());
		// Logging out must start LoginActivity as the next activity.
		Intent next = shadowOf(UApplication.getApplication()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}
}
