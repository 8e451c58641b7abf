/*
 * Account values from the reply, all kept as strings, minute included, so a caller that needs a
 * number must parse it first.
 */
package com.meldator.http.result;

import java.io.Serializable;

/**
 * 注册/登录返回结果
 *
 */
public class RegisterResult extends BaseResult implements Serializable {
	/**
	 * Fixed, so Java serialization does not derive a version from the class shape and fields may
	 * be added compatibly.
	 */
	private static final long serialVersionUID = 1L;
	private String uid; // 用户ID
	private String number; // 95013开头的网络电话号码
	private String name; // 手机号码
	private String minute; // 赠送分钟数
	private String sms;

	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getMinute() {
		return minute;
	}
	public void setMinute(String minute) {
		this.minute = minute;
	}
	public void setSms(String sms) {
		this.sms = sms;
	}
}
