/*
 * Stands in for the SipProviderListener interface of the com.zoolu SIP stack (MjSIP), which no
 * registry serves.
 */
package com.zoolu.sip.provider;

import com.zoolu.sip.message.Message;

/** Hears the requests, and the responses no client transaction claims, that a provider receives. */
public interface SipProviderListener {

	/** srcHost and srcPort are where the datagram came from; answers go back there. */
	void onReceivedMessage(SipProvider sipProvider, Message msg, String srcHost, int srcPort);
}
