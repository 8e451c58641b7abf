/*
 * Runs one SIP account for the whole process: it builds the SIP stack, registers with the server
 * and handles one call at a time, passing results to a SIPListener. start reads credentials and
 * preferences, resolves the server and sets the static SipStack options. It then creates one
 * SipProvider that both the CallAgent and the RegisterAgent use. register starts the engine first
 * if needed. The engine is the listener for both agents, so their callbacks update nState
 * (registration) and nCallState (call); each callback acts only from the states it expects.
 * Keep-alive timing goes to the listener through onKeepAlive, and only while the engine is
 * started.
 */
package com.garlero.sip;

import android.content.Context;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.garlero.voice.VoiceEngine;
import com.meldator.common.NetworkUtil;
import com.meldator.common.PreferencesUtil;
import com.meldator.common.UUtil;
import com.zoolu.net.IpAddress;
import com.zoolu.net.NetUtil;
import com.zoolu.net.SocketAddress;
import com.zoolu.sip.provider.SipProvider;
import com.zoolu.sip.provider.SipStack;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SIPEngine implements RegisterAgentListener, CallAgentListener
{	
	/**
	 * Created once by getInstance; getSIPEngine returns null until that happens.
	 */
	private static SIPEngine	sipEngine = null;
	
	/**
	 * Registration states kept in nState; isOnline treats both ONLINE and REFRESHING as
	 * registered.
	 */
	private static final int	STATE_OFFLINE	= 0;
	private static final int	STATE_ONLINE	= 1;
	private static final int	STATE_REGING	= 2;
	private static final int	STATE_REFRESHING	= 3;
	private static final int	STATE_UNREGING	= 4;
	private int				nState = STATE_OFFLINE;
	
	public static final int CALLSTATE_IDLE		= 0;
	public static final int CALLSTATE_INCOMING	= 1;
	public static final int CALLSTATE_OUTGOING	= 2;
	public static final int CALLSTATE_RINGING	= 3;
	public static final int CALLSTATE_ON		= 4;
	public static final int CALLSTATE_HOLD		= 5;
	
	/**
	 * Last status reported by the call agent; changeStatus compares against it so that a status
	 * repeated by the agent does not trigger listen again.
	 */
	private int				nCallAgentState;
	
	private int				nCallState = CALLSTATE_IDLE;
	
	private	SipProvider		sipProvider;
	private RegisterAgent	regAgent;	
	private CallAgent		callAgent;
	private SIPConfig		sipConfig;
	private VoiceEngine	voiceEngine;
	private String			strCallNumber;
	
	private SIPListener		sipListener;
	
	private PowerManager.WakeLock	pwLock;
	/**
	 * Allows one switch to the other server domain in onRetryRegister; start sets it back to true.
	 */
	private boolean bRetryRDS = true;
	/**
	 * Set only after start has built both agents; cleared by stop and by a failed start, and
	 * checked by keepAliveAfterTime.
	 */
	private boolean bStart = false;
	private SIPEngine(Context context, SIPListener listener)
	{
		super();	
		

		sipConfig	= SIPConfig.getInstance(context);
		voiceEngine	= VoiceEngine.getInstance(context);

		sipListener	= listener;
		
	}
	
	/**
	 * Later calls ignore both arguments and return the existing engine; use setListener or
	 * setContext to replace them.
	 */
	public static synchronized SIPEngine getInstance(Context context, SIPListener listener)
	{
		if (sipEngine == null)
			sipEngine = new SIPEngine(context, listener);
		return sipEngine;
	}
	
	public static SIPEngine getSIPEngine()
	{
		return sipEngine;
	}
	
	public void setListener(SIPListener listener)
	{
		sipListener	= listener;
	}
	
	
	/**
	 * sipConfig.context is later read by getQUserAgent for device info.
	 */
	public void setContext(Context context)
	{
		sipConfig.context = context;
		voiceEngine.setContext(context);
	}
	
	
	public boolean start(String uid, String pass) 
	{	
		setLoginInfo(uid, pass);
		return start();
	}

	public void setLoginInfo(String uid, String pass) 
	{
		sipConfig.username	= uid;
		sipConfig.passwd 	= pass;
	}
	
	/**
	 * Returns true at once if already started with both agents. Otherwise it needs a non-empty
	 * username and password, and any exception during setup leaves bStart false and returns false.
	 */
	private boolean start()
	{
		if(SIPConfig.LOG_ENABLE)
		{
			Log.d("SIPEngine", "start()...");
		}
		if(bStart && callAgent!=null && regAgent!=null)
		{
			return true;
		}
		bRetryRDS = true;
		boolean bRet = true;
		try
		{
			if(TextUtils.isEmpty(sipConfig.username) || 
			   TextUtils.isEmpty(sipConfig.passwd))
			{
				return false;
			}
			// The realm is the resolved "host:port" string from getServer; it is also appended to
			// a bare From identity below.
			sipConfig.realm = getServer();	
			
			// SipStack options are static, so they must be set before the SipProvider is
			// constructed a few lines down.
			SipStack.init(null);
			SipStack.debug_level = 0 ;
			SipStack.max_retransmission_timeout = 4*1000;
			SipStack.default_transport_protocols = new String[1];
			String protocol = PreferencesUtil.getString("protocol", "udp");			
			SipStack.default_transport_protocols[0] 	= protocol;
			
			int port=PreferencesUtil.getInt("port", SIPConfig.DEFAULT_LOCALPORT);			
			
			SipStack.default_port = port;
			SipStack.ua_info = "VPhone For Android V4.2.2_a3.328";
			// The local address must be set before getQUserAgent and getContactURL read
			// IpAddress.localIpAddress.
			IpAddress.setLocalIpAddress();
			SipStack.qua_info = getQUserAgent();
			int localPort = NetUtil.getRandomPort(SipStack.default_port);
			sipProvider	= new SipProvider(IpAddress.localIpAddress, localPort);
			
			sipConfig.contact_url = getContactURL(sipConfig.username);
			// A "fromuser" preference replaces the username as the From identity; a value without
			// "@" gets "@" plus the realm, so "1001" becomes "1001@host:port".
			if(PreferencesUtil.getString("fromuser", "").length()==0)
			{
				sipConfig.from_url = sipConfig.username;
			}
			else
			{
				sipConfig.from_url = PreferencesUtil.getString("fromuser", "");	
			}

			if(sipConfig.from_url.indexOf("@")<0)
			{
				sipConfig.from_url += "@" + sipConfig.realm;
			}
			
			
			// The service identifier goes to the register agent only when mmtel is on; otherwise
			// null is passed.
			String icsi = null;
			if(sipConfig.mmtel)
			{
				icsi="\"urn%3Aurn-7%3A3gpp-service.ims.icsi.mmtel\"";
			}
			
			callAgent = new CallAgent(sipProvider, this, sipConfig, voiceEngine);	
			regAgent  = new RegisterAgent(sipProvider, sipConfig.from_url, 
				sipConfig.contact_url, sipConfig.username, 
				sipConfig.realm, sipConfig.passwd, this, 
					sipConfig, sipConfig.qvalue, icsi);
			
			nCallAgentState = CallAgent.STATE_IDLE;
			
			listen();		
			if(SIPConfig.LOG_ENABLE)
			{
				Log.d("SIPEngine", "start() success！");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			bStart = false;
			return false;
		}
		if(callAgent != null && regAgent != null)
		{
			bRet = true;
			bStart = true;
		}
		else
		{
			bRet = false;
			bStart = false;
			if(SIPConfig.LOG_ENABLE)
			{
				Log.d("SIPEngine", "start() failed！");
			}
		}
		return bRet;
	}
	
	/**
	 * The keep-alive is cancelled first, while bStart is still true; after bStart is cleared,
	 * keepAliveAfterTime ignores calls, including the one inside unRegister. The agents are not
	 * set to null, but start rebuilds them because bStart is false.
	 */
	public void stop()
	{
		keepAliveAfterTime(0);
		bStart = false;
		unRegister();	
		if (regAgent != null)
		{
			regAgent.halt();
		}
		if (callAgent != null)
		{
			callAgent.hangup();
		}
		if(sipProvider != null)
		{
			sipProvider.halt();
		}
	}
	
	/**
	 * The result of start is not checked; register calls start again when the engine is not
	 * started.
	 */
	public boolean reStart()
	{	
		stop();		
		start();
		return register();	
	}
	
	public boolean reStart(String uid, String pass) 
	{
		stop();		
		start(uid, pass);
		return register();	
	}
	
	public void listen()
	{
		if(callAgent == null)
		{			
			callAgent = new CallAgent(sipProvider, this, sipConfig, voiceEngine);
		}
		callAgent.listen();
	}
		
	public int getCallState()
	{
		return nCallState;
	}
	
	/**
	 * An empty uid or password is rejected before the stored credentials are changed.
	 */
	public synchronized boolean register(String uid, String pass) 
	{
		if(TextUtils.isEmpty(uid) || TextUtils.isEmpty(pass))
		{
			return false;
		}
		
		sipConfig.username = uid;
		sipConfig.passwd = pass;
		return register();
	}
	
	/**
	 * The log buffer is cleared and the network must be available. Because && binds tighter than
	 * ||, start runs only when the engine is not already started with a register agent. On
	 * success, nState becomes REGING or REFRESHING until onRegisterSuccess or onRegisterFailure
	 * decides the outcome. On failure, a keep-alive is requested after refresh_time so the
	 * listener can try again.
	 */
	public synchronized boolean register()
	{
		if(SIPConfig.LOG_ENABLE)
		{
			Log.d("SIPEngine", "register()...");
		}
		
		boolean bRet = false;
		reportStrBuffer = null;
		
		if(NetworkUtil.isAvailable())
		{
			if(bStart && regAgent != null || start())
			{
				try
				{					
					bRet = false;
					if(regAgent != null && regAgent.register())
					{
						addLogInfo("start register...");
						if(SIPConfig.LOG_ENABLE)
						{
							Log.d("SIPEngine", "SIP Reging...");
						}
						if(!isOnline())
						{
							nState = STATE_REGING;
						}
						else
						{
							nState = STATE_REFRESHING;
						}
						bRet = true;
					}
				}
				catch(Exception e)
				{
					bRet = false;
				}
				if(!bRet)
				{
					keepAliveAfterTime(sipConfig.refresh_time);
				}
			}	
		}
		return	bRet;
	}
	
	public boolean isOnline()
	{
		return nState == STATE_REFRESHING || nState == STATE_ONLINE;
	}
	
	/**
	 * nState is set to offline before the unregister request is sent, so isOnline reports false
	 * straight away.
	 */
	public void unRegister()
	{
		keepAliveAfterTime(0);
		nState = STATE_OFFLINE;
		if(regAgent != null)
		{
			regAgent.unregister();
		}
	}
	
	/**
	 * A time of 0 is what stop and unRegister pass. Nothing is sent to the listener unless the
	 * engine is started.
	 */
	public void keepAliveAfterTime(int time)
	{
		if(bStart == false)
		{
			return;
		}
		if (sipListener != null)
		{
			sipListener.onKeepAlive(time);
		}
	}
	
	/**
	 * With immediately true, the bStart check is skipped and the listener is told even when the
	 * engine is stopped.
	 */
	public void keepAliveAfterTime(int time, boolean immediately)
	{
		if(immediately)
		{
			if (sipListener != null)
			{
				sipListener.onKeepAlive(time);
			}
		}
		else
		{
			keepAliveAfterTime(time);
		}
	}
	
	
	/**
	 * Returns 0 once the outgoing call is placed, -1 otherwise; a -1 while no call is up also runs
	 * onCallEnd, which resets to idle and tells the listener. A call already up is left as it is.
	 */
	public int call(String dest_url)
	{
		int nRet = -1;
		// If there is no call agent, the engine is started first. strCallNumber keeps the number
		// as given, and the agent receives the form returned by UUtil.adjustNumber.
		if((callAgent != null || start()) && !TextUtils.isEmpty(dest_url) && nCallState == CALLSTATE_IDLE)
		{
			try
			{
				if(NetworkUtil.isAvailable())
				{			
					strCallNumber = dest_url;
					String dest = UUtil.adjustNumber(dest_url);
					boolean bRet = callAgent.call(dest, false);
					if(bRet)
					{
						nCallState = CALLSTATE_OUTGOING;
						nRet = 0;
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		if(nRet != 0 && nCallState == CALLSTATE_IDLE)
		{
			onCallEnd();
		}
		return nRet;
	}
	
	/**
	 * notifyListener controls only whether the listener hears onCallEnd; the call agent always
	 * listens again afterwards.
	 */
	public void endCall(boolean notifyListener)
	{
			voiceEngine.reset();
			voiceEngine.ringback(false);
			nCallState = CALLSTATE_IDLE;
			if(callAgent != null)
			{
				callAgent.hangup();
			}
			listen();
			if (sipListener != null && notifyListener)
			{
				sipListener.onCallEnd(SIPConfig.RR_OK);
			}
	}
	
	
	/**
	 * The listener is notified only when a call is in progress; when idle, nothing happens.
	 */
	public void checkAndEndCall()
	{
		if (nCallState != CALLSTATE_IDLE)
		{
			endCall(true);
		}		
	}
	
	/**
	 * Acts only on a ringing incoming call; the state becomes ON only when accept returns true.
	 */
	public void answerCall()
	{
		if(nCallState == CALLSTATE_INCOMING)
		{
			if(callAgent == null)
			{
				callAgent = new CallAgent(sipProvider, this, sipConfig, voiceEngine);
			}
			if (callAgent.accept())
			{
				nCallState = CALLSTATE_ON;
			}
		}
	}
	
	/**
	 * Tones are sent only during a connected call.
	 */
	public void sendDTMF(char c)
	{
		if(nCallState == CALLSTATE_ON && callAgent != null)
		{
			callAgent.info(c, 250);
		}	
	}
	
	/**
	 * Builds "<user_id>*<client string>@<device info>*3*15*<local ip>", with the user id taken
	 * from preferences.
	 */
	private String getQUserAgent()
	{
		String strAcount = PreferencesUtil.getString("user_id", "");
		String strImei = UUtil.getDevInfo(sipConfig.getContext());
		String strIp = IpAddress.localIpAddress;
		return strAcount + 
			"*" + "VPhone For Android V4.2.2_a3.328" + 
			"@" + strImei + "*3*15*" + strIp;
	}
	/**
	 * Drops any domain from the user id and points the contact at this device. For example, with a
	 * UDP provider on port 5060, "1001@host" becomes "1001@<local ip>:5060;transport=udp". The
	 * port is left out when the provider reports 0.
	 */
	private String getContactURL(String uid) 
	{
		String username;
		int i = uid.indexOf("@");
		if(i != -1)
		{
			username = uid.substring(0, i);
		}
		else
		{
			username = uid;
		}
		return username + 
		"@" + IpAddress.localIpAddress +(sipProvider.getPort()!=0? (":"+sipProvider.getPort()) : "")+";transport="+sipProvider.getDefaultTransport();
	}
	
	/**
	 * Any stored domain other than the backup one is replaced by the primary domain and saved, and
	 * both domains use port 6060. The domain is resolved to "host:port". If resolution throws, a
	 * fixed fallback address is used instead. The result is saved under "Server" and becomes the
	 * realm.
	 */
	public String getServer()
	{
		String curServerDomain = PreferencesUtil.getString("ServerDomain", "");
		int	curServerPort = PreferencesUtil.getInt("ServerPort", 6060);
		boolean bMaster = true;
		
		// Anything other than the backup domain falls back to the primary domain
		if(TextUtils.isEmpty(curServerDomain))
		{
			curServerDomain = "sip.voip-service.example";
			curServerPort = 6060;
			PreferencesUtil.putString("ServerDomain", "sip.voip-service.example");
			PreferencesUtil.putInt("ServerPort", 6060);
		}
		else if(!(TextUtils.equals(curServerDomain, "sip2.voip-service.example")))
		{
			curServerDomain = "sip.voip-service.example";
			curServerPort = 6060;
			PreferencesUtil.putString("ServerDomain", "sip.voip-service.example");
			PreferencesUtil.putInt("ServerPort", 6060);
		}
		
		if(TextUtils.equals(curServerDomain, "sip2.voip-service.example"))
		{
			bMaster = false;
			curServerPort = 6060;
			PreferencesUtil.putInt("ServerPort", 6060);
		}
		
		String strServerName;
		try
		{	
			SocketAddress serverSocketAddress = new SocketAddress(IpAddress.getByName(curServerDomain),curServerPort);	
			strServerName = serverSocketAddress.toString();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			if(bMaster)
			{
				strServerName = "203.0.113.10:6060";
			}
			else
			{
				strServerName = "203.0.113.10:6060";
			}	
		}
		catch(Error e)
		{
			e.printStackTrace();
			if(bMaster)
			{
				strServerName = "203.0.113.10:6060";
			}
			else
			{
				strServerName = "203.0.113.10:6060";
			}
		}
		PreferencesUtil.putString("Server", strServerName );
		
		return strServerName;
	}
	
	// Switches between the primary and the backup server domain
	public void resetServer()
	{
		String curServerDomain = PreferencesUtil.getString("ServerDomain", "");
		// An empty stored domain becomes the primary domain instead of switching to the backup
		// one.
		if(TextUtils.isEmpty(curServerDomain))
		{
			PreferencesUtil.putString("ServerDomain", "sip.voip-service.example");
			PreferencesUtil.putInt("ServerPort", 6060);
		}
		else if(!TextUtils.equals(curServerDomain, "sip2.voip-service.example"))
		{
			PreferencesUtil.putString("ServerDomain", "sip2.voip-service.example");
			PreferencesUtil.putInt("ServerPort", 6060);
		}
		else
		{
			PreferencesUtil.putString("ServerDomain", "sip.voip-service.example");
			PreferencesUtil.putInt("ServerPort", 6060);
		}
	}
	
	/**
	 * The log buffer is cleared and the next keep-alive is requested after refresh_time.
	 */
	@Override
	public void onRegisterSuccess()
	{
		reportStrBuffer = null;
		nState = STATE_ONLINE;
		if(sipListener != null)
		{
			sipListener.onRegisterOK();
		}
		
		keepAliveAfterTime(sipConfig.refresh_time);
	}
	@Override
	public void onRegisterFailure(int code)
	{
		nState = STATE_OFFLINE; 
		if(sipListener != null)
		{
			sipListener.onRegisterError(code); 
		}
		// A 403 code gets no keep-alive; every other code is retried after refresh_time.
		if(code != 403)
		{
			keepAliveAfterTime(sipConfig.refresh_time);
		}
		
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("SIP register failed,Error Code:" + code);
		strBuf.append("\n");
		if(reportStrBuffer != null)
		{
			strBuf.append(reportStrBuffer);
		}
	}
	
	@Override
	public void onRetryRegister(int code)
	{
		// Works once per start: it switches the domain, rebuilds the stack and registers again.
		// Any failure is reported through onRegisterFailure with the original code. The flag is
		// cleared after start because start sets it back to true.
		if(bRetryRDS)
		{
			resetServer();
			stop();
			boolean bRet = start();
			if(!bRet)
			{
				onRegisterFailure(code);
			}
			else
			{
				bRetryRDS = false;
				bRet = register();
				if(!bRet)
				{
					onRegisterFailure(code);
				}
				else
				{
					bRetryRDS = false;
				}
			}
		}
	}
	
	@Override
	public void onStatusChanged(int status, String who)
	{
		changeStatus(status, who);
	}
	
	/**
	 * Synchronized so that status updates from the agents are handled one at a time; the call
	 * agent listens again each time it goes back to idle.
	 */
	private synchronized void changeStatus(int newStatus, String who)
	{
		if(this.nCallAgentState != newStatus)
		{			
			this.nCallAgentState = newStatus;
			
			if(this.nCallAgentState  == CallAgent.STATE_IDLE)
			{
				this.listen();
			}
		}
	}
	
	@Override
	public void onCallIncoming(String number)
	{				
		// An incoming call that arrives while another call is active is ignored.
		if(nCallState == CALLSTATE_IDLE)
		{
			strCallNumber = number;
			nCallState = CALLSTATE_INCOMING;
			if (sipListener != null)
			{
				sipListener.onCallIn(strCallNumber);
			}
		}
	}
	@Override
	public void onCallModifying(){}
	@Override
	public void onCallRinging()
	{
		if(nCallState == CALLSTATE_OUTGOING)
		{
			nCallState = CALLSTATE_RINGING;
			if (sipListener != null)
			{
				sipListener.onCallRing();
			}
		}
	}
	@Override
	public boolean onCallAccepted(){
		boolean bRet = true;
		// Returns false when no outgoing call is dialing or ringing; the return value goes back to
		// the agent.
		if(nCallState == CALLSTATE_OUTGOING || nCallState == CALLSTATE_RINGING)
		{
			nCallState = CALLSTATE_ON;
			if (sipListener != null)
			{
				sipListener.onCallOK();
			}
		}
		else
		{
			bRet = false;
		}
		return bRet;
	}
	@Override
	public void onCallRefused(int code){
		// The refusal is passed to the listener with the agent's code, and only while an outgoing
		// call is being placed.
		if(nCallState == CALLSTATE_OUTGOING || nCallState == CALLSTATE_RINGING)
		{
			voiceEngine.reset();
			nCallState = CALLSTATE_IDLE;
			if (sipListener != null)
			{
				sipListener.onCallEnd(code);
			}
			listen();
		}
	}
	@Override
	public void onCallConfirmed(){}
	@Override
	public void onCallTimeout(){
		// A timeout resets the call from any state.
		voiceEngine.reset();
		nCallState = CALLSTATE_IDLE;
		if (sipListener != null)
		{
			sipListener.onCallEnd(SIPConfig.RR_TIMEOUT);
		}
		listen();
	}
	@Override
	public void onCallCanceling(){
		// Only an unanswered incoming call can be cancelled.
		if(nCallState == CALLSTATE_INCOMING)
		{
			voiceEngine.reset();
			nCallState = CALLSTATE_IDLE;
			if (sipListener != null)
			{
				sipListener.onCallEnd(SIPConfig.RR_OK);
			}
			listen();
		}
	}
	@Override
	public void onCallClosing(){
		// A remote hang-up is handled only while the call is connected.
		if(nCallState == CALLSTATE_ON) 
		{
			voiceEngine.reset();
			nCallState = CALLSTATE_IDLE;
			if (sipListener != null)
			{
				sipListener.onCallEnd(SIPConfig.RR_OK);
			}
			listen();
		}
	}
	@Override
	public void onCallClosed(){
		// Only the audio is reset here; nCallState and the listener are left unchanged.
		voiceEngine.reset();
		
	}
	@Override  
	public void onCallEnd()	{
		voiceEngine.reset();
		nCallState = CALLSTATE_IDLE;
		if (sipListener != null)
		{
			sipListener.onCallEnd(SIPConfig.RR_OK);
		}
		listen();
	}
	
	/**
	 * Timestamped registration log, cleared by register and by onRegisterSuccess.
	 */
	private StringBuffer reportStrBuffer;
	private SimpleDateFormat mFormatter;
	/**
	 * Each entry is one line with a millisecond timestamp before the text; the buffer and the
	 * formatter are created when first needed.
	 */
	public synchronized void addLogInfo(String strInfo)
	{
		if(reportStrBuffer == null)
		{			
			reportStrBuffer = new StringBuffer();
		}
		if(mFormatter==null)
		{
			mFormatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss:SSS");
		}
		String	strTime = mFormatter.format(new Date(System.currentTimeMillis()));
		reportStrBuffer.append(strTime + "  ");
		reportStrBuffer.append(strInfo);
		reportStrBuffer.append("\n");
	}
	
	
}
