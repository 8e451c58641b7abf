/*
 * Pairs a forwarding number with an on/off switch, on top of the result code and description
 * inherited from BaseResult.
 */
package com.meldator.http.result;

/**
 * 获取呼转号码结果
 *
 */
public class FwdNumberResult extends BaseResult{
	private String Number; // 呼转号码
	private boolean enable; // 呼转开关
	public String getNumber() {
		return Number;
	}
	public void setNumber(String number) {
		Number = number;
	}
	public boolean isEnable() {
		return enable;
	}
	public void setEnable(boolean enable) {
		this.enable = enable;
	}
	
}
