/*
 * Reads the device's Android id as the terminal code, giving "" when the app context or the id is
 * missing.
 */
package com.galriren.ry.pay.util;

import android.provider.Settings;

import com.galriren.pay.net.AppContext;

/**
 * The terminal code sent with every request: the device's Android id.
 */
public class TerminalInfo {

    public static String getTermCode() {
        // Until AppContext.instance is set there is no content resolver to ask.
        if (AppContext.instance == null) {
            return "";
        }
        String id = Settings.Secure.getString(AppContext.instance.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
