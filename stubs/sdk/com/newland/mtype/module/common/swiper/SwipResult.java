/*
 * Stand-in for the Newland reader SDK's swipe result: the account, track 2 (24 bytes, plain, see
 * standin.SimulatedReader) and the reader's key serial number.
 */
package com.newland.mtype.module.common.swiper;

public class SwipResult {

    private final Account account;
    private final byte[] secondTrackData;
    private final byte[] ksn;

    public SwipResult(Account account, byte[] secondTrackData, byte[] ksn) {
        this.account = account;
        this.secondTrackData = secondTrackData;
        this.ksn = ksn;
    }

    public Account getAccount() {
        return account;
    }

    public byte[] getSecondTrackData() {
        return secondTrackData;
    }

    public byte[] getKsn() {
        return ksn;
    }
}
