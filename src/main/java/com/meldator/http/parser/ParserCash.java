/*
 * Collects the amounts of a cash list reply into a CashResult in document order, keeping each
 * amount as text.
 */
package com.meldator.http.parser;

import com.meldator.http.result.CashResult;

import java.util.ArrayList;

import org.xml.sax.SAXException;

/**
 * 充值金额列表: one cash element per amount (元), kept in reply order.
 */
public class ParserCash extends BaseParser<CashResult> {
	private CashResult result;

	@Override
	public CashResult parseXml(String XMLString) throws Exception {
		result = new CashResult();
		// The list is set before parsing, so each cash end tag can add to it; a reply with no cash
		// elements gives an empty list, not null.
		result.setCashList(new ArrayList<String>());
		parserXml(this, XMLString);
		return result;
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String getText = buffer.toString().trim();

		if ("result".equals(localName)) {
			result.setResult(Integer.parseInt(getText));
		} else if ("cash".equals(localName)) {
			result.getCashList().add(getText);
		}

		buffer.setLength(0);
	}

	@Override
	public void characters(char ch[], int start, int length) throws SAXException {
		this.buffer.append(ch, start, length);
	}
}
