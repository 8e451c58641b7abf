/*
 * Fills a FwdNumberResult from a forwarding-number response, reading result as an integer,
 * fwdnumber as text and enable as a flag.
 */
package com.meldator.http.parser;

import com.meldator.common.UUtil;
import com.meldator.http.result.FwdNumberResult;

import org.xml.sax.SAXException;

public class ParserFwdNumber extends BaseParser<FwdNumberResult> {
	private FwdNumberResult result;

	public FwdNumberResult getFwdNumberResult() {
		return result;
	}

	@Override
	public FwdNumberResult parseXml(String XMLString) throws Exception {
		result = new FwdNumberResult();
		parserXml(this, XMLString);
		return result;
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (this.result == null)
			this.result = new FwdNumberResult();

		String getText = buffer.toString().trim();

		if ("result".equals(localName)) {
			this.result.setResult(UUtil.strToInt(getText));
		} else if("fwdnumber".equals(localName)){
		    // The literal text null becomes an empty string instead of being stored as is.
		    this.result.setNumber(getText.equals("null") ? "" : getText);
		} else if("enable".equals(localName)){
		    // Only the exact text 1 enables; 0, empty text or anything else gives false.
		    this.result.setEnable(getText.equals("1"));
        }

		// Clearing here keeps one element's text out of the next element's value.
		buffer.setLength(0);
	}

	@Override
	public void characters(char ch[], int start, int length) throws SAXException {
		this.buffer.append(ch, start, length);
	}

}
