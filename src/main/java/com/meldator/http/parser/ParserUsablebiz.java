/*
 * Builds a UsablebizResult holding a list of UsablebizInfo entries, one per fee element. parseXml
 * attaches an empty list to the result before parsing, and startElement opens a new entry at each
 * fee start tag. endElement fills the current entry from its child elements, and the closing fee
 * tag appends it to the list. Fields between fee tags write to whichever entry was opened last.
 */
package com.meldator.http.parser;

import com.meldator.http.result.BaseResult;
import com.meldator.http.result.UsablebizInfo;
import com.meldator.http.result.UsablebizResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 可用业务
 */
public class ParserUsablebiz extends BaseResultParser {
	private UsablebizResult usablebizResult;
	/**
	 * The same list object that is set on the result, so adding to it here fills the result that
	 * parseXml returns.
	 */
	private ArrayList<UsablebizInfo> usablebizInfos;
	/**
	 * The entry being filled, replaced at every fee start tag; child fields need a fee start tag
	 * before them so that this is set.
	 */
	private UsablebizInfo usablebizInfo;

	public UsablebizResult getUsablebizResult() {
		return usablebizResult;
	}

	@Override
	public BaseResult parseXml(String XMLString) throws Exception {
		usablebizResult = new UsablebizResult();
		usablebizInfos = new ArrayList<UsablebizInfo>();
		usablebizResult.setUsablebizInfos(usablebizInfos);
		parserXml(this, XMLString);
		return usablebizResult;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if ("fee".equals(localName))
			usablebizInfo = new UsablebizInfo();
		super.startElement(uri, localName, qName, attributes);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		String getText = buffer.toString().trim();
		if (usablebizResult == null)
			usablebizResult = new UsablebizResult();

		if ("result".equals(localName)) {
			usablebizResult.setResult(Integer.parseInt(getText));
		} else if("userType".equals(localName)) {
			usablebizInfo.setUserType(getText);
		} else if ("threshold".equals(localName)){
			usablebizInfo.setThreshould(getText);
		} else if ("expiredate".equals(localName)){	
			// expiredate arrives as whole seconds since the epoch and is stored as a yyyy-MM-dd
			// string.
			usablebizInfo.setExpiredate(formatTime(Integer.parseInt(getText)));
		} else if ("desc".equals(localName)){
			usablebizInfo.setDesc(getText);
		} else if("accountDesc".equals(localName)) {
			usablebizInfo.setAccountDesc(getText);
		} else if ("noware".equals(localName)) {
		    usablebizInfo.setNoware(getText);
		} else if ("showthreshold".equals(localName)) {
		    // showthreshold and showmoney are parsed as integers, while threshold and money stay
		    // as text.
		    usablebizInfo.setShowthreshold(Integer.parseInt(getText));
		} else if ("showmoney".equals(localName)) {
		    usablebizInfo.setShowmoney(Integer.parseInt(getText));
		} else if ("money".equals(localName)) {
		    usablebizInfo.setMoney(getText);
		} else if ("fee".equals(localName)) {
		    usablebizInfos.add(usablebizInfo);
		}

		buffer.setLength(0);
	}

	@Override
	public void characters(char ch[], int start, int length)
			throws SAXException {
		this.buffer.append(ch, start, length);
	}
	
    // seconds since epoch to yyyy-MM-dd
    private String formatTime(long seconds) {

        // seconds is a long, so multiplying by 1000 does not overflow int; the date is formatted
        // in the default time zone, so 86400 prints 1970-01-02 under UTC.
        Date date = new Date(seconds * 1000);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(date);
      }
}
