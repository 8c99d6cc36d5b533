/*
 * Stand-in for the Elvotro reader SDK's ByteHexUtil (com.elvotro.android.util): hex and bit text
 * of bytes.
 */
package com.elvotro.android.util;

import standin.SimulatedReader;

public class ByteHexUtil {

    /** Upper-case hex of length bytes from offset. */
    public static String byte2hex(byte[] data, int offset, int length) {
        return SimulatedReader.toHex(data, offset, length);
    }

    public static byte[] hexStringToBytes(String hex) {
        return SimulatedReader.fromHex(hex);
    }

    public static byte[] hexToBytes(String hex) {
        return SimulatedReader.fromHex(hex);
    }

    /** The eight bits of a byte, most significant first, e.g. 0x22 gives "00100010". */
    public static String toBinaryString(byte value) {
        String bits = Integer.toBinaryString(value & 0xFF);
        while (bits.length() < 8) {
            bits = "0" + bits;
        }
        return bits;
    }

    public static char[] toBinaryChars(byte value) {
        return toBinaryString(value).toCharArray();
    }

    /** The low byte of a code as two hex digits, e.g. -124 gives "84". */
    public static String toHex(int value) {
        return byte2hex(new byte[] {(byte) value}, 0, 1);
    }
}
