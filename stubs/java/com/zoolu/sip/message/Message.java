/*
 * Stands in for the Message class of the com.zoolu SIP stack (MjSIP), which no registry serves.
 * A plain SIP message, parsed from and written to text, with the members the SIP agents call.
 */
package com.zoolu.sip.message;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** A SIP request or response: first line, headers in order, and a body. */
public class Message {

	private static final String[][] COMPACT = {
		{ "v", "Via" }, { "f", "From" }, { "t", "To" }, { "i", "Call-ID" }, { "m", "Contact" },
		{ "l", "Content-Length" }, { "c", "Content-Type" }, { "k", "Supported" }, { "s", "Subject" },
	};

	private String method;		// null for a response
	private String requestUri;
	private int statusCode;
	private String reason;
	private final List<String[]> headers = new ArrayList<String[]>();
	private String body = "";

	private Message() {
	}

	public static Message createRequest(String method, String requestUri) {
		Message m = new Message();
		m.method = method;
		m.requestUri = requestUri;
		return m;
	}

	/**
	 * A response to req: its Via headers, From, To (with toTag added when To has no tag and
	 * toTag is not null), Call-ID and CSeq.
	 */
	public static Message createResponse(Message req, int code, String reason, String toTag) {
		Message m = new Message();
		m.statusCode = code;
		m.reason = reason;
		for (String via : req.getHeaders("Via")) {
			m.addHeader("Via", via);
		}
		m.addHeader("From", req.getHeader("From"));
		String to = req.getHeader("To");
		if (toTag != null && getParam(to, "tag") == null) {
			to = to + ";tag=" + toTag;
		}
		m.addHeader("To", to);
		m.addHeader("Call-ID", req.getHeader("Call-ID"));
		m.addHeader("CSeq", req.getHeader("CSeq"));
		return m;
	}

