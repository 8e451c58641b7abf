/*
 * Callbacks through which SIPEngine reports registration results, call progress and keep-alive
 * timing to the app.
 */
package com.garlero.sip;

public interface SIPListener
{
	public void onRegisterOK();
	public void onRegisterError(int code);
	public void onCallIn(String number);
	public void onCallOK();
	public void onCallEnd(int code);
	public void onCallRing();

	public void onKeepAlive(int time);
	
	public void onRegisterEvent(int reg_event);
	public void onCallEvent(int call_event);
	public void onSIPEvent(int newSipEvent);
}
