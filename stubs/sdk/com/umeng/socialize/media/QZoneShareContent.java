/*
 * Stand-in for the Umeng social SDK's content for QZONE:
 * com.umeng.socialize.media.QZoneShareContent.
 */
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class QZoneShareContent extends BaseShareContent {

    @Override
    public SHARE_MEDIA getTargetPlatform() {
        return SHARE_MEDIA.QZONE;
    }
}
