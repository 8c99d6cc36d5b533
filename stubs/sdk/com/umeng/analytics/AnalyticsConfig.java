/*
 * Stand-in for the Umeng analytics SDK's settings (com.umeng.analytics.AnalyticsConfig). The real
 * SDK uploads its logs under the app key; this stand-in keeps the settings for MobclickAgent, which
 * writes the events to the Android log.
 */
package com.umeng.analytics;

import android.content.Context;

public class AnalyticsConfig {

    static volatile String appKey;
    static volatile boolean encrypt;

    public static void setAppkey(Context context, String key) {
        appKey = key;
    }

    public static void enableEncrypt(boolean enable) {
        encrypt = enable;
    }
}
