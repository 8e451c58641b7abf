/* Stand-in for the Tencent Weibo Android SDK (not served by any registry): this phone has no Tencent
 * Weibo client and no account, so sign-in reports the client as not installed and the open API
 * answers with no result. Only the members the app calls. */
package com.tencent.weibo.sdk.android.component.sso;

/**
 * The token a single sign-on hands back.
 */
public class WeiboToken {

	public String accessToken;
	public long expiresIn;
	public String openID;
}
