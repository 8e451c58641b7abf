/* Stand-in for the WeChat open SDK (not served by any registry): this phone has no WeChat client,
 * so nothing can be sent to it and it never calls back. Only the members the app calls. */
package com.tencent.mm.sdk.modelbase;

/**
 * A request sent to WeChat.
 */
public abstract class BaseReq {

	public String transaction;
}
