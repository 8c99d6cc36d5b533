/*
 * Looks up string resources by ID through the held Context; an unknown ID throws
 * Resources.NotFoundException.
 */
package com.landicorp.com.storage;

import android.content.Context;

public class ResourceReader {
    Context context;

    public ResourceReader(Context context) {
        super();
        this.context = context;
    }

    public String getString2(int resID) {
        return context.getResources().getString(resID);
    }

}
