package com.garlero.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.zoolu.sip.authentication.DigestAuthentication;

import org.junit.Test;

/**
 * The rules the call and register agents rest on: the digest answer to a challenge, and the RR_
 * code (and its dialog text) a SIP refusal maps to.
 */
public class SipRulesTest {

	/** RFC 2617 3.5: the answer to a qop challenge with opaque, offered among other qops. */
	@Test
	public void digestAnswer() {
		String challenge = "Digest realm=\"testrealm@host.com\", qop=\"auth,auth-int\", "
				+ "nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", opaque=\"5ccc069c403ebaf9f0171e9517f40e41\"";
		String auth = DigestAuthentication.authorization(challenge, "GET", "/dir/index.html", "Mufasa",
				"Circle Of Life", 1, "0a4f113b");
		assertEquals("6629fae49393a05397450978507c4ef1", DigestAuthentication.getParam(auth, "response"));
		assertEquals("auth", DigestAuthentication.getParam(auth, "qop"));
		assertEquals("00000001", DigestAuthentication.getParam(auth, "nc"));
		assertEquals("5ccc069c403ebaf9f0171e9517f40e41", DigestAuthentication.getParam(auth, "opaque"));
		assertEquals("testrealm@host.com", DigestAuthentication.getParam(auth, "realm"));
	}

	@Test
	public void refusalsMapToRRCodes() {
		int[][] map = { { 486, SIPConfig.RR_BUSY }, { 600, SIPConfig.RR_BUSY }, { 404, SIPConfig.RR_INVALID_NUMBER },
				{ 484, SIPConfig.RR_INVALID_NUMBER }, { 604, SIPConfig.RR_INVALID_NUMBER }, { 480, SIPConfig.RR_OFFLINE },
				{ 408, SIPConfig.RR_NO_ANSWER }, { 402, SIPConfig.RR_OUT_OF_BALANCE }, { 403, SIPConfig.RR_SERVICE_FORBID },
				{ 503, SIPConfig.RR_SERVICE_NOT_AVAILABLE }, { 500, SIPConfig.RR_FAILED }, { 603, SIPConfig.RR_FAILED } };
		for (int[] m : map) {
			assertEquals("SIP " + m[0], m[1], CallAgent.toRR(m[0]));
		}
		// a busy or offline callee has its own text for the failure dialog
		assertNotNull(SIPConfig.callRR.get(CallAgent.toRR(486)));
		assertNotNull(SIPConfig.callRR.get(CallAgent.toRR(480)));
	}
}
