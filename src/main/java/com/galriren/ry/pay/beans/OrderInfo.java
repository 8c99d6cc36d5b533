/*
 * Adds setTradeType, which writes the inherited protected orderType. As a result getOrderType,
 * getTitle and getTransType all return the trade type.
 */
package com.galriren.ry.pay.beans;

/**
 * The order the bank-card transfer screen builds. The next screens read it under "orderInfo" as
 * an OrderBean; its trade type ("转账汇款" for a card payment) is that order's type.
 */
public class OrderInfo extends OrderBean {

    private static final long serialVersionUID = 1L;

    public void setTradeType(String tradeType) {
        this.orderType = tradeType;
    }
}
