/* Stand-in for the Sina Weibo Android SDK (not served by any registry): this phone has no Weibo
 * client and no Weibo account, so sign-in is cancelled and the open API answers with an error.
 * Only the members the app calls. */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

/**
 * Receives the outcome of a Weibo sign-in, exactly one of the three.
 */
public interface WeiboAuthListener {

	/** values holds "access_token", "expires_in" (seconds) and "uid" */
	void onComplete(Bundle values);

	void onCancel();

	void onWeiboException(WeiboException e);
}
