/*
 * Stand-in for the Landi mPOS reader SDK's chip (PBOC) transaction result: the card's data
 * elements as BER-TLV.
 */
package com.landicorp.android.mpos.reader.model;

public class StartPBOCResult {

    private final byte[] icCardData;

    public StartPBOCResult(byte[] icCardData) {
        this.icCardData = icCardData;
    }

    public byte[] getICCardData() {
        return icCardData;
    }
}
