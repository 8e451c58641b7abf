/* Stand-in for the Tencent Weibo Android SDK (not served by any registry): this phone has no Tencent
 * Weibo client and no account, so sign-in reports the client as not installed and the open API
 * answers with no result. Only the members the app calls. */
package com.tencent.weibo.sdk.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.weibo.sdk.android.api.util.Util;
import com.tencent.weibo.sdk.android.model.AccountModel;
import com.tencent.weibo.sdk.android.network.HttpCallback;

/**
 * The weibo part of the Tencent Weibo open API, which this phone cannot reach.
 */
public class WeiboAPI {

	public WeiboAPI(AccountModel account) {
	}

	/**
	 * @return true unless a sign-in is saved (AUTHORIZETIME and EXPIRES_IN, in seconds) and its
	 *         time has not run out
	 */
	public boolean isAuthorizeExpired(Context context) {
		String authorizeTime = Util.getSharePersistent(context, "AUTHORIZETIME");
		String expiresIn = Util.getSharePersistent(context, "EXPIRES_IN");
		if (TextUtils.isEmpty(authorizeTime) || TextUtils.isEmpty(expiresIn)) {
			return true;
		}
		return System.currentTimeMillis() / 1000L >= Long.parseLong(authorizeTime) + Long.parseLong(expiresIn);
	}

	/**
	 * Posts content with the picture at picUrl. The callback hears onResult(null) once, on the
	 * main thread.
	 */
	public void addPicUrl(Context context, String content, String format, double longitude,
			double latitude, String picUrl, int syncflag, int compatibleflag,
			final HttpCallback callback, Class<?> resultClass, int resultType) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(null);
			}
		});
	}
}
