/* Stand-in for the Sina Weibo Android SDK (not served by any registry): this phone has no Weibo
 * client and no Weibo account, so sign-in is cancelled and the open API answers with an error.
 * Only the members the app calls. */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

/**
 * Single sign-on through the Weibo client. No client is installed and no account is signed in,
 * so the sign-in is cancelled without starting any screen.
 */
public class SsoHandler {

	public SsoHandler(Activity activity, WeiboAuth weiboAuth) {
	}

	/**
	 * Signs in; the listener hears onCancel once, on the main thread.
	 */
	public void authorize(final WeiboAuthListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onCancel();
			}
		});
	}

	/**
	 * Takes the result of the client's sign-in screen. No such screen is ever started here, so
	 * there is nothing to take.
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
