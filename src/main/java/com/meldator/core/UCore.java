/*
 * Central hub that owns the XMPP, SIP and data cores and relays events between them and the UI.
 * postCoreEvent fans each code out to all three cores in the order XMPP, SIP, data, and SIPCore's
 * switch ignores codes it has no case for. postSyncCoreEvent goes only to the XMPP core. Cores
 * report back through notifyUIEvent, which calls every registered UIEventListener. The listener
 * methods and notifyUIEvent share this object's lock, so the list is not changed mid-notify by
 * another thread.
 */
package com.meldator.core;

import com.meldator.common.NetworkUtil;
import com.meldator.common.ULogger;
import com.meldator.ui.activitys.ContactActivity;
import com.meldator.ui.activitys.MessageActivity;
import com.meldator.ui.activitys.PhoneActivity;

import java.util.ArrayList;
import java.util.Iterator;

public class UCore {
	private static final String LOG_TAG = "UCore";
	
	/**
	 * Event codes must stay distinct because SIPCore uses them as switch case labels. The groups
	 * are not contiguous, e.g. U_RELOAD_LOCAL_CONTACTS is 199, beside the 200s.
	 */
	public static final int U_START = 100;
	public static final int U_STOP = 101;
	public static final int U_RESTART = 102;
	
	public static final int U_XMPP_LOGIN = 103;
	public static final int U_LOGOUT = 104;
	public static final int U_AWAY = 105;
	public static final int U_RELOGIN = 106;
	
	/**
	 * Sent to UI listeners by SIPCore's register callbacks; U_LOGIN_FAIL carries the error code as
	 * an Integer.
	 */
	public static final int U_LOGIN_SUCCESS = 107;
	public static final int U_LOGIN_FAIL = 108;
	public static final int U_STATUS_CHANGE = 109;
	public static final int U_KICK = 110;
	
	public static final int U_XMPP_KEEP_ALIVE = 111;
	public static final int U_SIP_KEEP_ALIVE = 112;
	
	public static final int U_ENTER_BACKGROUND = 113;
	public static final int U_ENTER_FOREGROUND = 114;
	
	public static final int U_CHECK_SIP_LOGIN = 115;
	public static final int U_SIP_LOGIN = 116;
	public static final int U_PHOTO = 117;
	
	public static final int U_SEND_MSG = 120;
	public static final int U_RECV_MSG = 121;
	
	/**
	 * U_CALL_OUT and U_END_CALL are requests SIPCore passes to the engine, while U_CALL_RING and
	 * U_CALL_END are reported back to listeners. U_CALL_OK goes both ways: it answers a call and
	 * reports one connected.
	 */
	public static final int U_CALL_IN = 141;
	public static final int  U_CALL_OUT = 140;
	public static final int  U_END_CALL = 142;
	public static final int U_CALL_END = 143;
	public static final int U_SEND_DTMF = 144;
	public static final int U_CALL_OK = 145;
	public static final int U_CALL_RING = 146;
	public static final int U_CHECK_AND_END_CALL = 147;
	public static final int U_CALL_REDIRECT = 148;
	public static final int U_CALL_NEED_REDIRECT = 149;
	
	
	public static final int U_LOAD_LOCAL_CONTACTS = 200;
	public static final int U_LOAD_STAR_CONTACTS = 201;
	public static final int U_LOAD_SAVED_XMPP_CONTACTS = 202;
	public static final int U_ADD_STAR_CONTACT = 208;
	public static final int U_DEL_STAR_CONTACT = 209;
	public static final int U_LOAD_XMPP_CONTACT_INFO = 213;
	public static final int U_LOAD_XMPP_CONTACTS_INFO = 214;
	public static final int U_RELOAD_LOCAL_CONTACTS = 199;
	
	public static final int U_LOAD_XMPP_CONTACTS = 203;
	public static final int U_UPDATE_CONTACTS = 204;
	public static final int U_UPDATE_STAR_CONTACTS = 205;
	public static final int U_UPDATE_XMPP_CONTACTS = 206;
	public static final int U_SAVE_XMPP_CONTACTS = 207;
	public static final int U_UPDATE_CONTACT_INFO = 216;
	public static final int U_UPDATE_CONTACTS_INFO = 217;

