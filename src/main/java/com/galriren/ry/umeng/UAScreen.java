/*
 * Marks the start and end of a named page for analytics and also drives session duration through
 * onResume and onPause. startPage and endPage are meant to be called in pairs with the same name.
 */
package com.galriren.ry.umeng;

import com.umeng.analytics.MobclickAgent;

public class UAScreen extends UmengBase {

    public static void startPage(String pageName) {
        MobclickAgent.onPageStart(pageName);          //统计页面
        MobclickAgent.onResume(appContext);            //统计时长
    }

    public static void endPage(String pageName) {
        MobclickAgent.onPageEnd(pageName);            // onPageEnd 在 onPause 之前调用
        MobclickAgent.onPause(appContext);
    }

    public interface ScreenPageName {
    }
}
