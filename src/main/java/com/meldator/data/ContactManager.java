/*
 * Every change to either list ends in matchContacts, which rewrites match flags and copied fields
 * on the shared UContact objects and sorts both lists again, so it runs under the manager's lock
 * after any list is replaced or edited. The two ready flags record whether each list has been
 * loaded; matching works with whichever list is present, and a later load of the other list runs
 * it again. Friend changes are written to the database inside the lock as each one is made;
 * saveXMPPContactsAsync is the exception and writes a snapshot on its own thread.
 */
package com.meldator.data;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import com.garlero.xmpp.XMPPConfig;
import com.meldator.UApplication;
import com.meldator.common.PreferencesUtil;
import com.meldator.common.ULogger;
import com.meldator.common.UUtil;
import com.meldator.data.cell.UCallLog;
import com.meldator.data.cell.UContact;
import com.meldator.http.HTTPInterface;
import com.meldator.http.HTTPResponseListener;
import com.meldator.http.result.BaseResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

/**
 * Holds the two contact lists: the phone's address book (local contacts, one entry per phone
 * number) and the XMPP friends (saved cards in the database, refreshed from the roster). A friend
 * whose phone number is in the address book is matched with that local contact: the friend
 * shows the local name, the local contact gets the friend's U-number and card.
 * Written on the DataCore thread and read from the UI, so every list access holds the manager's
 * lock, and lists handed out are copies.
 */
public class ContactManager {
	private static final String TAG = "ContactManager";
	/**
	 * Created lazily in getInstance, which is synchronized on the class, so only one instance is
	 * ever made.
	 */
	private static ContactManager contactManager = null;

	/**
	 * 本应用添加了通讯录联系人: the next change of the address book is the app's own insert,
	 * which is added through event 218, so the observer skips its reload once.
	 */
	public static boolean bAddLocalContact = false;

	/** 通讯录联系人 */
	private ArrayList<UContact> localContacts = new ArrayList<UContact>();
	/** 好友 */
	private ArrayList<UContact> xmppContacts = new ArrayList<UContact>();
	/**
	 * Becomes true after the first address-book read and stays true; until then
	 * uploadLocalContacts sends nothing.
	 */
	private boolean bLocalContactsReady = false;
	/**
	 * True once saved or roster friends are in the list; clearContacts sets it back to false at
	 * logout.
	 */
	private boolean bXMPPContactsReady = false;

	private DBManager dbManager;

	public static synchronized ContactManager getInstance() {
		if (contactManager == null) {
			contactManager = new ContactManager();
		}
		return contactManager;
	}

	private ContactManager() {
		dbManager = DBManager.getInstance();
	}

	/**
	 * Reads the address book and matches it with the friends.
	 */
	public void loadLocalContacts() {
		ContentResolver resolver = UApplication.getApplication().getContentResolver();
		// A null selection reads every phone row of the address book.
		ArrayList<UContact> contacts = queryLocalContacts(resolver, null, null);
		UUtil.sortXMPPContacts(contacts);
		// The provider query and the sort run outside the lock, so readers are not blocked during
		// them; the new list replaces the old one as a whole under the lock.
		synchronized (this) {
			localContacts = contacts;
			bLocalContactsReady = true;
			// The new local objects carry no match yet, so matching runs again to link them with
			// the friends and refresh the friends' local names.
			matchContacts();
		}
	}

	/**
	 * The address book changed.
	 */
	public void reloadLocalContacts() {
		// A change is handled as a full re-read of the address book, not as an incremental update.
		loadLocalContacts();
	}

	public synchronized boolean isLocalContactsReady() {
		return bLocalContactsReady;
	}

	public synchronized boolean isXMPPContactsReady() {
		return bXMPPContactsReady;
	}

	public synchronized ArrayList<UContact> getLocalContacts() {
		// Shallow copy: the caller's list can change without affecting the manager, but the
		// UContact objects are the same ones.
		return new ArrayList<UContact>(localContacts);
	}

	public synchronized ArrayList<UContact> getXMPPContacts() {
		return new ArrayList<UContact>(xmppContacts);
	}

	/**
	 * The friends saved at the last session, shown until the roster arrives.
	 */
	public synchronized void loadSavedXMPPContacts() {
		// The database's objects replace the list; matchContacts then copies local names onto
		// them.
		xmppContacts = dbManager.loadXMPPContacts();
		bXMPPContactsReady = true;
		matchContacts();
	}

