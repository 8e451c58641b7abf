/*
 * Immutable value of one push message: the constructor sets every field once and the getters only
 * read, so a changed message means a new object.
 */
package com.meldator.data.cell;

/**
 * One stored push message, a row of tableNotification. id is the row id the table assigns;
 * msgId is the sender's message id, by which the rows are found and deleted.
 */
public class UPushMsg {
	/**
	 * Boxed, so unlike the primitive msgId it may hold null.
	 */
	private Integer id;
	private long lMsgId;
	private String strTitle;
	private String strContent;
	private String strActivity;
	private String strUrl;
	/** 更新时间, 毫秒 */
	private long lUpdateTime;

	/**
	 * Arguments map one to one onto the fields in this order; msgId and updateTime are primitives,
	 * so they can never be null.
	 */
	public UPushMsg(Integer id, long msgId, String title, String content,
			String activity, String url, long updateTime) {
		this.id = id;
		this.lMsgId = msgId;
		this.strTitle = title;
		this.strContent = content;
		this.strActivity = activity;
		this.strUrl = url;
		this.lUpdateTime = updateTime;
	}

	public Integer getId() {
		return id;
	}

	public long getMsgId() {
		return lMsgId;
	}

	public String getTitle() {
		return strTitle;
	}

	public String getContent() {
		return strContent;
	}

	public String getActivity() {
		return strActivity;
	}

	public String getUrl() {
		return strUrl;
	}

	public long getUpdateTime() {
		return lUpdateTime;
	}
}
