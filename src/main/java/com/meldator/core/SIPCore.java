/*
 * Drives the SIP engine from core event codes and turns the engine's callbacks back into UI events
 * through UCore. handleCoreEvent maps each lifecycle, login and call code onto a SIPEngine call,
 * while the SIPListener methods report registration and call progress with notifyUIEvent. A CPU
 * wake lock is taken before network work and released when registration fails at once or when a
 * register callback arrives. An alarm set by runTimer and received by SIPTimerReceiver brings
 * control back to keepAlive. One instance is shared through a static field, so getSIPCore returns
 * null until getInstance has run.
 */
package com.meldator.core;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.garlero.sip.SIPEngine;
import com.garlero.sip.SIPListener;
import com.meldator.UApplication;
import com.meldator.common.AlarmUtil;
import com.meldator.common.NetworkUtil;
import com.meldator.common.PowerWakeLockManager;
import com.meldator.common.PreferencesUtil;
import com.meldator.common.ULogger;
import com.meldator.common.UUtil;
import com.meldator.common.VoiceRecorder;
import com.meldator.data.ContactManager;

public class SIPCore extends CoreEventHandler implements SIPListener{
	private static final String LOG_TAG = "SIPCore";
	
	private static SIPCore sipCore = null;
	private UCore uCore;
	
	private SIPEngine sipEngine;
	private UApplication uApp;
	private ContactManager contactManager;
	private Context context;
	
	/**
	 * Retry delay in seconds (180): runTimer takes it as seconds, and the delayed relogin
	 * multiplies it to 180000 ms.
	 */
	private int RETRY_TIME = 3*60;
	private boolean bSIPLoginFlag = true;
	/**
	 * Set only by onExit and read through isExited, which UCore.isCanKill combines with the other
	 * cores.
	 */
	public static boolean bExit;
	
	private PowerWakeLockManager pwLockManager;
	private boolean bShowRedirect;
	/**
	 * Passes itself to SIPEngine.getInstance as the listener, so the engine's callbacks land in
	 * the onRegister and onCall methods below.
	 */
	private SIPCore(UCore uCore) {
		ULogger.d(LOG_TAG, "SIPCore...");
		this.uCore = uCore;
		uApp = UApplication.getApplication();
		context = uApp.getApplicationContext();
		
		sipEngine = SIPEngine.getInstance(context, this);
		pwLockManager = new PowerWakeLockManager();
		
		contactManager = ContactManager.getInstance();
	}
	/**
	 * Builds the shared instance on the first call; later calls return it and ignore their uCore
	 * argument.
	 */
	public synchronized static SIPCore getInstance(UCore uCore) {
		if(sipCore == null) {
			sipCore = new SIPCore(uCore);
		}
		return sipCore;
	}
	
	public static SIPCore getSIPCore() {
		return sipCore;
	}
	
	public boolean isOnline(){
		return sipEngine.isOnline();
	}
	private void notifySIPEvent(int nEvent) {
		uCore.notifyUIEvent(nEvent, null);
	}
	
	private void notifySIPEvent(int nEvent, Object e) {
		uCore.notifyUIEvent(nEvent, e);
	}
	
	public void pwLock(boolean lock){
		pwLockManager.cpuWakeLock(lock);
	}
	
	/**
	 * Takes the wake lock before queuing work. U_SIP_KEEP_ALIVE releases it if register fails at
	 * once, otherwise a register callback does. Without network it queues U_AWAY instead, which
	 * releases it only when checkBackground is false.
	 */
	public void keepAlive() {
		pwLock(true);
		if(!NetworkUtil.isAvailable()) {
			postCoreEvent(UCore.U_AWAY, null);
		} else {
			postCoreEvent(UCore.U_SIP_KEEP_ALIVE, null);
		}
	}
	
