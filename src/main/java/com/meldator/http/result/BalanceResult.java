/*
 * Carries a balance and an expiry date as strings, on top of the result code and description it
 * inherits from BaseResult, and can be serialized with them.
 */
package com.meldator.http.result;

import java.io.Serializable;

public class BalanceResult extends  BaseResult implements Serializable{
	private static final long serialVersionUID = 1L;
	String balance;
	String expiredate;
	
	public String getBalance() {
		return balance;
	}
	public void setBalance(String balance) {
		this.balance = balance;
	}
	public String getExpiredate() {
		return expiredate;
	}
	public void setExpiredate(String expiredate) {
		this.expiredate = expiredate;
	}
	

}
