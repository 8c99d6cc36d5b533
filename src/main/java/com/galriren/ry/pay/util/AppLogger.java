/*
 * Hands out one shared logger that writes each message to the Android debug log under one fixed
 * tag.
 */
package com.galriren.ry.pay.util;

import android.util.Log;

public class AppLogger {

    private static final String TAG = "AppLogger";
    private static final AppLogger INSTANCE = new AppLogger();

    public static AppLogger getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.d(TAG, message);
    }
}
