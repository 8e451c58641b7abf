/*
 * Declares the callbacks through which XMPP events reach the app: login results, incoming
 * messages, message events by id, status changes, contact additions and removals, roster loading,
 * vCard loads and keep-alive signals.
 */
package com.garlero.xmpp;

import java.util.Collection;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.VCard;

public interface XMPPListener {

	public void onLoginEvent(int loginStatus);

	public void onRecvMessage(Message message);

	public void onMessageEvent(String msgId, int errorCode);

	public void onStatusEvent(int status);

	public void onAddContact(String jid, String name);

	public void onDelContact(String jid);

	public void onContactsLoaded(Collection<RosterEntry> entries);

	public void onContactAdded(RosterEntry entry);

	public void onContactDeleted(String jid);
	
	public void onInfoLoaded(VCard vCard);
	
	public void onContactInfoLoaded(String jId,VCard vCard);
	
	/***
	 * 心跳
	 * @param keepAlive
	 */
	public void onKeepAlive(int keepAlive);

}