	public static final int U_LOCAL_CONTACT_ADDED = 218;
	public static final int U_XMPP_CONTACT_ADDED = 219;
	public static final int U_XMPP_CONTACT_DELETED = 220;
	public static final int U_ADD_XMPP_CONTACT = 210;
	public static final int U_ACCEPT_XMPP_CONTACT = 211;
	public static final int U_DEL_XMPP_CONTACT = 212;
	public static final int U_UPDATE_XMPP_CONTACT_REMARK = 215;
	public static final int U_ADD_NEW_XMPP_CONTACT = 221;
	public static final int U_UPDATE_NEWCONTACT_UNDEAL_COUNT = 223;
	public static final int U_UPDATE_NEW_XMPP_CONTACT = 222;
	
	
	
	public static final int U_LOAD_FIREWALL_MEMBERS = 224;
	
	public static final int U_LOAD_CALL_LOGS = 230;
	public static final int U_CLEAR_CALL_LOGS = 231;
	public static final int U_DEL_CALL_LOGS = 232;
	public static final int U_ADD_CALL_LOG = 233;
	public static final int U_DEL_CALL_LOG = 234;
	public static final int U_UPDATE_CALL_LOGS = 235;
	public static final int U_UPDATE_ALL_CALL_LOGS = 236;
	public static final int U_UPDATE_MISSED_CALL_LOGS = 237;
	public static final int U_UPDATE_NEW_MISSED_CALL_COUNT = 238;
	
	
	public static final int U_LOAD_MSG_LOGS = 240;
	public static final int U_CLEAR_MSG_LOGS = 241;
	public static final int U_DEL_MSG_LOGS = 242;
	public static final int U_DEL_SINGLE_NUM_MSG_LOGS = 249;
	public static final int U_ADD_MSG_LOG = 243;
	public static final int U_DEL_MSG_LOG = 244;
	public static final int U_UPDATE_MSG_LOG = 245;
	public static final int U_UPDATE_MSG_LOGS = 246;
	public static final int U_UPDATE_NEW_MSG_COUNT = 247;
	public static final int U_RECORD_AUDIO_ERROR = 248;
	public static final int U_DEL_STAR_NUMBER = 250;
	
	
	public static final int U_UPDATE_STATUS = 270;
	public static final int U_UPDATE_TASK_COUNT = 280;
	
	public static final int U_SET_INFO = 260;
	public static final int U_REGISTER_VAIL_CODE = 401;
	
	public static final int U_DEL_BATCH_CALL_LOGS = 402;
	public static final int U_IGNOR_XMPP_CONTACT = 410;
	public static final int U_LOGIN_REMOVE_TASK = 500;

	public static final int U_CANCEL_LOGIN = 603;
	public static final int U_NETWORK_MONITORING = 601;
	public static final int U_SHARE_SUCCESS = 600;
	public static final int U_XG_PUSH_MESSAGE = 602;
	
	/**
	 * SIPCore handles it in onExit, which stops the engine and kills the process.
	 */
	public static final int U_EXIT = 300;
	public static final int U_GET_SHARE_LOTTERY = 301;
	
	private static UCore uCore = null;
	private SIPCore sipCore;
	private XMPPCore xmppCore;
	private DataCore dataCore;
	
	/**
	 * Every access to the list inside this class goes through a synchronized method.
	 */
	protected ArrayList<UIEventListener> eventListeners;
	
	/**
	 * Creates the cores in the order XMPP, SIP, data, giving each this hub, so SIPCore can call
	 * back notifyUIEvent and updateStatus.
	 */
	private UCore() {
		ULogger.d(LOG_TAG, "UCore...");
		eventListeners = new ArrayList<UIEventListener>(8);
		
		xmppCore = XMPPCore.getInstance(this);
		sipCore = SIPCore.getInstance(this);
		dataCore = DataCore.getInstance(this);
	}
	
