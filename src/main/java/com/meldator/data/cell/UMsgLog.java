/*
 * Log entry for one message, extending ULogBase with delivery status, content, extra info, unread
 * count, voice duration and a playback flag. Type codes classify a message as text, SMS, voice,
 * contact request or push, and the is* methods derive its direction and kind from them. Number
 * matching here is exact, without the base class's "86" variants. Keyword search goes to the
 * linked contact when one exists, and otherwise to this log's own number.
 */
package com.meldator.data.cell;

import android.text.TextUtils;

import com.meldator.common.UUtil;

public class UMsgLog extends ULogBase {

	private static final long serialVersionUID = 9029861915762886138L;

	/**
	 * Type codes stored in nType. isRecv lists the receive codes, so any other value, including
	 * ones not defined here, counts as sent.
	 */
	public static final int MSG_TEXT_RECV = 0;
	public static final int MSG_TEXT_SEND = 1;
	public static final int MSM_SMS_RECV = 2;
	public static final int MSG_SMS_SEND = 3;
	public static final int MSG_VOICE_RECV = 4;
	public static final int MSG_VOICE_SEND = 5;
	public static final int MSG_ADD_XMPP_CONTACT_SEND = 6;
	public static final int MSG_ADD_XMPP_CONTACT_RECV = 7;
	public static final int MSG_PUSH_RECV = 9;

	/**
	 * Marker that getVoiceDuration uses to cut the duration text out of the content.
	 */
	public static String VOICE_SUFFIX = "＂";

	/**
	 * Status codes stored in nStatus; a new log starts as STATUS_SENT.
	 */
	public static final int STATUS_SENDING = 0;
	public static final int STATUS_SENT = 1;
	public static final int STATUS_SUCCESS = 2;
	public static final int STATUS_FAILED = 3;
	public static final int STATUS_ERROR = 4;
	public static final int STATUS_READ = 5;
	public static final int STATUS_UNREAD = 6;
	public static final int STATUS_FROM = 11;
	public static final int STATUS_TO = 12;
	public static final int STATUS_BOTH = 13;

	private int nStatus;
	private String strInfo;
	private String strContent;
	private int nNewCount;
	private int nDuration;
	private boolean bPlaying;

	public UMsgLog() {
		super();
		this.nStatus = STATUS_SENT;
		this.strInfo = "";
		this.nNewCount = 0;
	}

	/**
	 * Copies the base fields plus content, info, status and unread count. nDuration and bPlaying
	 * start at their defaults in the copy.
	 */
	public UMsgLog(UMsgLog log) {
		super(log);
		this.strContent = log.getContent();
		this.strInfo = log.getInfo();
		this.nStatus = log.getStatus();
		this.nNewCount = log.getNewCount();
	}

	public void setContent(String strContent) {
		this.strContent = strContent;
	}

	public String getContent() {
		return strContent;
	}

	public void setInfo(String strInfo) {
		this.strInfo = strInfo;
	}

	public String getInfo() {
		return strInfo;
	}

	public void setStatus(int nStatus) {
		this.nStatus = nStatus;
	}

	public int getStatus() {
		return nStatus;
	}

	/**
	 * Keeps the number and contact counts equal for messages, so each one always holds the latest
	 * value passed in.
	 */
	@Override
	public void setNumberLogCount(int nNumberLogCount) {
		this.nNumberLogCount = nNumberLogCount;
		this.nContactLogCount = nNumberLogCount;
	}

	public void setNewCount(int nNewCount) {
		this.nNewCount = nNewCount;
	}

	public int getNewCount() {
		return nNewCount;
	}

	public int getDuration() {
		return nDuration;
	}

	public void setDuration(int nDuration) {
		this.nDuration = nDuration;
	}

	/**
	 * Derives the text from the content through UUtil.getStartString with VOICE_SUFFIX.
	 */
	public String getVoiceDuration() {
		return UUtil.getStartString(strContent, VOICE_SUFFIX);
	}

	public boolean isPlaying() {
		return bPlaying;
	}

	public void setPlaying(boolean bPlaying) {
		this.bPlaying = bPlaying;
	}

	public boolean isRecv() {
		return nType == MSG_TEXT_RECV || nType == MSM_SMS_RECV || nType == MSG_VOICE_RECV
				|| nType == MSG_ADD_XMPP_CONTACT_RECV
				|| nType == MSG_PUSH_RECV;
	}

	/**
	 * Defined as the complement of isRecv, so every unlisted type counts as sent.
	 */
	public boolean isSend() {
		return !isRecv();
	}

	public boolean isText() {
		return nType == MSG_TEXT_RECV || nType == MSG_TEXT_SEND;
	}

	public boolean isVoice() {
		return nType == MSG_VOICE_RECV || nType == MSG_VOICE_SEND;
	}

	public boolean isSys() {
		return nType == MSG_ADD_XMPP_CONTACT_SEND
				|| nType == MSG_ADD_XMPP_CONTACT_RECV;
	}

	/**
	 * Overrides the base matching with exact equality only, so a "86"-prefixed number does not
	 * match its unprefixed form.
	 */
	@Override
	public boolean matchNumber(String strNumber) {
		if (!TextUtils.isEmpty(this.strNumber)
				&& !TextUtils.isEmpty(strNumber)
				&& TextUtils.equals(this.strNumber, strNumber)) {
			return true;
		}
		return false;
	}

	/**
	 * When a contact is linked, the result comes from the contact alone, and this log's own number
	 * is not searched.
	 */
	public boolean containKey(String keyStr) {
		if (TextUtils.isEmpty(keyStr)) {
			return false;
		}

		final UContact mContact = getContact();
		if (mContact != null) {
			return mContact.containKey(keyStr);
		}

		return containNumber(keyStr);
	}

	/**
	 * Substring test against the stored number after trimming the key; an empty key or number
	 * gives false.
	 */
	public boolean containNumber(String keyStr) {
		if (TextUtils.isEmpty(keyStr) || TextUtils.isEmpty(strNumber)) {
			return false;
		}
		return strNumber.contains(keyStr.trim());
	}
}
