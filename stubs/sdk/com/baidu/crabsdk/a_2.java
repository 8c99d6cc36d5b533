/*
 * Stand-in for the Baidu crash-report SDK (com.baidu.crabsdk) entry the app calls to report an
 * exception. The real SDK uploads the report; this stand-in writes it to the Android log.
 */
package com.baidu.crabsdk;

import android.util.Log;

public class a_2 {

    public static void a(Throwable throwable) {
        Log.e("crabsdk", "reported", throwable);
    }
}
