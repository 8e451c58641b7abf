/*
 * Feeds hand-written XML replies to the reply parsers and checks the typed results, including
 * fields the test backend never sends. reply() wraps a body in the common response envelope every
 * parser expects, and each parser's result is cast to its own type. The last test covers the two
 * failure paths: malformed XML throws SAXException, while an empty string gives an invalid result.
 */
package com.meldator.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.meldator.http.parser.ParserCode;
import com.meldator.http.parser.ParserFwdNumber;
import com.meldator.http.parser.ParserRegister;
import com.meldator.http.parser.ParserUpdate;
import com.meldator.http.parser.ParserUsablebiz;
import com.meldator.http.result.CodeResult;
import com.meldator.http.result.FwdNumberResult;
import com.meldator.http.result.RegisterResult;
import com.meldator.http.result.UpdateResult;
import com.meldator.http.result.UsablebizInfo;
import com.meldator.http.result.UsablebizResult;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.xml.sax.SAXException;

/**
 * The first commit's reply parsers on their own vocabulary, where the stand-in backend's replies
 * do not reach (e.g. a code the user must send by SMS, an update offered), and a malformed reply.
 * surefire sets the namespace-aware SAX factory the parsers need off Android.
 */
public class ParsersTest {

	/**
	 * Bodies are inserted as they are, so they must already be well formed.
	 */
	private static String reply(String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><response>" + body + "</response>";
	}

	@Test
	public void accountReplies() throws Exception {
		RegisterResult login = (RegisterResult) new ParserRegister().parseXml(reply(
				"<result>1</result><uid>7</uid><number>95013000007</number><name>13800000000</name>"
						+ "<minute>30</minute><sms>0</sms>"));
		assertTrue(login.isValid());
		assertEquals("7", login.getUid());
		assertEquals("95013000007", login.getNumber());
		assertEquals("13800000000", login.getName());
		assertEquals("30", login.getMinute());

		// type 2: the user has to send uporder by SMS to number
		CodeResult code = (CodeResult) new ParserCode().parseXml(reply(
				"<result>1</result><type>2</type><remainnum>4</remainnum><uporder>ZC 1234</uporder>"
						+ "<number>10690000</number>"));
		assertEquals(2, code.getType());
		assertEquals("ZC 1234", code.getUporder());
		assertEquals("10690000", code.getNumber());
		// A result other than 1, such as 402, is kept as a number even when no other tag is
		// present.
		assertEquals(402, new ParserCode().parseXml(reply("<result>402</result>")).getResult());

		FwdNumberResult fwd = (FwdNumberResult) new ParserFwdNumber().parseXml(reply(
				"<result>1</result><fwdnumber>null</fwdnumber><enable>1</enable>"));
		// The literal text null in fwdnumber comes back as the empty string.
		assertEquals("", fwd.getNumber());
		assertTrue(fwd.isEnable());
	}

	@Test
	public void usableBizAndUpdateReplies() throws Exception {
		UsablebizResult biz = (UsablebizResult) new ParserUsablebiz().parseXml(reply(
				"<result>1</result><fee><userType>0</userType><threshold>30</threshold>"
						+ "<expiredate>1700000000</expiredate><desc>gift</desc><accountDesc>a</accountDesc>"
						+ "<noware>false</noware><showthreshold>1</showthreshold><showmoney>0</showmoney>"
						+ "<money>0</money></fee><fee><desc>b</desc><noware>true</noware></fee>"));
		// Each fee element yields one info, in document order; the second has only desc and
		// noware, so missing tags are accepted.
		assertEquals(2, biz.getUsablebizInfos().size());
		UsablebizInfo gift = biz.getUsablebizInfos().get(0);
		assertEquals("gift", gift.getDesc());
		assertEquals("30", gift.getThreshould());
		// expiredate is in epoch seconds and comes back as a yyyy-MM-dd date in the default time
		// zone, so the expected value is computed the same way instead of being written out.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(1700000000000L)),
				gift.getExpiredate());
		// noware stays a string, while showthreshold and showmoney become booleans from 1 and 0.
		assertEquals("false", gift.getNoware());
		assertTrue(gift.isShowthreshold());
		assertFalse(gift.isShowmoney());
		assertEquals("true", biz.getUsablebizInfos().get(1).getNoware());

		UpdateResult update = (UpdateResult) new ParserUpdate().parseXml(reply(
				"<result>1</result><forced>2</forced><version>4.3</version>"
						+ "<url>http://service.example/v.apk</url><desc>faster#fixes#</desc>"));
		assertEquals(2, update.getForced());
		assertEquals("4.3", update.getVersion());
		assertEquals("http://service.example/v.apk", update.getUrl());
		// Each # becomes a line break and the trailing one leaves nothing behind: faster#fixes#
		// gives faster, a newline, fixes.
		assertEquals("faster\nfixes", update.getDesc());
	}

	@Test
	public void malformedReplyFailsAndEmptyReplyIsInvalid() throws Exception {
		try {
			// uid is never closed, so parsing must throw rather than return a partial result.
			new ParserRegister().parseXml("<response><result>1</result><uid>7</response>");
			fail("a malformed reply parsed");
		} catch (SAXException expected) {
		}
		// PanClient gives "" for a status other than 200
		assertFalse(new ParserRegister().parseXml("").isValid());
	}
}
