/*
 * Serializable holder of an account's name and balance. It has no setters, so only subclasses or
 * classes in this package fill its fields.
 */
package com.galriren.ry.pay.beans;

import java.io.Serializable;

/**
 * A payment account as the account picker returns it under "Account": its name and balance.
 */
public class AccountBean implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String accountName;
    protected String balance;

    public String getAccountName() {
        return accountName;
    }

    public String getBalance() {
        return balance;
    }
}
