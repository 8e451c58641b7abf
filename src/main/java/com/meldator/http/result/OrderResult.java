/*
 * Holds the order string next to BaseResult's result code; being Serializable, it can travel in an
 * Intent or a Bundle.
 */
package com.meldator.http.result;

import java.io.Serializable;

/**
 * 生成订单结果, order is handed as is to the Alipay SDK.
 *
 */
public class OrderResult extends BaseResult implements Serializable {
	private static final long serialVersionUID = 1L;
	private String order;

	public String getOrder() {
		return order;
	}
	public void setOrder(String order) {
		this.order = order;
	}
}
