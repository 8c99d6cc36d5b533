/*
 * Stand-in for the Umeng social SDK's share service (com.umeng.socialize.controller.UMSocialService).
 * The real SDK opens its share panel and talks to each platform's app; this stand-in opens a plain
 * chooser of the configured platforms and hands the chosen platform's title, text and link to
 * Android's ACTION_SEND.
 */
package com.umeng.socialize.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class UMSocialService {

    private final SocializeConfig config = new SocializeConfig();
    private final Map<SHARE_MEDIA, BaseShareContent> contents =
            new EnumMap<SHARE_MEDIA, BaseShareContent>(SHARE_MEDIA.class);
    private String shareContent;

    UMSocialService() {
    }

    public SocializeConfig getConfig() {
        return config;
    }

    /** The text for platforms that were given no content of their own. */
    public void setShareContent(String text) {
        shareContent = text;
    }

    /** Sets the content for the platform the content object is made for. */
    public void setShareMedia(BaseShareContent content) {
        contents.put(content.getTargetPlatform(), content);
    }

    /** Opens the chooser; the second argument (the app passes false) changes nothing here. */
    public void openShare(final Activity activity, boolean unused) {
        final List<SHARE_MEDIA> platforms = config.getPlatforms();
        final SHARE_MEDIA[] offered = platforms.isEmpty() ? SHARE_MEDIA.values()
                : platforms.toArray(new SHARE_MEDIA[0]);
        String[] names = new String[offered.length];
        for (int i = 0; i < offered.length; i++) {
            names[i] = offered[i].toString();
        }
        new AlertDialog.Builder(activity)
                .setTitle("分享到")
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        share(activity, offered[which]);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void share(Activity activity, SHARE_MEDIA platform) {
        BaseShareContent content = contents.get(platform);
        String text = content != null && content.getShareContent() != null
                ? content.getShareContent() : shareContent;
        String link = content != null ? content.getTargetUrl() : null;
        if (link == null || link.length() == 0) {
            link = UMSsoHandler.defaultTargetUrl(platform);
        }
        StringBuilder body = new StringBuilder(text == null ? "" : text);
        if (link != null && link.length() > 0) {
            body.append(body.length() > 0 ? "\n" : "").append(link);
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        if (content != null && content.getTitle() != null) {
            send.putExtra(Intent.EXTRA_SUBJECT, content.getTitle());
        }
        send.putExtra(Intent.EXTRA_TEXT, body.toString());
        activity.startActivity(Intent.createChooser(send, platform.toString()));
    }
}
