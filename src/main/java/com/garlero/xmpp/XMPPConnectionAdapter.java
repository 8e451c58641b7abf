/*
 * Wraps a single Smack XMPPConnection whose configuration is built from XMPPConfig when the
 * adapter is constructed. Callers connect first and then log in. A successful login installs a
 * closure listener and checks the server for PEP support. A closure whose error message matches
 * the conflict pattern is reported to XMPPEngine.onConnectionReplaced. Presence changes remember
 * the last status text, mode and priority, so later calls can leave them out.
 */
package com.garlero.xmpp;

import android.os.RemoteException;
import android.util.Log;

import com.garlero.xmpp.pep.PepSubManager;
import com.garlero.xmpp.utils.Status;

import java.io.File;
import java.util.Iterator;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.packet.DiscoverInfo;

public class XMPPConnectionAdapter {
	private final static String LOGTAG = "XMPPConnectionAdapter";
	/**
	 * These bounds clamp presence priority; for example, 200 becomes 128 and -300 becomes -128.
	 */
	private final static int SMACK_PRIORITY_MIN = -128;
	private final static int SMACK_PRIORITY_MAX = 128;
	
	/**
	 * These hold the last mode, priority and status text sent. They start at 0, 0 and null and
	 * supply any value a caller omits.
	 */
	private int nPreviousMode;
	private int nPreviousPriority;
	private String strPreviousStatus;
	
	private XMPPEngine xmppEngine;
	private XMPPConnection xmppConnection;
	