	/**
	 * The roster. A known friend keeps its saved card; a new one is saved; a friend no longer in
	 * the roster is removed, from the database too. The user's own number is skipped.
	 */
	public synchronized void loadXMPPContacts(Collection<UContact> contacts) {
		String strSelf = PreferencesUtil.getUserNumber();
		ArrayList<UContact> newContacts = new ArrayList<UContact>();
		for (UContact contact : contacts) {
			String uNumber = contact.getUNumber();
			// Skips empty numbers, the user's own number and a second roster entry with a number
			// already taken, so the first entry wins.
			if (TextUtils.isEmpty(uNumber) || TextUtils.equals(uNumber, strSelf)
					|| findXMPPContact(newContacts, uNumber) != null) {
				continue;
			}
			UContact known = findXMPPContact(xmppContacts, uNumber);
			// A known friend keeps its object and so its saved card; only an empty XMPP URI is
			// filled in from the roster.
			if (known != null) {
				if (TextUtils.isEmpty(known.getXMPPURI())) {
					known.setXMPPURI(contact.getXMPPURI());
				}
				newContacts.add(known);
			} else {
				// A friend new to the roster is stored in the database as well.
				newContacts.add(contact);
				dbManager.addXMPPContact(contact);
			}
		}
		for (UContact old : xmppContacts) {
			// Kept friends are the same objects in newContacts, so contains finds them; every
			// other old friend is deleted by U-number.
			if (!newContacts.contains(old)) {
				dbManager.delXMPPContact(old.getUNumber());
			}
		}
		xmppContacts = newContacts;
		bXMPPContactsReady = true;
		matchContacts();
	}

	/**
	 * A copy of the friend list sharing the contact objects, so changes made to them reach the
	 * manager's.
	 * 
	 * @param bSort sort the copy by name, for display
	 */
	public synchronized ArrayList<UContact> cloneXMPPContacts(boolean bSort) {
		// Shares the contact objects and sorts only the copy, so the managed list's order is
		// unchanged.
		ArrayList<UContact> contacts = new ArrayList<UContact>(xmppContacts);
		if (bSort) {
			UUtil.sortXMPPContacts(contacts);
		}
		return contacts;
	}

	/**
	 * Matches each friend with the local contact of the same phone number, and clears the match
	 * of those that have none (which wipes the friend's fields from the local contact). Both
	 * lists are sorted again, as names change.
	 */
	public synchronized void matchContacts() {
		// Each local contact can be matched with at most one friend. Example: friends A and B both
		// have number 1380000 and one local contact has it; A, which comes first in the list, gets
		// it and B stays unmatched.
		HashSet<UContact> matchedLocals = new HashSet<UContact>();
		for (UContact friend : xmppContacts) {
			UContact local = null;
			String strPNumber = friend.getPNumber();
			// A friend without a phone number is never matched.
			if (!TextUtils.isEmpty(strPNumber)) {
				for (UContact contact : localContacts) {
					if (!matchedLocals.contains(contact)
							&& UUtil.matchPhoneNumber(contact.getPNumber(), strPNumber)) {
						local = contact;
						break;
					}
				}
			}
			if (local != null) {
				matchedLocals.add(local);
				friend.setMatch(true);
				// The friend shows the local name, and the local contact takes the friend's
				// U-number and card, so both show the same person.
				friend.setLocalName(local.getLocalName());
				local.setMatch(true);
				local.setUNumber(friend.getUNumber());
				local.setRemark(friend.getRemark());
				local.setNickname(friend.getNickname());
				local.setMood(friend.getMood());
				local.setPhotoURL(friend.getPhotoURL());
				local.setBirthday(friend.getBirthday());
			} else if (friend.isMatch()) {
				// The flag is changed only when it was set, so a friend that was never matched is
				// left alone.
				friend.setMatch(false);
			}
		}
		for (UContact local : localContacts) {
			// Local contacts whose friend was removed or changed its number lose their match here.
			if (local.isMatch() && !matchedLocals.contains(local)) {
				local.setMatch(false);
			}
		}
		// Both lists are sorted again, since matching may have changed names.
		UUtil.sortXMPPContacts(xmppContacts);
		UUtil.sortXMPPContacts(localContacts);
	}

