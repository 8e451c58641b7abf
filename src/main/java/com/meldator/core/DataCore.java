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

/**
 * Single instance that keeps contacts, call logs and message logs in step and pushes the results
 * to the UI through uCore.
 */
public class DataCore extends CoreEventHandler {
	private static final String LOG_TAG = "DataCore";

	private static DataCore dataCore = null;

	private ContactManager contactManager;
	private CallLogManager callLogManager;
	private MsgLogManager msgLogManager;
	private DBManager dbManager;

	/**
	 * Only the first caller's uCore is kept; arguments to later calls are ignored.
	 */
	public static synchronized DataCore getInstance(UCore uCore) {
		if (dataCore == null) {
			dataCore = new DataCore(uCore);
		}

		return dataCore;
	}
	
	/**
	 * Returns null until getInstance has been called once.
	 */
	public static DataCore getDataCore() {
		return dataCore;
	}

	/**
	 * The no-argument super constructor runs first and starts the worker thread, so uCore is
	 * assigned here instead.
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
	 * With notifyUI the UI receives the contact list; otherwise it gets the same event with a null
	 * payload. Nothing is sent until local contacts are ready.
	 */
	private void notifyUpdateContactsEvent(boolean notifyUI) {
		if (contactManager.isLocalContactsReady()) {
			if (notifyUI) {
				ArrayList<UContact> contacts = contactManager.getLocalContacts();
				uCore.notifyUIEvent(204, contacts);
			} else {
				uCore.notifyUIEvent(204, null);
			}
		}
	}
	
	private void notifyUpdateXMPPContactsEvent(boolean notifyUI) {
		if (contactManager.isXMPPContactsReady()) {
			if (notifyUI) {
				ArrayList<UContact> contacts = contactManager.cloneXMPPContacts(true);
				uCore.notifyUIEvent(206, contacts);
			} else {
				uCore.notifyUIEvent(206, null);
			}
		}
	}
	
	private void updateXMPPContacts() {
		contactManager.matchContacts();
		notifyUpdateXMPPContactsEvent(true);
		notifyUpdateContactsEvent(true);
	}
	
	private void updateCallLogs() {
		callLogManager.matchCallLogs();
		notifyUpdateCallLogsEvent(true);
	}
	
	private void updateMsgLogs() {
		msgLogManager.matchMsgLogs(false);
		notifyUpdateMsgLogsEvent(false);
	}
	
	private void notifyUpdateCallLogsEvent(boolean notifyUI) {
		notifyUpdateAllCallLogsEvent(notifyUI);
		notifyUpdateMissedCallLogsEvent(notifyUI);
	}

	private void notifyUpdateAllCallLogsEvent(boolean notifyUI) {
		if (notifyUI) {
			ArrayList<UCallLog> callLogs = callLogManager.cloneAllCallLogs();
			uCore.notifyUIEvent(236, callLogs);
		} else {
			uCore.notifyUIEvent(236, null);
		}
	}

	private void notifyUpdateMissedCallLogsEvent(boolean notifyUI) {
		if (notifyUI) {
			ArrayList<UCallLog> callLogs = callLogManager.cloneMissedCallLogs();
			uCore.notifyUIEvent(237,
					callLogs);
		} else {
			uCore.notifyUIEvent(237, null);
		}
	}
	
	private void notifyUpdateMsgLogsEvent(boolean notifyUI) {
		if (notifyUI) {
			ArrayList<UMsgLog> msgLogs = msgLogManager.cloneIndexMsgLogs();
			uCore.notifyUIEvent(246, msgLogs);
		} else {
			uCore.notifyUIEvent(246, null);
		}
	}

	private void notifyMsgLogEvent(int event, UMsgLog msgLog) {
		uCore.notifyUIEvent(event, msgLog);
	}
	
	/**
	 * Event 247 is raised only when addMsgLog reports true, but the list refresh always happens.
	 * Received and voice messages also get event 243. Sound and notification are only for received
	 * messages.
	 */
	private void addMsgLog(UMsgLog msgLog) {
		if (msgLog != null) {
			if (msgLogManager.addMsgLog(msgLog)) {
				uCore.notifyUIEvent(247, null);
			}

			notifyUpdateMsgLogsEvent(true);
			if (msgLog.isRecv() || msgLog.isVoice()) {
				notifyMsgLogEvent(243, msgLog);
			}
			
			if (msgLog.isRecv()) {
				if (PreferencesUtil.getMsgSound()) {
					UUtil.playAudio(R.raw.msg_recv);
				}
				
				// push messages (type 9) raise no notification
				if (UApplication.getApplication().isBackground() && msgLog.getType() != 9) {
					UUtil.showMsgNotification(null, 1);
				}
			}
		}
	}
	
