/* Stand-in for the QQ Connect Android SDK (not served by any registry): this phone has no QQ client
 * and no QQ account, so sign-in is cancelled and sharing fails with "QQ not installed".
 * Only the members the app calls. */
package com.tencent.connect.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

/**
 * Sharing to QQ friends through the QQ client.
 */
public class QQShare {

	/** Bundle keys of a share */
	public static final String SHARE_TO_QQ_KEY_TYPE = "req_type";
	public static final String SHARE_TO_QQ_IMAGE_URL = "imageUrl";
	public static final String SHARE_TO_QQ_TITLE = "title";
	public static final String SHARE_TO_QQ_TARGET_URL = "targetUrl";
	public static final String SHARE_TO_QQ_SUMMARY = "summary";
	public static final String SHARE_TO_QQ_APP_NAME = "appName";
	public static final int SHARE_TO_QQ_TYPE_DEFAULT = 1;

	public QQShare(Context context, QQToken token) {
	}

	/**
	 * Shares params. The QQ client is not installed, so the listener hears onError once, on the
	 * main thread.
	 */
	public void shareToQQ(Activity activity, Bundle params, final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onError(new UiError("QQ not installed"));
			}
		});
	}
}
