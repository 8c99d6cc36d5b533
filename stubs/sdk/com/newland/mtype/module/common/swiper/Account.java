/*
 * Stand-in for the account of the Newland reader SDK's swipe result. The simulated reader hands
 * the account number in plain.
 */
package com.newland.mtype.module.common.swiper;

public class Account {

    private final String acctHashId;

    public Account(String acctHashId) {
        this.acctHashId = acctHashId;
    }

    public String getAcctHashId() {
        return acctHashId;
    }
}
