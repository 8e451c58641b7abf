/* Stand-in for the WeChat open SDK (not served by any registry): this phone has no WeChat client,
 * so nothing can be sent to it and it never calls back. Only the members the app calls. */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * The app's link to WeChat.
 */
public interface IWXAPI {

	/** @return true when the app was registered with WeChat */
	boolean registerApp(String appId);

	void unregisterApp();

	boolean isWXAppInstalled();

	/** @return true when req was handed to WeChat */
	boolean sendReq(BaseReq req);

	/** @return true when intent came from WeChat and was passed to handler */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
