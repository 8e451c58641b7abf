/* Stand-in for the Sina Weibo Android SDK (not served by any registry): this phone has no Weibo
 * client and no Weibo account, so sign-in is cancelled and the open API answers with an error.
 * Only the members the app calls. */
package com.sina.weibo.sdk.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The Weibo web sign-in. Without a Weibo account the sign-in is cancelled.
 */
public class WeiboAuth {

	public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
	}

	/**
	 * Signs in; the listener hears onCancel once, on the main thread.
	 */
	public void anthorize(final WeiboAuthListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onCancel();
			}
		});
	}
}
