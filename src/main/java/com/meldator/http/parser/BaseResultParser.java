/*
 * SAX may deliver one element's text in several characters calls, so each chunk is appended here
 * and read whole at the end tag.
 */
package com.meldator.http.parser;

import com.meldator.http.result.BaseResult;

import org.xml.sax.SAXException;

/**
 * Base of the parsers that return a plain BaseResult type: collects element text into buffer,
 * which the subclass reads and clears in endElement.
 */
public abstract class BaseResultParser extends BaseParser<BaseResult> {

	@Override
	public void characters(char ch[], int start, int length) throws SAXException {
		buffer.append(ch, start, length);
	}
}