	public void saveXMPPContactsAsync() {
		// The list is copied under the lock before the thread starts, so the write sees a fixed
		// set of friends.
		final ArrayList<UContact> contacts = getXMPPContacts();
		new Thread() {
			@Override
			public void run() {
				dbManager.saveXMPPContacts(contacts);
			}
		}.start();
	}

	/**
	 * Takes the remark of contact (a copy) into the managed friend of its U-number and saves it.
	 * 
	 * @return the managed friend, or null if contact is no friend
	 */
	public synchronized UContact updateXMPPContactRemark(UContact contact) {
		UContact friend = findXMPPContact(xmppContacts, contact.getUNumber());
		if (friend != null) {
			friend.setRemark(contact.getRemark());
			// The whole friend object is stored through the same call that adds a new friend.
			dbManager.addXMPPContact(friend);
			UUtil.sortXMPPContacts(xmppContacts);
		}
		return friend;
	}

	/**
	 * contact's card (nickname, mood, photo, birthday) was loaded: saves it and passes it on to
	 * the matched local contact.
	 * 
	 * @return false if contact is no friend
	 */
	public synchronized boolean updateContactInfo(UContact contact) {
		UContact friend = findXMPPContact(xmppContacts, contact.getUNumber());
		if (friend == null) {
			return false;
		}
		// When contact is the managed object itself, nothing needs copying; it is still saved and
		// matched again.
		if (friend != contact) {
			friend.setNickname(contact.getNickname());
			friend.setMood(contact.getMood());
			friend.setPhotoURL(contact.getPhotoURL());
			friend.setBirthday(contact.getBirthday());
			friend.setUpdate(contact.isUpdate());
		}
		dbManager.addXMPPContact(friend);
		// Matching passes the new card on to the matched local contact.
		matchContacts();
		return true;
	}

	/**
	 * A contact the user just added to the address book. An entry of the same name and number
	 * is not added twice.
	 */
	public synchronized void addLocalContact(UContact contact) {
		for (UContact local : localContacts) {
			// A duplicate needs both the same number and the same name; the same number under
			// another name is added as a new entry.
			if (local.matchPNumber(contact.getPNumber())
					&& TextUtils.equals(local.getLocalName(), contact.getLocalName())) {
				return;
			}
		}
		localContacts.add(contact);
		matchContacts();
	}

	/**
	 * A new friend: added and saved.
	 * 
	 * @return false if the U-number is a friend already
	 */
	public synchronized boolean addXMPPContact(UContact contact) {
		String uNumber = contact.getUNumber();
		if (findXMPPContact(xmppContacts, uNumber) != null) {
			return false;
		}
		// A friend without a URI gets uNumber@XMPP_HOST.
		if (TextUtils.isEmpty(contact.getXMPPURI())) {
			contact.setXMPPURI(uNumber + "@" + XMPPConfig.XMPP_HOST);
		}
		xmppContacts.add(contact);
		dbManager.addXMPPContact(contact);
		matchContacts();
		return true;
	}

	/**
	 * Removes the friend, from the database too; its local contact loses the match.
	 */
	public synchronized void delXMPPContact(String uNumber) {
		UContact friend = findXMPPContact(xmppContacts, uNumber);
		if (friend != null) {
			xmppContacts.remove(friend);
		}
		// The database row is deleted even when the number was not in the list.
		dbManager.delXMPPContact(uNumber);
		matchContacts();
	}

	/**
	 * Logout: the friends are forgotten until the next user's are loaded; the address book stays,
	 * without matches.
	 */
	public synchronized void clearContacts() {
		// A fresh list replaces the old one, and the flag makes isXMPPContactsReady false until
		// the next user's friends arrive.
		xmppContacts = new ArrayList<UContact>();
		bXMPPContactsReady = false;
		// Without friends, no local contact can stay matched.
		for (UContact local : localContacts) {
			if (local.isMatch()) {
				local.setMatch(false);
			}
		}
	}

