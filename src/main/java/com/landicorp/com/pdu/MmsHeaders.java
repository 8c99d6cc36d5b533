/*
 * Carries the sender, single recipient and body of one send request in package-private fields that
 * MmsEncoder reads directly; any of them may stay null.
 */
package com.landicorp.com.pdu;

/**
 * The headers of a send request (m-send-req) and its body.
 */
public class MmsHeaders {
    MmsAddress from;
    MmsAddress to;
    MmsConnection connection;

    /**
     * Without a sender the MMSC inserts the phone's own address.
     */
    public void setFrom(MmsAddress from) {
        this.from = from;
    }

    public void setTo(MmsAddress to) {
        this.to = to;
    }

    public void setConnection(MmsConnection connection) {
        this.connection = connection;
    }
}
