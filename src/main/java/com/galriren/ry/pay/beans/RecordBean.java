/*
 * Holds eight string fields of one record with plain getters and setters. Each field stays null
 * until set. Being Serializable lets the whole record be put into an Intent extra and read back on
 * the receiving screen.
 */
package com.galriren.ry.pay.beans;

import java.io.Serializable;

/**
 * An item of the shop screen, passed to the buy screen as "info".
 */
public class RecordBean implements Serializable {

    /**
     * Keeps one fixed version id, so a record serialized by one screen deserializes on the next
     * while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String orderId;
    private String orderTime;
    /**
     * Kept as free text; no set of allowed values is enforced here.
     */
    private String status;
    private String payer;
    private String payee;
    private String channel;
    private String remark;
    private String reason;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderTime() {
        return orderTime;
    }

    public void setOrderTime(String orderTime) {
        this.orderTime = orderTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPayer() {
        return payer;
    }

    public void setPayer(String payer) {
        this.payer = payer;
    }

    public String getPayee() {
        return payee;
    }

    public void setPayee(String payee) {
        this.payee = payee;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
