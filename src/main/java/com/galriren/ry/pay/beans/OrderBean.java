/*
 * Holds one order as strings, together with the card read and bank details, and is serialized
 * whole when screens pass it along. Each alias pair reaches one field, so a value written by one
 * screen under its name is read by the next screen under another. Nothing is validated or
 * formatted here, and amounts stay the text the screens entered.
 */
package com.galriren.ry.pay.beans;

import java.io.Serializable;

/**
 * The order that travels under "orderInfo" from the amount screens through the reader screens to
 * signing and confirmation. The screens set and read several values under more than one name;
 * each group is one field:
 * <ul>
 * <li>orderType: OrderType, Title, TransType (the action: "账户充值", "转账汇款", ...)</li>
 * <li>amount: Amount, AmountSum, TxAmount (the entered amount)</li>
 * <li>payAmount: PayAmount, OrderAmount</li>
 * <li>remark: Remark, Fee (the rate code the amount screens store)</li>
 * <li>poundage: Poundage, OrderFee</li>
 * <li>orderId: OrderNo, OrderId</li>
 * <li>emvCardInfo: EmvCardInfo, CardInfo</li>
 * </ul>
 */
public class OrderBean implements Serializable {

    /**
     * Gives serialized orders one fixed version id, so both ends agree on it while the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Protected so that a subclass can set it directly; OrderInfo.setTradeType writes it this way.
     */
    protected String orderType;
    /**
     * Three setters share this field and the last one wins: setAmount("100.00") then
     * setTxAmount("50") makes getAmount, getAmountSum and getTxAmount all return "50".
     */
    private String amount;
    /**
     * Only setPayAmount writes this, and only getOrderAmount reads it.
     */
    private String payAmount;
    /**
     * getFee returns this same field, so the rate code stored with setRemark comes back under the
     * name Fee.
     */
    private String remark;
    private String poundage;
    /**
     * setOrderNo writes this and getOrderId reads it; neither name has a matching partner.
     */
    private String orderId;
    private String orderDate;
    private String accountType;
    private BankInfoBean bankInfo;
    /**
     * EmvCardInfo is Serializable, so the card read is carried with the order when the order is
     * serialized. setEmvCardInfo and setCardInfo replace the same reference.
     */
    private EmvCardInfo emvCardInfo;

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public String getTitle() {
        return orderType;
    }

    public String getTransType() {
        return orderType;
    }

    public void setTransType(String transType) {
        this.orderType = transType;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getAmountSum() {
        return amount;
    }

    public void setAmountSum(String amountSum) {
        this.amount = amountSum;
    }

    public String getTxAmount() {
        return amount;
    }

    public void setTxAmount(String txAmount) {
        this.amount = txAmount;
    }

    public void setPayAmount(String payAmount) {
        this.payAmount = payAmount;
    }

    public String getOrderAmount() {
        return payAmount;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getFee() {
        return remark;
    }

    public void setPoundage(String poundage) {
        this.poundage = poundage;
    }

    public String getOrderFee() {
        return poundage;
    }

    public void setOrderNo(String orderNo) {
        this.orderId = orderNo;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOrderDate() {
        return orderDate;
    }

    public void setOrderDate(String orderDate) {
        this.orderDate = orderDate;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public BankInfoBean getBankInfo() {
        return bankInfo;
    }

    public void setBankInfo(BankInfoBean bankInfo) {
        this.bankInfo = bankInfo;
    }

    public EmvCardInfo getEmvCardInfo() {
        return emvCardInfo;
    }

    public void setEmvCardInfo(EmvCardInfo emvCardInfo) {
        this.emvCardInfo = emvCardInfo;
    }

    public EmvCardInfo getCardInfo() {
        return emvCardInfo;
    }

    public void setCardInfo(EmvCardInfo cardInfo) {
        this.emvCardInfo = cardInfo;
    }
}
