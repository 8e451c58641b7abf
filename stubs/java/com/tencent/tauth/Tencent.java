/* Stand-in for the QQ Connect Android SDK (not served by any registry): this phone has no QQ client
 * and no QQ account, so sign-in is cancelled and sharing fails with "QQ not installed".
 * Only the members the app calls. */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQAuth;

/**
 * QQ sign-in and Qzone sharing, over a QQAuth that holds the token.
 */
public class Tencent {

	private final QQAuth mQQAuth;
	private final Context mContext;

	private Tencent(QQAuth qqAuth, Context context) {
		mQQAuth = qqAuth;
		mContext = context;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(QQAuth.createInstance(appId, context), context);
	}

	public boolean isSessionValid() {
		return mQQAuth.isSessionValid();
	}

	/**
	 * Signs in; no QQ account is on this phone, so the listener hears onCancel once, on the main
	 * thread.
	 */
	public void login(Activity activity, String scope, IUiListener listener) {
		mQQAuth.login(activity, scope, listener);
	}

	/**
	 * Shares params to Qzone through the QQ client, which is not installed: the listener hears
	 * onError once, on the main thread.
	 */
	public void shareToQzone(Activity activity, Bundle params, final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onError(new UiError("QQ not installed"));
			}
		});
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		mQQAuth.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * @param expiresIn seconds from now until the token expires
	 */
	public void setAccessToken(String accessToken, String expiresIn) {
		mQQAuth.setAccessToken(accessToken, expiresIn);
	}

	public void setOpenId(String openId) {
		mQQAuth.setOpenId(mContext, openId);
	}
}
