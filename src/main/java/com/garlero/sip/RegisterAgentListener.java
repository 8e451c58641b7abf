package com.garlero.sip;

/**
 * Hears the outcome of a registration started by RegisterAgent.register(). Exactly one of the
 * three methods answers each register() that returned true, unless the agent is halted first.
 */
public interface RegisterAgentListener
{
	/** The registrar accepted the binding (2xx). */
	void onRegisterSuccess();

	/** The registrar refused it; code is the SIP status, e.g. 403 or a second 401. */
	void onRegisterFailure(int code);

	/** The registrar did not answer at all; code is 408. */
	void onRetryRegister(int code);
}
