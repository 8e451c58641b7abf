/* Stand-in for the Sina Weibo Android SDK (not served by any registry): this phone has no Weibo
 * client and no Weibo account, so sign-in is cancelled and the open API answers with an error.
 * Only the members the app calls. */
package com.sina.weibo.sdk.net;

/**
 * The parameters of a Weibo open API request; the open API answers with an error, so they go nowhere.
 */
public class WeiboParameters {

	public WeiboParameters() {
	}

	/**
	 * Dropped here; the Weibo SDK stores each pair for the request.
	 */
	public void add(String key, String value) {
	}

	public void add(String key, long value) {
	}
}
