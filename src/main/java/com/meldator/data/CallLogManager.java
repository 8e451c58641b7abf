/*
 * Keeps three in-memory call-log lists and mirrors each change into the database through
 * DBManager. loadCallLogs fills the index list from the database: one entry per number and group,
 * each holding how many records it stands for. matchCallLogs then builds the "all" and "missed"
 * lists from that index by merging entries that match the same number, attaching a contact from
 * ContactManager and summing their counts into contactLogCount, so it must run after loadCallLogs.
 * The add and delete methods update the index and the merged lists in memory first, then call the
 * matching DBManager method. The lists are shared singleton state with no locking beyond
 * getInstance.
 */
package com.meldator.data;

import android.text.TextUtils;

import com.meldator.data.cell.UCallLog;
import com.meldator.data.cell.UContact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class CallLogManager {
	static int CALLLOGTYPE = 0;
	private static CallLogManager callLogManager;

	/**
	 * Index entries, kept newest first: new entries go in at position 0, and delCallLog's binary
	 * search assumes descending time order.
	 */
	private ArrayList<UCallLog> indexCallLogs = new ArrayList<UCallLog>();
	// 按联系人整合的所有通话记录
	private ArrayList<UCallLog> allCallLogs = new ArrayList<UCallLog>();
	// 按联系人整合的未接来电记录
	private ArrayList<UCallLog> missedCallLogs = new ArrayList<UCallLog>();

	private DBManager dbManager = DBManager.getInstance();
	private ContactManager contactManager = ContactManager.getInstance();

	private boolean bCallLogsLoaded = false;

	public synchronized static CallLogManager getInstance() {
		if (callLogManager == null) {
			callLogManager = new CallLogManager();
		}

		return callLogManager;
	}

	private CallLogManager() {
	}

	public void loadCallLogs() {
		// Only the index is replaced; allCallLogs and missedCallLogs keep their old content until
		// matchCallLogs rebuilds them.
		indexCallLogs = dbManager.getIndexCallLogs();
		bCallLogsLoaded = true;
	}

	/**
	 * Returns the live list, so anything a caller adds or removes changes the manager's own state.
	 */
	public ArrayList<UCallLog> getAllCallLogs() {
		if (allCallLogs == null)
			allCallLogs = new ArrayList<UCallLog>();
		return allCallLogs;
	}

	/**
	 * Shallow copy, so a caller can loop over it while entries are removed from allCallLogs, as
	 * delAllCallLogs(UContact) does.
	 */
	public ArrayList<UCallLog> cloneAllCallLogs() {
		ArrayList<UCallLog> callLogs = new ArrayList<UCallLog>();
		callLogs.addAll(allCallLogs);
		return callLogs;
	}

	public ArrayList<UCallLog> getMissedCallLogs() {
		if (missedCallLogs == null)
			missedCallLogs = new ArrayList<UCallLog>();
		return missedCallLogs;
	}

	public ArrayList<UCallLog> cloneMissedCallLogs() {
		ArrayList<UCallLog> callLogs = new ArrayList<UCallLog>();
		callLogs.addAll(missedCallLogs);
		return callLogs;
	}

	// 按电话号码整合通话记录
	public void matchCallLogs() {
		matchAllCallLogs();
		matchMissedCallLogs();
	}

	/**
	 * Rebuilds the list from scratch in one pass over the index, checking each entry against every
	 * merged entry so far. For example, index entries for one number with counts 3 (group 1) and 2
	 * (group 2) become a single merged entry with contactLogCount 3 + 2 = 5, based on whichever of
	 * the two comes first in the index.
	 */
	public void matchAllCallLogs() {
		allCallLogs = new ArrayList<UCallLog>();

		for (UCallLog callLog : indexCallLogs) {
			boolean addNew = true;
			String logNumber = callLog.getNumber();// 记录中的号码
			for (UCallLog findLog : allCallLogs) {
				// The merged lists match with true, while the index operations below match with
				// false.
				if (findLog.match(logNumber, true)) {
					addNew = false;

					// A contact is looked up again only when the first merged entry found none.
					if (findLog.getContact() == null) {
						// 未有联系人则尝试匹配联系人
						UContact contact = contactManager.getContact(logNumber);
						findLog.setContact(contact);
					}

					// 累加该号码的记录个数
					int contactLogCount = findLog.getContactLogCount();
					contactLogCount += callLog.getNumberLogCount();
					findLog.setContactLogCount(contactLogCount);

					break;
				}
			}

			if (addNew) {
				// A copy, so the merged list never changes the index entry; its contactLogCount
				// starts at its own numberLogCount and grows as later matches are added.
				UCallLog newLog = new UCallLog(callLog);
				newLog.setShowGroup(UCallLog.SHOW_GROUP_ALL);
				UContact contact = contactManager.getContact(logNumber);// 尝试匹配联系人
				newLog.setContact(contact);
				newLog.setContactLogCount(newLog.getNumberLogCount());

				allCallLogs.add(newLog);
			}
		}
	}

	/**
	 * Same merge as matchAllCallLogs, limited to index entries of type CALL_MISSED and tagged for
	 * the missed group.
	 */
	public void matchMissedCallLogs() {
		missedCallLogs = new ArrayList<UCallLog>();

		for (UCallLog callLog : indexCallLogs) {
			if (callLog.getType() == UCallLog.CALL_MISSED) {
				boolean addNew = true;
				String logNumber = callLog.getNumber();// 记录中的号码
				for (UCallLog findLog : missedCallLogs) {
					if (findLog.match(logNumber, true)) {
						addNew = false;

						if (findLog.getContact() == null) {
							// 未有联系人则尝试匹配联系人
							UContact contact = contactManager.getContact(logNumber);
							findLog.setContact(contact);
						}

						// 累加该号码的记录个数
						int contactLogCount = findLog.getContactLogCount();
						contactLogCount += callLog.getNumberLogCount();
						findLog.setContactLogCount(contactLogCount);

						break;
					}
				}

				if (addNew) {
					UCallLog newLog = new UCallLog(callLog);
					newLog.setShowGroup(UCallLog.SHOW_GROUP_MISSED);
					UContact contact = contactManager.getContact(logNumber);// 尝试匹配联系人
					newLog.setContact(contact);
					newLog.setContactLogCount(newLog.getNumberLogCount());

					missedCallLogs.add(newLog);
				}
			}
		}
	}

	public ArrayList<UCallLog> getCallLogs(String number) {
		return dbManager.getCallLogs(number);
	}

	public ArrayList<UCallLog> getCallLogs(String number, int group) {
		// Group 0 means all records; any other value limits the query to missed calls.
		if (group == 0) {
			return getCallLogs(number);
		} else {
			return dbManager.getCallLogs(number, UCallLog.CALL_MISSED);
		}
	}

	public ArrayList<UCallLog> getCallLogs(UContact contact) {
		if (contact == null) {
			return new ArrayList<UCallLog>();
		}

		// When checkUPNumber is true, the query covers both the U and P numbers of the contact;
		// otherwise it uses its single number.
		if (contact.checkUPNumber()) {
			return dbManager.getCallLogs(contact.getUNumber(), contact.getPNumber());
		} else {
			return dbManager.getCallLogs(contact.getNumber());
		}
	}

	public ArrayList<UCallLog> getCallLogs(UContact contact, int group) {
		if (contact == null) {
			return new ArrayList<UCallLog>();
		}

		if (group == 0) {
			return getCallLogs(contact);
		} else {
			if (contact.checkUPNumber()) {
				return dbManager.getCallLogs(contact.getUNumber(), contact.getPNumber(), UCallLog.CALL_MISSED);
			} else {
				return dbManager.getCallLogs(contact.getNumber(), UCallLog.CALL_MISSED);
			}
		}
	}

	/**
	 * A copy of the new record takes over the index slot of any entry with the same number and
	 * group, carrying its count plus one (4 becomes 5). If no entry matches, the copy keeps its
	 * own count. The merged lists are then updated and the record is written to the database.
	 */
	public void addCalllog(UCallLog callLog) {
		UCallLog log = new UCallLog(callLog);
		String logNumber = log.getNumber();

		// 查找对应的索引
		for (UCallLog findLog : indexCallLogs) {
			if (findLog.match(logNumber, false) && findLog.getGroup() == log.getGroup()) {
				int numberCount = findLog.getNumberLogCount();
				numberCount += 1;
				log.setNumberLogCount(numberCount);
				indexCallLogs.remove(findLog);
				break;
			}
		}

		// Position 0 keeps the index newest first.
		indexCallLogs.add(0, log);
		addAllCallLog(log);
		if (callLog.getType() == UCallLog.CALL_MISSED)
			addMissedCallLog(callLog);

		// 计入数据库
		dbManager.addCallLog(log);
	}

	/**
	 * Works on the list passed in, not on the field. A matching entry lends its contact and its
	 * contactLogCount plus one to the new copy, and is then removed, so the copy replaces it at
	 * the front.
	 */
	public void addIndexCallLog(ArrayList<UCallLog> indexCallLogs, UCallLog indexCallLog) {
		UCallLog aCallLog = new UCallLog(indexCallLog);
		String tempNumber = aCallLog.getNumber();
		// Breaking right after the remove keeps the for-each iterator from failing on the changed
		// list.
		for (UCallLog callLog : indexCallLogs) {
			UContact aContact = callLog.getContact();
			if (callLog.match(tempNumber, true)) {
				aCallLog.setContactLogCount(callLog.getContactLogCount() + 1);
				aCallLog.setContact(aContact);
				// 将原有记录中的联系人记录数也加1
				callLog.setContactLogCount(aCallLog.getContactLogCount());
				indexCallLogs.remove(callLog);// 移除
				break;
			}
		}
		if (aCallLog.getContact() == null) {
			UContact contact = contactManager.getContact(tempNumber);
			aCallLog.setContact(contact);
		}
		indexCallLogs.add(0, aCallLog);
	}

	/**
	 * Replaces any merged entry for the same number with a copy whose numberLogCount and
	 * contactLogCount are both one higher. The contact is looked up only when the copy carries
	 * none.
	 */
	public void addAllCallLog(UCallLog callLog) {
		UCallLog log = new UCallLog(callLog);

		String logNumber = log.getNumber();
		for (UCallLog findLog : allCallLogs) {
			if (findLog.match(logNumber, true)) {
				int numberCount = findLog.getNumberLogCount();
				numberCount += 1;
				log.setNumberLogCount(numberCount);

				int contactCount = findLog.getContactLogCount();
				contactCount += 1;
				log.setContactLogCount(contactCount);

				allCallLogs.remove(findLog);
				break;
			}
		}

		if (log.getContact() == null) {
			UContact contact = contactManager.getContact(logNumber);
			log.setContact(contact);
		}

		allCallLogs.add(0, log);
	}

	private void addMissedCallLog(UCallLog callLog) {
		if (callLog.getType() == UCallLog.CALL_MISSED) {
			UCallLog log = new UCallLog(callLog);
			log.setShowGroup(UCallLog.SHOW_GROUP_MISSED);

			// Missed entries are matched and looked up by getValidNumber, not by getNumber.
			String logNumber = log.getValidNumber();
			for (UCallLog findLog : missedCallLogs) {
				if (findLog.match(logNumber, true)) {
					int numberCount = findLog.getNumberLogCount();
					numberCount += 1;
					log.setNumberLogCount(numberCount);

					int contactCount = findLog.getContactLogCount();
					contactCount += 1;
					log.setContactLogCount(contactCount);

					// The contact already found for the number is carried over, which saves a
					// lookup.
					log.setContact(findLog.getContact());

					missedCallLogs.remove(findLog);
					break;
				}
			}

			if (log.getContact() == null) {
				UContact contact = contactManager.getContact(logNumber);
				log.setContact(contact);
			}

			missedCallLogs.add(0, log);
		}
	}

	/**
	 * The map must hold the record to delete under "del_log", because its number is read straight
	 * away; "replace_log" may be absent, which means no replacement.
	 */
	public void delCallLog(HashMap<String, UCallLog> info) {
		UCallLog delLog = info.get("del_log");
		UCallLog mergeLog = info.get("replace_log");

		delCallLog(delLog, mergeLog);
	}

	/**
	 * Lowers the count of the index entry for the record's number and group by one. At zero the
	 * entry is dropped. Otherwise, if mergeLog is given, a copy of it takes the entry's place with
	 * the remaining count, at its time-sorted position. Both merged lists are then rebuilt from
	 * the index, and the database is updated: the record is deleted, and the index row is deleted
	 * or updated.
	 */
	public void delCallLog(UCallLog delLog, UCallLog mergeLog) {
		UCallLog tempIndexCallLog = null;
		UCallLog addIndexCallLog = null;
		if (mergeLog != null) {
			addIndexCallLog = new UCallLog(mergeLog);
		}

		String number = delLog.getNumber();

		// 删除内存索引表中的索引项(内存)
		for (UCallLog indexLog : indexCallLogs) {
			if (indexLog.match(number, false) && indexLog.getGroup() == delLog.getGroup()) {
				int numberCount = indexLog.getNumberLogCount();
				numberCount -= 1;

				indexLog.setNumberLogCount(numberCount);
				tempIndexCallLog = indexLog;

				if (numberCount == 0) {
					indexCallLogs.remove(indexLog);
				} else if (addIndexCallLog != null) {
					addIndexCallLog.setNumberLogCount(numberCount);
					indexCallLogs.remove(indexLog);
					// binarySearch returns -(insertion point) - 1 when there is no equal time, so
					// -3 becomes position 2. This needs the index sorted newest first.
					int pos = Collections.binarySearch(indexCallLogs, addIndexCallLog, DataUtil.logDescComparator);
					if (pos < 0)
						pos = -pos - 1;
					indexCallLogs.add(pos, addIndexCallLog);
					tempIndexCallLog = addIndexCallLog;
					// Cleared because the replacement is now saved through updateIndexCallLog
					// below rather than inserted as a new row.
					addIndexCallLog = null;
				}
				break;
			}
		}

		// 通过合并相同号码以及替换索引 再次更新索引信息
		matchAllCallLogs();
		// The missed list is rebuilt only when the deleted record was a missed call.
		if (delLog.getType() == UCallLog.CALL_MISSED)
			matchMissedCallLogs();

		// 删除指定通话记录(数据库)
		dbManager.delCallLog(delLog.getID());

		if (tempIndexCallLog != null) {
			// A zero count means the entry left the index, so its database row is deleted by
			// number and group.
			if (tempIndexCallLog.getNumberLogCount() == 0) {
				// 删除记录中的索引(数据库)
				dbManager.delIndexCallLog(number, tempIndexCallLog.getGroup());
			} else {
				dbManager.updateIndexCallLog(tempIndexCallLog);
			}
		}

		// Still set when mergeLog was given but no index entry matched, or when the count reached
		// zero; the copy is then stored as a new index row.
		if (addIndexCallLog != null) {
			dbManager.addIndexCallLog(addIndexCallLog);
		}
	}

	public void delCallLogs(UCallLog log) {
		String number = log.getNumber();
		int showIndex = log.getShowGroup();
		UContact contact = log.getContact();
		// Entries with a contact are deleted across all of that contact's numbers; entries without
		// one are deleted by their own number.
		if (showIndex == UCallLog.SHOW_GROUP_ALL) {
			// 全部通话记录
			if (contact == null) {
				delAllCallLogs(number);
			} else {
				delAllCallLogs(contact);
			}
		} else {
			// 未接来电
			if (contact == null) {
				delMissedCallLogs(number);
			} else {
				delMissedCallLogs(contact);
			}
		}
	}

	// 删除指定号码的所有通话记录
	public void delAllCallLogs(String number) {
		if (TextUtils.isEmpty(number))
			return;

		// 删除内存索引列表中相关索引项
		int i = 0;
		// A manual index is used because removing shifts the next element into slot i, so i moves
		// on only when nothing was removed.
		while (i < indexCallLogs.size()) {
			UCallLog indexLog = indexCallLogs.get(i);
			if (indexLog.match(number, false)) {
				indexCallLogs.remove(indexLog);
			} else
				i += 1;
		}

		// 删除"全部通话记录"列表中相关索引项
		for (UCallLog indexLog : allCallLogs) {
			if (indexLog.match(number, false)) {
				allCallLogs.remove(indexLog);
				break;
			}
		}

		// 删除"未接来电"列表中相关索引项
		for (UCallLog indexLog : missedCallLogs) {
			if (indexLog.match(number, false)) {
				missedCallLogs.remove(indexLog);
				break;
			}
		}

		// 删除数据库中指定的通话记录及其索引信息
		dbManager.delAllCallLogs(number);
	}

	// 删除指定联系人的所有通话记录
	public void delAllCallLogs(UContact contact) {
		if (contact == null)
			return;

		// 删除内存索引列表中相关索引项
		int i = 0;
		while (i < indexCallLogs.size()) {
			UCallLog indexLog = indexCallLogs.get(i);
			if (contact.matchNumber(indexLog.getNumber())) {
				indexCallLogs.remove(indexLog);
			} else
				i += 1;
		}

		// 删除"全部通话记录"列表中相关索引项
		for (UCallLog indexLog : cloneAllCallLogs()) {
			if (contact.matchNumber(indexLog.getNumber())) {
				allCallLogs.remove(indexLog);
			}
		}

		// 删除"未接来电"列表中相关索引项
		for (UCallLog indexLog : cloneMissedCallLogs()) {
			if (contact.matchNumber(indexLog.getNumber())) {
				missedCallLogs.remove(indexLog);
			}
		}

		// 删除数据库中指定的通话记录及其索引信息
		if (contact.checkUPNumber()) {
			dbManager.delAllCallLogs(contact.getUNumber(), contact.getPNumber());
		} else {
			dbManager.delAllCallLogs(contact.getNumber());
		}
	}

	// 删除指定号码的所有未接来电记录
	public void delMissedCallLogs(String number) {
		if (TextUtils.isEmpty(number) || TextUtils.isEmpty(number))
			return;

		// 删除内存索引列表中相关索引项
		int i = 0;
		while (i < indexCallLogs.size()) {
			UCallLog indexLog = indexCallLogs.get(i);
			// Only missed entries leave the index; other calls to this number stay and are merged
			// again below.
			if (indexLog.getType() == UCallLog.CALL_MISSED && indexLog.match(number, false)) {
				indexCallLogs.remove(indexLog);
			} else
				i += 1;
		}

		// 删除"未接来电"列表中相关索引项
		for (UCallLog indexLog : missedCallLogs) {
			if (indexLog.match(number, false)) {
				missedCallLogs.remove(indexLog);
				break;
			}
		}

		// 由于索引表(全部通话记录)变化，需重新匹配
		matchAllCallLogs();

		// 删除数据库中指定的通话记录及其索引信息
		dbManager.delMissedCallLogs(number);
	}

	// 删除指定联系人的所有未接来电记录
	public void delMissedCallLogs(UContact contact) {
		if (contact == null)
			return;

		// 删除内存索引列表中相关索引项
		int i = 0;
		while (i < indexCallLogs.size()) {
			UCallLog indexLog = indexCallLogs.get(i);
			// Same manual-index loop as above, limited to missed calls on any of the contact's
			// numbers.
			if (indexLog.getType() == UCallLog.CALL_MISSED && contact.matchNumber(indexLog.getNumber())) {
				indexCallLogs.remove(indexLog);
			} else
				i += 1;
		}

		// 删除"未接来电"列表中相关索引项
		for (UCallLog indexLog : cloneMissedCallLogs()) {
			if (contact.matchNumber(indexLog.getNumber())) {
				missedCallLogs.remove(indexLog);
			}
		}

		// 由于索引表(全部通话记录)变化，需重新匹配
		matchAllCallLogs();

		// 删除数据库中指定的通话记录及其索引信息
		if (contact.checkUPNumber()) {
			dbManager.delMissedCallLogs(contact.getUNumber(), contact.getPNumber());
		} else {
			dbManager.delMissedCallLogs(contact.getNumber());
		}
	}

	/**
	 * Clears the lists in place, so lists handed out earlier by the getters also become empty.
	 */
	public void clearCallLogs(boolean bClearDB) {
		allCallLogs.clear();
		missedCallLogs.clear();
		indexCallLogs.clear();

		if (bClearDB) {
			dbManager.clearCallLogs();
		}
	}

	// 搜索输入变化回调 显示对应的通话记录
	public List<UCallLog> getShowListOnTextChange(List<UCallLog> baseCallLogs, String filteredNum) {
		// 判断显示队列
		if (!TextUtils.isEmpty(filteredNum)) {
			// An empty filter returns the input list itself. Otherwise a new list keeps the first
			// record of each number that contains the filter. With filter "138" and numbers
			// "13800", "13800", "2138", the result is "13800" once and "2138".
			List<UCallLog> temCallLogs = baseCallLogs;
			baseCallLogs = new ArrayList<UCallLog>();
			// 匹配显示
			for (UCallLog info : temCallLogs) {
				boolean flag = false;
				for (UCallLog oldInfo : baseCallLogs) {
					if (TextUtils.equals(info.getNumber(), oldInfo.getNumber())) {
						flag = true;
					}
				}
				// 匹配号码并且该记录不存在
				if (info.getNumber().contains(filteredNum) && !flag) {
					baseCallLogs.add(info);
				}
			}
		}
		return baseCallLogs;
	}

	/**
	 * Returns the live index entry, not a copy, found by exact string equality; the first hit
	 * wins.
	 */
	public UCallLog getCalllogByNumber(String number) {
		if (TextUtils.isEmpty(number) || indexCallLogs == null) {
			return null;
		}

		for (UCallLog callLog : indexCallLogs) {
			if (callLog.getNumber().equals(number)) {
				return callLog;
			}
		}

		return null;
	}

}
