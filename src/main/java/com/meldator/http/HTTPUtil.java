/*
 * Turns a parameter map into signed requests against a default service, and maps numeric result
 * codes to user-facing messages. Each builder asks EncryptUtil.makeSign for a signature over the
 * whole map and the password, then adds it as a sign parameter: at the end of the query string for
 * the GET-style builders, or as the first form field for POST. The two-argument overloads only
 * supply the default URL. getToken fetches a token on its own.
 */
package com.meldator.http;

import android.text.TextUtils;
import android.util.Log;

import com.meldator.common.EncryptUtil;
import com.meldator.common.PreferencesUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class HTTPUtil {
	/**
	 * Set as the Content-Type header on every POST built by makePostRequest.
	 */
	private static String CONTENT_TYPE = "application/x-www-form-urlencoded; charset=utf-8";

	/**
	 * Falls back to a generic message for codes missing from errMap, so the result is never null.
	 * Code 999 gets the fallback, and code 1 still yields a message even though it marks success.
	 */
	public static String getErrorDescByResultCode(int nResultCode) {
		String strErrorDesc = errMap.get(nResultCode);
		if (strErrorDesc == null)
			strErrorDesc = "操作发生异常，请稍后再试。";

		return strErrorDesc;
	}

	/**
	 * Filled by an instance initializer of an anonymous HashMap subclass when the class loads,
	 * which is before any lookup can run. Many codes share one text.
	 */
	public final static Map<Integer, String> errMap = new HashMap<Integer, String>() {
		// Needed because this anonymous subclass of HashMap is itself serializable.
		private static final long serialVersionUID = -587352471835523553L;

		{
			put(-1, "请检查您的网络,再重新尝试！");
			put(0, "抱歉，操作发生错误，请重试！");
			put(1, "操作成功！");
			put(2, "请检查您的网络,再重试!");
			put(101, "抱歉，操作发生错误，请重试或联系客服！");
			put(102, "抱歉，操作发生错误，请重试或联系客服！");
			put(103, "抱歉，操作发生错误，请重试或联系客服！");
			put(104, "抱歉，操作发生错误，请重试或联系客服！");
			put(201, "抱歉，操作发生错误，请重试或联系客服！");
			put(202, "抱歉，操作发生错误，请重试或联系客服！");
			put(203, "抱歉，操作发生错误，请重试或联系客服！");
			put(301, "您注册的账号已存在!");
			put(302, "号码为空，请您重新输入!");
			put(303, "无效号码，请您输入有效的手机号码!");
			put(304, "您输入的账号不存在，请您重新输入!");
			put(401, "您的密码为空，请输入后再试!");
			put(402, "您的密码错误，请修改后重试!");
			put(403, "您的密码格式错误，请修改后重试!");
			put(404, "您的电子邮件为空!");
			put(405, "您的电子邮件错误!");
			put(406, "您的电子邮件注册过多!");
			put(407, "抱歉，不能使用该电子邮件注册!");
			put(501, "验证码不能为空，请输入后重新尝试!");
			put(502, "验证码错误，请重新输入!");
			put(503, "您已超过当日验证码获取次数!");
			put(504, "您的验证码已被使用!");
			put(601, "抱歉，短信发送失败，请重试!");
			put(602, "抱歉，语音发送失败，请重试!");
			put(701, "抱歉，您的现金账户余额不足!");
			put(702, "抱歉，充值失败!");
			put(703, "抱歉，购买套餐失败!");
			put(704, "抱歉，套餐不存在");
			put(705, "您的账号已过期!");
			put(901, "您的卡号格式错误!");
			put(902, "您的卡已过期或者无效!");
			put(903, "您的卡已激活!");
			put(904, "抱歉，充值卡状态错误!");
			put(905, "抱歉，金额错误，充值卡金额小于充值金额!");
			put(906, "抱歉，充值卡密码有误!");
			put(907, "抱歉，充值卡卡号错误!");
			put(908, "抱歉，云付通未知错误!");
		}
	};

	/**
	 * Appends key=value& for each entry in map iteration order, then the sign, so sourceUrl must
	 * already end with ? or &. For example, a base ending in ? and the map {a=1} give
	 * ...?a=1&sign=<encoded signature>. Values are URL-encoded; keys are not.
	 */
	public static String getRequestURL(String sourceUrl,
			Map<String, String> reqMap, String strPswd) {
		// The signature covers the raw map values; only the finished signature is encoded.
		String signStr = URLEncoder.encode(EncryptUtil.makeSign(reqMap, strPswd));
		StringBuffer urlSb = new StringBuffer(sourceUrl);
		for (String key : reqMap.keySet()) {
			String value = reqMap.get(key);
			value = URLEncoder.encode(value);
			urlSb.append(key + "=" + value + "&");
		}
		urlSb.append("sign=" + signStr);
		return urlSb.toString();
	}

	public static String getRequestURL(Map<String, String> reqMap,
			String strPswd) {
		return getRequestURL("http://service.example/httpservice?", reqMap, strPswd);
	}

	/**
	 * Builds the same URL as getRequestURL, but an empty or null sourceUrl falls back to the
	 * default service, and the URL is logged when PreferencesUtil.LOG_ENABLE is set.
	 */
	public static String makeHttpRequestUrl(String sourceUrl,
			Map<String, String> reqMap, String strPswd) {
		String signStr = EncryptUtil.makeSign(reqMap, strPswd);
		signStr = URLEncoder.encode(signStr);
		if (TextUtils.isEmpty(sourceUrl)) {
			sourceUrl = "http://service.example/httpservice?";
		}
		StringBuffer urlSb = new StringBuffer(sourceUrl);
		for (String key : reqMap.keySet()) {
			String value = reqMap.get(key);
			value = URLEncoder.encode(value);
			urlSb.append(key + "=" + value + "&");
		}
		urlSb.append("sign=" + signStr);
		String urlStr = urlSb.toString();
		if (PreferencesUtil.LOG_ENABLE) {
			Log.v("HTTP Request", "HTTP Request URL:" + urlStr);
		}
		return urlStr;
	}

	/**
	 * Wraps the same URL as getRequestURL in an HttpGet, with no fallback for an empty sourceUrl.
	 */
	public static HttpGet makeHttpRequest(String sourceUrl,
			Map<String, String> reqMap, String strPswd) {
		String signStr = EncryptUtil.makeSign(reqMap, strPswd);
		signStr = URLEncoder.encode(signStr);

		StringBuffer urlSb = new StringBuffer(sourceUrl);
		for (String key : reqMap.keySet()) {
			String value = reqMap.get(key);
			value = URLEncoder.encode(value);
			urlSb.append(key + "=" + value + "&");
		}
		urlSb.append("sign=" + signStr);
		String urlStr = urlSb.toString();
		if (PreferencesUtil.LOG_ENABLE) {
			Log.v("HTTP Request", "HTTP Request URL:" + urlStr);
		}
		return new HttpGet(urlStr);
	}

	public static HttpGet makeHttpRequest(Map<String, String> reqMap,
			String strPswd) {
		String strUrl = "http://service.example/httpservice?";
		return makeHttpRequest(strUrl, reqMap, strPswd);
	}

	// An empty sourceUrl means the default service URL.
	public static HttpPost makePostRequest(String sourceUrl,
			Map<String, String> reqMap, String strPswd)
			throws UnsupportedEncodingException {
		// Values go in raw; UrlEncodedFormEntity encodes them as UTF-8 when the body is built.
		String signStr = EncryptUtil.makeSign(reqMap, strPswd);
		List<NameValuePair> postData = new ArrayList<NameValuePair>();
		postData.add(new BasicNameValuePair("sign", signStr));
		for (String key : reqMap.keySet()) {
			String value = reqMap.get(key);
			postData.add(new BasicNameValuePair(key, value));
		}
		if (TextUtils.isEmpty(sourceUrl)) {
			// There is no trailing ? here, since the parameters travel in the body.
			sourceUrl = "http://service.example/httpservice";
		}
		HttpPost postRequest = new HttpPost(sourceUrl);
		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
		HttpProtocolParams.setHttpElementCharset(httpParams, "UTF-8");

		postRequest.setParams(httpParams);
		postRequest.addHeader("Content-Type", CONTENT_TYPE);
		UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postData,
				"UTF-8");
		postRequest.setEntity(formEntity);
		return postRequest;
	}

	public static HttpPost makePostRequest(Map<String, String> reqMap,
			String strPswd) throws UnsupportedEncodingException {
		String sourceUrl = "http://service.example/httpservice";
		return makePostRequest(sourceUrl, reqMap, strPswd);
	}

	/**
	 * Uses a new DefaultHttpClient with no timeouts and swallows every exception. As a result,
	 * network errors, non-200 statuses and a body shorter than 32 characters (where substring
	 * throws) all yield an empty string.
	 */
	public static String getToken() {
		String tokenStr = "";
		try {
			String strUrl = "http://service.example/getlogintoken1";
			HttpGet httpRequest = new HttpGet(strUrl);
			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// The token is the first 32 characters of the response body
				tokenStr = EntityUtils.toString(httpResponse.getEntity()).substring(0, 32);
			} else {
				tokenStr = "";
			}
		} catch (Exception e) {

		}
		return tokenStr;
	}
}
