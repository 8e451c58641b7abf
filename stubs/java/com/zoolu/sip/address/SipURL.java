/*
 * Stands in for the SipURL class of the com.zoolu SIP stack (MjSIP), which no registry serves.
 * Only the members the app and its SIP agents call.
 */
package com.zoolu.sip.address;

/** A SIP URI such as "sip:1001@127.0.0.1:6060;transport=udp" (the scheme may be absent). */
public class SipURL {

	private String userName;
	private String host;

	public SipURL(String url) {
		String s = url.trim();
		if (s.startsWith("sip:") || s.startsWith("sips:")) {
			s = s.substring(s.indexOf(':') + 1);
		}
		int semi = s.indexOf(';');
		if (semi >= 0) {
			s = s.substring(0, semi);
		}
		int q = s.indexOf('?');
		if (q >= 0) {
			s = s.substring(0, q);
		}
		int at = s.lastIndexOf('@');
		if (at >= 0) {
			userName = s.substring(0, at);
			int colon = userName.indexOf(':');
			if (colon >= 0) {
				userName = userName.substring(0, colon);
			}
			s = s.substring(at + 1);
		}
		int colon = s.lastIndexOf(':');
		if (colon >= 0 && s.substring(colon + 1).matches("\\d+")) {
			// the port
			s = s.substring(0, colon);
		}
		host = s;
	}

	/** The user part, or null when there is none. */
	public String getUserName() {
		return userName;
	}

	public String getHost() {
		return host;
	}
}
