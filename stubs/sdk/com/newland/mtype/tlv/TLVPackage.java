/*
 * Stand-in for the Newland reader SDK's TLV package: data elements by EMV tag, packed as BER-TLV.
 */
package com.newland.mtype.tlv;

import java.util.Map;

import standin.SimulatedReader;

public class TLVPackage {

    /** Hex value by hex tag. */
    private final Map<String, String> elements;

    public TLVPackage(Map<String, String> elements) {
        this.elements = elements;
    }

    public byte[] pack() {
        return SimulatedReader.fromHex(SimulatedReader.tlv(elements));
    }
}
