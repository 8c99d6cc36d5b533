/*
 * Reports the steps of a "ryLicai" flow (shown, check-in and check-out started or succeeded) as
 * analytics event UCE_3. Each method sends a one-entry map whose value alone names the step, so
 * all five share one key and one event ID.
 */
package com.galriren.ry.umeng;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class LicaiEvents extends UmengBase {

    public static void reportShowing() {
        Map<String, String> map = new HashMap<>();
        // This value is "showing-hjr" rather than a plain step name, so any filter on this key
        // must match it exactly as written.
        map.put("ryLicai", "showing-hjr");
        MobclickAgent.onEvent(appContext, "UCE_3", map);
    }

    public static void reportCheckInStart() {
        Map<String, String> map = new HashMap<>();
        map.put("ryLicai", "checkInStart");
        MobclickAgent.onEvent(appContext, "UCE_3", map);
    }

    public static void reportCheckOutStart() {
        Map<String, String> map = new HashMap<>();
        map.put("ryLicai", "checkOutStart");
        MobclickAgent.onEvent(appContext, "UCE_3", map);
    }

    public static void reportCheckInSuccess() {
        Map<String, String> map = new HashMap<>();
        map.put("ryLicai", "checkInSuccess");
        MobclickAgent.onEvent(appContext, "UCE_3", map);
    }

    public static void reportCheckOutSuccess() {
        Map<String, String> map = new HashMap<>();
        map.put("ryLicai", "checkOutSuccess");
        MobclickAgent.onEvent(appContext, "UCE_3", map);
    }
}
