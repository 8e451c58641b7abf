package com.garlero.sip;

/**
 * Hears the events of the calls handled by CallAgent. The methods are called from the SIP
 * threads, never while the agent holds its lock, and never from inside the agent's own
 * call(), accept(), hangup() or info() except onStatusChanged.
 */
public interface CallAgentListener
{
	/** The agent's state changed: 0 idle, 1 incoming, 2 outgoing, 3 ringing, 4 in a call. */
	void onStatusChanged(int status, String who);

	/** An INVITE arrived while idle; number is the user part of its From. */
	void onCallIncoming(String number);

	/** The peer sent a re-INVITE in the running call. */
	void onCallModifying();

	/** The called party is ringing (180 or 183). */
	void onCallRinging();

	/**
	 * The called party answered (2xx); reported once per call. Returns false when the answer is
	 * not taken, and the agent then ends the call with BYE.
	 */
	boolean onCallAccepted();

	/** The call was refused; code is one of the SIPConfig.RR_ codes. */
	void onCallRefused(int code);

	/** The peer acknowledged our 200 OK. */
	void onCallConfirmed();

	/** The INVITE got no answer at all. */
	void onCallTimeout();

	/** The caller cancelled an incoming call before it was answered. */
	void onCallCanceling();

	/** The peer hung up (BYE); followed by onCallClosed. */
	void onCallClosing();

	/** The call is closed after the peer's BYE. */
	void onCallClosed();

	/** The call ended otherwise, e.g. our 200 OK was never acknowledged. */
	void onCallEnd();
}