	@Override
	public void handleCoreEvent(int type, Object object) {
		switch(type) {
		case UCore.U_START:
			if(NetworkUtil.isAvailable() && PreferencesUtil.hasUserInfo()){
				sipEngine.start(PreferencesUtil.getUserNumber(), PreferencesUtil.getUserPasswordMD5());
				UUtil.writeLog("sip -------------start-----------");
			}
			break;
		case UCore.U_STOP:
			// Callers pass 0 wherever the engine is stopped here (stop, logout, kick, background,
			// exit) and RETRY_TIME when waiting for the network.
			runTimer(0);
			sipEngine.stop();
			UUtil.writeLog("sip -------------stop------------");
			break;
		case UCore.U_RELOGIN:
			sipEngine.setLoginInfo(PreferencesUtil.getUserNumber(), PreferencesUtil.getUserPasswordMD5());
			UUtil.writeLog("sip ---------relogin------------");
			// falls through to restart
		case UCore.U_RESTART:
			// Shared by U_RELOGIN and U_RESTART. With network, the engine restarts only when
			// checkBackground is false. Without network, U_RELOGIN is reposted after
			// RETRY_TIME*1000 = 180000 ms, so the credentials are reloaded before the next
			// attempt.
			if (NetworkUtil.isAvailable()) {
				if(!uApp.checkBackground()){
					pwLock(true);
					// On success the lock is not released here; onRegisterOK, onRegisterError and
					// onRegisterEvent release it.
					if(!sipEngine.reStart()) {
						pwLock(false);
						UUtil.writeLog("sip restart fail");
						ULogger.v(LOG_TAG, "sip restart fail");
					}else {
						UUtil.writeLog("sip restart success");
						ULogger.v(LOG_TAG, "sip register success");
					}
				}
			}else{
				postCoreEvent(UCore.U_RELOGIN, null, RETRY_TIME*1000);
				UUtil.writeLog("sip no restart");
				ULogger.v(LOG_TAG, "sip no restar");
			}
			
			break;
		case UCore.U_AWAY:
			UUtil.writeLog("post sip away");
			// When checkBackground is true, nothing is stopped and the wake lock is left as it
			// was.
			if(!uApp.checkBackground())
			{
				sipEngine.stop();
				UUtil.writeLog("post sip away and sip running background");
				runTimer(RETRY_TIME);
				pwLock(false);
			}
			break;
		case UCore.U_EXIT:
			onExit();
			break;
		case UCore.U_SIP_KEEP_ALIVE:
			ULogger.i(LOG_TAG, "U_SIP_KEEP_ALIVE");
			UUtil.writeLog("U_SIP_KEEP_ALIVE");
			if(!sipEngine.register()){
				pwLock(false);
			}
			break;
		case UCore.U_ENTER_BACKGROUND:
			ULogger.d(LOG_TAG, "sip ----------------enter background----------------------");
			UUtil.writeLog("sip ----------------enter background----------------------");
			runTimer(0);
			sipEngine.stop();
			break;
		case UCore.U_ENTER_FOREGROUND:
			ULogger.d(LOG_TAG, "sip ----------------enter foreground----------------------");
			UUtil.writeLog("sip -------------------enter foreground-------------------");
			if (NetworkUtil.isAvailable()) {
				pwLock(true);
				if(!sipEngine.register()){
					pwLock(false);
				}
			} else {
				runTimer(RETRY_TIME);
			}
			break;
			
		case UCore.U_LOGOUT:
			runTimer(0);
			sipEngine.stop();
			UUtil.writeLog("logout, sip ---------logout------------");
			break;
		case UCore.U_KICK:
			runTimer(0);
			sipEngine.stop();
			UUtil.writeLog("logout, sip ---------kicked------------");
			break;
		case UCore.U_SIP_LOGIN:
		{
			ULogger.i(LOG_TAG, "sip login");
			// Credentials are refreshed from preferences even without network, so the attempt
			// after RETRY_TIME uses them.
			sipEngine.setLoginInfo(PreferencesUtil.getUserNumber(), PreferencesUtil.getUserPasswordMD5());
			if (NetworkUtil.isAvailable()) {
				pwLock(true);
				if(!sipEngine.register()) {
					pwLock(false);
					ULogger.v(LOG_TAG, "sip register fail");
				}else {
					ULogger.v(LOG_TAG, "sip register success");
				}
			}else{
				runTimer(RETRY_TIME);
			}
			break;
		}
		case UCore.U_END_CALL:
		{
			ULogger.d(LOG_TAG, "end call");
			UUtil.writeLog("call end");
			sipEngine.endCall(false);
			break;
		}
		case UCore.U_CALL_OUT:
		{
			String number = (String)object;
			// Dialing and both log lines use the number returned by adjustNumber, not the raw one.
			number = UUtil.adjustNumber(number);
			sipEngine.call(number);
			ULogger.d(LOG_TAG, "call out:"+number);
			UUtil.writeLog("call out:"+number);
			break;
		}
		case UCore.U_SEND_DTMF:
		{
			String dtmf = (String)object;
			// Only the first character is sent; object must be a non-empty String or charAt
			// throws.
			sipEngine.sendDTMF(dtmf.charAt(0));
			break;
		}
		case UCore.U_CHECK_AND_END_CALL:
			sipEngine.checkAndEndCall();
			break;
		case UCore.U_CALL_OK:
			UUtil.writeLog("answer Call");
			sipEngine.answerCall();
			break;

		}
	}
	
