/*
 * The ordered package id beside the result code; with no setter, wareid is filled only by
 * reflection.
 */
package com.meldator.http.result;

import java.io.Serializable;

/**
 * 已订购套餐ID, "-1" when none is ordered.
 *
 */
public class WareiInfoResult extends BaseResult implements Serializable {
	private static final long serialVersionUID = 1L;
	private String wareid;

	public String getWareid() {
		return wareid;
	}
}
