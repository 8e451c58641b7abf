/*
 * Fills a RegisterResult from a registration response: result is parsed as an integer, while uid,
 * number, name, minute and sms are stored as trimmed text.
 */
package com.meldator.http.parser;

import com.meldator.http.result.RegisterResult;

import org.xml.sax.SAXException;

public class ParserRegister extends BaseParser<RegisterResult> {
	
	private RegisterResult regResult;	
	
	public RegisterResult getRegResult() {
		return regResult;
	}

	@Override
	public RegisterResult parseXml(String XMLString) throws Exception {
	    regResult = new RegisterResult();
		parserXml(this, XMLString);
		return regResult;
	}
			
	@Override
	public void characters(char ch[], int start, int length)
			throws SAXException {
		buffer.append(ch, start, length);
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// The DefaultHandler version does nothing, so this call leaves the buffer as it is.
		super.endElement(uri, localName, qName);
		String getText = buffer.toString().trim();
				
		if ("result".equals(localName)) {
			// regResult is created only in parseXml, so this handler has to be driven through
			// parseXml; a non-numeric result throws NumberFormatException.
			int resultCode = Integer.parseInt(getText);
			regResult.setResult(resultCode);
		} else if ("uid".equals(localName)){
			regResult.setUid(getText);
		} else if ("number".equals(localName)) {
			regResult.setNumber(getText);
		} else if ("name".equals(localName)) {
			regResult.setName(getText);
		} else if ("minute".equals(localName)) {
			regResult.setMinute(getText);
		} else if ("sms".equals(localName)) {
			regResult.setSms(getText);
		}

		buffer.setLength(0);
	}

}
