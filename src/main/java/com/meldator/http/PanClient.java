/*
 * Performs blocking GET and POST calls with connection and read timeouts taken from Configuration.
 * It returns the response body as a string only for status 200 and an empty string otherwise. Both
 * calls record the latest status in a shared static field that getStatusCode reads afterwards, so
 * the value reflects whichever call finished last on any thread. encodeParameters separately
 * builds a form-encoded string from PostParameter pairs.
 */
package com.meldator.http;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class PanClient {
	/**
	 * Written by get and post only after execute returns; if execute throws, the previous value
	 * stays.
	 */
	private static int statusCode;

	public static String get(String url) throws Exception, IOException,ClientProtocolException {
		String xmlReturn = "";
		HttpGet httpRequest = new HttpGet(url);
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = Configuration.getConnectionTimeout();
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		int timeoutSocket = Configuration.getReadTimeout();
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			statusCode = httpResponse.getStatusLine().getStatusCode();
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				xmlReturn = EntityUtils.toString(httpResponse.getEntity());
			}

		return xmlReturn;
	}

	/**
	 * Sends a POST with no body, so any parameters must already be in url.
	 */
	public static String post(String url) throws Exception, IOException,ClientProtocolException {
		String xmlReturn = "";
		HttpPost httpRequest = new HttpPost(url);
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = Configuration.getConnectionTimeout();
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		int timeoutSocket = Configuration.getReadTimeout();
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			statusCode = httpResponse.getStatusLine().getStatusCode();
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				xmlReturn = EntityUtils.toString(httpResponse.getEntity());
			}

		return xmlReturn;
	}

	public static int getStatusCode() {
		return statusCode;
	}

	/**
	 * Joins name=value pairs with & and UTF-8 encodes both sides. For example, the pairs (a, "x
	 * y") and (b, "1") give a=x+y&b=1, and an empty array gives an empty string.
	 */
	public static String encodeParameters(PostParameter[] postParams) {
		StringBuffer buf = new StringBuffer();
		for (int j = 0; j < postParams.length; j++) {
			if (j != 0) {
				buf.append("&");
			}
			try {
				buf.append(URLEncoder.encode(postParams[j].name, "UTF-8"))
						.append("=")
						.append(URLEncoder.encode(postParams[j].value, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
			}
		}
		return buf.toString();
	}
}
