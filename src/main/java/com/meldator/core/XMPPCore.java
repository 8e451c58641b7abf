/*
 * Connects the app's core event bus to an XMPP engine in both directions. Core events arrive in
 * handleCoreEvent and become engine calls for login, messages, roster changes and profile updates,
 * and engine callbacks arriving through the XMPPListener methods are posted back to uCore as core
 * events. One instance is created by getInstance and later reached statically by
 * XMPPTimerReceiver. Keep-alive is an alarm loop: runTimer schedules XMPPTimerReceiver, keepAlive
 * takes a CPU wake lock and posts U_AWAY or U_XMPP_KEEP_ALIVE, and the handlers for those events
 * release the lock. Most outbound events are ignored while NetworkUtil reports no network, and a
 * failed login or a lost connection is retried after RETRY_TIME.
 */
package com.meldator.core;

import android.content.Context;
import android.text.TextUtils;

import com.garlero.xmpp.XMPPConfig;
import com.garlero.xmpp.XMPPEngine;
import com.garlero.xmpp.XMPPListener;
import com.garlero.xmpp.cvttmessage.CVTTMessage;
import com.garlero.xmpp.cvttmessage.CVTTMessageParser;
import com.garlero.xmpp.cvttmessage.CVTTUserNode;
import com.meldator.UApplication;
import com.meldator.common.AlarmUtil;
import com.meldator.common.NetworkUtil;
import com.meldator.common.PowerWakeLockManager;
import com.meldator.common.PreferencesUtil;
import com.meldator.common.UBase64;
import com.meldator.common.ULogger;
import com.meldator.common.UUtil;
import com.meldator.data.ContactManager;
import com.meldator.data.MsgLogManager;
import com.meldator.data.cell.UContact;
import com.meldator.data.cell.UMsgLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.VCard;

public class XMPPCore extends CoreEventHandler implements XMPPListener {
    private final static String LOG_TAG = "XMPPCore";
    /**
     * The single instance, set by the first getInstance call; getXMPPCore returns null until that
     * call has run.
     */
    private static XMPPCore xmppCore = null;

    private Context context = null;
    private ContactManager contactManager = null;
    private XMPPEngine xmppEngine = null;
    private PowerWakeLockManager pwLockManager = null;
    /**
     * Static and public; onExit sets it and isExited reports it.
     */
    public static boolean bExit = false;
    /**
     * The last ID given to a received message, so that onRecvMessage can keep IDs strictly
     * increasing.
     */
    private long lastRecvTime = 0;

    /**
     * The delay of 180 passed to runTimer when login cannot start or the connection is dropped, in
     * the same units as getPingPeriod and the delays passed to onKeepAlive.
     */
    private int RETRY_TIME = 3 * 60;

