/*
 * Stand-in for the Newland reader SDK's dump helper: bytes as upper-case hex pairs separated by
 * spaces ("62 22 02"); no bytes give "".
 */
package com.newland.mtype.util;

import standin.SimulatedReader;

public class Dump {

    public static String getHexDump(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        return SimulatedReader.toHex(bytes).replaceAll("(..)(?=.)", "$1 ");
    }
}
