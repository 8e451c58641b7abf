/*
 * Keeps the user's contact registered with the registrar. register() drops any pending REGISTER
 * and sends a new one; onTransResponse() either answers one challenge by sending again or reports
 * the final outcome. The transactions, challenge, nonce count and CSeq are changed only under the
 * agent's monitor, while listener calls happen after the lock is released. Once halt() has run, no
 * method sends anything again.
 */
package com.garlero.sip;

import android.util.Log;

import com.zoolu.sip.authentication.DigestAuthentication;
import com.zoolu.sip.message.Message;
import com.zoolu.sip.provider.SipProvider;
import com.zoolu.sip.provider.SipStack;
import com.zoolu.sip.transaction.ClientTransaction;
import com.zoolu.sip.transaction.ClientTransactionListener;

/**
 * Registers the user's contact address with the registrar named by realm ("ip:port"), with digest
 * authentication. One Call-ID is kept for all REGISTERs of the agent and CSeq goes up with each.
 * After the first challenge, later REGISTERs carry credentials for its nonce at once; a new
 * challenge is answered once per register(). The listener is called without the agent's lock.
 */
public class RegisterAgent implements ClientTransactionListener
{
	private static final String LOG_TAG = "RegisterAgent";

	private SipProvider				sipProvider;
	private RegisterAgentListener	listener;
	private SIPConfig				sipConfig;
	private String					username;
	private String					passwd;
	private String					qvalue;
	private String					icsi;

	private String		registrarHost;
	private int			registrarPort;
	private String		requestUri;
	private String		fromUri;
	private String		contactUri;
	private String		callId;
	private String		fromTag;
	private long		cseq = 0;

	/** The REGISTER whose outcome is reported, null when none is pending. */
	private ClientTransaction	regTransaction;
	/** The last REGISTER with Expires 0, reported to nobody. */
	private ClientTransaction	unregTransaction;
	/** The last challenge, with the header it came in. */
	private String		challenge;
	private boolean		proxyChallenge;
	private int			nonceCount;
	/** A challenge was already answered for the pending REGISTER. */
	private boolean		authTried;
	private boolean		halted = false;

	/**
	 * fromUrl and contactUrl may come without the "sip:" scheme; realm is the registrar's
	 * "ip:port".
	 */
	public RegisterAgent(SipProvider sp, String fromUrl, String contactUrl, String username, String realm,
			String passwd, RegisterAgentListener l, SIPConfig cfg, String qvalue, String icsi)
	{
		this.sipProvider = sp;
		this.listener = l;
		this.sipConfig = cfg;
		this.username = username;
		this.passwd = passwd;
		this.qvalue = qvalue;
		this.icsi = icsi;
		int colon = realm.lastIndexOf(':');
		// Split like CallAgent's: the last colon separates the port, with 5060 when there is none;
		// requestUri is "sip:" plus the realm as given.
		registrarHost = colon < 0 ? realm : realm.substring(0, colon);
		registrarPort = colon < 0 ? 5060 : Integer.parseInt(realm.substring(colon + 1));
		requestUri = "sip:" + realm;
		fromUri = withScheme(fromUrl);
		contactUri = withScheme(contactUrl);
		// Picked once and shared by every REGISTER and unREGISTER of this agent.
		callId = sp.pickCallId();
		fromTag = SipProvider.pickTag();
	}

	static String withScheme(String url)
	{
		// "alice@host" becomes "sip:alice@host"; "sip:" and "sips:" URLs are kept as they are.
		return url.startsWith("sip:") || url.startsWith("sips:") ? url : "sip:" + url;
	}

	/**
	 * Sends a REGISTER with Expires cfg.expires; a REGISTER still pending is dropped in its favour.
	 * Returns true when it was sent; the outcome reaches the listener later.
	 */
	public synchronized boolean register()
	{
		if (halted)
		{
			return false;
		}
		if (regTransaction != null)
		{
			// The old transaction is no longer regTransaction, so a late answer to it is ignored.
			regTransaction.terminate();
		}
		// Each register() may answer one new challenge.
		authTried = false;
		regTransaction = send(sipConfig.expires);
		// When sending fails, regTransaction becomes null and no callback will follow.
		return regTransaction != null;
	}

