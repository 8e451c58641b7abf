/*
 * Keeps the share texts received for each platform and supplies the message each share screen
 * uses. addMessage files a ShareMessage under its platform id. Each getter returns the stored
 * message or, when none is stored or its content is empty, a default built from string resources
 * by getDefaultMessage. clearCache empties the map and drops the instance, so the next getInstance
 * starts with an empty store. Static fields also carry the WeChat share bitmap and the
 * friends-circle result between screens.
 */
package com.meldator.data.sns;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.garlero.vphone.R;
import com.meldator.UApplication;
import com.meldator.http.result.ShareMessage;

import java.util.ArrayList;
import java.util.HashMap;

/***
 * 分享信息管理者
 */
public class ShareMsgManager {
	
	public static final String LOG_TAG = "ShareMsgManager";
	
	/***缓存的文件名*/
	public static final String SER_FILENAME = "sharemsgs.obj";
	
	public static final String WX = "wx";
	
	public static final String WX_CIRCLE = "wxcircle";
	
	public static final String WX_SESSION = "wxsession";
	
	public static final String SINA = "sina";
	
	public static final String SMS = "sms";

	public static final String QZONE = "qzone";
	
	public static final String TENCENT = "tencent";
	
	/**
	 * Numeric share-type codes, 6 to 10, kept beside the string ids; this class itself keys
	 * messages only by the strings.
	 */
	public static final int TYPE_SINA_WEIBO = 6;
	public static final int TYPE_TENCENT_WEIBO = 7;
	public static final int TYPE_QZONE = 8;
	public static final int TYPE_WECHAT_SESSION = 9; // 分享给微信好友
	public static final int TYPE_WECHAT_CIRCLE = 10;// 分享到朋友圈
	
	/**
	 * Created eagerly; getInstance only rebuilds it after clearCache has set it to null.
	 */
	private static ShareMsgManager instance = new ShareMsgManager();

	/**
	 * Keyed by the platform id constants above, with one message per platform; later messages
	 * replace earlier ones.
	 */
	private HashMap<String, ShareMessage> messages = new HashMap<String, ShareMessage>(); 
	
	/**
	 * Taken from the application at construction and used for every string resource lookup.
	 */
	private Context ctx = UApplication.getApplication();
	
	/**
	 * These static fields are shared by all instances and are not reset by clearCache;
	 * setFriendsCircleResult and setWxShareBitmap write them.
	 */
	public static int friendsCircleResult;
	public static Bitmap wxShareBitmap; // 微信分享使用的图片
	
	public static int wxShareFromFriend  = 1;
	public static int wxShareFromFriendCircle  = 2;
	
	
	/**
	 * @return the friendsCircleResult
	 */
	public static int getFriendsCircleResult() {
		return friendsCircleResult;
	}

	/**
	 * @param friendsCircleResult
	 *            the friendsCircleResult to set
	 */
	public static void setFriendsCircleResult(int friendsCircleResult) {
		ShareMsgManager.friendsCircleResult = friendsCircleResult;
	}

	/**
	 * @return the wxShareBitmap
	 */
	public static Bitmap getWxShareBitmap() {
		return wxShareBitmap;
	}

	/**
	 * @param wxShareBitmap the wxShareBitmap to set
	 */
	public static void setWxShareBitmap(Bitmap wxShareBitmap) {
		ShareMsgManager.wxShareBitmap = wxShareBitmap;
	}

	private ShareMsgManager() {
		
	}
	
	public static synchronized ShareMsgManager getInstance() {
		if(instance == null) {
			instance = new ShareMsgManager();
		}
		return instance;
	}
	
	
	public void addMessage(ShareMessage msg) {
		// A null message, or one whose pId is none of the seven id constants, is ignored; each
		// match is stored under the constant equal to its pId.
		if(msg == null) return;
		if(SINA.equals(msg.getpId())) {
			messages.put(SINA, msg);
		}else if(QZONE.equals(msg.getpId())) {
			messages.put(QZONE, msg);
		} else if(WX.equals(msg.getpId())) { // 微信
			messages.put(WX, msg);
		}else if(TENCENT.equals(msg.getpId())){
			messages.put(TENCENT, msg);
		} if(SMS.equals(msg.getpId())) { // 短信
			messages.put(SMS, msg);
		} else if(WX_CIRCLE.equals(msg.getpId())) { // 朋友圈
			messages.put(WX_CIRCLE, msg);
		} if(WX_SESSION.equals(msg.getpId())) { // 微信好友
			messages.put(WX_SESSION, msg);
		}
	}
	
	
	public ShareMessage getSinaMessage() {
		ShareMessage msg = messages.get(SINA);
		// The Sina and Tencent defaults carry an empty title. The hide URL for these and for the
		// QQ messages is share_hide_download_url, while the WeChat getters use
		// friends_share_to_wx_targeturl.
		String shareUrl = ctx.getString(R.string.share_hide_download_url);
		// A stored message with empty content is replaced whole by the default, including its
		// title and image.
		if(msg == null || TextUtils.isEmpty(msg.getContent())) {
			String content = ctx.getString(R.string.friends_share_sina_default_content);
			String imgurl = ctx.getString(R.string.friends_share_to_sina_imageturl);
			msg = getDefaultMessage("", content, imgurl, shareUrl);
		}
		return msg;
	}
	
