/* Stand-in for the Tencent Weibo Android SDK (not served by any registry): this phone has no Tencent
 * Weibo client and no account, so sign-in reports the client as not installed and the open API
 * answers with no result. Only the members the app calls. */
package com.tencent.weibo.sdk.android.api.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the Tencent Weibo sign-in values (ACCESS_TOKEN, EXPIRES_IN, OPEN_ID, REFRESH_TOKEN,
 * CLIENT_ID, AUTHORIZETIME) in SharedPreferences.
 */
public class Util {

	private static final String PREFS_NAME = "tencent_weibo_sdk";

	/**
	 * @return the value saved under key, or null when there is none
	 */
	public static String getSharePersistent(Context context, String key) {
		return prefs(context).getString(key, null);
	}

	public static void saveSharePersistent(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).commit();
	}

	/**
	 * Removes every saved value (sign-out).
	 */
	public static void clearSharePersistent(Context context) {
		prefs(context).edit().clear().commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
