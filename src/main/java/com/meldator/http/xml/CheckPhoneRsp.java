/*
 * Write-only holder of a phone check's result code and description text.
 */
package com.meldator.http.xml;

/**
 *号码校验返回
 *
 */
public class CheckPhoneRsp {
	private int result;
	private String desc;

	public void setResult(int result) {
		this.result = result;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
}
