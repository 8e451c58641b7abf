/*
 * Adds a type, an order string, a number and a remaining count to the base result code and
 * description. The ints default to 0 and the strings to null until they are set.
 */
package com.meldator.http.result;

import java.io.Serializable;

/**
 * 获取手机验证码返回结果
 *
 */
public class CodeResult extends BaseResult implements Serializable {

	private static final long serialVersionUID = 1L;
	private int type;
	private String uporder;
	private String number;
	private int remainNum;
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getUporder() {
		return uporder;
	}
	public void setUporder(String uporder) {
		this.uporder = uporder;
	}
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	public int getRemainNum() {
		return remainNum;
	}
	public void setRemainNum(int remainNum) {
		this.remainNum = remainNum;
	}
	
}
