/*
 * Holds the shared application context and device brand used by every event class, and sets up the
 * analytics SDK. Both fields are static and fixed when the class first loads, so init only
 * configures the SDK and does not change them.
 */
package com.galriren.ry.umeng;

import android.content.Context;
import android.os.Build;

import com.galriren.pay.net.AppContext;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

public class UmengBase {

    protected static final Context appContext = AppContext.instance;
    protected static final String deviceBrand = getBrand();

    /**
     * Sets the app key on the given context first, then applies the shared settings.
     */
    public static void init(Context context) {
        AnalyticsConfig.setAppkey(context, "YOUR_UMENG_APPKEY");
        configureAnalytics();
    }

    private static void configureAnalytics() {
        AnalyticsConfig.enableEncrypt(true);            //日志加密
        // Automatic activity tracking is turned off because pages are reported by hand through
        // UAScreen.
        MobclickAgent.openActivityDurationTrack(false); //关闭默认的Activity页面统计
        MobclickAgent.setCatchUncaughtExceptions(true); //捕获未处理的异常
        MobclickAgent.setDebugMode(true);
    }

    // 根据 Build.MODEL 粗略判断手机品牌
    public static String getBrand() {
        // Lowercasing lets every substring test below be written in lower case.
        String model = Build.MODEL.toLowerCase();
        if (isHuawei(model)) {
            return "Huawei";
        } else if (isOppo(model)) {
            return "Oppo";
        } else if (isSamsung(model)) {
            return "Sanxing";
        } else if (isXiaomi(model)) {
            return "Xiaomi";
        } else if (isMeizu(model)) {
            return "Meizu";
        }
        return "Others";
    }

    private static boolean isHuawei(String model) {
        return model.contains("huawei")
                || model.contains("al")
                || model.contains("nxt")
                || model.contains("gra")
                || model.contains("che");
    }

    private static boolean isXiaomi(String model) {
        return model.contains("mi");
    }

    private static boolean isSamsung(String model) {
        return model.contains("sm-");
    }

    private static boolean isOppo(String model) {
        return model.contains("oppo");
    }

    private static boolean isMeizu(String model) {
        return model.contains("metal");
    }
}
