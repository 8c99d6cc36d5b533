/*
 * Stand-in for the Newland reader SDK's ISO helper: bytes as one upper-case hex string.
 */
package com.newland.mtype.util;

import standin.SimulatedReader;

public class ISOUtils {

    public static String hexString(byte[] bytes) {
        return SimulatedReader.toHex(bytes);
    }
}
