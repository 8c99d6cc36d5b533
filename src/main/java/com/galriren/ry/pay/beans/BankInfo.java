/*
 * setBankNo writes the inherited cardNo, so getCardNo, getBankNum and getBankNo all return that
 * value afterwards.
 */
package com.galriren.ry.pay.beans;

/**
 * The payee card the transfer screen enters. It travels inside an OrderInfo and is read by the
 * next screens as the order's BankInfoBean; bankNo is that bean's card number.
 */
public class BankInfo extends BankInfoBean {

    private static final long serialVersionUID = 1L;

    public void setBankNo(String bankNo) {
        this.cardNo = bankNo;
    }
}
