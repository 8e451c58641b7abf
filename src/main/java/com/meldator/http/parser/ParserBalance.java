/*
 * Fills a fresh BalanceResult on every parseXml call; endElement stores result, balance and
 * expiredate as their tags close and ignores other tags.
 */
package com.meldator.http.parser;

import com.meldator.http.result.BalanceResult;

import org.xml.sax.SAXException;

/**
 * 账户余额
 */
public class ParserBalance extends BaseParser<BalanceResult> {
	private BalanceResult result;

	@Override
	public BalanceResult parseXml(String XMLString) throws Exception {
		result = new BalanceResult();
		parserXml(this, XMLString);
		return result;
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String getText = buffer.toString().trim();

		if ("result".equals(localName)) {
			// Text that is not a whole number throws NumberFormatException out of parseXml, and
			// HTTPInterface.execute turns that into onFailure.
			result.setResult(Integer.parseInt(getText));
		} else if ("balance".equals(localName)) {
			result.setBalance(getText);
		} else if ("expiredate".equals(localName)) {
			result.setExpiredate(getText);
		}

		buffer.setLength(0);
	}

	@Override
	public void characters(char ch[], int start, int length) throws SAXException {
		this.buffer.append(ch, start, length);
	}
}
