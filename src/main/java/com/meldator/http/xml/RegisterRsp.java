/*
 * Register reply fields, set one by one and never read back here; all of them but the code are
 * kept as text.
 */
package com.meldator.http.xml;

/**
 *注册返回
 *
 */
public class RegisterRsp {
	/**
	 * An int, unlike the other fields, so a caller parses the code before setting it.
	 */
	private int code;
	private String desc;
	private String smsCode;
	private String uid;
	private String regmodule;
	private String regtime;
	private String expiretime;
	private String state;

	public void setCode(int code) {
		this.code = code;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public void setSmsCode(String smsCode) {
		this.smsCode = smsCode;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public void setRegmodule(String regmodule) {
		this.regmodule = regmodule;
	}
	public void setRegtime(String regtime) {
		this.regtime = regtime;
	}
	public void setExpiretime(String expiretime) {
		this.expiretime = expiretime;
	}
	public void setState(String state) {
		this.state = state;
	}
}
