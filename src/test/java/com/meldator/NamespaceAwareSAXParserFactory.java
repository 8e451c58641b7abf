/*
 * A SAXParserFactory whose parsers come from the JDK's default factory with namespace awareness
 * switched on, so parsed elements carry a localName. Feature calls are passed through to the
 * wrapped factory. Other settings made on this wrapper, such as setNamespaceAware, stay on the
 * wrapper and are not passed to the parsers it returns.
 */
package com.meldator;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * The host's part: Android's SAX parser reports localName, the JDK's default one only when it is
 * namespace aware. Tests and the start name this class in javax.xml.parsers.SAXParserFactory.
 */
public class NamespaceAwareSAXParserFactory extends SAXParserFactory {

	/**
	 * newDefaultInstance skips the javax.xml.parsers.SAXParserFactory lookup, which names this
	 * class, so the wrapper never ends up wrapping itself.
	 */
	private final SAXParserFactory factory = SAXParserFactory.newDefaultInstance();

	public NamespaceAwareSAXParserFactory() {
		// Set once here, so every parser made afterwards is namespace aware.
		factory.setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		return factory.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value) throws ParserConfigurationException,
			SAXNotRecognizedException, SAXNotSupportedException {
		factory.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name) throws ParserConfigurationException,
			SAXNotRecognizedException, SAXNotSupportedException {
		return factory.getFeature(name);
	}
}
