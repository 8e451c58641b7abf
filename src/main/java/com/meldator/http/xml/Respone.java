/*
 * Write-only holder of a reply's code and its description.
 */
package com.meldator.http.xml;

/**
 *请求返回
 *
 */
public class Respone {
	private int code;
	private String desc;

	public void setCode(int code) {
		this.code = code;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
}
