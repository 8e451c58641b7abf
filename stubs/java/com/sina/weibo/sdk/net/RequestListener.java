/* Stand-in for the Sina Weibo Android SDK (not served by any registry): this phone has no Weibo
 * client and no Weibo account, so sign-in is cancelled and the open API answers with an error.
 * Only the members the app calls. */
package com.sina.weibo.sdk.net;

import com.sina.weibo.sdk.exception.WeiboException;

/**
 * Receives the answer of a Weibo open API request: the response text, or the error.
 */
public interface RequestListener {

	void onComplete(String response);

	void onWeiboException(WeiboException e);
}
