/* Stand-in for the Sina Weibo Android SDK (not served by any registry): this phone has no Weibo
 * client and no Weibo account, so sign-in is cancelled and the open API answers with an error.
 * Only the members the app calls. */
package com.sina.weibo.sdk.net;

import java.util.LinkedHashMap;

/**
 * The parameters of a Weibo open API request, in the order they were added.
 */
public class WeiboParameters {

	private final LinkedHashMap<String, String> mParams = new LinkedHashMap<String, String>();

	public WeiboParameters() {
	}

	public void add(String key, String value) {
		mParams.put(key, value);
	}

	public void add(String key, long value) {
		mParams.put(key, String.valueOf(value));
	}
}
