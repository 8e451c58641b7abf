/*
 * Base for SAX content handlers. Subclasses receive the parse events and implement parse(String).
 * The static parserXml feeds a string through a fresh SAX reader with the given handler attached.
 */
package com.meldator.http.xml;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML解析基类
 */
public abstract class ParseXmlBaseHandler extends DefaultHandler {
	
	public static void parserXml(ParseXmlBaseHandler baseHandler,String xml) throws Exception {
		// Null or empty input returns at once, so the handler receives no events at all.
		if (xml == null || xml.length() == 0) return;

		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser = factory.newSAXParser();
		XMLReader xmlReader = parser.getXMLReader();
		// Turns off external general and parameter entities. If the reader rejects a feature, the
		// rest of this block is skipped and parsing goes on anyway.
		try {
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// 解析器不支持这些特性时继续解析
		}
		xmlReader.setContentHandler(baseHandler);

		StringReader read = new StringReader(xml);
		InputSource source = new InputSource(read);
		// Parse errors reach the caller as exceptions and skip the close below.
		xmlReader.parse(source);

		read.close();
	}
	
	/**
	 * Declared for subclasses; what the boolean means is left to each one.
	 */
	public abstract boolean parse(String xml);
}
