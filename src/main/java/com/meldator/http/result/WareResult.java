/*
 * Package list reply; the list is created with the object, so ParserWare can append to it without
 * setting a list first.
 */
package com.meldator.http.result;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 套餐列表
 *
 */
public class WareResult extends BaseResult implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Never null: an empty reply gives an empty list.
	 */
	private ArrayList<WareInfo> wareInfos = new ArrayList<WareInfo>();

	public ArrayList<WareInfo> getWareInfos() {
		return wareInfos;
	}
}
