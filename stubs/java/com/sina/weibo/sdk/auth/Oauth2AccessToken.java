/* Stand-in for the Sina Weibo Android SDK (not served by any registry): this phone has no Weibo
 * client and no Weibo account, so sign-in is cancelled and the open API answers with an error.
 * Only the members the app calls. */
package com.sina.weibo.sdk.auth;

import android.text.TextUtils;

/**
 * A Weibo access token and the absolute time (ms) at which it expires.
 */
public class Oauth2AccessToken {

	private String mAccessToken = "";
	private long mExpiresTime = 0;

	public Oauth2AccessToken() {
	}

	/**
	 * @param accessToken the token
	 * @param expiresIn seconds from now until the token expires, as the auth answer gives it
	 */
	public Oauth2AccessToken(String accessToken, String expiresIn) {
		mAccessToken = accessToken;
		mExpiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L;
	}

	/**
	 * @return true while a token is held and its expiry lies in the future
	 */
	public boolean isSessionValid() {
		return !TextUtils.isEmpty(mAccessToken) && mExpiresTime > System.currentTimeMillis();
	}

	public String getToken() {
		return mAccessToken;
	}

	public void setToken(String token) {
		mAccessToken = token;
	}

	public long getExpiresTime() {
		return mExpiresTime;
	}

	public void setExpiresTime(long expiresTime) {
		mExpiresTime = expiresTime;
	}
}
