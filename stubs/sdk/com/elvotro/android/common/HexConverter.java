/*
 * Stand-in for the Elvotro reader SDK's HexConverter (com.elvotro.android.common).
 */
package com.elvotro.android.common;

import com.elvotro.android.util.ByteHexUtil;

public class HexConverter {

    public static String toHex(byte[] data) {
        return ByteHexUtil.byte2hex(data, 0, data.length);
    }
}
