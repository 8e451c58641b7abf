/* Stand-in for the Tencent Weibo Android SDK (not served by any registry): this phone has no Tencent
 * Weibo client and no account, so sign-in reports the client as not installed and the open API
 * answers with no result. Only the members the app calls. */
package com.tencent.weibo.sdk.android.model;

/**
 * The account an open API call acts for, given by its access token.
 */
public class AccountModel {

	public AccountModel(String accessToken) {
	}
}