	/**
	 * Friend recommendation: uploads the address book's numbers, and keeps the time of the last
	 * upload. Nothing is sent while recommendation is off or the address book is not loaded.
	 */
	public void uploadLocalContacts() {
		// The preference is checked first, before the lock is taken.
		if (!PreferencesUtil.getRecommendContact()) {
			return;
		}
		StringBuilder numbers = new StringBuilder();
		synchronized (this) {
			if (!bLocalContactsReady) {
				return;
			}
			// Numbers are joined with commas, e.g. "1380000,1390000"; an empty address book sends
			// an empty string.
			for (UContact local : localContacts) {
				if (numbers.length() > 0) {
					numbers.append(',');
				}
				numbers.append(local.getPNumber());
			}
		}
		// The request is made outside the lock; the saved upload time changes only when the
		// server's result is valid.
		HTTPInterface.getInstance().uploadContactsInterface(numbers.toString(),
				new HTTPResponseListener<BaseResult>() {
					public void onRequestFinished(BaseResult result, int statusCode, int requestCode) {
						if (PreferencesUtil.LOG_UPLOAD_CONTACT) {
							ULogger.i(TAG, "upload contacts: " + result.getResult());
						}
						if (result.isValid()) {
							PreferencesUtil.putLong(PreferencesUtil.CONFIG_UPLOAD_FRIEND_TIME,
									System.currentTimeMillis());
						}
					}

					// A failed upload leaves the saved time unchanged, so the last successful
					// upload stays recorded.
					public void onFailure(int statusCode, Throwable error, int requestCode) {
					}
				}, 20);
	}

	/**
	 * The contact of a dialled or logged number: a friend by U-number (or by the phone number of
	 * a matched friend), else a local contact by phone number.
	 * 
	 * @return null for an empty number or an unknown one
	 */
	public synchronized UContact getContact(String number) {
		if (TextUtils.isEmpty(number)) {
			return null;
		}
		// Friends are searched first, so a number shared by a matched pair returns the friend, not
		// its local contact.
		for (UContact friend : xmppContacts) {
			if (friend.matchNumber(number)) {
				return friend;
			}
		}
		for (UContact local : localContacts) {
			if (local.matchPNumber(number)) {
				return local;
			}
		}
		return null;
	}

	/**
	 * The managed contact for contact, which may be an older copy: by U-number, then by phone
	 * number.
	 */
	public synchronized UContact getContact(UContact contact) {
		if (contact == null) {
			return null;
		}
		UContact current = null;
		// A contact without a U-number, or one that is no longer a friend, is looked up by its
		// phone number instead.
		if (!TextUtils.isEmpty(contact.getUNumber())) {
			current = findXMPPContact(xmppContacts, contact.getUNumber());
		}
		if (current == null) {
			current = getContact(contact.getPNumber());
		}
		return current;
	}

	public synchronized UContact getXMPPContact(String uNumber) {
		return findXMPPContact(xmppContacts, uNumber);
	}

	/**
	 * Everyone whose number can be picked: the local contacts and the friends not matched with
	 * one (a matched friend is its local contact), sorted.
	 */
	public synchronized ArrayList<UContact> getContacts() {
		// Matched friends are left out, so a person who is in both lists appears once, as the
		// local contact.
		ArrayList<UContact> contacts = new ArrayList<UContact>(localContacts);
		for (UContact friend : xmppContacts) {
			if (!friend.isMatch()) {
				contacts.add(friend);
			}
		}
		UUtil.sortXMPPContacts(contacts);
		return contacts;
	}

	/**
	 * Contacts of one list (UContact.TYPE_LOCAL or TYPE_XMPP) that contain key in a number or a
	 * name; all of them for an empty key.
	 */
	public synchronized ArrayList<UContact> searchContacts(String key, int type) {
		// Any type other than TYPE_XMPP searches the local contacts.
		return search(type == UContact.TYPE_XMPP ? xmppContacts : localContacts, key);
	}

	public synchronized ArrayList<UContact> searchContacts(String key) {
		// getContacts already returns a new sorted list, so the search works on that copy.
		return search(getContacts(), key);
	}

