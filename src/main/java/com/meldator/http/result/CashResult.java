/*
 * Adds a list of strings to the base result code and description; the list stays null until
 * setCashList is called.
 */
package com.meldator.http.result;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 提现结果
 *
 */
public class CashResult extends  BaseResult implements Serializable{
	private static final long serialVersionUID = 1L;
	ArrayList<String> cashList;
	public ArrayList<String> getCashList() {
		return cashList;
	}
	public void setCashList(ArrayList<String> cashList) {
		this.cashList = cashList;
	}


}
