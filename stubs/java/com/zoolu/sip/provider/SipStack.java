/*
 * Stands in for the SipStack class of the com.zoolu SIP stack (MjSIP), which no registry serves.
 * The settings the app sets (SIPEngine.start) and the timers the transactions use.
 */
package com.zoolu.sip.provider;

/** Stack-wide settings. The field values are the defaults. */
public class SipStack {

	/** 0 logs nothing; above 0 the provider logs each message sent and received. */
	public static int debug_level = 1;
	/** T1, the first retransmission interval of a request over UDP (ms). */
	public static long retransmission_timeout = 500;
	/** T2, the longest retransmission interval (ms). */
	public static long max_retransmission_timeout = 4000;
	/** 64*T1: how long a client transaction waits for its final response (ms). */
	public static long transaction_timeout = 32000;
	public static String[] default_transport_protocols = { "udp" };
	public static int default_port = 5060;
	/** The User-Agent header value. */
	public static String ua_info = null;
	/** The value of the extra agent header, Q-User-Agent. */
	public static String qua_info = null;

	/**
	 * Starts the stack with its settings. This replacement reads no configuration file: the
	 * defaults above stay, and the caller sets what it needs afterwards.
	 */
	public static void init(String file) {
	}
}
