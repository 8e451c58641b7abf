/* Stand-in for the WeChat open SDK (not served by any registry): this phone has no WeChat client,
 * so nothing can be sent to it and it never calls back. Only the members the app calls. */
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

/**
 * A message to share: its title and description.
 */
public class WXMediaMessage {

	public String title;
	public String description;

	/**
	 * Dropped here; the WeChat SDK keeps it as the message's mediaObject.
	 */
	public WXMediaMessage(WXWebpageObject mediaObject) {
	}

	/**
	 * The thumbnail would go to WeChat, which is not installed.
	 */
	public void setThumbImage(Bitmap bitmap) {
	}
}
