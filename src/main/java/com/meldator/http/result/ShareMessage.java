/*
 * One platform's share text and links; WechatUitl reads only title, content and hideUrl, and puts
 * hideUrl into the web page object.
 */
package com.meldator.http.result;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 分享信息, one per platform (pId is one of the ShareMsgManager platform ids).
 *
 */
public class ShareMessage implements Serializable {
	private static final long serialVersionUID = 1L;
	private String pId; // 平台ID
	private String title; // 标题
	private String content; // 分享内容
	/**
	 * Declared as ArrayList rather than List, so the field type is itself Serializable and the
	 * whole message can be serialized.
	 */
	private ArrayList<String> imgUrls; // 图片url
	private ArrayList<String> videoUrls; // 视频url
	/**
	 * The link that WechatUitl sets as the shared web page URL.
	 */
	private String hideUrl; // 隐藏url

	public String getpId() {
		return pId;
	}
	public void setpId(String pId) {
		this.pId = pId;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public ArrayList<String> getImgUrls() {
		return imgUrls;
	}
	public void setImgUrls(ArrayList<String> imgUrls) {
		this.imgUrls = imgUrls;
	}
	public void setVideoUrls(ArrayList<String> videoUrls) {
		this.videoUrls = videoUrls;
	}
	public String getHideUrl() {
		return hideUrl;
	}
	public void setHideUrl(String hideUrl) {
		this.hideUrl = hideUrl;
	}
}