	/**
	 * pushEntity must be non-null; case 602 is the caller and checks this. The message goes into
	 * the message log before the push record is saved.
	 */
	private void addPushMsg(UPushMsg pushEntity) {
		
		UMsgLog msgEntity = new UMsgLog();
		msgEntity.setID(String.valueOf(pushEntity.getMsgId()));
		msgEntity.setContent(pushEntity.getContent());
		msgEntity.setType(9);
		msgEntity.setNumber("95013770XX");
		msgEntity.setTime(pushEntity.getUpdateTime());
		
		addMsgLog(msgEntity);
		
		dbManager.savePushMessage(pushEntity);
		
		uCore.notifyUIEvent(602, null);
	}
	
	@Override
	public void handleCoreEvent(int event, Object data) {
		// event ids are shared with UCore and the UI layer
		switch (event) {
		case 100:
			start();
			break;
		case 101:
			stop();
			break;
		case 104:
			onLogout();
			break;
		case 200:
			contactManager.loadLocalContacts();
			notifyUpdateContactsEvent(true);
			break;
		case 202:
			contactManager.loadSavedXMPPContacts();
			notifyUpdateXMPPContactsEvent(true);
			notifyUpdateContactsEvent(true);
			updateCallLogs();
			updateMsgLogs();
			break;
		case 203:
			// A null contact collection skips the whole reload, including the upload.
			if (data != null) {
				contactManager.loadXMPPContacts((Collection<UContact>) data);
				notifyUpdateXMPPContactsEvent(true);
				notifyUpdateContactsEvent(true);
				updateCallLogs();
				updateMsgLogs();
				// Posted through uCore and not to this handler's own queue.
				uCore.postCoreEvent(214, null);
				
				contactManager.uploadLocalContacts();
			}
			break;
		case 204:
			notifyUpdateContactsEvent(true);
			break;
		case 217:
			updateXMPPContacts();
			contactManager.saveXMPPContactsAsync();
			break;
		case 199:
			contactManager.reloadLocalContacts();
			updateCallLogs();
			updateMsgLogs();
			notifyUpdateContactsEvent(true);
			break;
		case 206:
			notifyUpdateXMPPContactsEvent(true);
			notifyUpdateContactsEvent(true);
			break;
		case 207:
			contactManager.saveXMPPContactsAsync();
			break;
		case 215: {
			UContact uContact = (UContact) data;
			UContact newContact = contactManager.updateXMPPContactRemark(uContact);
			// isNameUpdated is read only when the update returned a contact. Call logs and message
			// logs are signalled with a null payload.
			if (newContact != null && uContact.isNameUpdated()) {
				notifyUpdateXMPPContactsEvent(true);
				notifyUpdateContactsEvent(true);
				notifyUpdateCallLogsEvent(false);
				notifyUpdateMsgLogsEvent(false);
				uCore.notifyUIEvent(215, newContact);
				
				// The flag is cleared only after the UI has been told, so the next edit starts
				// from false.
				newContact.setNameUpdated(false);
			}
		}
			break;
		case 216: {
			UContact uContact = (UContact) data;
			if (contactManager.updateContactInfo(uContact)) {
				uCore.notifyUIEvent(216, uContact);
				// A name change sends full lists. Any other change only signals.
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
		case 218: {
			UContact contact = (UContact) data;
			contactManager.addLocalContact(contact);
			notifyUpdateContactsEvent(true);
			notifyUpdateXMPPContactsEvent(false);
			updateCallLogs();
			updateMsgLogs();
		}
			break;
		case 219: {
			UContact contact = (UContact) data;
			// Until XMPP contacts are ready, the event reposts itself every 10 ms, as often as
			// needed.
			if (contactManager.isXMPPContactsReady()) {
				if (contactManager.addXMPPContact(contact)) {
					notifyUpdateContactsEvent(true);
					notifyUpdateXMPPContactsEvent(true);
					updateCallLogs();
					updateMsgLogs();
					
					for (UMsgLog msgLog : msgLogManager.getMsgLogsOfNumber("9501377X")) {
						if (msgLog.getContent().startsWith(contact.getUNumber() + "__")) {
							msgLog.setStatus(13);
							msgLogManager.updateMsgLogStatus(msgLog);
						}
					}
					
					uCore.notifyUIEvent(222, null);
					
				}
			} else {
				// contacts not loaded yet, retry shortly
				postCoreEvent(219,
						contact, 10L);
			}
		}
			break;
		case 220: {
			String uNumber = (String) data;
			// This number's friend-request logs get status 12.
			for (UMsgLog msgLog : msgLogManager.getMsgLogsOfNumber("9501377X")) {
				if (msgLog.getContent().startsWith(uNumber + "__")) {
					msgLog.setStatus(12);
					msgLogManager.updateMsgLogStatus(msgLog);
				}
			}
			
			contactManager.delXMPPContact(uNumber);
			notifyUpdateContactsEvent(true);
			notifyUpdateXMPPContactsEvent(true);
			updateCallLogs();
			updateMsgLogs();
			uCore.notifyUIEvent(222, null);
		}
			break;
		case 221: {
			
			@SuppressWarnings("unchecked")
			final HashMap<String, String> userInfo = (HashMap<String, String>) data;
			String strNumber = userInfo.get("unumber");
			String strRemark = userInfo.get("remark");
			String type = userInfo.get("type");
			String state = userInfo.get("state");
			
			UMsgLog msgLog = new UMsgLog();
			long curTime = System.currentTimeMillis();
			msgLog.setID(String.valueOf(curTime));
			msgLog.setTime(curTime);
			msgLog.setNumber("9501377X");
			// type and state must be integer strings; parseInt throws on null or other text, and
			// then no log is added.
			msgLog.setType(Integer.parseInt(type));
			// For example, unumber "1001" and remark "Bob" give "1001__Bob".
			msgLog.setContent(strNumber + "__" + strRemark);
			msgLog.setStatus(Integer.parseInt(state));
			addMsgLog(msgLog);
		}
			break;
		case 230:
			callLogManager.loadCallLogs();
			updateCallLogs();
			break;
		case 231:
			callLogManager.clearCallLogs(true);
			notifyUpdateCallLogsEvent(true);
			break;
		case 232:{
			UCallLog callLog = (UCallLog) data;
			callLogManager.delCallLogs(callLog);
			notifyUpdateCallLogsEvent(true);
		}
			break;
		case 233:
			if (data != null) {
				UCallLog callLog = (UCallLog) data;

				// The contact is looked up again by number only when the log already carries one.
				if (callLog.getContact() != null) {
					callLog.setContact(contactManager.getContact(callLog
							.getNumber()));
				}

				callLogManager.addCalllog(callLog);

				notifyUpdateCallLogsEvent(true);

				// missed incoming call
				if (callLog.getType() == 3) {
					uCore.notifyUIEvent(238,
							null);
				}
				
				uCore.notifyUIEvent(233, callLog);
			}
			break;
		case 234: {
			@SuppressWarnings("unchecked")
			HashMap<String, UCallLog> delInfo = (HashMap<String, UCallLog>) data;
			
			callLogManager.delCallLog(delInfo);
			
			notifyUpdateCallLogsEvent(true);
			
		}
			break;
		case 235:
			notifyUpdateCallLogsEvent(true);
			break;
		case 236:
			notifyUpdateAllCallLogsEvent(true);
			break;
		case 240:
			msgLogManager.loadMsgLogs();
			
			msgLogManager.matchMsgLogs(true);
			notifyUpdateMsgLogsEvent(true);
			uCore.notifyUIEvent(247, null);
			break;
		case 246:
			notifyUpdateMsgLogsEvent(true);
			break;
		case 241:
			msgLogManager.clearMsgLogs(true);
			notifyUpdateMsgLogsEvent(true);
			uCore.notifyUIEvent(247, null);
			break;
		case 242: {
			UMsgLog msgLog = (UMsgLog) data;
			msgLogManager.delMsgLogs(msgLog);
			notifyUpdateMsgLogsEvent(true);
		}
			break;
		case 243: {
			UMsgLog msgLog = (UMsgLog) data;
			addMsgLog(msgLog);
		}
			break;
		case 244: {
			
			@SuppressWarnings("unchecked")
			HashMap<String, UMsgLog> delInfo = (HashMap<String, UMsgLog>) data;
			
			msgLogManager.delMsgLog(delInfo);
			
			notifyUpdateMsgLogsEvent(true);
			
		}
			break;
		case 245: {
			UMsgLog msgLog = (UMsgLog) data;
			msgLogManager.updateMsgLogStatus(msgLog);
			notifyMsgLogEvent(245, msgLog);
		}
			break;
		case 247:{
			
			// With null data, only the count-changed event is sent and no count is reset.
			if (data != null) {
				String number = (String) data;
				msgLogManager.resetNewMsgCount(number);
			}
			
			uCore.notifyUIEvent(247, null);
			
			
		}
			break;
		case 602:
			if (data != null) {
				UPushMsg pushEntity = (UPushMsg)data;
				addPushMsg(pushEntity);
			}
			break;
		case 601:
			uCore.notifyUIEvent(601, data);
			break;
		case 603:
			uCore.notifyUIEvent(603, null);
			break;
		case 300:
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
