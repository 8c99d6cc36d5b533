/*
 * Stand-in for the Newland reader SDK's TLV package: data elements by EMV tag, packed as BER-TLV.
 */
package com.newland.mtype.tlv;

import java.util.Map;

import standin.SimulatedReader;

public class TLVPackage {

    private final Map<Integer, byte[]> elements;

    public TLVPackage(Map<Integer, byte[]> elements) {
        this.elements = elements;
    }

    public byte[] pack() {
        return SimulatedReader.tlv(elements);
    }
}
