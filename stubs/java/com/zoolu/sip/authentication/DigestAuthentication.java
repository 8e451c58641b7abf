/*
 * Stands in for the digest authentication of the com.zoolu SIP stack (MjSIP), which no registry
 * serves: the answer to a WWW-Authenticate or Proxy-Authenticate challenge (RFC 2617, MD5).
 */
package com.zoolu.sip.authentication;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestAuthentication {

	/** A parameter of a challenge or credentials header, unquoted; null if absent. */
	public static String getParam(String header, String name) {
		String s = header.trim();
		if (s.regionMatches(true, 0, "Digest ", 0, 7)) {
			s = s.substring(7);
		}
		int i = 0;
		while (i < s.length()) {
			int eq = s.indexOf('=', i);
			if (eq < 0) {
				break;
			}
			String key = s.substring(i, eq).trim();
			String value;
			int next;
			if (eq + 1 < s.length() && s.charAt(eq + 1) == '"') {
				int end = s.indexOf('"', eq + 2);
				if (end < 0) {
					end = s.length();
				}
				value = s.substring(eq + 2, end);
				next = s.indexOf(',', end);
			} else {
				next = s.indexOf(',', eq);
				value = s.substring(eq + 1, next < 0 ? s.length() : next).trim();
			}
			if (key.equalsIgnoreCase(name)) {
				return value;
			}
			if (next < 0) {
				break;
			}
			i = next + 1;
		}
		return null;
	}

	public static String md5Hex(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The digest response: MD5(HA1:nonce:nc:cnonce:qop:HA2) with qop, MD5(HA1:nonce:HA2) without,
	 * where HA1 = MD5(user:realm:passwd) and HA2 = MD5(method:uri).
	 */
	public static String response(String user, String realm, String passwd, String method, String uri,
			String nonce, String qop, String nc, String cnonce) {
		String ha1 = md5Hex(user + ":" + realm + ":" + passwd);
		String ha2 = md5Hex(method + ":" + uri);
		if (qop != null) {
			return md5Hex(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2);
		}
		return md5Hex(ha1 + ":" + nonce + ":" + ha2);
	}

	/**
	 * The Authorization (or Proxy-Authorization) value answering challenge for a request; nc is
	 * the count of requests sent with this nonce, starting at 1.
	 */
	public static String authorization(String challenge, String method, String uri, String user, String passwd,
			int nc, String cnonce) {
		String realm = getParam(challenge, "realm");
		String nonce = getParam(challenge, "nonce");
		String opaque = getParam(challenge, "opaque");
		String qop = getParam(challenge, "qop");
		if (qop != null) {
			// "auth" when it is offered, possibly among others
			String offered = qop;
			qop = null;
			for (String q : offered.split(",")) {
				if (q.trim().equalsIgnoreCase("auth")) {
					qop = "auth";
				}
			}
		}
		String ncStr = String.format("%08x", nc);
		StringBuilder sb = new StringBuilder("Digest ");
		sb.append("username=\"").append(user).append("\", realm=\"").append(realm).append("\", nonce=\"").append(nonce)
				.append("\", uri=\"").append(uri).append("\", response=\"")
				.append(response(user, realm, passwd, method, uri, nonce, qop, ncStr, cnonce)).append("\", algorithm=MD5");
		if (opaque != null) {
			sb.append(", opaque=\"").append(opaque).append('"');
		}
		if (qop != null) {
			sb.append(", qop=").append(qop).append(", nc=").append(ncStr).append(", cnonce=\"").append(cnonce).append('"');
		}
		return sb.toString();
	}
}
