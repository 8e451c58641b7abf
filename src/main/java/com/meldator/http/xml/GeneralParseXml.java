/*
 * Regular expression helpers that pull single values out of flat reply text without a full XML
 * parser.
 */
package com.meldator.http.xml;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 请求返回解析基类: reads the text of simple elements with regular expressions.
 */
public class GeneralParseXml {

	/**
	 * Trimmed text of the first &lt;tag&gt;...&lt;/tag&gt; in xml, "" when there is none.
	 */
	public String getRegexParameter(String xml, String tag) {
		// A reluctant match with DOTALL finds text across lines and stops at the first closing
		// tag; a start tag carrying attributes does not match.
		Matcher matcher = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL)
				.matcher(xml);
		if (matcher.find()) {
			return matcher.group(1).trim();
		}
		return "";
	}

	/**
	 * The content of the result element, "" when there is none.
	 */
	public String getresult(String xml) {
		return getRegexParameter(xml, "result");
	}

	/**
	 * Empty or non-numeric text gives 0.
	 */
	public int strToInt(String str) {
		// Trims first, so " 12 " gives 12; a value beyond the int range also gives 0.
		try {
			return Integer.parseInt(str.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
