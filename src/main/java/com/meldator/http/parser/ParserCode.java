/*
 * Fills a CodeResult from a response in which result, remainnum and type hold integers and uporder
 * and number hold text; parseXml makes a fresh result before each parse, and endElement maps each
 * element's trimmed text into it.
 */
package com.meldator.http.parser;

import com.meldator.http.result.BaseResult;
import com.meldator.http.result.CodeResult;

import org.xml.sax.SAXException;

public class ParserCode extends BaseParser<BaseResult> {
	private CodeResult codeResult;

	public CodeResult getCodeResult() {
		return codeResult;
	}

	@Override
	public BaseResult parseXml(String XMLString) throws Exception {
		codeResult = new CodeResult();
		parserXml(this, XMLString);
		return codeResult;
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Covers callbacks that arrive without parseXml having created the result first.
		if (codeResult == null)
			codeResult = new CodeResult();

		String getText = buffer.toString().trim();

		if ("result".equals(localName)) {
			// Non-numeric text here or in the next two integer fields throws NumberFormatException
			// out of the parse.
			codeResult.setResult(Integer.valueOf(getText));
		} else if ("remainnum".equals(localName)) {
			codeResult.setRemainNum(Integer.parseInt(getText));
		} else if ("type".equals(localName)) {
			codeResult.setType(Integer.parseInt(getText));
		} else if ("uporder".equals(localName)) {
			codeResult.setUporder(getText);
		} else if ("number".equals(localName)) {
			codeResult.setNumber(getText);
		}

		// The buffer is cleared at every closing tag, so each element's value is only the text
		// since the previous end tag, trimmed.
		buffer.setLength(0);
	}

	@Override
	public void characters(char ch[], int start, int length) throws SAXException {
		this.buffer.append(ch, start, length);
	}

}
