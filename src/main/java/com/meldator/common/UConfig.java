/*
 * App-wide constants and flags: the log switch, a mutable follow flag, third-party app keys, the
 * field names used when uploading third-party account data, and share-channel codes.
 */
package com.meldator.common;

/**
 * 全局配置常量
 */
public class UConfig {

	/** 日志开关，与 PreferencesUtil.LOG_ENABLE 相同 */
	public static boolean LOG_ENABLE = PreferencesUtil.LOG_ENABLE;

	/** 是否已收听腾讯微博官方账号 */
	public static boolean FLAG_FOUCS_TENCENT = false;

	/** 腾讯微博 appKey(占位值) */
	public static final long CONSUMER_KEY_TENCENT = 0L;
	/** 腾讯微博 appSecret(占位值) */
	public static final String CONSUMER_SECRET_TENCENT = "YOUR_TENCENT_APP_SECRET";
	/** 腾讯微博 appKey 的字符串形式 */
	public static final String STRCONSUMER_KEY_TENCENT = String.valueOf(CONSUMER_KEY_TENCENT);

	/** 第三方账号信息上传时的字段名 */
	public static final String TOKEN = "token";
	public static final String EXPIRE = "expire";
	public static final String UID = "uid";
	public static final String OPENID = "openid";
	public static final String NICKNAME = "nickname";

	/** 分享统计的分享渠道，与 ShareMsgManager.TYPE_* 一致 */
	public static final int SINAWEIBO = 6; // 新浪微博
	public static final int TENCENTWEIBO = 7; // 腾讯微博
	public static final int QZONE = 8; // QQ空间
	public static final int WEBCHATFRIENDS = 9; // 微信好友
	public static final int WEBCHATMOMENTS = 10; // 微信朋友圈
	public static final int QQFRIENDS = 11; // QQ好友
}