	/**
	 * The first call also builds the three cores.
	 */
	public synchronized static UCore getInstance() {
		if(uCore == null) {
			uCore = new UCore();
		}
		
		return uCore;
	}
	
	public void postCoreEvent(int type, Object object) {
		xmppCore.postCoreEvent(type, object);
		sipCore.postCoreEvent(type, object);
		dataCore.postCoreEvent(type, object);
	}
	
	public void postCoreEvent(int type, Object object, boolean removeOther) {
		xmppCore.postCoreEvent(type, object, removeOther);
		sipCore.postCoreEvent(type, object, removeOther);
		dataCore.postCoreEvent(type, object, removeOther);
	}
	
	public void postCoreEvent(int type, Object object, long delayMillis) {
		xmppCore.postCoreEvent(type, object, delayMillis);
		sipCore.postCoreEvent(type, object, delayMillis);
		dataCore.postCoreEvent(type, object, delayMillis);
	}
	
	/**
	 * The result is the XMPP core's return value; the other cores never see synchronous events.
	 */
	public boolean postSyncCoreEvent(int type, Object object) {
		return xmppCore.postSyncCoreEvent(type, object);
	}
	
	public synchronized void addUIListener(UIEventListener linstener) {
		// Duplicate registration is ignored. A new listener whose simple class name matches
		// ContactActivity, PhoneActivity or MessageActivity makes only the data core post the
		// matching update events, so the screen fills without waiting for a later change.
		if(!eventListeners.contains(linstener)) {
			eventListeners.add(linstener);
			String className = linstener.getClass().getSimpleName();
			// Matching by simple name means a class with the same short name in any package also
			// triggers the refresh.
			if(className.equals(ContactActivity.class.getSimpleName()) ) {
				dataCore.postCoreEvent(U_UPDATE_CONTACTS, null);
				dataCore.postCoreEvent(U_UPDATE_STAR_CONTACTS, null);
				dataCore.postCoreEvent(U_UPDATE_XMPP_CONTACTS, null);
				
			} else if(className.equals(PhoneActivity.class.getSimpleName()) ) {
				dataCore.postCoreEvent(U_UPDATE_CALL_LOGS, null);
			} else if(className.equals(MessageActivity.class.getSimpleName())) {
				dataCore.postCoreEvent(U_UPDATE_MSG_LOGS, null);
				dataCore.postCoreEvent(U_UPDATE_XMPP_CONTACTS, null);
			}
		}
	}

	public synchronized void removeUIListener(UIEventListener linstener) {
		// Removing a listener that was never added leaves the list unchanged.
		if(!eventListeners.isEmpty())
			eventListeners.remove(linstener);
	}
	
	public synchronized void clearUIListener() {
		eventListeners.clear();
	}
	
	/**
	 * Runs each listener's onUIEvent on the caller's thread while holding the lock, with this hub
	 * as sender.
	 */
	public synchronized void notifyUIEvent(int eventId, Object obj) {
		Iterator<UIEventListener> iterator = eventListeners.iterator();
		while(iterator.hasNext()) {
			UIEventListener listener = iterator.next();
			listener.onUIEvent(this, eventId, obj);
		}
	}
	
	public boolean isOnline(){
		ULogger.i(LOG_TAG, "xmppCore.isOnline()"+xmppCore.isOnline()+"====sipCore.isOnline()"+sipCore.isOnline());
		// Online only when the network is up and both XMPP and SIP report online. The log line
		// queries each core once more.
		return NetworkUtil.isNetworkAvailable(null) && xmppCore.isOnline() && sipCore.isOnline();
	}
	
	/**
	 * True only after all three cores report exited, e.g. SIPCore once onExit has set bExit.
	 */
	public synchronized boolean isCanKill() {
		return xmppCore.isExited() && sipCore.isExited() && dataCore.isExited();
	}

	/**
	 * SIPCore calls this after every register result; no payload is sent.
	 */
	public void updateStatus() {
		notifyUIEvent(UCore.U_UPDATE_STATUS, null);
	}
}
