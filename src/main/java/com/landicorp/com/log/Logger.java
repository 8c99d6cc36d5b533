/*
 * Forwards each message to android.util.Log at the matching level; log and info are
 * interchangeable, both writing at INFO, and nothing is filtered or buffered.
 */
package com.landicorp.com.log;

import android.util.Log;

/**
 * The library's log: each level goes to Android's log under the caller's tag.
 */
public class Logger {

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
