/*
 * Holds one sender or recipient address and turns it into the form the PDU carries, or splits a
 * separated list into such addresses.
 */
package com.landicorp.com.pdu;

import java.util.ArrayList;

/**
 * One MMS address: a phone number (sent as number/TYPE=PLMN) or an e-mail address.
 */
public class MmsAddress {
    private final String address;

    public MmsAddress(String address) {
        this.address = address;
    }

    /**
     * Splits a list separated by ';' or ',' into its addresses, skipping blank ones. Null gives
     * null.
     */
    public static MmsAddress[] parse(String addresses) {
        if (addresses == null) {
            return null;
        }
        ArrayList<MmsAddress> list = new ArrayList<MmsAddress>();
        for (String one : addresses.split("[;,]")) {
            if (one.trim().length() > 0) {
                list.add(new MmsAddress(one.trim()));
            }
        }
        return list.toArray(new MmsAddress[list.size()]);
    }

    /**
     * The address as the PDU carries it.
     */
    String encoded() {
        if (address.contains("@") || address.contains("/TYPE=")) {
            return address;
        }
        // Spaces, parentheses and hyphens are stripped: "(12) 34-5" becomes "12345/TYPE=PLMN";
        // e-mail and already typed addresses pass unchanged.
        return address.replaceAll("[ ()-]", "") + "/TYPE=PLMN";
    }
}
