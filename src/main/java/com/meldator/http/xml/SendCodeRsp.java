/*
 * Reply to a send-code request: the result code, its text, and three count and id values kept as
 * strings, all settable only.
 */
package com.meldator.http.xml;

/**
 *验证码发送返回
 *
 */
public class SendCodeRsp {
	private int result;
	private String desc;
	private String sendNum;
	private String countNum;
	private String sendId;

	public void setResult(int result) {
		this.result = result;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public void setSendNum(String sendNum) {
		this.sendNum = sendNum;
	}
	public void setCountNum(String countNum) {
		this.countNum = countNum;
	}
	public void setSendId(String sendId) {
		this.sendId = sendId;
	}
}
