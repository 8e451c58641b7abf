/* Stand-in for the Tencent Weibo Android SDK (not served by any registry): this phone has no Tencent
 * Weibo client and no account, so sign-in reports the client as not installed and the open API
 * answers with no result. Only the members the app calls. */
package com.tencent.weibo.sdk.android.component.sso;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Single sign-on through the Tencent Weibo client: register a listener, then auth.
 */
public class AuthHelper {

	private static OnAuthListener sListener;

	public static void register(Context context, long appId, String appSecret, OnAuthListener listener) {
		sListener = listener;
	}

	/**
	 * Starts the sign-on. The client is not installed, so the registered listener hears
	 * onWeiBoNotInstalled once, on the main thread.
	 *
	 * @return false: no sign-on was started
	 */
	public static boolean auth(Context context, String url) {
		final OnAuthListener listener = sListener;
		sListener = null;
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onWeiBoNotInstalled();
				}
			});
		}
		return false;
	}
}
