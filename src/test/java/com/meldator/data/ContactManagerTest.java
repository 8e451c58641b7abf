/*
 * Exercises ContactManager on an address book seeded with three local contacts: matching friends
 * by phone number, lookups, taking in the roster, and T9 search. All steps run in one method and
 * build on each other, because the manager is a singleton shared by the process. Contacts.setUp
 * replaces the address book, which the manager then reloads in the background, hence the waits.
 */
package com.meldator.data;

import static com.meldator.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.meldator.MsgTestSupport.Contacts;
import com.meldator.common.PreferencesUtil;
import com.meldator.data.cell.UCallLog;
import com.meldator.data.cell.UContact;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules under contacts and the dial pad: a friend matched with the local contact of its phone
 * number, lookups by number, the roster taken in, and the T9 search over call logs and contacts.
 * One test: the manager is process-wide.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactManagerTest {

	@Test
	public void matchingAndSearch() {
		ContactManager cm = ContactManager.getInstance();
		// The first load of local contacts must finish before the address book is changed.
		assertTrue(waitFor(5000, () -> cm.isLocalContactsReady()));
		Contacts.setUp("1", "王小明", "+86 138 0013 8000", "2", "Lucy", "13700137000", "3", "孙李", "13600136000");
		assertTrue(waitFor(5000, () -> cm.getLocalContacts().size() == 3));
		cm.loadSavedXMPPContacts();

		// a friend whose phone number is in the address book shows the local name, and the local
		// contact carries the friend's number and card
		UContact ming = friend("95013000801", "ming");
		// The stored number has a country prefix and spaces, so matching must normalise it for
		// 13800138000 to find it.
		ming.setPNumber("13800138000");
		assertTrue(cm.addXMPPContact(ming));
		// A second friend with a U-number already present is refused, so the first nickname stays.
		assertFalse(cm.addXMPPContact(friend("95013000801", "again")));
		UContact bee = friend("95013000802", "bee");
		assertTrue(cm.addXMPPContact(bee));
		assertTrue(ming.isMatch());
		assertEquals("王小明", ming.getName());
		// The local contact found by a name search now carries the friend's U-number and nickname.
		UContact local = cm.searchContacts("wxm", UContact.TYPE_LOCAL).get(0);
		assertEquals("95013000801", local.getUNumber());
		assertEquals("ming", local.getNickname());

		// lookups: U-number, a matched phone number in another form, a plain local contact
		assertSame(ming, cm.getContact("8613800138000"));
		assertSame(bee, cm.getContact("95013000802"));
		assertEquals("Lucy", cm.getContact("13700137000").getName());
		// Empty input and an unknown number both give null.
		assertNull(cm.getContact(""));
		assertNull(cm.getContact("13700137001"));
		assertEquals(Arrays.asList(bee), cm.searchContacts("bee", UContact.TYPE_XMPP));

		// the roster: the own number left out, a known friend keeps its card, one gone is deleted
		PreferencesUtil.setUserNumber("95013000800");
		// The roster lists the user's own number, a known friend and a new one: the own number is
		// dropped, 95013000801 is absent and so deleted, leaving 802 and 803.
		cm.loadXMPPContacts(Arrays.asList(friend("95013000800", null), friend("95013000802", null),
				friend("95013000803", null)));
		ArrayList<UContact> friends = cm.getXMPPContacts();
		assertEquals(2, friends.size());
		assertEquals("bee", cm.getXMPPContact("95013000802").getNickname());
		assertNull(cm.getXMPPContact("95013000801"));
		assertEquals(2, DBManager.getInstance().loadXMPPContacts().size());
		// the local contact lost its match with the friend
		assertFalse(local.isMatch());
		// Losing the match sets the U-number to the empty string, not to null.
		assertEquals("", local.getUNumber());

		// T9: the empty key lists the logs; digits find a log by its number or by its contact's
		// name, and contacts without a log
		UCallLog toMing = log("13800138000"), toOffice = log("02088889999");
		ArrayList<UCallLog> logs = new ArrayList<UCallLog>(Arrays.asList(toMing, toOffice));
		// An empty key returns the logs unfiltered.
		assertEquals(logs, cm.t9SearchContacts("", logs));
		toMing.setContact(cm.getContact("13800138000"));
		// Digits match anywhere inside a number: 00138 starts at the fourth digit of 13800138000.
		assertEquals(Arrays.asList(toMing), cm.t9SearchContacts("00138", logs));
		assertEquals(Arrays.asList(toOffice), cm.t9SearchContacts("0208", logs));
		// Neither number contains 996, so this match must come from the contact's name on the
		// keypad.
		assertEquals(Arrays.asList(toMing), cm.t9SearchContacts("996", logs));
		// Contacts without a call log are returned as the contact objects themselves.
		assertEquals(Arrays.asList(cm.getContact("13600136000")), cm.t9SearchContacts("75", logs));
		assertEquals(Arrays.asList(cm.getContact("13700137000")), cm.t9SearchContacts("5829", logs));
	}

	private static UContact friend(String uNumber, String nickname) {
		UContact c = new UContact(UContact.TYPE_XMPP);
		c.setUNumber(uNumber);
		c.setNickname(nickname);
		return c;
	}

	private static UCallLog log(String number) {
		UCallLog log = new UCallLog();
		log.setNumber(number, false);
		return log;
	}
}
