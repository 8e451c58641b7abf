/*
 * A single instance takes contact, call-log, message-log and push events on its worker thread. It
 * applies each event to the matching manager and then sends refreshed data to the UI through
 * uCore.notifyUIEvent. The notifier helpers send either a copy of a list or a null payload,
 * depending on their notifyUI flag. Events are handled serially, so the manager updates and
 * notifications of one event never interleave with those of another event handled here.
 */
package com.meldator.core;

import com.garlero.vphone.R;
import com.meldator.UApplication;
import com.meldator.common.PreferencesUtil;
import com.meldator.common.ULogger;
import com.meldator.common.UUtil;
import com.meldator.data.CallLogManager;
import com.meldator.data.ContactManager;
import com.meldator.data.DBManager;
import com.meldator.data.MsgLogManager;
import com.meldator.data.cell.UCallLog;
import com.meldator.data.cell.UContact;
import com.meldator.data.cell.UMsgLog;
import com.meldator.data.cell.UPushMsg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class DataCore extends CoreEventHandler {
	private static final String LOG_TAG = "DataCore";

	/**
	 * getInstance sets this once, and getDataCore returns null until that first call.
	 */
	private static DataCore dataCore = null;

	private ContactManager contactManager;
	private CallLogManager callLogManager;
	private MsgLogManager msgLogManager;
	private DBManager dbManager;

	public static synchronized DataCore getInstance(UCore uCore) {
		if (dataCore == null) {
			dataCore = new DataCore(uCore);
		}

		return dataCore;
	}
	
	public static DataCore getDataCore() {
		return dataCore;
	}

	/**
	 * The implicit super() call starts the worker thread before uCore is assigned here.
	 */
	private DataCore(UCore uCore) {
		ULogger.d(LOG_TAG, "DataCore...");
		this.uCore = uCore;

		contactManager = ContactManager.getInstance();
		callLogManager = CallLogManager.getInstance();
		msgLogManager = MsgLogManager.getInstance();
		
		dbManager = DBManager.getInstance();
	}

	private void start() {

	}

	public void stop() {

	}

	public void onLogout() {
		callLogManager.clearCallLogs(false);
		msgLogManager.clearMsgLogs(false);

		contactManager.clearContacts();
	}
	
	/**
	 * Nothing is sent until local contacts are loaded. With notifyUI the event carries the local
	 * contact list; otherwise it carries a null payload.
	 */
	private void notifyUpdateContactsEvent(boolean notifyUI) {
		if (contactManager.isLocalContactsReady()) {
			if (notifyUI) {
				ArrayList<UContact> contacts = contactManager.getLocalContacts();
				uCore.notifyUIEvent(UCore.U_UPDATE_CONTACTS, contacts);
			} else {
				uCore.notifyUIEvent(UCore.U_UPDATE_CONTACTS, null);
			}
		}
	}
	
	/**
	 * Nothing is sent until XMPP contacts are loaded. With notifyUI the event carries
	 * cloneXMPPContacts(true); otherwise it carries null.
	 */
	private void notifyUpdateXMPPContactsEvent(boolean notifyUI) {
		if (contactManager.isXMPPContactsReady()) {
			if (notifyUI) {
				ArrayList<UContact> contacts = contactManager.cloneXMPPContacts(true);
				uCore.notifyUIEvent(UCore.U_UPDATE_XMPP_CONTACTS, contacts);
			} else {
				uCore.notifyUIEvent(UCore.U_UPDATE_XMPP_CONTACTS, null);
			}
		}
	}
	
	/**
	 * Matching runs first, so both notifications that follow carry its result.
	 */
	private void updateXMPPContacts() {
		contactManager.matchContacts();
		notifyUpdateXMPPContactsEvent(true);
		notifyUpdateContactsEvent(true);
	}
	
	private void updateCallLogs() {
		callLogManager.matchCallLogs();
		notifyUpdateCallLogsEvent(true);
	}
	
	/**
	 * Unlike updateCallLogs, this sends the message-log event with a null payload rather than a
	 * fresh list.
	 */
	private void updateMsgLogs() {
		msgLogManager.matchMsgLogs(false);
		notifyUpdateMsgLogsEvent(false);
	}
	
	/**
	 * Sends the all-calls event and then the missed-calls event, both with the same notifyUI
	 * choice.
	 */
	private void notifyUpdateCallLogsEvent(boolean notifyUI) {
		notifyUpdateAllCallLogsEvent(notifyUI);
		notifyUpdateMissedCallLogsEvent(notifyUI);
	}

	private void notifyUpdateAllCallLogsEvent(boolean notifyUI) {
		if (notifyUI) {
			ArrayList<UCallLog> callLogs = callLogManager.cloneAllCallLogs();
			uCore.notifyUIEvent(UCore.U_UPDATE_ALL_CALL_LOGS, callLogs);
		} else {
			uCore.notifyUIEvent(UCore.U_UPDATE_ALL_CALL_LOGS, null);
		}
	}

	private void notifyUpdateMissedCallLogsEvent(boolean notifyUI) {
		if (notifyUI) {
			ArrayList<UCallLog> callLogs = callLogManager.cloneMissedCallLogs();
			uCore.notifyUIEvent(UCore.U_UPDATE_MISSED_CALL_LOGS,
					callLogs);
		} else {
			uCore.notifyUIEvent(UCore.U_UPDATE_MISSED_CALL_LOGS, null);
		}
	}
	
	private void notifyUpdateMsgLogsEvent(boolean notifyUI) {
		if (notifyUI) {
			ArrayList<UMsgLog> msgLogs = msgLogManager.cloneIndexMsgLogs();
			uCore.notifyUIEvent(UCore.U_UPDATE_MSG_LOGS, msgLogs);
		} else {
			uCore.notifyUIEvent(UCore.U_UPDATE_MSG_LOGS, null);
		}
	}

	private void notifyMsgLogEvent(int event, UMsgLog msgLog) {
		uCore.notifyUIEvent(event, msgLog);
	}
	
	/**
	 * Null input is ignored. The new-message-count event goes out only when the manager's
	 * addMsgLog returns true, but the index list is re-sent either way. Received and voice
	 * messages are also sent on their own. Received ones may play a sound, depending on the
	 * preference, and raise a notification while the app is in the background.
	 */
	private void addMsgLog(UMsgLog msgLog) {
		if (msgLog != null) {
			if (msgLogManager.addMsgLog(msgLog)) {
				uCore.notifyUIEvent(UCore.U_UPDATE_NEW_MSG_COUNT, null);
			}

			notifyUpdateMsgLogsEvent(true);
			if (msgLog.isRecv() || msgLog.isVoice()) {
				notifyMsgLogEvent(UCore.U_ADD_MSG_LOG, msgLog);
			}
			
			if (msgLog.isRecv()) {
				if (PreferencesUtil.getMsgSound()) {
					UUtil.playAudio(R.raw.msg_recv);
				}
				
				// push messages (type 9) raise no notification
				if (UApplication.getApplication().isBackground() && msgLog.getType() != UMsgLog.MSG_PUSH_RECV) {
					UUtil.showMsgNotification(null, 1);
				}
			}
		}
	}
	
	/**
	 * Turns a push message into a push-type message log, with its message id as the ID and its
	 * update time as the timestamp, and routes it through addMsgLog. The original push entity is
	 * then saved to the database, and U_XG_PUSH_MESSAGE is raised with no payload.
	 */
	private void addPushMsg(UPushMsg pushEntity) {
		
		UMsgLog msgEntity = new UMsgLog();
		msgEntity.setID(String.valueOf(pushEntity.getMsgId()));
		msgEntity.setContent(pushEntity.getContent());
		msgEntity.setType(UMsgLog.MSG_PUSH_RECV);
		msgEntity.setNumber("95013770XX");
		msgEntity.setTime(pushEntity.getUpdateTime());
		
		addMsgLog(msgEntity);
		
		dbManager.savePushMessage(pushEntity);
		
		uCore.notifyUIEvent(UCore.U_XG_PUSH_MESSAGE, null);
	}
	
	@Override
	public void handleCoreEvent(int event, Object data) {
		// event ids are shared with UCore and the UI layer
		switch (event) {
		case UCore.U_START:
			start();
			break;
		case UCore.U_STOP:
			stop();
			break;
		case UCore.U_LOGOUT:
			onLogout();
			break;
		case UCore.U_LOAD_LOCAL_CONTACTS:
			contactManager.loadLocalContacts();
			notifyUpdateContactsEvent(true);
			break;
		case UCore.U_LOAD_SAVED_XMPP_CONTACTS:
			contactManager.loadSavedXMPPContacts();
			notifyUpdateXMPPContactsEvent(true);
			notifyUpdateContactsEvent(true);
			// Call and message logs are matched again after the contact set changes.
			updateCallLogs();
			updateMsgLogs();
			break;
		case UCore.U_LOAD_XMPP_CONTACTS:
			// A null collection skips the whole step, including the contact-info request and the
			// local upload.
			if (data != null) {
				contactManager.loadXMPPContacts((Collection<UContact>) data);
				notifyUpdateXMPPContactsEvent(true);
				notifyUpdateContactsEvent(true);
				updateCallLogs();
				updateMsgLogs();
				// This goes through uCore rather than being queued on this handler directly.
				uCore.postCoreEvent(UCore.U_LOAD_XMPP_CONTACTS_INFO, null);
				
				contactManager.uploadLocalContacts();
			}
			break;
		case UCore.U_UPDATE_CONTACTS:
			notifyUpdateContactsEvent(true);
			break;
		case UCore.U_UPDATE_CONTACTS_INFO:
			updateXMPPContacts();
			contactManager.saveXMPPContactsAsync();
			break;
		case UCore.U_RELOAD_LOCAL_CONTACTS:
			contactManager.reloadLocalContacts();
			updateCallLogs();
			updateMsgLogs();
			notifyUpdateContactsEvent(true);
			break;
		case UCore.U_UPDATE_XMPP_CONTACTS:
			notifyUpdateXMPPContactsEvent(true);
			notifyUpdateContactsEvent(true);
			break;
		case UCore.U_SAVE_XMPP_CONTACTS:
			contactManager.saveXMPPContactsAsync();
			break;
		case UCore.U_UPDATE_XMPP_CONTACT_REMARK: {
			UContact uContact = (UContact) data;
			// The UI is notified only when the manager returns a contact and the incoming contact
			// has its name-updated flag set. The flag is then cleared on the returned contact,
			// after the UI has been told.
			UContact newContact = contactManager.updateXMPPContactRemark(uContact);
			if (newContact != null && uContact.isNameUpdated()) {
				notifyUpdateXMPPContactsEvent(true);
				notifyUpdateContactsEvent(true);
				notifyUpdateCallLogsEvent(false);
				notifyUpdateMsgLogsEvent(false);
				uCore.notifyUIEvent(UCore.U_UPDATE_XMPP_CONTACT_REMARK, newContact);
				
				newContact.setNameUpdated(false);
			}
		}
			break;
		case UCore.U_UPDATE_CONTACT_INFO: {
			UContact uContact = (UContact) data;
			if (contactManager.updateContactInfo(uContact)) {
				uCore.notifyUIEvent(UCore.U_UPDATE_CONTACT_INFO, uContact);
				// A name change re-sends both contact lists as full copies, while any other change
				// sends the same events with null payloads. In both cases the call-log and
				// message-log events carry null.
				if (uContact.isNameUpdated()) {
					notifyUpdateXMPPContactsEvent(true);
					notifyUpdateContactsEvent(true);
					uContact.setNameUpdated(false);
				} else {
					notifyUpdateXMPPContactsEvent(false);
					notifyUpdateContactsEvent(false);
				}
				notifyUpdateCallLogsEvent(false);
				notifyUpdateMsgLogsEvent(false);
			}
		}
			break;
		case UCore.U_LOCAL_CONTACT_ADDED: {
			UContact contact = (UContact) data;
			contactManager.addLocalContact(contact);
			notifyUpdateContactsEvent(true);
			notifyUpdateXMPPContactsEvent(false);
			updateCallLogs();
			updateMsgLogs();
		}
			break;
		case UCore.U_XMPP_CONTACT_ADDED: {
			UContact contact = (UContact) data;
			// While XMPP contacts are not loaded, the event re-posts itself every 10 ms until they
			// are, so the addition is kept rather than dropped.
			if (contactManager.isXMPPContactsReady()) {
				if (contactManager.addXMPPContact(contact)) {
					notifyUpdateContactsEvent(true);
					notifyUpdateXMPPContactsEvent(true);
					updateCallLogs();
					updateMsgLogs();
					
					// Request logs store their content as "<unumber>__<remark>", the format built
					// in U_ADD_NEW_XMPP_CONTACT. The "__" after the number makes the prefix match
					// exact: for number 12 the prefix is "12__", which does not match the content
					// "1234__Bob".
					for (UMsgLog msgLog : msgLogManager.getMsgLogsOfNumber("9501377X")) {
						if (msgLog.getContent().startsWith(contact.getUNumber() + "__")) {
							msgLog.setStatus(UMsgLog.STATUS_BOTH);
							msgLogManager.updateMsgLogStatus(msgLog);
						}
					}
					
					uCore.notifyUIEvent(UCore.U_UPDATE_NEW_XMPP_CONTACT, null);
					
				}
			} else {
				// contacts not loaded yet, retry shortly
				postCoreEvent(UCore.U_XMPP_CONTACT_ADDED,
						contact, 10L);
			}
		}
			break;
		case UCore.U_XMPP_CONTACT_DELETED: {
			String uNumber = (String) data;
			// This number's friend-request logs get status 12.
			for (UMsgLog msgLog : msgLogManager.getMsgLogsOfNumber("9501377X")) {
				if (msgLog.getContent().startsWith(uNumber + "__")) {
					msgLog.setStatus(UMsgLog.STATUS_TO);
					msgLogManager.updateMsgLogStatus(msgLog);
				}
			}
			
			// The log statuses above are updated before the contact is removed and the lists are
			// re-sent.
			contactManager.delXMPPContact(uNumber);
			notifyUpdateContactsEvent(true);
			notifyUpdateXMPPContactsEvent(true);
			updateCallLogs();
			updateMsgLogs();
			uCore.notifyUIEvent(UCore.U_UPDATE_NEW_XMPP_CONTACT, null);
		}
			break;
		case UCore.U_ADD_NEW_XMPP_CONTACT: {
			
			@SuppressWarnings("unchecked")
			final HashMap<String, String> userInfo = (HashMap<String, String>) data;
			String strNumber = userInfo.get("unumber");
			String strRemark = userInfo.get("remark");
			String type = userInfo.get("type");
			String state = userInfo.get("state");
			
			UMsgLog msgLog = new UMsgLog();
			long curTime = System.currentTimeMillis();
			// ID and time come from one clock reading, so the ID string equals the timestamp.
			msgLog.setID(String.valueOf(curTime));
			msgLog.setTime(curTime);
			msgLog.setNumber("9501377X");
			msgLog.setType(Integer.parseInt(type));
			msgLog.setContent(strNumber + "__" + strRemark);
			msgLog.setStatus(Integer.parseInt(state));
			addMsgLog(msgLog);
		}
			break;
		case UCore.U_LOAD_CALL_LOGS:
			callLogManager.loadCallLogs();
			updateCallLogs();
			break;
		case UCore.U_CLEAR_CALL_LOGS:
			callLogManager.clearCallLogs(true);
			notifyUpdateCallLogsEvent(true);
			break;
		case UCore.U_DEL_CALL_LOGS:{
			UCallLog callLog = (UCallLog) data;
			callLogManager.delCallLogs(callLog);
			notifyUpdateCallLogsEvent(true);
		}
			break;
		case UCore.U_ADD_CALL_LOG:
			if (data != null) {
				UCallLog callLog = (UCallLog) data;

				// The contact is looked up again by number only when the log already has one. It
				// is then replaced with the manager's current contact for that number.
				if (callLog.getContact() != null) {
					callLog.setContact(contactManager.getContact(callLog
							.getNumber()));
				}

				callLogManager.addCalllog(callLog);

				notifyUpdateCallLogsEvent(true);

				// missed incoming call
				if (callLog.getType() == UCallLog.CALL_MISSED) {
					// A missed call also sends a missed-count refresh before the per-log
					// U_ADD_CALL_LOG event.
					uCore.notifyUIEvent(UCore.U_UPDATE_NEW_MISSED_CALL_COUNT,
							null);
				}
				
				uCore.notifyUIEvent(UCore.U_ADD_CALL_LOG, callLog);
			}
			break;
		case UCore.U_DEL_CALL_LOG: {
			@SuppressWarnings("unchecked")
			HashMap<String, UCallLog> delInfo = (HashMap<String, UCallLog>) data;
			
			callLogManager.delCallLog(delInfo);
			
			notifyUpdateCallLogsEvent(true);
			
		}
			break;
		case UCore.U_UPDATE_CALL_LOGS:
			notifyUpdateCallLogsEvent(true);
			break;
		case UCore.U_UPDATE_ALL_CALL_LOGS:
			notifyUpdateAllCallLogsEvent(true);
			break;
		case UCore.U_LOAD_MSG_LOGS:
			msgLogManager.loadMsgLogs();
			
			// Freshly loaded logs are matched with true, where updateMsgLogs passes false. The
			// index list and the new-message count are then sent.
			msgLogManager.matchMsgLogs(true);
			notifyUpdateMsgLogsEvent(true);
			uCore.notifyUIEvent(UCore.U_UPDATE_NEW_MSG_COUNT, null);
			break;
		case UCore.U_UPDATE_MSG_LOGS:
			notifyUpdateMsgLogsEvent(true);
			break;
		case UCore.U_CLEAR_MSG_LOGS:
			msgLogManager.clearMsgLogs(true);
			notifyUpdateMsgLogsEvent(true);
			uCore.notifyUIEvent(UCore.U_UPDATE_NEW_MSG_COUNT, null);
			break;
		case UCore.U_DEL_MSG_LOGS: {
			UMsgLog msgLog = (UMsgLog) data;
			msgLogManager.delMsgLogs(msgLog);
			notifyUpdateMsgLogsEvent(true);
		}
			break;
		case UCore.U_ADD_MSG_LOG: {
			UMsgLog msgLog = (UMsgLog) data;
			addMsgLog(msgLog);
		}
			break;
		case UCore.U_DEL_MSG_LOG: {
			
			@SuppressWarnings("unchecked")
			HashMap<String, UMsgLog> delInfo = (HashMap<String, UMsgLog>) data;
			
			msgLogManager.delMsgLog(delInfo);
			
			notifyUpdateMsgLogsEvent(true);
			
		}
			break;
		case UCore.U_UPDATE_MSG_LOG: {
			UMsgLog msgLog = (UMsgLog) data;
			msgLogManager.updateMsgLogStatus(msgLog);
			notifyMsgLogEvent(UCore.U_UPDATE_MSG_LOG, msgLog);
		}
			break;
		case UCore.U_UPDATE_NEW_MSG_COUNT:{
			
			// With a number, that number's new-message count is reset first. Without one, only the
			// count event is sent.
			if (data != null) {
				String number = (String) data;
				msgLogManager.resetNewMsgCount(number);
			}
			
			uCore.notifyUIEvent(UCore.U_UPDATE_NEW_MSG_COUNT, null);
			
			
		}
			break;
		case UCore.U_XG_PUSH_MESSAGE:
			if (data != null) {
				UPushMsg pushEntity = (UPushMsg)data;
				addPushMsg(pushEntity);
			}
			break;
		case UCore.U_NETWORK_MONITORING:
			// The data is passed to the UI unchanged.
			uCore.notifyUIEvent(UCore.U_NETWORK_MONITORING, data);
			break;
		case UCore.U_CANCEL_LOGIN:
			uCore.notifyUIEvent(UCore.U_CANCEL_LOGIN, null);
			break;
		case UCore.U_EXIT:
			onExit();
			break;
		}
	}

	@Override
	public boolean isExited() {
		return bExit;
	}

	@Override
	public void onExit() {
		super.onExit();

		stop();
		bExit = true;

		UApplication.getApplication().killProcess();
	}

}
