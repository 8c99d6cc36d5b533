/*
 * Stand-in for the Elvotro reader SDK's logger com.elvotro.android.c.a, the app's name for the
 * SDK's logger ILog.
 */
package com.elvotro.android.c;

import com.elvotro.android.common.ILog;

public class a extends ILog {

    private a(Class<?> owner) {
        super(owner);
    }

    public static a a(Class<?> owner) {
        return new a(owner);
    }

    public void a(String message) {
        info(message);
    }
}
