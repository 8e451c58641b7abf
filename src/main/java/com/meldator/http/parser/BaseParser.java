/*
 * Turns an XML response string into a result object with SAX. A subclass's parseXml creates its
 * result and then passes itself to parserXml, which runs the string through a reader with that
 * handler as content handler. Subclasses gather text in the shared buffer in characters, then read
 * and clear it in endElement.
 */
package com.meldator.http.parser;

import com.meldator.http.result.BaseResult;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public abstract class BaseParser<T extends BaseResult> extends DefaultHandler {
	protected StringBuffer buffer = new StringBuffer();

	protected static void parserXml(BaseParser<?> handler, String XMLString) throws Exception {
		// Null or empty input returns without parsing, so the caller gets back its freshly
		// created, unfilled result.
		if (XMLString == null || XMLString.length() == 0)
			return;
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp = spf.newSAXParser();
		XMLReader reader = sp.getXMLReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// the reader does not support these features
		}
		reader.setContentHandler(handler);
		StringReader read = new StringReader(XMLString);
		InputSource source = new InputSource(read);
		reader.parse(source);
		read.close();
	}

	/**
	 * parsexml
	 */
	public abstract T parseXml(String XMLString) throws Exception;
}
