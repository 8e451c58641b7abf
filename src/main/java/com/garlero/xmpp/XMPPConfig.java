/*
 * Holds process-wide mutable static XMPP settings and state: server host and port, credentials,
 * security and compression flags, ping bookkeeping and the current status code.
 */
package com.garlero.xmpp;

public class XMPPConfig {	
	/** log開關*/ 
	public static boolean LOG_ENABLE = false; 
	
	public static String XMPP_HOST = "im.voip.example";			
	public static String SEARCH_XMPP_HOST = "vjud.im.voip.example";
	public static int XMPP_PORT = 5222;
	public static String XMPP_RESOURCE_NAME = "vPhone for Android";
	/** 用戶名*/
	public static String XMPP_USERNAME = "YOUR_XMPP_USERNAME";
	/** 密碼*/
	public static String XMPP_PASSWORD = "YOUR_XMPP_PASSWORD";
	/** 是否使用安全模式*/
	public static boolean useSecurityMode = false;
	/** 是否對xml使用壓縮*/
	public static boolean useCompression = false;
	/** 上次pingid*/
	public static String pingMsgId = "";
	
	/** ping丟包計數*/
	public static int lostPingPackegcount = 0;
	
	/** ping包間隔时间*/
	public static final int PING_PERIOD = 40;
	
	/** ping丟包上限*/
	public static final int MAX_LOST_PACKAGE_COUNT = 3;
	
	/** xmpp状态*/
	public static final int XMPP_STATUS_AVAILABLE = 0;
	public static final int XMPP_STATUS_REG = 1;
	public static final int XMPP_STATUS_AWAY = 2;
	/**
	 * Starts as XMPP_STATUS_AWAY until setXMPPStatus changes it; the setter accepts any int, not
	 * only the three codes above.
	 */
	private static int mXMPPStatus = XMPP_STATUS_AWAY;
	
	public static String getUserName() {
		 return XMPP_USERNAME;
	}

	public static String getPassWord() {
		return XMPP_PASSWORD;
	}
	
	/**
	 * XMPPConnectionAdapter.login() reads these credentials at call time, so set them before
	 * calling it.
	 */
	public static void setUserName(String username) {
		XMPP_USERNAME = username;
   }

	public static void setPsd(String psd) {
		XMPP_PASSWORD = psd;
	} 

	/**
	 * 獲得xmpp状态
	 */
	public static int getXMPPStatus() {
		return mXMPPStatus;
	}

	/**
	 * 設置xmpp状态
	 * @param xmppStatus
	 */
	public static void setXMPPStatus(int xmppStatus) {
		mXMPPStatus = xmppStatus;
	}

}
