/*
 * Stand-in for the DC reader SDK's DCCharUtils (com.zaldalia.p27.lib.util): logging and byte text.
 */
package com.zaldalia.p27.lib.util;

import android.util.Log;

import standin.SimulatedReader;

public class DCCharUtils {

    public static void showLog(String tag, String message) {
        Log.i(tag, message);
    }

    public static void showLogD(String tag, String message) {
        Log.d(tag, message);
    }

    public static void showLogE(String tag, String message) {
        Log.e(tag, message);
    }

    /** Upper-case hex of the bytes, e.g. {0x4C, 0x06} gives "4C06". */
    public static String showResult16Str(byte[] data) {
        return SimulatedReader.toHex(data);
    }

    /** One byte per character (its low 8 bits). */
    public static byte[] StringToByteArray(String text) {
        byte[] bytes = new byte[text.length()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) text.charAt(i);
        }
        return bytes;
    }

    /** The byte as an unsigned character, 0 to 255. */
    public static char byte2char(byte value) {
        return (char) (value & 0xFF);
    }
}
