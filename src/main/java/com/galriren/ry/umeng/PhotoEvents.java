/*
 * Reports photo-capture problems and decoded image sizes as analytics event UCE_4. Each method
 * uses its own map keys, so the three kinds of report can be told apart under one event ID.
 */
package com.galriren.ry.umeng;

import com.galriren.pay.net.CrashHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class PhotoEvents extends UmengBase {

    public static void reportPhotoNotExists() {
        Map<String, String> map = new HashMap<>();
        map.put("takePhotoNotExists", "photoNotExists");
        MobclickAgent.onEvent(appContext, "UCE_4", map);
    }

    public static void reportPhotoOption(int outHeight, int outWidth, float inSampleSize) {
        Map<String, String> map = new HashMap<>();
        // Height comes first, so outHeight 4000 and outWidth 3000 give "4000x3000". An
        // inSampleSize of 4 is sent as "4.0" because it is a float.
        map.put("photoOption", outHeight + "x" + outWidth);
        map.put("photoOptionSample", inSampleSize + "");
        MobclickAgent.onEvent(appContext, "UCE_4", map);
    }

    public static void reportPhotoException(Throwable throwable) {
        Map<String, String> map = new HashMap<>();
        map.put("takePhotoException", CrashHandler.stackTraceToString(throwable));
        MobclickAgent.onEvent(appContext, "UCE_4", map);
    }
}
