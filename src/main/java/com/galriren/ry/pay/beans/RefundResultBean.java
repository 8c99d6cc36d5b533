/*
 * Serializable refund result that pairs a text message with a BankInfoBean, using plain get/set
 * accessors without checks.
 */
package com.galriren.ry.pay.beans;

import java.io.Serializable;

/**
 * 
 * 退款银行info
 *
 */
public class RefundResultBean implements Serializable {

	private String message;
	
	private BankInfoBean  info;

	public BankInfoBean getInfo() {
		return info;
	}

	public void setInfo(BankInfoBean info) {
		this.info = info;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
	
}