	/** Sends a REGISTER with Expires 0 and reports nothing about it. */
	public synchronized void unregister()
	{
		if (halted)
		{
			return;
		}
		if (regTransaction != null)
		{
			regTransaction.terminate();
			// Cleared so that the pending register() gets no report.
			regTransaction = null;
		}
		if (unregTransaction != null)
		{
			unregTransaction.terminate();
		}
		unregTransaction = send(0);
	}

	/** Stops all pending REGISTERs; no callback follows. */
	public synchronized void halt()
	{
		halted = true;
		if (regTransaction != null)
		{
			regTransaction.terminate();
			regTransaction = null;
		}
		if (unregTransaction != null)
		{
			unregTransaction.terminate();
			unregTransaction = null;
		}
	}

	private ClientTransaction send(int expires)
	{
		// To carries the From URI without a tag; CSeq rises by one for every REGISTER, whether
		// registering or unregistering.
		Message req = sipProvider.newRequest("REGISTER", requestUri, "<" + fromUri + ">;tag=" + fromTag,
				"<" + fromUri + ">", callId, ++cseq, contactHeader());
		req.addHeader("Expires", String.valueOf(expires));
		if (SipStack.qua_info != null)
		{
			req.addHeader("Q-User-Agent", SipStack.qua_info);
		}
		// Once a challenge is stored, every REGISTER carries credentials, with the nonce count
		// rising 1, 2, 3 until a new challenge resets it.
		if (challenge != null)
		{
			req.addHeader(proxyChallenge ? "Proxy-Authorization" : "Authorization",
					DigestAuthentication.authorization(challenge, "REGISTER", requestUri, username, passwd,
							++nonceCount, SipProvider.pickTag()));
		}
		ClientTransaction t = new ClientTransaction(sipProvider, req, registrarHost, registrarPort, this);
		return t.request() ? t : null;
	}

	private String contactHeader()
	{
		String contact = "<" + contactUri + ">";
		// With qvalue "0.5" the header becomes "<sip:user@host>;q=0.5".
		if (qvalue != null)
		{
			contact += ";q=" + qvalue;
		}
		if (icsi != null)
		{
			contact += ";+g.3gpp.icsi-ref=" + icsi;
		}
		return contact;
	}

	@Override
	public void onTransResponse(ClientTransaction t, Message resp)
	{
		int code = resp.getStatusCode();
		if (code < 200)
		{
			// Provisional answers are skipped; the transaction waits for a final one.
			return;
		}
		synchronized (this)
		{
			if (halted || t != regTransaction)
			{
				// an unregistration, or a REGISTER given up for a newer one
				return;
			}
			// The first challenge after a register() is stored and answered at once with nonce
			// count 1. If that resend fails, the 401 or 407 is reported as a failure.
			if ((code == 401 || code == 407) && !authTried)
			{
				String c = resp.getHeader(code == 401 ? "WWW-Authenticate" : "Proxy-Authenticate");
				if (c != null)
				{
					authTried = true;
					challenge = c;
					proxyChallenge = code == 407;
					nonceCount = 0;
					regTransaction = send(sipConfig.expires);
					if (regTransaction != null)
					{
						return;
					}
				}
			}
			// Cleared under the lock; the listener is then called without it.
			regTransaction = null;
		}
		if (SIPConfig.LOG_ENABLE)
		{
			Log.d(LOG_TAG, "REGISTER answered " + code);
		}
		if (code < 300)
		{
			listener.onRegisterSuccess();
		}
		else
		{
			listener.onRegisterFailure(code);
		}
	}

	@Override
	public void onTransTimeout(ClientTransaction t)
	{
		synchronized (this)
		{
			if (halted || t != regTransaction)
			{
				return;
			}
			regTransaction = null;
		}
		// A timeout is always reported with the fixed code 408.
		listener.onRetryRegister(408);
	}
}
