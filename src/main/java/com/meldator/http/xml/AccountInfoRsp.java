/*
 * Holds a parsed account reply: an int code, a description and four account amounts kept as
 * strings. It has its own code field and no isValid, so callers compare getCode themselves.
 */
package com.meldator.http.xml;

/**
 *请求返回
 *
 */
public class AccountInfoRsp{
	 private int code;
	 private String Desc;
	 /**
	  * The four amounts are package-private, so classes in this package can also set them directly
	  * without the setters.
	  */
	 String totalAccount;
	 String chinaAccount;
	 String nationalAccount;
	 String smsAccount;
	 public String getTotalAccount() {
		return totalAccount;
	}
	public void setTotalAccount(String totalAccount) {
		this.totalAccount = totalAccount;
	}
	public String getChinaAccount() {
		return chinaAccount;
	}
	public void setChinaAccount(String chinaAccount) {
		this.chinaAccount = chinaAccount;
	}
	public String getNationalAccount() {
		return nationalAccount;
	}
	public void setNationalAccount(String nationalAccount) {
		this.nationalAccount = nationalAccount;
	}
	public String getSmsAccount() {
		return smsAccount;
	}
	public void setSmsAccount(String smsAccount) {
		this.smsAccount = smsAccount;
	}
	public int getCode() {
		return code;
	}
	public void setCode(int code) {
		this.code = code;
	}
	public String getDesc() {
		return Desc;
	}
	public void setDesc(String desc) {
		Desc = desc;
	}
	 
}