	private PepSubManager pepManager;	
	private ConnectionConfiguration connConfig;
	private ConnectionListener connListener;
	
	
	public XMPPConnectionAdapter(XMPPEngine xmppEng){
		this.xmppEngine = xmppEng;
		initConnectionConfig();
		// Friend requests are answered by the app, not by Smack's default accept_all.
		Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);
		// The connection is built once from connConfig, so later changes to host, port or flags in
		// XMPPConfig do not reach it.
		xmppConnection = new XMPPConnection(connConfig);
	}
	
	/***
	 * 初始化链接配置
	 */
	private ConnectionConfiguration initConnectionConfig(){
		// Stores the configuration in connConfig as well as returning it; the constructor reads
		// the field, not the return value.
		connConfig = new ConnectionConfiguration(XMPPConfig.XMPP_HOST,
				XMPPConfig.XMPP_PORT);
		if (XMPPConfig.useSecurityMode) {
			// Requires TLS.
			connConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		} else {
			// Uses TLS when the server offers it.
			connConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
		}

		if (XMPPConfig.LOG_ENABLE) {
			// Enables smack debug mode.
			connConfig.setDebuggerEnabled(true);
		} else {
			connConfig.setDebuggerEnabled(false);
		}

		// Sets the TrustStore to be used for TLS.
		connConfig.setTruststoreType("BKS");
		// An explicit javax.net.ssl.trustStore property wins. Otherwise the path falls back to
		// cacerts.bks under java.home/etc/security, which matches the BKS type set above.
		String path = System.getProperty("javax.net.ssl.trustStore");
		if (path == null) {
			path = System.getProperty("java.home") + File.separator + "etc"
					+ File.separator + "security" + File.separator
					+ "cacerts.bks";
		}
		connConfig.setTruststorePath(path);

		// Sets whether the use of stream compression should be used if
		// available.
		if (XMPPConfig.useCompression) {
			connConfig.setCompressionEnabled(true);
		} else {
			connConfig.setCompressionEnabled(false);
		}

		// Reconnection
		// Sets whether the connection will retry to connect to the XMPP server
		// if the XMPP server is restarted
		connConfig.setReconnectionAllowed(false);

		// disable sending initial presence
		connConfig.setSendPresence(false);

		return connConfig;
	}
	

	/***
	 * 返回链接
	 */
	public XMPPConnection getXMPPConnection(){
		return xmppConnection;
	}
	
	/***
	 * 已认证且已连接时返回链接, 否则返回null
	 */
	public XMPPConnection getValidXMPPConnection(){
		// Returns null unless the connection is both authenticated and connected, so callers must
		// null-check the result.
		if (xmppConnection.isAuthenticated() && xmppConnection.isConnected()) {
			return xmppConnection;
		} 
		return null;
	}
	
	/***
	 * 是否已经连接
	 */
	public boolean isConnected(){
		if(xmppConnection == null){
			return false;
		}
		return xmppConnection.isConnected();
	}
	
	/**
	 * 是否连接成功
	 */
	public boolean isConnectionValid(){
		if (xmppConnection != null && xmppConnection.isAuthenticated() && xmppConnection.isConnected()) {
			return true;
		}
		return false;
	}
	
	/**
	 * 未连接时连接服务器
	 * @throws XMPPException
	 */
	public void connect() throws RemoteException, XMPPException{
		// Callers must call this before login(), which returns false on an unconnected link.
		if (!xmppConnection.isConnected()) {
			xmppConnection.connect();
		}
	}
	
	/***
	 * 登录
	 * @param userName
	 * @param passwd
	 * @throws RemoteException
	 */
	public boolean login(String userName, String passwd)
			throws RemoteException, XMPPException {
		if (xmppConnection == null) {
			return false;
		}
		// Login does not connect by itself: connect() must succeed first, or this returns false.
		if (!xmppConnection.isConnected()) {
			return false;
		}
		// An already authenticated connection returns true without re-running feature setup or
		// discovery.
		if (xmppConnection.isAuthenticated()) {
			return true;
		}
		// Features are added before authenticating, so the discovery manager holds them once the
		// session starts.
		initFeatures();
		xmppConnection.login(userName, passwd, XMPPConfig.XMPP_RESOURCE_NAME);
		if (xmppConnection.isAuthenticated()) {
			// Removing any previous listener first keeps only one registered across repeated
			// logins on this connection.
			xmppConnection.removeConnectionListener(connListener);
			connListener = new ConnectionListenerAdapter();
			xmppConnection.addConnectionListener(connListener);
			// Discovery runs only after authentication because it queries the server over this
			// connection.
			discoverServerFeatures();
			return true;
		}
		return false;
	}
	
	/***
	 * 登录
	 * @throws RemoteException
	 */
	public boolean login() throws RemoteException,
			XMPPException {
		// Reads the credentials from XMPPConfig at call time, so setUserName and setPsd affect the
		// next login.
		return login(XMPPConfig.XMPP_USERNAME, XMPPConfig.XMPP_PASSWORD);
	}
	
	/***
	 * 改变姿态跟优先级
	 * @param status
	 * @param text
	 * @param priority
	 */
	public void changeStatusAndPriority(int status, String text, int priority){
		Presence pres = new Presence(Presence.Type.available);
		
		// A null text reuses the last text sent, which stays null until some call passes text.
		if (text != null) {
			pres.setStatus(text);
			strPreviousStatus = text;
		} else {
			pres.setStatus(strPreviousStatus);
		}

		Presence.Mode p_mode = Status.getPresenceModeFromStatus(status);
		// An unknown status gives a null mode. It then falls back to the mode of the last accepted
		// status and leaves nPreviousMode unchanged; before any status is accepted, that is status
		// 0.
		if (p_mode != null) {
			pres.setMode(p_mode);																					
			nPreviousMode = status;
		} else {
			p_mode = Status.getPresenceModeFromStatus(nPreviousMode);
			pres.setMode(p_mode);
		}
		
		if (priority < SMACK_PRIORITY_MIN) {
			priority = SMACK_PRIORITY_MIN;
		}
		if (priority > SMACK_PRIORITY_MAX) {
			priority = SMACK_PRIORITY_MAX;
		}
		// The clamped value is remembered, so changeStatus resends it.
		nPreviousPriority = priority;
		pres.setPriority(priority);
		
		xmppConnection.sendPacket(pres);
	}
	
	/**
	 * 变更状态
	 * @param status
	 * @param text
	 */
	public void changeStatus(int status, String text){
		// Keeps the last priority, which is 0 before any call to changeStatusAndPriority.
		changeStatusAndPriority(status, text, nPreviousPriority);		
	}
	
	/**
	 * 返回上次的状态文本
	 */
	public String getPreviousStatus(){
		return strPreviousStatus;
	}
	
	/**
	 * 得到上个模式
	 */
	public int getPreviousMode(){
		return nPreviousMode;
	}
	
	
	/**
	 * 断开链接
	 */
	public boolean disconnect() {
		// Returns true whether or not a disconnect was needed.
		if ((xmppConnection != null) && xmppConnection.isConnected()) {
			if(XMPPConfig.LOG_ENABLE){
				Log.d(LOGTAG, "before xmppConnection.disconnect();");
			}
			xmppConnection.disconnect();
			if(XMPPConfig.LOG_ENABLE){
				Log.d(LOGTAG, "after xmppConnection.disconnect();");
			}
		}
		return true;
	}
	
	/**
	 * 同步断开链接
	 */
	public boolean disconnectSync() {
		// Performs the same steps as disconnect and returns true in every case.
		if ((xmppConnection != null) && xmppConnection.isConnected()) {
			if(XMPPConfig.LOG_ENABLE){
				Log.d(LOGTAG, "before xmppConnection.disconnect();");
			}
			xmppConnection.disconnect();
			if(XMPPConfig.LOG_ENABLE){
				Log.d(LOGTAG, "after xmppConnection.disconnect();");
			}
		}
		return true;
	}
	
	/**
	 * 是否认证成功
	 */
	public boolean isAuthentificated(){
		if(xmppConnection == null){
			return false;
		}else{
			return xmppConnection.isAuthenticated();
		}
	}
	
	
	/**
	 * 初始化特性
	 */
	private void initFeatures(){
		// Identity name and type are static settings on ServiceDiscoveryManager, so they are not
		// tied to this connection.
		ServiceDiscoveryManager.setIdentityName("Toc");
		ServiceDiscoveryManager.setIdentityType("phone");
		// Reuses the manager Smack keeps for this connection and creates one only when none
		// exists.
		ServiceDiscoveryManager sdm = ServiceDiscoveryManager.getInstanceFor(xmppConnection);
		if (sdm == null) {
			sdm = new ServiceDiscoveryManager(xmppConnection);
		}
		sdm.addFeature("http://jabber.org/protocol/disco#info");
		sdm.addFeature("http://jabber.org/protocol/caps");
		sdm.addFeature("urn:xmpp:avatar:metadata");
		sdm.addFeature("urn:xmpp:avatar:metadata+notify");
		sdm.addFeature("urn:xmpp:avatar:data");
		sdm.addFeature("http://jabber.org/protocol/nick");
		sdm.addFeature("http://jabber.org/protocol/nick+notify");
		sdm.addFeature("urn:xmpp:ping");
		sdm.addFeature("urn:xmpp:receipts");
	}
	
	/**
	 * 发现服务特性
	 */
	private void discoverServerFeatures(){
		try {
			ServiceDiscoveryManager sdm = ServiceDiscoveryManager.getInstanceFor(xmppConnection);
			// Asks the server's own domain for its identities; a pubsub/pep identity turns on PEP
			// support.
			DiscoverInfo infos = sdm.discoverInfo(xmppConnection.getServiceName());
			
			for (Iterator<DiscoverInfo.Identity> it = infos.getIdentities(); it.hasNext();) {
				DiscoverInfo.Identity identity = it.next();
				if("pubsub".equals(identity.getCategory()) && "pep".equals(identity.getType()) ){
					initPEP();
				}
			}
		} catch (XMPPException e) {			
			// A discovery failure is only logged; login still reports success, and PEP is not
			// initialized.
			Log.w(LOGTAG, "Unable to discover server features", e);
		}	
	}
	
	private void initPEP() {
		if (XMPPConfig.LOG_ENABLE) {
			Log.d(LOGTAG, "Pep enabled");
		}
		pepManager = new PepSubManager(xmppConnection);
	}
	
	/**
	 * Registered after each successful login. Apart from logging, only connectionClosedOnError
	 * takes any action.
	 */
	private class ConnectionListenerAdapter implements ConnectionListener{

		public ConnectionListenerAdapter() {
		}

		public void connectionClosed() {
			if (XMPPConfig.LOG_ENABLE) {
				Log.d(LOGTAG, "closing connection");
			}
		}

		public void connectionClosedOnError(Exception ex) {
			if(XMPPConfig.LOG_ENABLE){
				Log.d(LOGTAG, "connectionClosedOnError"
						+ ex.getLocalizedMessage());
			}
			// Only a closure by a stream conflict (the account logged in elsewhere) notifies the
			// engine, and that log ignores LOG_ENABLE. Smack 3.2.1 names a stream error after its
			// last child, so <conflict/><text>Replaced by new connection</text> reads
			// "stream:error (text)", as does any stream error with a text (a server shutting
			// down); a bare <conflict/> reads "stream:error (conflict)".
			if(ex.getMessage() != null && ex.getMessage().matches("stream:error \\((conflict|text)\\)")){
				xmppEngine.onConnectionReplaced();
				Log.d(LOGTAG, "connectionClosedOnError"
						+ ex.getLocalizedMessage());
			}
		}

		public void connectionFailed(String arg0) {
			if (XMPPConfig.LOG_ENABLE) {
				Log.d(LOGTAG, "Connection Failed");
			}
		}

		public void reconnectingIn(int seconds) {
			if (XMPPConfig.LOG_ENABLE) {
				Log.d(LOGTAG, "reconnectingIn");
			}
		}

		public void reconnectionFailed(Exception e) {
			if(XMPPConfig.LOG_ENABLE){
				Log.d(LOGTAG, "reconnectionFailed");
			}
		}

		public void reconnectionSuccessful() {	
			if (XMPPConfig.LOG_ENABLE) {
				Log.d(LOGTAG, "reconnectionSuccessful");
			}
		}

	}

}
