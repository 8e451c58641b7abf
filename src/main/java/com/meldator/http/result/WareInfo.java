/*
 * One package's fields, all kept as text, fee included; being Serializable, a screen can pass it
 * with putExtra under KEY_WARE_ENTITY.
 */
package com.meldator.http.result;

import java.io.Serializable;

/**
 * 套餐信息, passed between the package screens as an intent extra.
 *
 */
public class WareInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String KEY_WARE_ENTITY = "ware_entity";
	private String id; // 套餐ID
	private String name; // 套餐名称
	private String desc; // 套餐描述
	private String fee; // 价格(元)

	/**
	 * The accessors use an upper-case ID, unlike the other fields; ParserWare fills it through
	 * setID.
	 */
	public String getID() {
		return id;
	}
	public void setID(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getFee() {
		return fee;
	}
	public void setFee(String fee) {
		this.fee = fee;
	}
}
