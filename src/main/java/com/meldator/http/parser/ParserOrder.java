/*
 * Reads the result code and the order string of an order reply into a fresh OrderResult on every
 * parseXml call.
 */
package com.meldator.http.parser;

import com.meldator.http.result.OrderResult;

import org.xml.sax.SAXException;

/**
 * 生成订单: the order element is the order string for the Alipay SDK.
 */
public class ParserOrder extends BaseParser<OrderResult> {
	private OrderResult result;

	@Override
	public OrderResult parseXml(String XMLString) throws Exception {
		result = new OrderResult();
		parserXml(this, XMLString);
		return result;
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String getText = buffer.toString().trim();

		if ("result".equals(localName)) {
			result.setResult(Integer.parseInt(getText));
		} else if ("order".equals(localName)) {
			result.setOrder(getText);
		}

		// Cleared at every end tag, so each element's text starts after the previous end tag, and
		// trim drops the whitespace between tags.
		buffer.setLength(0);
	}

	@Override
	public void characters(char ch[], int start, int length) throws SAXException {
		this.buffer.append(ch, start, length);
	}
}
