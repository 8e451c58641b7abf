/*
 * Write-only holder of a code check's result code and its description text.
 */
package com.meldator.http.xml;

/**
 *验证码校验返回
 *
 */
public class CheckCodeRsp {
	private int result;
	private String desc;

	public void setResult(int result) {
		this.result = result;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
}
