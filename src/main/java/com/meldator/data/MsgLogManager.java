/*
 * Keeps one in-memory list of message-log index entries, mirrored to DBManager, together with a
 * running total of new messages and the number of the chat that is open now. loadMsgLogs fills the
 * list from the database, and matchMsgLogs then attaches contacts and can recompute the total.
 * addMsgLog, delMsgLog, delMsgLogs and resetNewMsgCount each change the in-memory entry for one
 * number and then write the same change to the database, so the list and the stored index stay in
 * step.
 */
package com.meldator.data;

import android.text.TextUtils;

import com.meldator.data.cell.UMsgLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class MsgLogManager {
	/**
	 * Created lazily by the synchronized getInstance, so every caller shares one list and one
	 * counter.
	 */
	private static MsgLogManager msgLogManager = null;
	/**
	 * addMsgLog inserts at the front and delMsgLog binary-searches with
	 * DataUtil.logDescComparator, so the list is expected to stay in that comparator's descending
	 * order.
	 */
	private ArrayList<UMsgLog> indexMsgLogs;
	private String strChatNumber;
	/**
	 * Sum of the entries' new counts: addMsgLog raises it, and the delete and reset methods lower
	 * it.
	 */
	private int nNewMsgCount;
	private boolean bMsgLogsReady;

	private boolean bMsgLogsLoaded;
	private DBManager dbManager;
	private ContactManager contactManager;

	public static synchronized MsgLogManager getInstance() {
		if (msgLogManager == null) {
			msgLogManager = new MsgLogManager();
		}
		return msgLogManager;
	}

	private MsgLogManager() {
		indexMsgLogs = new ArrayList<UMsgLog>();
		dbManager = DBManager.getInstance();
		contactManager = ContactManager.getInstance();
		bMsgLogsLoaded = false;
	}

	public void loadMsgLogs() {
		// Replaces the list reference, so a list returned earlier by getIndexMsgLogs no longer
		// reflects this manager.
		indexMsgLogs = dbManager.getIndexMsgLogs();
		bMsgLogsLoaded = true;
	}

	public ArrayList<UMsgLog> getIndexMsgLogs() {
		return indexMsgLogs;
	}

	/**
	 * Copies only the list; the UMsgLog entries are shared with the live index.
	 */
	public ArrayList<UMsgLog> cloneIndexMsgLogs() {
		ArrayList<UMsgLog> msgLogs = new ArrayList<UMsgLog>();
		msgLogs.addAll(indexMsgLogs);
		return msgLogs;
	}

	public ArrayList<UMsgLog> getMsgLogsOfNumber(String number) {
		return dbManager.getMsgLogs(number);
	}

	/**
	 * Contacts are always refreshed, but the computed total replaces the counter only when the
	 * flag is set.
	 */
	public void matchMsgLogs(boolean bResetNewCount) {
		int nNewMCount = 0;
		for (UMsgLog msg : indexMsgLogs) {
			msg.setContact(contactManager.getXMPPContact(msg.getNumber()));
			nNewMCount += msg.getNewCount();
		}
		if (bResetNewCount) {
			nNewMsgCount = nNewMCount;
		}

		return;
	}

	/**
	 * A received message counts as new unless its number is the open chat's number. For example,
	 * if the old entry has new count 2 and log count 5, the added message gets new count 3 and log
	 * count 6 and takes the old entry's place at the front. Returns whether it was counted as new.
	 */
	public boolean addMsgLog(UMsgLog msgLog) {
		boolean bNewMsg = false;

		if (msgLog.isRecv() && !matchChatNumber(msgLog)) {
			bNewMsg = true;
			msgLog.setNewCount(1);
			nNewMsgCount++;
		}

		String number = msgLog.getNumber();
		for (UMsgLog msg : indexMsgLogs) {
			if (msg.matchNumber(number)) {
				if (bNewMsg) {
					msgLog.setNewCount(msg.getNewCount() + 1);
				}
				msgLog.setContact(msg.getContact());
				msgLog.setNumberLogCount(msg.getNumberLogCount() + 1);
				// Breaking right after the removal keeps the for-each iterator from being advanced
				// over a changed list.
				indexMsgLogs.remove(msg);
				break;
			}
		}

		// The contact is looked up only when no previous entry for the number supplied one.
		if (msgLog.getContact() == null) {
			msgLog.setContact(contactManager.getXMPPContact(number));
		}

		indexMsgLogs.add(0, msgLog);

		dbManager.addMsgLog(msgLog);

		return bNewMsg;
	}

	public void delMsgLog(List<String> ids, UMsgLog repleceMsgLog) {
	}

	public void delMsgLog(HashMap<String, UMsgLog> msgLogMap) {
		UMsgLog delLog = msgLogMap.get("del_log");
		UMsgLog replaceLog = msgLogMap.get("replace_log");
		delMsgLog(delLog, replaceLog);
	}

	/**
	 * Lowers the number's log count by one. A replacement log inherits the count and contact and
	 * is inserted at its sorted place. Without one, the entry is dropped when it is the deleted
	 * message or its count reaches zero.
	 */
	public void delMsgLog(UMsgLog delLog, UMsgLog replaceLog) {
		UMsgLog indexMsgLog = null;
		int nLogCount;
		String strNumber = delLog.getNumber();
		for (UMsgLog msgLog : indexMsgLogs) {
			if (msgLog.matchNumber(strNumber)) {
				nLogCount = msgLog.getNumberLogCount() - 1;
				msgLog.setNumberLogCount(nLogCount);
				indexMsgLog = msgLog;

				if (replaceLog != null) {
					replaceLog.setNumberLogCount(nLogCount);
					replaceLog.setContact(msgLog.getContact());
					indexMsgLogs.remove(msgLog);
					int index = Collections.binarySearch(indexMsgLogs,
							replaceLog, DataUtil.logDescComparator);
					if (index < 0) {
						// binarySearch returns -(insertion point) - 1 for an absent key, so -3
						// becomes index 2.
						index = -index - 1;
					}
					indexMsgLogs.add(index, replaceLog);

					indexMsgLog = replaceLog;
				} else {
					if (TextUtils.equals(delLog.getID(), msgLog.getID())
							|| nLogCount == 0) {
						indexMsgLogs.remove(msgLog);
					}
				}
				break;
			}
		}

		dbManager.delMsgLog(delLog.getID());

		// The stored index row is updated while the number still has logs and the entry isn't the
		// deleted message; otherwise the number's index row is deleted.
		if (indexMsgLog != null) {
			if (indexMsgLog.getNumberLogCount() != 0
					&& !TextUtils.equals(delLog.getID(), indexMsgLog.getID())) {
				dbManager.updateIndexMsgLog(indexMsgLog);
			} else {
				dbManager.delIndexMsgLog(strNumber);
			}
		}

		if (replaceLog != null) {
			dbManager.addIndexMsgLog(replaceLog);
		}
	}

	public void delMsgLogs(UMsgLog msgLog) {
		String strNumber = msgLog.getNumber();
		delMsgLogs(strNumber);
	}

	/**
	 * An empty number does nothing. Otherwise its new count leaves the total before its entry and
	 * all of its stored logs are removed.
	 */
	public void delMsgLogs(String strNumber) {
		if (TextUtils.isEmpty(strNumber)) {
			return;
		}

		for (UMsgLog msg : indexMsgLogs) {
			if (msg.matchNumber(strNumber)) {
				nNewMsgCount -= msg.getNewCount();
				indexMsgLogs.remove(msg);
				break;
			}
		}

		dbManager.delAllMsgLogs(strNumber);

		return;
	}

	public void updateMsgLogStatus(UMsgLog msg) {
		dbManager.updateMsgLog(msg);
	}

	/**
	 * Memory is always cleared; the database is cleared only when asked.
	 */
	public void clearMsgLogs(boolean bClearDB) {
		nNewMsgCount = 0;
		indexMsgLogs.clear();
		if (bClearDB) {
			dbManager.clearMsgLogs();
		}
	}

	public String getChatNumber() {
		return strChatNumber;
	}

	public void setChatNumber(String strNumber) {
		strChatNumber = strNumber;
	}

	/**
	 * TextUtils.equals treats two nulls as equal, so with no open chat only a log with a null
	 * number matches.
	 */
	public boolean matchChatNumber(UMsgLog msgLog) {
		return TextUtils.equals(strChatNumber, msgLog.getNumber());
	}

	/**
	 * An unknown number changes nothing; a match has its new count zeroed here and in the
	 * database.
	 */
	public void resetNewMsgCount(String strNumber) {
		for (UMsgLog msgLog : indexMsgLogs) {
			if (msgLog.matchNumber(strNumber)) {
				nNewMsgCount -= msgLog.getNewCount();
				msgLog.setNewCount(0);

				dbManager.updateIndexMsgLog(msgLog);
				break;
			}
		}
		return;
	}

	public ArrayList<UMsgLog> searchMessages(ArrayList<UMsgLog> msgs,
			String strKey) {
		// With an empty key the given list is returned unfiltered
		ArrayList<UMsgLog> searchMsgs = msgs;
		if (!TextUtils.isEmpty(strKey)) {
			// A null list with a non-empty key gives null; otherwise the result is a new list of
			// matching entries in the original order.
			if (msgs != null) {
				searchMsgs = new ArrayList<UMsgLog>();
				for (UMsgLog msg : msgs) {
					if (msg.containKey(strKey)) {
						searchMsgs.add(msg);
					}
				}
			}
		}

		return searchMsgs;
	}

	public int getNewMsgCount() {
		return nNewMsgCount;
	}
}
