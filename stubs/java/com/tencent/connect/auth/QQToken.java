/* Stand-in for the QQ Connect Android SDK (not served by any registry): this phone has no QQ client
 * and no QQ account, so sign-in is cancelled and sharing fails with "QQ not installed".
 * Only the members the app calls. */
package com.tencent.connect.auth;

import android.text.TextUtils;

/**
 * A QQ access token, the user's open id and the absolute time (ms) at which the token expires.
 */
public class QQToken {

	private String mAccessToken;
	private String mOpenId;
	private long mExpireTime = 0;

	public String getAccessToken() {
		return mAccessToken;
	}

	/**
	 * @return the absolute expiry time in milliseconds (the name is the SDK's)
	 */
	public long getExpireTimeInSecond() {
		return mExpireTime;
	}

	public String getOpenId() {
		return mOpenId;
	}

	/**
	 * @param expiresIn seconds from now until the token expires
	 */
	void setAccessToken(String accessToken, String expiresIn) {
		mAccessToken = accessToken;
		mExpireTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L;
	}

	void setOpenId(String openId) {
		mOpenId = openId;
	}

	/**
	 * @return true while a token and an open id are held and the token has not expired
	 */
	boolean isSessionValid() {
		return !TextUtils.isEmpty(mAccessToken) && !TextUtils.isEmpty(mOpenId)
				&& mExpireTime > System.currentTimeMillis();
	}
}
