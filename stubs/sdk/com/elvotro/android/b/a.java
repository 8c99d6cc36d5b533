/*
 * Stand-in for the Elvotro reader SDK's helper com.elvotro.android.b.a: hex and bit text, and the
 * date and time fields of a transaction message.
 */
package com.elvotro.android.b;

import com.elvotro.android.util.ByteHexUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class a {

    public static String a(byte[] data, int offset, int length) {
        return ByteHexUtil.byte2hex(data, offset, length);
    }

    /** A bit string as a number, e.g. "00100010" gives 34. */
    public static int a(String bits) {
        return Integer.parseInt(bits, 2);
    }

    /** Today as yyMMdd. */
    public static String b() {
        return new SimpleDateFormat("yyMMdd").format(new Date());
    }

    /** The time now as HHmmss. */
    public static String c() {
        return new SimpleDateFormat("HHmmss").format(new Date());
    }

    /** A result code as two hex digits. */
    public static String d(int code) {
        return ByteHexUtil.toHex(code);
    }
}
