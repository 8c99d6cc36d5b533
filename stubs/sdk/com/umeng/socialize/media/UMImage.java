/*
 * Stand-in for the Umeng social SDK's image (com.umeng.socialize.media.UMImage): the address of
 * the picture that goes with a share. ACTION_SEND gets only text and link, so it is only kept.
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    private final String imageUrl;

    public UMImage(Context context, String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
