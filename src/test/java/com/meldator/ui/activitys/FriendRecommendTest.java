/*
 * Sets up two phone contacts, logs in and checks that the roster load sent both numbers to the
 * backend, read back from its users.properties under the user's uid, and stored an upload time. It
 * then switches recommendation off on settings page 11, drives one more roster load by hand, and
 * makes sure that load and any request it queued are finished before checking that the backend log
 * stayed quiet.
 */
package com.meldator.ui.activitys;

import static com.meldator.AppTestSupport.BACKEND_LOG;
import static com.meldator.AppTestSupport.logged;
import static com.meldator.AppTestSupport.registerAndLogin;
import static com.meldator.AppTestSupport.waitFor;
import static com.meldator.ui.activitys.MoreSettingsTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garlero.vphone.R;
import com.meldator.AppTestSupport.Reply;
import com.meldator.MsgTestSupport.Contacts;
import com.meldator.common.PreferencesUtil;
import com.meldator.core.UCore;
import com.meldator.core.XMPPCore;
import com.meldator.data.ContactManager;
import com.meldator.http.HTTPInterface;
import com.meldator.http.result.RegisterResult;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.jivesoftware.smack.RosterEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Friend recommendation: each roster load uploads the address book's numbers to the backend while
 * recommendation is on (page 11), and nothing once it is switched off.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendRecommendTest {

	@Test
	public void rosterLoadUploadsTheAddressBookWhileOn() throws Exception {
		Contacts.setUp("1", "张三", "13900000003", "2", "李四", "13900000004");
		// The address book must be read before login so the roster load has both numbers to send.
		assertTrue(waitFor(5000, () -> ContactManager.getInstance().getLocalContacts().size() == 2));
		// The backend log's length before login, handed to logged as the point to search from.
		long mark = BACKEND_LOG.length();
		// the roster of the log in
		RegisterResult me = registerAndLogin("secret1");
		assertTrue(waitFor(20000, () -> logged(mark, "contacts for " + me.getNumber() + ": 2 numbers")));
		Properties users = new Properties();
		try (InputStream in = new FileInputStream("target/stubs/users.properties")) {
			users.load(in);
		}
		// Compared as sets, so the order of the comma-separated numbers does not matter.
		assertEquals(new HashSet<String>(Arrays.asList("13900000003", "13900000004")),
				new HashSet<String>(Arrays.asList(users.getProperty(me.getUid() + ".contacts").split(","))));
		assertTrue(waitFor(5000, () -> PreferencesUtil.getLong(PreferencesUtil.CONFIG_UPLOAD_FRIEND_TIME, 0) > 0));

		// switched off: the next roster load sends nothing
		page(11).get().findViewById(R.id.setting_cb_friend_recommend_off).performClick();
		AtomicInteger callLogLists = new AtomicInteger();
		// Counts event 236; the listener stays registered for the rest of the run.
		UCore.getInstance().addUIListener((sender, id, data) -> {
			if (id == 236) {
				callLogLists.incrementAndGet();
			}
		});
		long off = BACKEND_LOG.length();
		// An empty roster is passed in, since what matters is only whether a load with the setting
		// off sends anything.
		XMPPCore.getXMPPCore().onContactsLoaded(Arrays.<RosterEntry>asList());
		// DataCore handles its events in turn: once the call logs are listed after the roster, the
		// roster load is done; the requests go out in turn too
		UCore.getInstance().postCoreEvent(230, null);
		// At least two events are awaited, so the one following the posted event 230, queued
		// behind the roster load, is included.
		assertTrue(waitFor(5000, () -> callLogLists.get() >= 2));
		Reply after = new Reply();
		// An unrelated request, waited on through Reply: an upload queued before it would already
		// be logged by the time its reply arrives.
		HTTPInterface.getInstance().getCashInterface(after, 13);
		after.await();
		assertFalse(logged(off, "contacts for"));
	}
}