	/**
	 * Each register callback refreshes status through uCore.updateStatus and releases the wake
	 * lock that the login paths took.
	 */
	@Override
	public void onRegisterOK() {

		notifySIPEvent(UCore.U_LOGIN_SUCCESS);
		UUtil.writeLog("register success");
		uCore.updateStatus();
		pwLock(false);
	}

	@Override
	public void onRegisterError(int errorCode) {

		notifySIPEvent(UCore.U_LOGIN_FAIL, new Integer(errorCode));
		UUtil.writeLog("register fail: errorCode:"+errorCode);
		uCore.updateStatus();
		pwLock(false);
	}
	@Override
	public void onRegisterEvent(int code) {
		// 200 is the SIP success status; any other code, e.g. 401, is forwarded as U_LOGIN_FAIL
		// with the code as payload.
		if(code == 200) {
			notifySIPEvent(UCore.U_LOGIN_SUCCESS);
		}else {
			notifySIPEvent(UCore.U_LOGIN_FAIL, new Integer(code));
		}
		UUtil.writeLog("onRegisterEvent : code:"+code);
		uCore.updateStatus();

		pwLock(false);
	}

	@Override
	public void onCallIn(String number) {

		UUtil.writeLog("sip onCallIn, number=" + number);
		
		// A null or empty number is ignored. Otherwise any voice recording is stopped before the
		// ordered broadcast carries the number as an extra.
		if(!TextUtils.isEmpty(number)){
			VoiceRecorder voiceRecorder = VoiceRecorder.getVoiceRecorder();
			if(voiceRecorder != null){
				voiceRecorder.stopRecord();
			}
			Intent ceIntent = new Intent("com.meldator.CALL_IN");
			ceIntent.putExtra("number",number);
			UApplication.getApplication().sendOrderedBroadcast(ceIntent, null);
		}
	}
	@Override
	public void onCallRing() {

		ULogger.d(LOG_TAG, "onCallRing");
		UUtil.writeLog("onCallRing");
		notifySIPEvent(UCore.U_CALL_RING);
	}

	@Override
	public void onCallOK() {

		UUtil.writeLog("onCallOK");
		ULogger.d(LOG_TAG, "onCallOK");
		notifySIPEvent(UCore.U_CALL_OK);
	}

	@Override
	public void onCallEnd(int reason) {

		UUtil.writeLog("onCallEnd ,code:"+reason);
		notifySIPEvent(UCore.U_CALL_END, new Integer(reason));
	}
	
	@Override
	public void onCallEvent(int code) {
		// 200 maps to U_CALL_OK, the provisional SIP codes 180 and 183 to U_CALL_RING, and
		// anything else, e.g. 486, to U_CALL_END carrying the code.
		if(code == 200) {
			notifySIPEvent(UCore.U_CALL_OK);
		}else if(code == 180 || code == 183){
			notifySIPEvent(UCore.U_CALL_RING);
		}else {
			notifySIPEvent(UCore.U_CALL_END, new Integer(code));
		}
	}

	@Override
	public void onSIPEvent(int arg) {
	}

	/**
	 * Synchronized so concurrent callers set the SIPTimerReceiver alarm one at a time, with the
	 * delay in seconds.
	 */
	public synchronized void runTimer(int seconds) {
		UUtil.writeLog("sip runTimer:"+seconds);
		AlarmUtil.alarm(null, seconds, SIPTimerReceiver.class);
	}

	@Override
	public void onKeepAlive(int timeout) {

		// The next SIPTimerReceiver wake-up follows the interval the engine supplies.
		runTimer(timeout);
	}

	@Override
	public boolean isExited() {
		return bExit;
	}

	@Override
	public void onExit() {
		ULogger.i(LOG_TAG, "sip exit");
		// bExit is set before killProcess, so isExited already reads true by then.
		super.onExit();
		runTimer(0);
		sipEngine.stop();
		bExit = true;
		UApplication.getApplication().killProcess();
		UUtil.writeLog("sip exit");
	}

}
