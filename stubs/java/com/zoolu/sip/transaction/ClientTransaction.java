/*
 * Stands in for the client transactions of the com.zoolu SIP stack (MjSIP), which no registry
 * serves: retransmission over UDP and the ACK of a refused INVITE.
 */
package com.zoolu.sip.transaction;

import com.zoolu.sip.message.Message;
import com.zoolu.sip.provider.SipProvider;
import com.zoolu.sip.provider.SipStack;

import java.util.TimerTask;

/**
 * Sends one request and resends it (T1, doubling up to T2) until a response ends that. A
 * non-INVITE request waits for its final response; an INVITE stops resending at its first
 * response and waits without limit once a provisional one came. A 300-699 answer to an INVITE is
 * acknowledged here, also when it comes again. After its final answer the transaction keeps
 * listening for transaction_timeout, so retransmitted answers are absorbed (and 2xx passed on).
 * The listener is called with no lock held.
 */
public class ClientTransaction {

	private final SipProvider sipProvider;
	private final Message request;
	private final String host;
	private final int port;
	private final ClientTransactionListener listener;
	private final boolean invite;
	private final String key;

	private TimerTask retransmitTask;
	private TimerTask timeoutTask;
	private long interval;
	private boolean responded;	// any response came: an INVITE is no longer resent
	private boolean completed;	// a final response came
	private boolean terminated;
	private Message ack;

	public ClientTransaction(SipProvider sipProvider, Message request, String host, int port, ClientTransactionListener listener) {
		this.sipProvider = sipProvider;
		this.request = request;
		this.host = host;
		this.port = port;
		this.listener = listener;
		this.invite = "INVITE".equals(request.getMethod());
		this.key = request.getViaBranch() + " " + request.getCSeqMethod();
	}

	public Message getRequest() {
		return request;
	}

	/** Sends the request and starts the timers; false when it could not be sent. */
	public synchronized boolean request() {
		sipProvider.addTransaction(key, this);
		interval = SipStack.retransmission_timeout;
		boolean sent = sipProvider.sendMessage(request, host, port);
		retransmitTask = sipProvider.schedule(new Runnable() {
			public void run() {
				retransmit();
			}
		}, interval);
		timeoutTask = sipProvider.schedule(new Runnable() {
			public void run() {
				timeout();
			}
		}, SipStack.transaction_timeout);
		if (!sent) {
			terminate();
		}
		return sent;
	}

	private synchronized void retransmit() {
		if (terminated || completed || (invite && responded)) {
			return;
		}
		sipProvider.sendMessage(request, host, port);
		interval = Math.min(interval * 2, SipStack.max_retransmission_timeout);
		retransmitTask = sipProvider.schedule(new Runnable() {
			public void run() {
				retransmit();
			}
		}, interval);
	}

	private void timeout() {
		synchronized (this) {
			if (terminated) {
				return;
			}
			if (completed) {
				// the time to absorb retransmitted answers is over
				terminate();
				return;
			}
			if (invite && responded) {
				// an INVITE that got a provisional answer waits on for its final one
				return;
			}
			terminate();
		}
		listener.onTransTimeout(this);
	}

	/** Called by the provider for each response with this transaction's branch and method. */
	public void onReceivedResponse(Message resp) {
		int code = resp.getStatusCode();
		synchronized (this) {
			if (terminated || (completed && code < 200)) {
				return;
			}
			responded = true;
			if (code >= 200) {
				if (completed) {
					// a retransmitted final answer
					if (invite && code >= 300) {
						sipProvider.sendMessage(ack, host, port);
						return;
					}
					if (!invite) {
						return;
					}
				} else {
					completed = true;
					if (retransmitTask != null) {
						retransmitTask.cancel();
					}
					if (timeoutTask != null) {
						timeoutTask.cancel();
					}
					if (invite && code >= 300) {
						ack = ackFor(resp);
						sipProvider.sendMessage(ack, host, port);
					}
					// keep absorbing retransmissions for a while, then forget
					timeoutTask = sipProvider.schedule(new Runnable() {
						public void run() {
							timeout();
						}
					}, SipStack.transaction_timeout);
				}
			}
		}
		listener.onTransResponse(this, resp);
	}

	/** The ACK of a 300-699 answer: same Request-URI, Via, From, Call-ID and CSeq number; To of the answer. */
	private Message ackFor(Message resp) {
		Message a = Message.createRequest("ACK", request.getRequestUri());
		a.addHeader("Via", request.getHeader("Via"));
		a.addHeader("Max-Forwards", "70");
		a.addHeader("From", request.getHeader("From"));
		a.addHeader("To", resp.getHeader("To"));
		a.addHeader("Call-ID", request.getCallId());
		a.addHeader("CSeq", request.getCSeqNumber() + " ACK");
		String auth = request.getHeader("Proxy-Authorization");
		if (auth != null) {
			a.addHeader("Proxy-Authorization", auth);
		}
		return a;
	}

	/** Stops the timers and forgets the transaction; no callback follows. */
	public synchronized void terminate() {
		terminated = true;
		if (retransmitTask != null) {
			retransmitTask.cancel();
		}
		if (timeoutTask != null) {
			timeoutTask.cancel();
		}
		sipProvider.removeTransaction(key, this);
	}
}
