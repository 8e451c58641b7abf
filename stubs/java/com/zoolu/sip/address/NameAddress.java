/*
 * Stands in for the NameAddress class of the com.zoolu SIP stack (MjSIP), which no registry
 * serves. Only the members the app and its SIP agents call.
 */
package com.zoolu.sip.address;

/**
 * A name-address as in From, To and Contact headers: "Name" <sip:user@host>;params, or a bare
 * URI.
 */
public class NameAddress {

	private final SipURL url;

	public NameAddress(String s) {
		String uri = s;
		int lt = s.indexOf('<');
		if (lt >= 0) {
			int gt = s.indexOf('>', lt);
			uri = s.substring(lt + 1, gt < 0 ? s.length() : gt);
		}
		url = new SipURL(uri);
	}

	public SipURL getAddress() {
		return url;
	}

	/**
	 * The URI of a header value: what stands between '<' and '>', or the value up to its first
	 * ';' when it has no angle brackets.
	 */
	public static String uriOf(String headerValue) {
		int lt = headerValue.indexOf('<');
		if (lt >= 0) {
			int gt = headerValue.indexOf('>', lt);
			return headerValue.substring(lt + 1, gt < 0 ? headerValue.length() : gt).trim();
		}
		int semi = headerValue.indexOf(';');
		return (semi < 0 ? headerValue : headerValue.substring(0, semi)).trim();
	}
}
