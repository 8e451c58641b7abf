/*
 * Builds a WeChat web page share from one ShareMsgManager message and hands it to the IWXAPI that
 * UApplication holds. openWechatShareDialog registers the app, checks that WeChat is installed,
 * picks the message by type and builds the request. Before sending, it records in a static flag
 * whether the target is moments, and getIsFriendsCircle reads that flag back later.
 */
package com.meldator.data.sns;

import android.app.Activity;
import android.widget.Toast;

import com.garlero.vphone.R;
import com.meldator.UApplication;
import com.meldator.http.result.ShareMessage;
import com.meldator.ui.view.CustomToast;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;

/**
 * 微信分享工具类
 *
 * Sends a web page share to WeChat through the application's IWXAPI. WeChat shows its own share
 * screen, and its answer comes back to WXEntryActivity, which reads getIsFriendsCircle to count
 * the share.
 */
public class WechatUitl {

	/**
	 * The app id UApplication creates the IWXAPI with. ShareActivity unregisters the shared API in
	 * onDestroy, so every share registers it again.
	 */
	private static final String APP_ID = "YOUR_WECHAT_APP_ID";

	/** 1 分享到朋友圈 */
	private static final int TYPE_WX_CIRCLE = 1;
	/** 2 邀请微信好友 */
	private static final int TYPE_WX_INVITE = 2;

	/** 最近一次分享是否发到朋友圈 */
	private static boolean isFriendsCircle = false;

	/**
	 * Shares the message for type to WeChat: 0 the friend share, 1 moments, 2 the friend invite.
	 * Without WeChat on the device a share_fail toast is shown and nothing is sent.
	 *
	 * @param activity the screen that shares
	 * @param type 0 friend, 1 moments, 2 invite
	 * @param tag the caller's tag, carried in the request's transaction
	 */
	public static void openWechatShareDialog(Activity activity, int type, int tag) {
		IWXAPI api = UApplication.getApplication().getWxAPI();
		api.registerApp(APP_ID);
		if (!api.isWXAppInstalled()) {
			CustomToast.showCenterToast(activity, activity.getString(R.string.share_fail), Toast.LENGTH_SHORT);
			return;
		}

		ShareMsgManager manager = ShareMsgManager.getInstance();
		ShareMessage msg;
		// Any type other than 1 or 2, 0 included, falls through to the plain friend message.
		if (type == TYPE_WX_CIRCLE) {
			msg = manager.getWxCircleMessage();
		} else if (type == TYPE_WX_INVITE) {
			msg = manager.getWxSessionMessage();
		} else {
			msg = manager.getWxMessage();
		}

		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = msg.getHideUrl();
		WXMediaMessage wxMsg = new WXMediaMessage(webpage);
		wxMsg.title = msg.getTitle();
		wxMsg.description = msg.getContent();
		// The thumbnail is optional; with no shared bitmap the request goes out without one.
		if (ShareMsgManager.wxShareBitmap != null) {
			wxMsg.setThumbImage(ShareMsgManager.wxShareBitmap);
		}

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The tag and the send time joined by an underscore, e.g. tag 3 sent at millisecond 1234
		// gives "3_1234".
		req.transaction = tag + "_" + System.currentTimeMillis();
		req.message = wxMsg;
		// Only moments goes to the timeline; the invite and the friend share both go to a chat
		// session.
		req.scene = type == TYPE_WX_CIRCLE ? SendMessageToWX.Req.WXSceneTimeline
				: SendMessageToWX.Req.WXSceneSession;
		// Set before sending, so it is recorded even when sendReq returns false, and the next
		// share overwrites it.
		isFriendsCircle = type == TYPE_WX_CIRCLE;
		// A false return shows the same toast as a missing WeChat; true only means the request was
		// handed over.
		if (!api.sendReq(req)) {
			CustomToast.showCenterToast(activity, activity.getString(R.string.share_fail), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * @return true when the last share sent went to moments (朋友圈)
	 */
	public static boolean getIsFriendsCircle() {
		return isFriendsCircle;
	}
}
