/*
 * Serializable data holder for one refund record, with string fields for order number, status,
 * amount, time, source and target bank, address, fee and id. Every value, amount and fee included,
 * is kept as text, with no parsing or checks.
 */
package com.galriren.ry.pay.beans;

import java.io.Serializable;

/**
 * 退款记录bean
 * 
 */
public class RefundRecordBean implements Serializable {

	private String orderNo;
	
	private String orderStatus;
	
	private String orderTxamt;
	
	private String time;
	
	private String fromBank;
	
	private String toBank;
	
	private String address;
	
	private String fee;
	
	/**
	 * id and fee have no getter or setter in this class, so toString is the only place they
	 * appear.
	 */
	private String id;

	public String getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public String getOrderStatus() {
		return orderStatus;
	}

	public void setOrderStatus(String orderStatus) {
		this.orderStatus = orderStatus;
	}

	public String getOrderTxamt() {
		return orderTxamt;
	}

	public void setOrderTxamt(String orderTxamt) {
		this.orderTxamt = orderTxamt;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getFromBank() {
		return fromBank;
	}

	public void setFromBank(String fromBank) {
		this.fromBank = fromBank;
	}

	public String getToBank() {
		return toBank;
	}

	public void setToBank(String toBank) {
		this.toBank = toBank;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	@Override
	public String toString() {
		// Builds a one-line form of all nine fields; unset fields print as "null" through string
		// concatenation.
		return "RefundRecordBean [id=" + id + ", orderNo=" + orderNo
				+ ", orderStatus=" + orderStatus + ", orderTxamt=" + orderTxamt
				+ ", time=" + time + ", fromBank=" + fromBank + ", toBank="
				+ toBank + ", address=" + address + ", fee=" + fee + "]";
	}

	
}
