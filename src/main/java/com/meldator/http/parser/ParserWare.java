/*
 * Builds a WareResult with one WareInfo per ware element. A ware start tag opens a new WareInfo,
 * the id, name, desc and fee end tags fill the open one, and the ware end tag appends it to the
 * result list.
 */
package com.meldator.http.parser;

import com.meldator.http.result.WareInfo;
import com.meldator.http.result.WareResult;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 套餐列表: one ware element per package, holding id, name, desc and fee.
 */
public class ParserWare extends BaseParser<WareResult> {
	private WareResult result;
	private WareInfo wareInfo;

	@Override
	public WareResult parseXml(String XMLString) throws Exception {
		result = new WareResult();
		parserXml(this, XMLString);
		return result;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Created before super.startElement, so the new WareInfo is ready when the end tags of its
		// children arrive.
		if ("ware".equals(localName))
			wareInfo = new WareInfo();
		super.startElement(uri, localName, qName, attributes);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String getText = buffer.toString().trim();

		if ("result".equals(localName)) {
			result.setResult(Integer.parseInt(getText));
		} else if ("id".equals(localName)) {
			wareInfo.setID(getText);
		} else if ("name".equals(localName)) {
			wareInfo.setName(getText);
		} else if ("desc".equals(localName)) {
			wareInfo.setDesc(getText);
		} else if ("fee".equals(localName)) {
			wareInfo.setFee(getText);
		} else if ("ware".equals(localName)) {
			// Added only at the ware end tag, so the list holds each WareInfo once, after all its
			// fields are read.
			result.getWareInfos().add(wareInfo);
		}

		buffer.setLength(0);
	}

	@Override
	public void characters(char ch[], int start, int length) throws SAXException {
		this.buffer.append(ch, start, length);
	}
}