    /**
     * Passes this object to XMPPEngine.getInstance, which makes it the engine's listener; the
     * inherited uCore field is set here and used by every callback below.
     */
    private XMPPCore(UCore uCore) {
        ULogger.d(LOG_TAG, "XMPPCore...");

        this.uCore = uCore;
        context = UApplication.getApplication().getApplicationContext();
        xmppEngine = XMPPEngine.getInstance(context,this);
        contactManager = ContactManager.getInstance();
        pwLockManager = new PowerWakeLockManager();
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; the uCore argument is
     * ignored once the instance exists.
     */
    public static synchronized XMPPCore getInstance(UCore uCore) {
        if (xmppCore == null) {
            xmppCore = new XMPPCore(uCore);
        }
        return xmppCore;
    }
    
    public static XMPPCore getXMPPCore() {
    	return xmppCore;
    }
    
    public boolean isOnline() {
    	return xmppEngine.isOnline();
    }
    
    /**
     * Copies the nickname, mood, avatar and birthday from the vCard into the contact. A null field
     * becomes "", and the avatar is written to an image file named after the contact's number. The
     * stored photo path is "" when the write returns no file. The contact is then flagged as
     * updated.
     */
    public void updateContactInfo(UContact contact, VCard info) {
    	String userUNumber = contact.getUNumber();
	    String account = info.getNickName();
	    String mood = info.getField("MOOD");
	    info.getField("GENDER");
	    String birthday = info.getField("BDAY");
	    byte[] photo = info.getAvatar();

	    if (account == null) {
	    	account = "";
	    }
	    
	    contact.setNickname(account);
	    
	    if (mood == null) {
	    	mood = "";
	    }
	    
	    contact.setMood(mood);
	    File photoFile = UUtil.writeImageToFile(photo, userUNumber);
	    
	    if (photoFile != null) {
	    	contact.setPhotoURL(photoFile.getPath());
	    }
	    else {
	    	contact.setPhotoURL("");
	    }

	    if (birthday == null) {
	    	birthday = "";	  
	    }
	    
	    contact.setBirthday(birthday);
	    contact.setUpdate(true);
    }
    
    /**
     * Fetches the vCard synchronously through the engine, using the JID "<number>@" plus
     * XMPP_HOST. Empty numbers and the number 10000000000 are skipped.
     */
    public void loadContactInfo(UContact contact) {    	
    	String userUNumber = contact.getUNumber();
    	if (!TextUtils.isEmpty(userUNumber) && !userUNumber.equals("10000000000")) {
    	    VCard vCard = xmppEngine.getUserVCard(userUNumber + "@" + XMPPConfig.XMPP_HOST);
    	    updateContactInfo(contact, vCard);
    	}
    }
    
    /**
     * Works on the copy returned by contactManager rather than on the manager's own list; it is
     * synchronized together with the overload below.
     */
    public synchronized void loadContactsInfo() {
    	final ArrayList<UContact> cloneContacts = contactManager.cloneXMPPContacts(false);
    	loadContactsInfo(cloneContacts);
    }
    
    /**
     * A null or empty list returns without posting anything. Otherwise only contacts whose
     * needGetInfo is true are fetched, and one U_UPDATE_CONTACTS_INFO is posted afterwards even if
     * no contact was fetched.
     */
    public synchronized void loadContactsInfo(ArrayList<UContact> cloneContacts) {
    	if (cloneContacts == null || cloneContacts.size() < 1) {
    		return;
    	}
    	
    	for (UContact contact : cloneContacts) {
    		String userUNumber = contact.getUNumber();
    		if (!TextUtils.isEmpty(userUNumber) && !userUNumber.equals("10000000000")) {
    			if (contact.needGetInfo()) {
    				loadContactInfo(contact);
    			}
    		}
    	}
    	uCore.postCoreEvent(UCore.U_UPDATE_CONTACTS_INFO, null);
    }
    
    /**
     * Applies only the first key found in this order: nickname, mood, photo, birthday, gender,
     * extras, info_percent, check_contact. For example, a map holding mood and photo sets only the
     * mood. A map with none of these keys returns true without contacting the engine.
     */
    public boolean setInfo(HashMap<String, String> data) {
    	boolean bResult = true;
    	if (data.containsKey("nickname")) {
    		bResult = xmppEngine.setNickname(data.get("nickname"));
    	}
    	else if (data.containsKey("mood")) {
    		bResult = xmppEngine.setMood(data.get("mood"));
    	}
    	else if (data.containsKey("photo")) {
    		bResult = xmppEngine.setPhoto(data.get("photo"));
    	}
    	else if (data.containsKey("birthday")) {
    		bResult = xmppEngine.setBirthday(data.get("birthday"));
    	}
    	else if (data.containsKey("gender")) {
    		bResult = xmppEngine.setGender(data.get("gender"));
    	}
    	else if (data.containsKey("extras")) {
    		bResult = xmppEngine.setExtras(data.get("extras"));
    	}
    	else if (data.containsKey("info_percent")) {
    		bResult = xmppEngine.setInfoPercent(data.get("info_percent"));
    	}
    	else if (data.containsKey("check_contact")) {
    		String checkContact = data.get("check_contact");
    		boolean bCheck = false;
    		// Only "1", in any case, turns the check on; every other value turns it off.
    		if (checkContact.equalsIgnoreCase("1")) {
    			bCheck = true;
    		}
    		bResult = xmppEngine.setCheckContact(bCheck);
    	}
    	return bResult;
    }
    
    /**
     * Text is sent as it is. For a voice message the content is a file path, so the file is
     * Base64-encoded into a CVTT audio message from the user to that number, and its XML becomes
     * the body.
     */
    public void sendMessage(UMsgLog msg) {
    	if (msg != null) {
    		String jid = msg.getNumber() + "@" + XMPPConfig.XMPP_HOST;
    		String content = msg.getContent();
    		if (msg.isVoice()) {
                CVTTMessage cvttMsg = new CVTTMessage();
                cvttMsg.setFromName(PreferencesUtil.getUserNumber());
                cvttMsg.setFromUid(PreferencesUtil.getUserNumber());
                cvttMsg.setType("MSG_AUDIO");

                // BASE64
                String voiceContent = UBase64.encodeFromFile(msg.getContent());
                cvttMsg.setAttachment(voiceContent);
                cvttMsg.setAudioTime(String.valueOf(msg.getDuration()));

                // To User
                Vector<CVTTUserNode> toList = new Vector<CVTTUserNode>();
                CVTTUserNode toUser = new CVTTUserNode();
                toUser.setName(msg.getNumber());
                toUser.setUID(msg.getNumber());
                toList.add(toUser);
                cvttMsg.setToList(toList);
    			content = cvttMsg.toXML();
    		}
    		Message rawMsg = new Message(content);
    		rawMsg.setBody(content);
    		// The packet ID is the log's ID, so the msgID later passed to onMessageEvent names the
    		// log whose status should change.
    		rawMsg.setPacketID(msg.getID());
    		xmppEngine.sendMessage(jid, rawMsg);
    	}
    }
    
    /**
     * true acquires the CPU wake lock and false releases it.
     */
    public void pwLock(boolean bLock) {
    	pwLockManager.cpuWakeLock(bLock);
    }
    
    /**
     * The lock taken here is released by the U_XMPP_KEEP_ALIVE or U_AWAY handler, so the device
     * stays awake until the ping or the shutdown has been done.
     */
    public void keepAlive() {
    	pwLock(true);
    	if (!NetworkUtil.isAvailable()) {
    		postCoreEvent(UCore.U_AWAY, null);
    	}
    	else {
        	postCoreEvent(UCore.U_XMPP_KEEP_ALIVE, null);
    	}
    }

    @Override
    public void handleCoreEvent(int eventTag, Object data) {
        switch (eventTag) {
            case UCore.U_START: {
            	xmppEngine.start();
            }
            	break;
            case UCore.U_STOP: {
            	runTimer(0);
            	xmppEngine.stop();
            }
                break;
            case UCore.U_XMPP_LOGIN: {
                // The credentials are set before the network check. When offline, the timer fires
                // after RETRY_TIME, and keepAlive then posts U_AWAY again or a keep-alive.
                xmppEngine.setLoginInfo(PreferencesUtil.getUserNumber(), PreferencesUtil.getUserPasswordMD5());
                if (NetworkUtil.isAvailable()) {
                    xmppEngine.login();
                }
                else {
                	runTimer(RETRY_TIME);
                }
            }
                break;
            case UCore.U_LOGOUT: {
                xmppEngine.logout();
            }
                break;
            case UCore.U_XMPP_KEEP_ALIVE: {
            	// Releases the wake lock that keepAlive acquired, once the engine's keep-alive
            	// call returns.
            	xmppEngine.keepAlive();
            	pwLock(false);
            }
            	break;
            case UCore.U_AWAY: {
            	// No network was found in keepAlive: the engine is stopped, a retry is scheduled,
            	// and the wake lock from keepAlive is released.
            	xmppEngine.stop();
            	runTimer(RETRY_TIME);
            	pwLock(false);
            }
        	break;
            // Restart and relogin both restart the engine with the stored number and password
            // hash, or retry later when offline.
            case UCore.U_RESTART:
            case UCore.U_RELOGIN: {
            	if (NetworkUtil.isAvailable()) {
                    xmppEngine.reStart(PreferencesUtil.getUserNumber(), PreferencesUtil.getUserPasswordMD5());
            	}
            	else {
            		runTimer(RETRY_TIME);
            	}
            }
        	break;
            case UCore.U_SEND_MSG: {
            	if (NetworkUtil.isAvailable()) {
            		UMsgLog msg = (UMsgLog)data;
                	sendMessage(msg);
            	}
            }
        	break;
            case UCore.U_ADD_XMPP_CONTACT: {
            	if (NetworkUtil.isAvailable()) {
                	// data must be a map with "unumber" and "remark" entries.
                	HashMap<String, String> info = (HashMap<String, String>)data;
                	String strUid = info.get("unumber");
                	String strRemark = info.get("remark");
                    xmppEngine.addContact(strUid,strRemark);
            	}
            }
            	break;
            case UCore.U_ACCEPT_XMPP_CONTACT: {
            	if (NetworkUtil.isAvailable()) {
	            	String unumber = (String)data;
            		// Marks this number's friend-request logs with status 12 before accepting.
	            	for (UMsgLog newMsg : MsgLogManager.getInstance().getMsgLogsOfNumber("9501377X")) {
	            		if (newMsg.getContent().startsWith(unumber + "__")) {
	            			newMsg.setStatus(UMsgLog.STATUS_TO);
	            			MsgLogManager.getInstance().updateMsgLogStatus(newMsg);
	            		}
	            	}
	            	xmppEngine.acceptContact(unumber + "@" + XMPPConfig.XMPP_HOST);
            	}
            }
            	break;
            case UCore.U_DEL_XMPP_CONTACT: {
            	if (NetworkUtil.isAvailable()) {
            		String unumber = (String)data;
            		xmppEngine.deleteContact(unumber + "@" + XMPPConfig.XMPP_HOST);
            	}
            }
            	break;
            case UCore.U_LOAD_XMPP_CONTACT_INFO: {
            	if (NetworkUtil.isAvailable()) {
            		UContact contact = (UContact)data;
            		xmppEngine.loadXMPPInfo(contact.getUNumber() + "@" + XMPPConfig.XMPP_HOST);
            	}
            }
            	break;
            case UCore.U_LOAD_XMPP_CONTACTS_INFO: {
            	if (NetworkUtil.isAvailable()) {
            		loadContactsInfo();
            	}
            }
            	break;
            case UCore.U_SET_INFO: {
            	// The setInfo result is dropped here; postSyncCoreEvent returns it to the caller.
            	if (NetworkUtil.isAvailable() && data != null) {
                	HashMap<String, String> info = (HashMap<String, String>)data;
                	setInfo(info);
            	}
            }
            	break;
            case UCore.U_EXIT: {
            	onExit();
            }
            	break;
            default:
                break;
        }
    }
    
    @Override
    public boolean postSyncCoreEvent(int eventTag, Object data) {
    	boolean bResult = true;
    	switch (eventTag) {
    		case UCore.U_SET_INFO: {
            	if (data != null) {
                	HashMap<String, String> info = (HashMap<String, String>)data;
                	bResult = setInfo(info);
            	}
    		}
    			break;
    	}
    	return bResult;
    }

    @Override
    public void onLoginEvent(int status) {
    	// Status 0 is logged as success. Both outcomes refresh the core status.
    	if (status == 0) {
            ULogger.d(LOG_TAG, "XMPP Login OK...");
    	}
    	else {
            ULogger.d(LOG_TAG, "XMPP Login Error...");
    	}
        uCore.updateStatus();
    }

    @Override
    public void onStatusEvent(int status) {
        uCore.updateStatus();
        // Besides refreshing the status, status 12 posts U_KICK to the core and also notifies the
        // UI.
        if (status == 12) {
            uCore.postCoreEvent(UCore.U_KICK, null);
            uCore.notifyUIEvent(UCore.U_KICK, null);
        }
    }

    @Override
    public void onMessageEvent(String msgID,int status) {
    	final UMsgLog msgLog = new UMsgLog();
    	msgLog.setID(msgID);
    	if (status == 0) {
    		msgLog.setStatus(UMsgLog.STATUS_SUCCESS);
    	}
    	else {
    		msgLog.setStatus(UMsgLog.STATUS_FAILED);
    	}
    	uCore.postCoreEvent(UCore.U_UPDATE_MSG_LOG, msgLog);
    }
    
    @Override
    public void onInfoLoaded(VCard _vCard) {
	    String account = _vCard.getNickName();
	    String mood = _vCard.getField("MOOD");
	    _vCard.getField("GENDER");
	    _vCard.getField("BDAY");
	    _vCard.getField("EXTRAS");
	    _vCard.getField("INFO-PERCENT");
	    String autoRoster = _vCard.getField("AUTOROSTER");
	    byte[] photo = _vCard.getAvatar();
	    
	    if (account == null) {
	    	account = "";
	    }
	    
	    PreferencesUtil.setUserNickname(account, false);
	    
	    if (mood == null) {
	    	mood = "";
	    }
	    
	    PreferencesUtil.setUserMood(mood, false);
	    
	    // AUTOROSTER "0" means incoming contact requests must be confirmed
	    boolean bCheckContact = false;
	    // A null or empty value, or anything other than "0", leaves the check off.
	    if (!TextUtils.isEmpty(autoRoster) && TextUtils.equals(autoRoster, "0")) {
	    	bCheckContact = true;
	    }
	    
	    PreferencesUtil.setCheckContact(bCheckContact, false);
	    
	    // When the avatar write returns no file, the stored photo URI is left unchanged; a vCard
	    // without an avatar clears the URI to "".
	    if (photo != null) {
	    	File photoFile = UUtil.writeImageToFile(photo, PreferencesUtil.getUserNumber());
	    	if (photoFile != null) {
	    		PreferencesUtil.setUserPhotoURI(photoFile.getPath(), false);
	    	}
	    }
	    else {
	    	PreferencesUtil.setUserPhotoURI("", false);
	    }
    }
    
    @Override
    public void onContactsLoaded(Collection<RosterEntry> xmppRosters) {
    	if (xmppRosters != null) {
    		ArrayList<UContact> contacts = new ArrayList<UContact>();
    		for (RosterEntry rosterEntry : xmppRosters) {
    			UContact contact = new UContact(UContact.TYPE_XMPP);
    			contact.setUNumber(rosterEntry.getUser());
    			contact.setNickname(rosterEntry.getName());
    			contact.setXMPPURI(rosterEntry.getUser());
    			contacts.add(contact);
    		}
    		uCore.postCoreEvent(UCore.U_LOAD_XMPP_CONTACTS, contacts);
    	}
    }
    
    @Override
    public void onAddContact(String from, String remark) {
    	if (!TextUtils.isEmpty(from)) {
    		String userUNumber = UUtil.getUNumber(from);
    		if (!TextUtils.isEmpty(userUNumber)) {
    			if (PreferencesUtil.getCheckContact()) {
        			HashMap<String, String> data = new HashMap<String, String>();
        			data.put("unumber", userUNumber);
        			data.put("remark", remark);
        			data.put("type", String.valueOf(UMsgLog.MSG_ADD_XMPP_CONTACT_RECV));
        			data.put("state", String.valueOf(UMsgLog.STATUS_FROM));
        			uCore.postCoreEvent(UCore.U_ADD_NEW_XMPP_CONTACT, data);
    			}
    			else {
	    	    	xmppEngine.acceptContact(from);
    			}
    		}
    	}
    }
    
    @Override
    public void onDelContact(String from) {
    }
    
    @Override
    public void onContactAdded(RosterEntry rosterEntry) {
    	String xmppUser = rosterEntry.getUser();
    	if (!TextUtils.isEmpty(xmppUser)) {
    		String userUNumber = UUtil.getUNumber(xmppUser);
    		if (!TextUtils.isEmpty(userUNumber) && !TextUtils.equals(PreferencesUtil.getUserNumber(), userUNumber)) {
    			UContact contact = contactManager.getXMPPContact(userUNumber);
    			if (contact == null) {
    				contact = new UContact(UContact.TYPE_XMPP);
    		    	contact.setUNumber(userUNumber);
    		    	contact.setNickname(rosterEntry.getName());
    		    	loadContactInfo(contact);
            		uCore.postCoreEvent(UCore.U_XMPP_CONTACT_ADDED, contact);
    			}
    		}
    	}
    }
    
    @Override
    public void onContactDeleted(String from) {
    	if (!TextUtils.isEmpty(from)) {
    		String userUNumber = UUtil.getUNumber(from);
    		if (!TextUtils.isEmpty(userUNumber) && !TextUtils.equals(PreferencesUtil.getUserNumber(), userUNumber)) {
    			UContact contact = contactManager.getXMPPContact(userUNumber);
    			if (contact != null) {
            		uCore.postCoreEvent(UCore.U_XMPP_CONTACT_DELETED, userUNumber);
    			}
    		}
    	}
    }
    
    @Override
    public void onContactInfoLoaded(String from, VCard contactRawVCard) {
    	String userUNumber = UUtil.getUNumber(from);
    	UContact contact = contactManager.getXMPPContact(userUNumber);
    	if (contact != null) {
    		updateContactInfo(contact, contactRawVCard);
    		uCore.postCoreEvent(UCore.U_UPDATE_CONTACT_INFO, contact);
    	}
    }

    @Override
    public void onRecvMessage(Message rawMsg) {
        if (rawMsg != null) {
            UMsgLog newMsg = new UMsgLog();
            int type = UMsgLog.MSG_TEXT_RECV;
            String fromUNumber = UUtil.getUNumber(rawMsg.getFrom());
            String msgContent = rawMsg.getBody();
            
            if ((msgContent.startsWith("<cvttmessage")) || (msgContent.startsWith("<?xml"))) {
                CVTTMessageParser messageconentXml = null;

                try {
                    messageconentXml = new CVTTMessageParser(msgContent);
                } catch (Exception e) {
                    messageconentXml = null;
                }

                if (messageconentXml != null) {
                    if (messageconentXml.getCVTTMessage().getType().equals("MSG_AUDIO")) {
                        String attachmentAudio = messageconentXml.getCVTTMessage().getAttachment();
                        String audioTime = messageconentXml.getCVTTMessage().getAudioTime();
                        
                        byte[] waveByte = UBase64.decode(attachmentAudio);
                        File audioFile = UUtil.writeAudioToFile(waveByte, fromUNumber + "_" + UUtil.getTimeSuffix(System.currentTimeMillis()));
                        if (audioFile == null) {
                            return;
                        }
                        type = UMsgLog.MSG_VOICE_RECV;
                        msgContent = audioFile.getPath();
                        newMsg.setContent(msgContent);
                        // The audio time comes from the sender's XML and is parsed as an integer
                        // number of the same units that sendMessage takes from getDuration.
                        newMsg.setDuration(Integer.valueOf(audioTime));
                    }
                    else {
                    	return;
                    }
                }
            }
            else {
           		newMsg.setContent(msgContent);
            }
            
            // The ID is the receive time in milliseconds; a message received in the same
            // millisecond as the previous one takes the next millisecond, so IDs stay unique.
            long curTime = lastRecvTime = Math.max(System.currentTimeMillis(), lastRecvTime + 1);
            newMsg.setID(String.valueOf(curTime));
            newMsg.setTime(curTime);
            newMsg.setNumber(fromUNumber);
            newMsg.setType(type);
            newMsg.setStatus(UMsgLog.STATUS_UNREAD);
            uCore.postCoreEvent(UCore.U_ADD_MSG_LOG, newMsg);
        }
    }
    
    /**
     * Resets the engine's alive data and schedules the first tick one ping period ahead.
     */
    public void startTimer() {
    	xmppEngine.resetAliveData();
    	runTimer(xmppEngine.getPingPeriod());
    }
    
    public void stopTimer() {
    	xmppEngine.resetAliveData();
    	runTimer(0);
    }
    
    /**
     * Synchronized so that scheduling calls from callbacks, handlers and exit run one at a time.
     * Every tick goes to XMPPTimerReceiver.
     */
    public synchronized void runTimer(int delay) {
    	AlarmUtil.alarm(null, delay, XMPPTimerReceiver.class);
    }
    
    @Override
    public void onKeepAlive(int delay) {
    	runTimer(delay);
    }
    
    @Override
    public boolean isExited() {
    	return bExit;
    }
    
    @Override
    public void onExit() {
    	super.onExit();
    	runTimer(0);
    	xmppEngine.stop();
    	bExit = true;
    	UApplication.getApplication().killProcess();
    }
}
