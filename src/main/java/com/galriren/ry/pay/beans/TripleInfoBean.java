/*
 * Reuses AccountBean's accountName and balance fields for its name and amount, and adds only type.
 * So setName, setTitle, setAmount and setContent overwrite inherited state: setTitle("Main") then
 * getName() gives "Main", and setContent("12.50") then getAmount() gives "12.50".
 */
package com.galriren.ry.pay.beans;

/**
 * One account choice of the account picker: type, name and amount. The picker and its callers
 * use two names for each value (name/title, amount/content); each pair is one field, and the
 * bean is the AccountBean the transfer screen reads back.
 */
public class TripleInfoBean extends AccountBean {

    private static final long serialVersionUID = 1L;

    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return accountName;
    }

    public void setName(String name) {
        this.accountName = name;
    }

    public void setTitle(String title) {
        this.accountName = title;
    }

    public String getAmount() {
        return balance;
    }

    public void setAmount(String amount) {
        this.balance = amount;
    }

    public String getContent() {
        return balance;
    }

    public void setContent(String content) {
        this.balance = content;
    }
}
