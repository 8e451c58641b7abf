/* Stand-in for the QQ Connect Android SDK (not served by any registry): this phone has no QQ client
 * and no QQ account, so sign-in is cancelled and sharing fails with "QQ not installed".
 * Only the members the app calls. */
package com.tencent.connect.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.tauth.IUiListener;

/**
 * QQ sign-in. A new instance holds no token, so its session is not valid until a token is set.
 */
public class QQAuth {

	private final QQToken mToken = new QQToken();

	private QQAuth() {
	}

	/**
	 * The appId and context are dropped here; the QQ SDK keeps the app id for sign-in.
	 */
	public static QQAuth createInstance(String appId, Context context) {
		return new QQAuth();
	}

	public boolean isSessionValid() {
		return mToken.isSessionValid();
	}

	public QQToken getQQToken() {
		return mToken;
	}

	/**
	 * Signs in; no QQ account is on this phone, so the listener hears onCancel once, on the main
	 * thread.
	 */
	public void login(Activity activity, String scope, final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onCancel();
			}
		});
	}

	/**
	 * Takes the result of the QQ sign-in screen. No such screen is ever started here.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * @param expiresIn seconds from now until the token expires
	 */
	public void setAccessToken(String accessToken, String expiresIn) {
		mToken.setAccessToken(accessToken, expiresIn);
	}

	public void setOpenId(Context context, String openId) {
		mToken.setOpenId(openId);
	}
}
