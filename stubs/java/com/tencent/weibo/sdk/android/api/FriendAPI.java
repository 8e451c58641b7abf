/* Stand-in for the Tencent Weibo Android SDK (not served by any registry): this phone has no Tencent
 * Weibo client and no account, so sign-in reports the client as not installed and the open API
 * answers with no result. Only the members the app calls. */
package com.tencent.weibo.sdk.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.weibo.sdk.android.model.AccountModel;
import com.tencent.weibo.sdk.android.network.HttpCallback;

/**
 * The friends part of the Tencent Weibo open API, which this phone cannot reach.
 */
public class FriendAPI {

	public FriendAPI(AccountModel account) {
	}

	/**
	 * Follows the user name. The callback hears onResult(null) once, on the main thread.
	 */
	public void addFriend(Context context, String format, String name, String fopenids,
			final HttpCallback callback, Class<?> resultClass, int resultType) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(null);
			}
		});
	}
}
