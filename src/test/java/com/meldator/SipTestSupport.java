/*
 * Helpers for the call tests. control sends GET requests to the SIP server's HTTP control and
 * returns the body line by line. call, callTo and field read the server's space-separated
 * key=value call lines. loginOnTabs brings a new user to the main screen with SIP registered.
 */
package com.meldator;

import static com.meldator.AppTestSupport.waitFor;
import static org.junit.Assert.assertTrue;

import com.meldator.common.PreferencesUtil;
import com.meldator.core.SIPCore;
import com.meldator.ui.activitys.TabActivity;


import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * What the call tests share: a user logged in on the main screen, and the HTTP control of the stand-in SIP server
 * (README: /sip/call, /sip/hangup, /sip/calls, /sip/registrations).
 */
public final class SipTestSupport {

	private SipTestSupport() {
	}

	/** The answer of the SIP server's HTTP control to path. */
	public static String control(String path) throws Exception {
		// An error status makes getInputStream throw, so callers see an exception; call and callTo
		// turn that into an empty string.
		HttpURLConnection c = (HttpURLConnection) new URL("http://service.example" + path).openConnection();
		StringBuilder sb = new StringBuilder();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
			// Every line gets a trailing newline, so a one-line answer ends in one; call trims it
			// away.
			for (String l; (l = r.readLine()) != null;) {
				sb.append(l).append('\n');
			}
		}
		return sb.toString();
	}

	/** The server's line of call id ("id=.. dir=.. state=.. code=.. rtp-in=.. dtmf=.."). */
	public static String call(String id) {
		try {
			return control("/sip/calls?id=" + id).trim();
		} catch (Exception e) {
			return "";
		}
	}

	/** The server's line of the newest call from the app's user to number. */
	public static String callTo(String number) {
		String found = "";
		try {
			for (String l : control("/sip/calls").split("\n")) {
				// The spaces on both sides keep a number from matching a longer one, such as
				// to=123 against to=1234; the last matching line wins.
				if (l.contains(" dir=from-app from=" + PreferencesUtil.getUserNumber() + " to=" + number + " ")) {
					found = l;
				}
			}
		} catch (Exception e) {
			// not reached
		}
		return found;
	}

	/** An int field ("rtp-in", "code", ...) of a server call line. */
	public static int field(String line, String name) {
		// Example: field("id=7 code=486 rtp-in=120", "code") returns 486; a missing field gives
		// -1, and a value that is not a number throws.
		for (String p : line.split(" ")) {
			if (p.startsWith(name + "=")) {
				return Integer.parseInt(p.substring(name.length() + 1));
			}
		}
		return -1;
	}

	/** A new user logged in (HTTP, then SIP and XMPP), on the main screen, registered at the SIP server. */
	public static TabActivity loginOnTabs(String pwd) throws Exception {
		AppTestSupport.registerAndLogin(pwd);
		TabActivity tab = AppTestSupport.startTabs();
		// SIP registration comes after the HTTP log in, so the test waits up to 20 s for the SIP
		// core to be online.
		assertTrue("SIP not registered", waitFor(20000, () -> SIPCore.getSIPCore().isOnline()));
		return tab;
	}
}
