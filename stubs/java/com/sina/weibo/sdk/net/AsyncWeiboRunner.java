/* Stand-in for the Sina Weibo Android SDK (not served by any registry): this phone has no Weibo
 * client and no Weibo account, so sign-in is cancelled and the open API answers with an error.
 * Only the members the app calls. */
package com.sina.weibo.sdk.net;

import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.exception.WeiboException;

/**
 * Runs a Weibo open API request in the background. The Weibo service is not reachable from this
 * phone, so every request fails: the listener hears onWeiboException once, on the main thread,
 * with a plain-text message.
 */
public class AsyncWeiboRunner {

	public static void requestAsync(String url, WeiboParameters params, String httpMethod,
			final RequestListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onWeiboException(new WeiboException("Sina Weibo unavailable"));
			}
		});
	}
}
