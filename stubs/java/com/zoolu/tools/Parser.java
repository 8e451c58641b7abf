/*
 * Stands in for the Parser class of the com.zoolu SIP stack (MjSIP), which no registry serves.
 * Only the members the app calls (SIPConfig.parseLine).
 */
package com.zoolu.tools;

/** Reads whitespace-separated tokens from a string, starting at an index. */
public class Parser {

	private final String str;
	private int index;

	public Parser(String s) {
		this(s, 0);
	}

	public Parser(String s, int index) {
		this.str = s;
		this.index = index;
	}

	private void skipWhiteSpace() {
		while (index < str.length() && Character.isWhitespace(str.charAt(index))) {
			index++;
		}
	}

	/** The next whitespace-delimited token, or "" at the end. */
	public String getString() {
		skipWhiteSpace();
		int begin = index;
		while (index < str.length() && !Character.isWhitespace(str.charAt(index))) {
			index++;
		}
		return str.substring(begin, index);
	}

	/** The rest of the string from the current index. */
	public String getRemainingString() {
		String rest = index < str.length() ? str.substring(index) : "";
		index = str.length();
		return rest;
	}

	/** The next token without surrounding double quotes; a quoted token may hold spaces. */
	public String getStringUnquoted() {
		skipWhiteSpace();
		if (index < str.length() && str.charAt(index) == '"') {
			int end = str.indexOf('"', index + 1);
			if (end < 0) {
				end = str.length();
			}
			String s = str.substring(index + 1, end);
			index = Math.min(end + 1, str.length());
			return s;
		}
		return getString();
	}

	/** The next token as an int. */
	public int getInt() {
		return Integer.parseInt(getString());
	}
}
