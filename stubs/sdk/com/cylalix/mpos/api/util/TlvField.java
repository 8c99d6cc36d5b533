/*
 * Stand-in for the Cylalix reader SDK's TlvField (com.cylalix.mpos.api.util): one tag and its
 * value.
 */
package com.cylalix.mpos.api.util;

public class TlvField {

    private final byte[] value;

    TlvField(byte[] value) {
        this.value = value;
    }

    public byte[] getValue() {
        return value;
    }
}
