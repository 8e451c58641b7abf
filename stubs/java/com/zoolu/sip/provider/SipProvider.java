/*
 * Stands in for the SipProvider class of the com.zoolu SIP stack (MjSIP), which no registry
 * serves. A UDP transport: the members SIPEngine calls, plus sending, receiving, timers and the
 * request skeleton the SIP agents use.
 */
package com.zoolu.sip.provider;

import android.util.Log;

import com.zoolu.sip.message.Message;
import com.zoolu.sip.transaction.ClientTransaction;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends and receives SIP messages over one UDP socket bound to all interfaces on the given port.
 * The via address names the device in Via and Contact headers only. Responses go first to the
 * client transaction they belong to (by Via branch and CSeq method); requests and unclaimed
 * responses go to the listeners, on the receive thread.
 */
public class SipProvider {

	private static final String TAG = "SipProvider";
	private static final SecureRandom random = new SecureRandom();

	private final String viaAddr;
	private final DatagramSocket socket;
	private final String transport;
	private final Timer timer;
	private final CopyOnWriteArrayList<SipProviderListener> listeners = new CopyOnWriteArrayList<SipProviderListener>();
	private final Map<String, ClientTransaction> transactions = new ConcurrentHashMap<String, ClientTransaction>();
	private volatile boolean halted = false;

	/** Binds the UDP port (0: any free port) and starts receiving. */
	public SipProvider(String viaAddr, int port) throws SocketException {
		this.viaAddr = viaAddr;
		// Only the first entry of default_transport_protocols is read, and the socket is always
		// UDP even when that entry names another protocol; MjSIP's SipProvider starts a transport
		// for each protocol listed.
		this.transport = SipStack.default_transport_protocols[0];
		this.socket = new DatagramSocket(port);
		this.timer = new Timer("SipProvider-timer:" + socket.getLocalPort(), true);
		Thread receiver = new Thread("SipProvider-receiver:" + socket.getLocalPort()) {
			public void run() {
				receive();
			}
		};
		receiver.setDaemon(true);
		receiver.start();
	}

	/** The bound port. */
	public int getPort() {
		return socket.getLocalPort();
	}

	public String getDefaultTransport() {
		return transport;
	}

	public String getViaAddress() {
		return viaAddr;
	}

	public void addSipProviderListener(SipProviderListener l) {
		listeners.addIfAbsent(l);
	}

	/** Sends msg to host:port; false when the provider is halted or sending failed. */
	public boolean sendMessage(Message msg, String host, int port) {
		if (halted) {
			return false;
		}
		try {
			byte[] data = msg.toString().getBytes(StandardCharsets.UTF_8);
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
			if (SipStack.debug_level > 0) {
				Log.d(TAG, "sent to " + host + ":" + port + ": " + msg.getFirstLine());
			}
			return true;
		} catch (IOException e) {
			Log.w(TAG, "send to " + host + ":" + port + " failed: " + e);
			return false;
		}
	}

	/**
	 * Runs r on the provider's timer thread after delay ms, unless the returned task is cancelled
	 * or the provider is halted first.
	 */
	public TimerTask schedule(final Runnable r, long delay) {
		TimerTask task = new TimerTask() {
			public void run() {
				if (halted) {
					return;
				}
				try {
					r.run();
				} catch (RuntimeException e) {
					Log.w(TAG, "timer task failed", e);
				}
			}
		};
		try {
			timer.schedule(task, delay);
		} catch (IllegalStateException e) {
			// the timer is cancelled: the provider is halted
		}
		return task;
	}

	/** Skeleton of a request: Via (a new branch), Max-Forwards, From, To, Call-ID, CSeq, Contact, User-Agent. */
	public Message newRequest(String method, String requestUri, String from, String to, String callId, long cseq, String contact) {
		Message m = Message.createRequest(method, requestUri);
		m.addHeader("Via", getViaHeader(pickBranch()));
		m.addHeader("Max-Forwards", "70");
		m.addHeader("From", from);
		m.addHeader("To", to);
		m.addHeader("Call-ID", callId);
		m.addHeader("CSeq", cseq + " " + method);
		if (contact != null) {
			m.addHeader("Contact", contact);
		}
		if (SipStack.ua_info != null) {
			m.addHeader("User-Agent", SipStack.ua_info);
		}
		return m;
	}

	/** A Via header value naming this provider, with the given branch. */
	public String getViaHeader(String branch) {
		return "SIP/2.0/" + transport.toUpperCase() + " " + viaAddr + ":" + getPort() + ";rport;branch=" + branch;
	}

	public static String pickBranch() {
		return "z9hG4bK" + randomHex(8);
	}

	public static String pickTag() {
		return randomHex(5);
	}

	public String pickCallId() {
		return randomHex(10) + "@" + viaAddr;
	}

	private static String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}

	/** Used by ClientTransaction: responses with that key go to t. */
	public void addTransaction(String key, ClientTransaction t) {
		transactions.put(key, t);
	}

	public void removeTransaction(String key, ClientTransaction t) {
		transactions.remove(key, t);
	}

	/** Closes the socket and stops the timer; it neither waits for nor joins its own threads. */
	public void halt() {
		halted = true;
		timer.cancel();
		socket.close();
		listeners.clear();
		transactions.clear();
	}

	private void receive() {
		byte[] buf = new byte[65535];
		while (!halted) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(p);
			} catch (IOException e) {
				break;
			}
			Message msg = Message.parse(p.getData(), p.getOffset(), p.getLength());
			if (msg == null) {
				continue;
			}
			String host = p.getAddress().getHostAddress();
			int port = p.getPort();
			if (SipStack.debug_level > 0) {
				Log.d(TAG, "received from " + host + ":" + port + ": " + msg.getFirstLine());
			}
			try {
				ClientTransaction t = null;
				if (msg.isResponse()) {
					t = transactions.get(msg.getViaBranch() + " " + msg.getCSeqMethod());
				}
				if (t != null) {
					t.onReceivedResponse(msg);
				} else {
					for (SipProviderListener l : listeners) {
						l.onReceivedMessage(this, msg, host, port);
					}
				}
			} catch (RuntimeException e) {
				Log.w(TAG, "handling " + msg.getFirstLine() + " failed", e);
			}
		}
	}
}
