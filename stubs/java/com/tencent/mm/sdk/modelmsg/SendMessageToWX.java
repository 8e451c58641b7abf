/* Stand-in for the WeChat open SDK (not served by any registry): this phone has no WeChat client,
 * so nothing can be sent to it and it never calls back. Only the members the app calls. */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Sending a message to a WeChat chat or to moments.
 */
public final class SendMessageToWX {

	private SendMessageToWX() {
	}

	public static class Req extends BaseReq {

		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		/** WXSceneSession or WXSceneTimeline */
		public int scene;
	}
}
