/*
 * Checks that CallAgent.toRR maps each listed SIP status to the expected RR_ code, with several
 * statuses sharing one code. It also checks that the busy and offline codes have an entry in
 * SIPConfig.callRR.
 */
package com.garlero.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/**
 * The rule the call agent rests on: the RR_ code (and its dialog text) a SIP refusal maps to.
 */
public class SipRulesTest {

	@Test
	public void refusalsMapToRRCodes() {
		// Pairs of SIP status and expected code: for example both 486 and 600 must give RR_BUSY,
		// and both 500 and 603 must give RR_FAILED.
		int[][] map = { { 486, SIPConfig.RR_BUSY }, { 600, SIPConfig.RR_BUSY }, { 404, SIPConfig.RR_INVALID_NUMBER },
				{ 484, SIPConfig.RR_INVALID_NUMBER }, { 604, SIPConfig.RR_INVALID_NUMBER }, { 480, SIPConfig.RR_OFFLINE },
				{ 408, SIPConfig.RR_NO_ANSWER }, { 402, SIPConfig.RR_OUT_OF_BALANCE }, { 403, SIPConfig.RR_SERVICE_FORBID },
				{ 503, SIPConfig.RR_SERVICE_NOT_AVAILABLE }, { 500, SIPConfig.RR_FAILED }, { 603, SIPConfig.RR_FAILED } };
		for (int[] m : map) {
			// The message names the status, so a failure shows which pair broke.
			assertEquals("SIP " + m[0], m[1], CallAgent.toRR(m[0]));
		}
		// a busy or offline callee has its own text for the failure dialog
		assertNotNull(SIPConfig.callRR.get(CallAgent.toRR(486)));
		assertNotNull(SIPConfig.callRR.get(CallAgent.toRR(480)));
	}
}
