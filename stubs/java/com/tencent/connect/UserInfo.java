/* Stand-in for the QQ Connect Android SDK (not served by any registry): this phone has no QQ client
 * and no QQ account, so sign-in is cancelled and sharing fails with "QQ not installed".
 * Only the members the app calls. */
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

/**
 * The signed-in QQ user's profile.
 */
public class UserInfo {

	public UserInfo(Context context, QQToken token) {
	}

	/**
	 * Fetches the profile. The QQ service is not reachable from this phone, so the listener hears
	 * onError once, on the main thread.
	 */
	public void getUserInfo(final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onError(new UiError("QQ unavailable"));
			}
		});
	}
}
