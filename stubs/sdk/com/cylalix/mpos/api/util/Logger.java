/*
 * Stand-in for the Cylalix reader SDK's Logger (com.cylalix.mpos.api.util): writes to the
 * Android log.
 */
package com.cylalix.mpos.api.util;

import android.util.Log;

public class Logger {

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
