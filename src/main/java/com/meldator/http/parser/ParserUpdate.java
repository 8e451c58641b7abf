/*
 * Fills an UpdateResult from an update-check response: integer result and forced values, version
 * and url as text, and a desc field whose hash-separated parts become separate lines.
 */
package com.meldator.http.parser;

import android.text.TextUtils;

import com.meldator.http.result.BaseResult;
import com.meldator.http.result.UpdateResult;

import org.xml.sax.SAXException;

public class ParserUpdate extends BaseResultParser {
	private UpdateResult updateresult;

	public UpdateResult getUpdateResult() {
		return updateresult;
	}

	@Override
	public BaseResult parseXml(String XMLString) throws Exception {
		updateresult = new UpdateResult();
		parserXml(this, XMLString);
		return updateresult;
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		String strValue = buffer.toString().trim();
		if ("result".equals(localName)) {
			// result and forced must be numeric, or NumberFormatException ends the parse.
			int resultCode = Integer.parseInt(strValue);
			updateresult.setResult(resultCode);
		} else if ("forced".equals(localName)){
			int force = Integer.parseInt(strValue);
			updateresult.setForced(force);
		} else if ("version".equals(localName)) {
			updateresult.setVersion(strValue);
		} else if ("url".equals(localName)) {
			updateresult.setUrl(strValue);
		} else if ("desc".equals(localName)) {
			// 升级说明
			if(TextUtils.isEmpty(strValue))
				return;
			StringBuffer sb = new StringBuffer();
			// Each #-separated part gets a trailing newline and the last newline is cut off; for
			// a#b the builder holds a\nb\n, lastIndexOf finds index 3, and desc becomes a,
			// newline, b.
			String[] descArray = strValue.split("#");
			for(String str : descArray) {
				sb.append(str);
				sb.append("\n");
			}
			int intdex = sb.toString().lastIndexOf("\n");
			updateresult.setDesc(sb.substring(0, intdex));
		}

		buffer.setLength(0);		
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
	}
	

}
