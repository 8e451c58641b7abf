/* Stand-in for the WeChat open SDK (not served by any registry): this phone has no WeChat client,
 * so nothing can be sent to it and it never calls back. Only the members the app calls. */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Makes the app's IWXAPI.
 */
public class WXAPIFactory {

	/**
	 * @return an IWXAPI for a phone without WeChat: it is not installed, registering and sending
	 *         fail, and no intent comes from it
	 */
	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		// Every answer here is a fixed false, whereas the WeChat SDK's object checks the installed
		// client.
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return false;
			}

			@Override
			public void unregisterApp() {
			}

			@Override
			public boolean isWXAppInstalled() {
				return false;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				return false;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				return false;
			}
		};
	}
}
