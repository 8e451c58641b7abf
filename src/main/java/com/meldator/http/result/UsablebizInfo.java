/*
 * Describes one entry of a business list, mostly as text. Two display flags are stored as ints but
 * read back as booleans. It does not extend BaseResult, so it carries no result code of its own.
 */
package com.meldator.http.result;

public class UsablebizInfo {

	/**
	 * The amount is kept as text, so no numeric parsing or rounding happens here.
	 */
	private String money;
	private int showmoney;
	private int showthreshold;
	private String noware;
	private String accountDesc;
	private String threshould;
	private String expiredate;
	private String desc;
	private String userType;
	
	public String getMoney() {
		return money;
	}
	public void setMoney(String money) {
		this.money = money;
	}
	/**
	 * True only when the stored value is exactly 1; 0, 2 or a negative value all read as false.
	 */
	public boolean isShowmoney() {
		return showmoney==1;
	}
	public void setShowmoney(int showmoney) {
		this.showmoney = showmoney;
	}
	/**
	 * Same rule as isShowmoney: only 1 means show.
	 */
	public boolean isShowthreshold() {
		return showthreshold==1;
	}
	public void setShowthreshold(int showthreshold) {
		this.showthreshold = showthreshold;
	}
	public String getNoware() {
		return noware;
	}
	public void setNoware(String noware) {
		this.noware = noware;
	}
	public String getAccountDesc() {
		return accountDesc;
	}
	public void setAccountDesc(String accountDesc) {
		this.accountDesc = accountDesc;
	}
	public String getThreshould() {
		return threshould;
	}
	public void setThreshould(String threshould) {
		this.threshould = threshould;
	}
	public String getExpiredate() {
		return expiredate;
	}
	public void setExpiredate(String expiredate) {
		this.expiredate = expiredate;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getUserType() {
		return userType;
	}
	public void setUserType(String userType) {
		this.userType = userType;
	}
	
	
	
	
}
