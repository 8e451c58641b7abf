package com.meldator.http.result;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 可用业务列表
 *
 */
public class UsablebizResult extends  BaseResult implements Serializable{
	private static final long serialVersionUID = 1L;
	/**
	 * Stays null until setUsablebizInfos is called. The setter keeps the caller's list itself, not
	 * a copy.
	 */
	ArrayList<UsablebizInfo> UsablebizInfos;
	public ArrayList<UsablebizInfo> getUsablebizInfos() {
		return UsablebizInfos;
	}
	public void setUsablebizInfos(ArrayList<UsablebizInfo> usablebizInfos) {
		UsablebizInfos = usablebizInfos;
	}
	

}
