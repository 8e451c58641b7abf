/*
 * Stands in for the client transaction listener of the com.zoolu SIP stack (MjSIP), which no
 * registry serves.
 */
package com.zoolu.sip.transaction;

import com.zoolu.sip.message.Message;

public interface ClientTransactionListener {

	/** Every response of the transaction; for INVITE also each retransmitted 2xx. */
	void onTransResponse(ClientTransaction t, Message resp);

	/** No final response came within SipStack.transaction_timeout (no response at all, for INVITE). */
	void onTransTimeout(ClientTransaction t);
}