	public ShareMessage getQzoneMessage(){
		ShareMessage msg = messages.get(QZONE);
		String shareUrl = ctx.getString(R.string.share_hide_download_url);
		if(msg == null || TextUtils.isEmpty(msg.getContent())) {
			String title = ctx.getString(R.string.friends_share_to_qzone_title);
			String content = ctx.getString(R.string.friends_share_to_qzone_content);
			String imgurl = ctx.getString(R.string.friends_share_to_qzone_imageurl);
			msg = getDefaultMessage(title, content, imgurl, shareUrl);
		}
		return msg;
	}
	
	public ShareMessage getQqFriendShareMessage(){
		// Reads the same QZONE entry as getQzoneMessage; only the default content differs.
		ShareMessage msg = messages.get(QZONE);
		String shareUrl = ctx.getString(R.string.share_hide_download_url);
		if(msg == null || TextUtils.isEmpty(msg.getContent())) {
			String title = ctx.getString(R.string.friends_share_to_qzone_title);
			String content = ctx.getString(R.string.friends_share_to_qqfriend_content);
			String imgurl = ctx.getString(R.string.friends_share_to_qzone_imageurl);
			msg = getDefaultMessage(title, content, imgurl, shareUrl);
		}
		return msg;
	}
	
	public ShareMessage getQqInviteMessage(){
		// Also backed by the QZONE entry, with the invite text as the default content.
		ShareMessage msg = messages.get(QZONE);
		String shareUrl = ctx.getString(R.string.share_hide_download_url);
		if(msg == null || TextUtils.isEmpty(msg.getContent())) {
			String title = ctx.getString(R.string.friends_share_to_qzone_title);
			String content = ctx.getString(R.string.friends_share_to_qqfriendinvite_content);
			String imgurl = ctx.getString(R.string.friends_share_to_qzone_imageurl);
			msg = getDefaultMessage(title, content, imgurl, shareUrl);
		}
		return msg;
	}
	
	public ShareMessage getWxMessage(){
		ShareMessage msg = messages.get(WX);
		String shareUrl = ctx.getString(R.string.friends_share_to_wx_targeturl);
		// The general WeChat default uses the session content text with friends_share_to_wx_title.
		if(msg == null || TextUtils.isEmpty(msg.getContent())) {
			String title = ctx.getString(R.string.friends_share_to_wx_title);
			String content = ctx.getString(R.string.friends_share_wx_session_content);
			String imgurl = ctx.getString(R.string.friends_share_to_wx_imageturl);
			msg = getDefaultMessage(title, content, imgurl, shareUrl);
		}
		return msg;
	}
	
	public ShareMessage getWxSessionMessage(){
		// Uses its own WX_SESSION entry, separate from the WX entry read by getWxMessage.
		ShareMessage msg = messages.get(WX_SESSION);
		String shareUrl = ctx.getString(R.string.friends_share_to_wx_targeturl);
		if(msg == null || TextUtils.isEmpty(msg.getContent())) {
			String title = ctx.getString(R.string.friends_share_to_wx_session_title);
			String content = ctx.getString(R.string.friends_share_wx_invite_firend_content);
			String imgurl = ctx.getString(R.string.friends_share_to_wx_imageturl);
			msg = getDefaultMessage(title, content, imgurl, shareUrl);
		}
		return msg;
	}
	
	public ShareMessage getWxCircleMessage(){
		ShareMessage msg = messages.get(WX_CIRCLE);
		/*朋友圈分享使用的*/
		String shareUrl = ctx.getString(R.string.friends_share_to_wx_targeturl);
		if(msg == null || TextUtils.isEmpty(msg.getContent())) {
			String title = ctx.getString(R.string.friends_share_to_wx_circle_title);
			String content = ctx.getString(R.string.friends_share_wx_circle_content);
			String imgurl = ctx.getString(R.string.friends_share_to_wx_imageturl);
			msg = getDefaultMessage(title, content, imgurl, shareUrl);
		}
		return msg;
	}
	
	public ShareMessage getTencentMessage() {
		ShareMessage msg = messages.get(TENCENT);
		String shareUrl = ctx.getString(R.string.share_hide_download_url);
		if(msg == null || TextUtils.isEmpty(msg.getContent())) {
			String content = ctx.getString(R.string.friends_share_tencent_default_content);
			String imgurl = ctx.getString(R.string.friends_share_to_tencent_imageturl);
			msg = getDefaultMessage("", content, imgurl, shareUrl);
		}
		return msg;
	}
	
	public ShareMessage getSmsMessage() {
		// No default here: returns null when no SMS message has been added.
		return messages.get(SMS);
	}
	
	
	/**
	 * 生成默认分享信息
	 * @param title 标题
	 * @param content 分享内容
	 * @param imgurl 分享图片url
	 * @param hideUrl 隐藏url
	 * @return
	 */
	private ShareMessage getDefaultMessage(String title, String content,String imgurl, String hideUrl) {
		ShareMessage msg = new ShareMessage();
		msg.setTitle(title);
		msg.setContent(content);
		// The image list always holds exactly one URL, the given imgurl.
		ArrayList<String> imgUrlList = new ArrayList<String>();
		imgUrlList.add(imgurl);
		msg.setImgUrls(imgUrlList);
		msg.setHideUrl(hideUrl);
		return msg;
	}
	
	
	
	/**
	 * 清除缓存
	 */
	public void clearCache() {
		if(messages != null) {
			messages.clear();
		}
		// Dropping the instance means an old reference keeps working on the emptied map while
		// getInstance hands out a new manager.
		instance = null;
	}

}
