/*
 * Mutable holder describing one request to issue: its id, URL, parameter map, Android Context,
 * response parser, signing password, whether a token is needed, and the method code. It has no
 * behavior beyond getters and setters, and setParamMap keeps the given map itself rather than a
 * copy.
 */
package com.meldator.http;

import android.content.Context;

import com.meldator.http.parser.BaseParser;

import java.util.Map;

public class RequestVar {
	private int nRequestId = 0;
	private String strUrl;
	private Map<String, String> paramMap;
	private Context context;
	private BaseParser<?> xmlParser;
	private String strPswd;
	/**
	 * Stays false until setNeedToken is called.
	 */
	private boolean isNeedToken;
	/**
	 * Holds GET or POST from the constants below; while unset it is 0, which is GET.
	 */
	private int requestMethod;

	public final static int GET = 0;
	public final static int POST = 1;

	public int getRequestMethod() {
		return requestMethod;
	}

	public void setRequestMethod(int requestMethod) {
		this.requestMethod = requestMethod;
	}

	public boolean isNeedToken() {
		return isNeedToken;
	}

	public void setNeedToken(boolean isNeedToken) {
		this.isNeedToken = isNeedToken;
	}

	public int getRequestId() {
		return nRequestId;
	}

	public void setRequestId(int requestId) {
		this.nRequestId = requestId;
	}

	public String getUrl() {
		return strUrl;
	}

	public void setUrl(String strUrl) {
		this.strUrl = strUrl;
	}

	public Map<String, String> getParamMap() {
		return paramMap;
	}

	public void setParamMap(Map<String, String> paramMap) {
		this.paramMap = paramMap;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public BaseParser<?> getXmlParser() {
		return xmlParser;
	}

	public void setXmlParser(BaseParser<?> xmlParser) {
		this.xmlParser = xmlParser;
	}

	public String getSignPswd() {
		return strPswd;
	}

	public void setSignPswd(String strPswd) {
		this.strPswd = strPswd;
	}
}
