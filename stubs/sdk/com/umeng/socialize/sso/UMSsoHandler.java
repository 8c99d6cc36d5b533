/*
 * Stand-in for the Umeng social SDK's platform sign-in handlers (com.umeng.socialize.sso). The real
 * handlers sign in to each platform's app with the app id and key; here a handler only registers
 * its platform, with the default link a share to it falls back on.
 */
package com.umeng.socialize.sso;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.EnumMap;
import java.util.Map;

public abstract class UMSsoHandler {

    private static final Map<SHARE_MEDIA, UMSsoHandler> registered =
            new EnumMap<SHARE_MEDIA, UMSsoHandler>(SHARE_MEDIA.class);

    private String targetUrl;

    /** The app id and key are for the real sign-in; nothing here uses them. */
    protected UMSsoHandler(Context context, String appId, String appKey) {
    }

    /** The platform this handler serves. */
    protected abstract SHARE_MEDIA getPlatform();

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public void addToSocialSDK() {
        synchronized (registered) {
            registered.put(getPlatform(), this);
        }
    }

    /** The link set on the handler registered for the platform, or null. */
    public static String defaultTargetUrl(SHARE_MEDIA platform) {
        synchronized (registered) {
            UMSsoHandler handler = registered.get(platform);
            return handler == null ? null : handler.targetUrl;
        }
    }
}
