/*
 * Stand-in for the Elvotro reader SDK's ByteUtil (com.elvotro.android.util): byte helpers of its
 * fixed-frame parser, hex by ByteHexUtil.
 */
package com.elvotro.android.util;

public class ByteUtil {

    public static String toHexString(byte[] data, int offset, int length) {
        return ByteHexUtil.byte2hex(data, offset, length);
    }

    public static String bytesToString(byte[] data, int offset, int length) {
        return new String(data, offset, length);
    }

    public static int toUnsigned(byte value) {
        return value & 0xFF;
    }

    /** The data padded with zeros to whole 8-byte blocks, and the blocks XORed into one. */
    public static byte[] toMacBlock(byte[] data) {
        byte[] block = new byte[8];
        for (int i = 0; i < data.length; i++) {
            block[i % 8] ^= data[i];
        }
        return block;
    }
}
