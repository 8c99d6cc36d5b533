/*
 * Stand-in for the Newland reader SDK's dump helper: bytes as upper-case hex pairs separated by
 * spaces ("62 22 02"); no bytes give "".
 */
package com.newland.mtype.util;

public class Dump {

    public static String getHexDump(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(String.format("%02X", b & 0xFF));
        }
        return out.toString();
    }
}
