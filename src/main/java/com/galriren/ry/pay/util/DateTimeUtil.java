/*
 * Gives the current date and the current time as digit strings.
 */
package com.galriren.ry.pay.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtil {

    /** Today as yyyyMMdd. */
    public static String getDate() {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe; each
        // method reads the clock on its own.
        return new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date());
    }

    /** Now as HHmmss. */
    public static String getTime() {
        return new SimpleDateFormat("HHmmss", Locale.CHINA).format(new Date());
    }
}
