/*
 * Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent). The real SDK uploads
 * events, page views and session times; this stand-in writes them to the Android log (tag
 * "MobclickAgent"): each event with its fields, each page and session with its duration.
 */
package com.umeng.analytics;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MobclickAgent {

    private static final String TAG = "MobclickAgent";
    private static final Map<String, Long> pageStarts = new HashMap<String, Long>();
    private static long sessionStart;
    /** Kept as set; the app tracks its pages itself (UAScreen), so no activity is tracked here. */
    private static boolean activityDurationTrack = true;
    private static boolean debugMode;
    private static boolean crashHandlerInstalled;

    public static void onEvent(Context context, String eventId, Map<String, String> fields) {
        Log.i(TAG, "event " + eventId + " " + fields + " key=" + AnalyticsConfig.appKey);
    }

    public static synchronized void onPageStart(String page) {
        pageStarts.put(page, SystemClock.elapsedRealtime());
        if (debugMode) {
            Log.d(TAG, "page start " + page);
        }
    }

    public static synchronized void onPageEnd(String page) {
        Long start = pageStarts.remove(page);
        if (start != null) {
            Log.i(TAG, "page " + page + " " + (SystemClock.elapsedRealtime() - start) + " ms");
        }
    }

    public static synchronized void onResume(Context context) {
        sessionStart = SystemClock.elapsedRealtime();
    }

    public static synchronized void onPause(Context context) {
        if (sessionStart != 0) {
            Log.i(TAG, "session " + (SystemClock.elapsedRealtime() - sessionStart) + " ms");
            sessionStart = 0;
        }
    }

    public static void openActivityDurationTrack(boolean enable) {
        activityDurationTrack = enable;
    }

    public static void setDebugMode(boolean enable) {
        debugMode = enable;
    }

    /** Logs an uncaught exception as an event, then hands it on to the handler that was set. */
    public static synchronized void setCatchUncaughtExceptions(boolean enable) {
        if (!enable || crashHandlerInstalled) {
            return;
        }
        crashHandlerInstalled = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                Log.e(TAG, "crash in " + thread.getName(), error);
                if (previous != null) {
                    previous.uncaughtException(thread, error);
                }
            }
        });
    }
}
