/*
 * Sends caught and uncaught errors to analytics as stack-trace strings under event UCE_5, and
 * sends a UCE_6 event when a phone number is missing. A package, version and device prefix is
 * built once when the class loads, and only unknown-crash reports get it. UmengBase is initialized
 * before this subclass, so appContext is already set when the prefix is built.
 */
package com.galriren.ry.umeng;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.galriren.pay.net.CrashHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class CrashEvents extends UmengBase {

    private static final String versionInfo = buildVersionInfo();

    /**
     * The caller's key becomes the only map entry, so different keys let one event ID keep error
     * sources apart.
     */
    public static void reportError(String key, Throwable throwable) {
        Map<String, String> map = new HashMap<String, String>();
        map.put(key, CrashHandler.stackTraceToString(throwable));
        MobclickAgent.onEvent(appContext, "UCE_5", map);
    }

    public static void reportUnknownCrash(Throwable throwable) {
        Map<String, String> map = new HashMap<>();
        String stackTrace = CrashHandler.stackTraceToString(throwable);
        map.put("UNKNOWN_CRASH", (versionInfo == null ? "" : versionInfo) + stackTrace);
        MobclickAgent.onEvent(appContext, "UCE_5", map);
    }

    /**
     * Yields, for example, "/packageName:app/versionName:1.0/versionCode:3/Model:X|Y/". If the
     * package lookup throws, only "/" is left. The trailing slash separates the prefix from the
     * stack trace that follows it.
     */
    private static String buildVersionInfo() {
        PackageInfo pi;
        String strInfo = "";
        try {
            pi = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), PackageManager.GET_ACTIVITIES);
            strInfo += "/packageName:" + appContext.getPackageName();
            if (pi != null) {
                String versionName = pi.versionName == null ? "null" : pi.versionName;
                String versionCode = pi.versionCode + "";
                strInfo += "/versionName:" + versionName;
                strInfo += "/versionCode:" + versionCode;
                strInfo += "/Model:" + Build.MODEL + "|" + Build.DISPLAY;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return strInfo + "/";
    }

    /**
     * 手机号为空时上报 PhoneNumber="NULL"
     */
    public static void reportNullPhone(String PHONE_NUMBER) {
        // Null and empty strings are treated alike, and any non-empty number sends nothing.
        boolean PHONE_NUMBER_IS_NULL = PHONE_NUMBER == null || PHONE_NUMBER.length() == 0;
        if (PHONE_NUMBER_IS_NULL) {
            Map<String, String> map = new HashMap<>();
            map.put("PhoneNumber", "NULL");
            MobclickAgent.onEvent(appContext, "UCE_6", map);
        }
    }
}
