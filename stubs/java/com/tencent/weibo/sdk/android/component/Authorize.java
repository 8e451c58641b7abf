/* Stand-in for the Tencent Weibo Android SDK (not served by any registry): this phone has no Tencent
 * Weibo client and no account, so sign-in reports the client as not installed and the open API
 * answers with no result. Only the members the app calls. */
package com.tencent.weibo.sdk.android.component;

import android.app.Activity;
import android.os.Bundle;

/**
 * The web sign-in screen. No account can sign in here, so it cancels and closes at once.
 */
public class Authorize extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