	/**
	 * Dial-pad search: the call logs whose number contains the digits, or whose contact's name
	 * spells them on the keypad, then the contacts that match and have no log listed. The result
	 * holds UCallLog and UContact items; for an empty key it is a copy of the logs.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public synchronized ArrayList t9SearchContacts(String key, ArrayList<UCallLog> callLogs) {
		ArrayList result = new ArrayList();
		if (TextUtils.isEmpty(key)) {
			// The logs are copied into a new list, so the caller's list is never returned.
			result.addAll(callLogs);
			return result;
		}
		ArrayList<UCallLog> foundLogs = new ArrayList<UCallLog>();
		for (UCallLog callLog : callLogs) {
			UContact contact = callLog.getContact();
			// A log matches by a plain substring of its number or by the T9 key of its contact's
			// name; a log without a number or a contact can match only the other way.
			if ((callLog.getNumber() != null && callLog.getNumber().contains(key))
					|| (contact != null && contact.t9ContainKey(key))) {
				foundLogs.add(callLog);
			}
		}
		result.addAll(foundLogs);
		for (UContact contact : getContacts()) {
			boolean bListed = false;
			for (UCallLog callLog : foundLogs) {
				// A contact is left out when a found log refers to the same object or to one of
				// its numbers. Example: a log for 1380000 matched, so the contact with that number
				// is not listed again.
				if (callLog.getContact() == contact || contact.matchNumber(callLog.getNumber())) {
					bListed = true;
					break;
				}
			}
			if (!bListed && contact.t9ContainKey(key)) {
				result.add(contact);
			}
		}
		return result;
	}

	/**
	 * The contact at uri, as the contacts app returns it after an insert or edit: one local
	 * contact per phone number.
	 */
	public ArrayList<UContact> getLocalContact(Activity activity, Uri uri) {
		ContentResolver resolver = activity.getContentResolver();
		String contactId = null;
		Cursor cursor = resolver.query(uri, null, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					// a raw contact or data row names its contact; a contact row is one
					int index = cursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID);
					if (index < 0) {
						index = cursor.getColumnIndex(ContactsContract.Contacts._ID);
					}
					if (index >= 0) {
						contactId = cursor.getString(index);
					}
				}
			} finally {
				cursor.close();
			}
		}
		// An empty list is returned when the uri gives no row or no ID column.
		if (contactId == null) {
			return new ArrayList<UContact>();
		}
		// Reuses the address-book query, restricted to this one contact's phone rows.
		return queryLocalContacts(resolver, Phone.CONTACT_ID + "=?", new String[] { contactId });
	}

	/**
	 * Opens the contacts app's new-contact screen with the name and number filled in. Its result
	 * comes to activity with request code 2.
	 */
	public void createNewContact(Activity activity, String name, String number) {
		// Set before the contacts app starts, so the address-book change caused by the insert is
		// already expected.
		bAddLocalContact = true;
		Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
		if (!TextUtils.isEmpty(name)) {
			intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
		}
		if (!TextUtils.isEmpty(number)) {
			intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
		}
		activity.startActivityForResult(intent, 2);
	}

	/**
	 * Returns the first contact that matches; null for no match.
	 */
	private static UContact findXMPPContact(ArrayList<UContact> contacts, String uNumber) {
		for (UContact contact : contacts) {
			if (contact.matchUNumber(uNumber)) {
				return contact;
			}
		}
		return null;
	}

	private static ArrayList<UContact> search(ArrayList<UContact> contacts, String key) {
		ArrayList<UContact> found = new ArrayList<UContact>();
		for (UContact contact : contacts) {
			// An empty key keeps every contact, in the given order.
			if (TextUtils.isEmpty(key) || contact.containKey(key)) {
				found.add(contact);
			}
		}
		return found;
	}

	/**
	 * Phone numbers of the address book, one local contact each; a contact listing one number
	 * twice gets one entry. A contact without a name is named by its number, so that its name
	 * pinyin (and T9 search) exists.
	 */
	private static ArrayList<UContact> queryLocalContacts(ContentResolver resolver,
			String selection, String[] selectionArgs) {
		ArrayList<UContact> contacts = new ArrayList<UContact>();
		Cursor cursor = resolver.query(Phone.CONTENT_URI, new String[] { Phone.CONTACT_ID,
				Phone.DISPLAY_NAME, Phone.NUMBER }, selection, selectionArgs, null);
		if (cursor != null) {
			try {
				// The key is contact ID plus number: contact 7 listing 1380000 twice gives one
				// entry, while another contact with the same number gets its own.
				HashSet<String> keys = new HashSet<String>();
				while (cursor.moveToNext()) {
					UContact contact = new UContact(UContact.TYPE_LOCAL);
					contact.setPNumber(cursor.getString(2));
					// The check and the key use the number as stored by setPNumber, not the raw
					// cursor value.
					String strPNumber = contact.getPNumber();
					// Rows without a number are skipped.
					if (TextUtils.isEmpty(strPNumber)
							|| !keys.add(cursor.getString(0) + "/" + strPNumber)) {
						continue;
					}
					String name = cursor.getString(1);
					contact.setLocalName(TextUtils.isEmpty(name) ? strPNumber : name);
					contacts.add(contact);
				}
			} finally {
				cursor.close();
			}
		}
		return contacts;
	}
}
