/*
 * An ordered list of message parts that MmsEncoder reads directly, in insertion order.
 */
package com.landicorp.com.pdu;

import java.util.ArrayList;

/**
 * The body of a message: its parts in order.
 */
public class MmsConnection {
    final ArrayList<MmsPart> parts = new ArrayList<MmsPart>();

    public void addPart(MmsPart part) {
        parts.add(part);
    }
}