	/** Parses a datagram; null when it is no SIP message (e.g. a keep-alive CRLF). */
	public static Message parse(byte[] data, int offset, int length) {
		String text = new String(data, offset, length, StandardCharsets.UTF_8);
		int split = text.indexOf("\r\n\r\n");
		int bodyStart = split + 4;
		if (split < 0) {
			split = text.indexOf("\n\n");
			bodyStart = split + 2;
		}
		String head = split < 0 ? text : text.substring(0, split);
		String[] lines = head.split("\r?\n");
		Message m = new Message();
		String first = lines[0].trim();
		String[] parts = first.split(" ", 3);
		if (parts.length < 2) {
			return null;
		}
		if (parts[0].startsWith("SIP/")) {
			try {
				m.statusCode = Integer.parseInt(parts[1]);
			} catch (NumberFormatException e) {
				return null;
			}
			m.reason = parts.length > 2 ? parts[2] : "";
		} else if (parts.length == 3 && parts[2].startsWith("SIP/")) {
			m.method = parts[0];
			m.requestUri = parts[1];
		} else {
			return null;
		}
		for (int i = 1; i < lines.length; i++) {
			String line = lines[i];
			if (line.length() == 0) {
				continue;
			}
			if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && !m.headers.isEmpty()) {
				String[] last = m.headers.get(m.headers.size() - 1);
				last[1] = last[1] + " " + line.trim();
				continue;
			}
			int colon = line.indexOf(':');
			if (colon <= 0) {
				continue;
			}
			m.headers.add(new String[] { fullName(line.substring(0, colon).trim()), line.substring(colon + 1).trim() });
		}
		if (split >= 0 && bodyStart <= text.length()) {
			byte[] rest = text.substring(bodyStart).getBytes(StandardCharsets.UTF_8);
			int len = rest.length;
			String cl = m.getHeader("Content-Length");
			if (cl != null) {
				try {
					len = Math.min(len, Integer.parseInt(cl.trim()));
				} catch (NumberFormatException e) {
					// keep the whole rest
				}
			}
			m.body = new String(rest, 0, len, StandardCharsets.UTF_8);
		}
		return m;
	}

	private static String fullName(String name) {
		for (String[] c : COMPACT) {
			if (c[0].equalsIgnoreCase(name)) {
				return c[1];
			}
		}
		return name;
	}

	public boolean isRequest() {
		return method != null;
	}

	public boolean isResponse() {
		return method == null;
	}

	public String getMethod() {
		return method;
	}

	public String getRequestUri() {
		return requestUri;
	}

	public int getStatusCode() {
		return statusCode;
	}

	/** The first value of a header (full or compact name, any case), or null. */
	public String getHeader(String name) {
		String n = fullName(name);
		for (String[] h : headers) {
			if (h[0].equalsIgnoreCase(n)) {
				return h[1];
			}
		}
		return null;
	}

	public List<String> getHeaders(String name) {
		String n = fullName(name);
		List<String> values = new ArrayList<String>();
		for (String[] h : headers) {
			if (h[0].equalsIgnoreCase(n)) {
				values.add(h[1]);
			}
		}
		return values;
	}

	public void addHeader(String name, String value) {
		headers.add(new String[] { name, value });
	}

	/** Replaces the first header of that name, or adds it. Later ones of that name are removed. */
	public void setHeader(String name, String value) {
		boolean done = false;
		for (int i = 0; i < headers.size(); i++) {
			if (headers.get(i)[0].equalsIgnoreCase(name)) {
				if (done) {
					headers.remove(i--);
				} else {
					headers.get(i)[1] = value;
					done = true;
				}
			}
		}
		if (!done) {
			addHeader(name, value);
		}
	}

	public String getBody() {
		return body;
	}

	public void setBody(String contentType, String body) {
		setHeader("Content-Type", contentType);
		this.body = body;
	}

	public String getCallId() {
		return getHeader("Call-ID");
	}

	public long getCSeqNumber() {
		String cseq = getHeader("CSeq");
		try {
			return Long.parseLong(cseq.trim().split("\\s+")[0]);
		} catch (Exception e) {
			return -1;
		}
	}

	public String getCSeqMethod() {
		String cseq = getHeader("CSeq");
		String[] p = cseq == null ? new String[0] : cseq.trim().split("\\s+");
		return p.length > 1 ? p[1] : null;
	}

	/** The branch of the top Via. */
	public String getViaBranch() {
		String via = getHeader("Via");
		if (via == null) {
			return null;
		}
		int comma = via.indexOf(',');
		return getParam(comma < 0 ? via : via.substring(0, comma), "branch");
	}

	public String getToTag() {
		String to = getHeader("To");
		return to == null ? null : getParam(to, "tag");
	}

	/** The URI of the Contact header, or null. */
	public String getContactUri() {
		String contact = getHeader("Contact");
		if (contact == null) {
			return null;
		}
		int lt = contact.indexOf('<');
		if (lt >= 0) {
			int gt = contact.indexOf('>', lt);
			return contact.substring(lt + 1, gt < 0 ? contact.length() : gt);
		}
		int semi = contact.indexOf(';');
		return (semi < 0 ? contact : contact.substring(0, semi)).trim();
	}

	/** A ";name=value" parameter of a header value, outside its angle brackets; null if absent. */
	public static String getParam(String headerValue, String name) {
		String s = headerValue;
		int gt = s.lastIndexOf('>');
		if (gt >= 0) {
			s = s.substring(gt + 1);
		}
		for (String p : s.split(";")) {
			p = p.trim();
			int eq = p.indexOf('=');
			String key = eq < 0 ? p : p.substring(0, eq).trim();
			if (key.equalsIgnoreCase(name)) {
				return eq < 0 ? "" : p.substring(eq + 1).trim();
			}
		}
		return null;
	}

	/** The message as sent, with Content-Length set from the body. */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (isRequest()) {
			sb.append(method).append(' ').append(requestUri).append(" SIP/2.0\r\n");
		} else {
			sb.append("SIP/2.0 ").append(statusCode).append(' ').append(reason).append("\r\n");
		}
		for (String[] h : headers) {
			if (!h[0].equalsIgnoreCase("Content-Length")) {
				sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
			}
		}
		sb.append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length).append("\r\n\r\n");
		sb.append(body);
		return sb.toString();
	}

	/** The first line, for logs. */
	public String getFirstLine() {
		return isRequest() ? method + " " + requestUri : statusCode + " " + reason;
	}
}
