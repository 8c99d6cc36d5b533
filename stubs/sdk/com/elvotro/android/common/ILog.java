/*
 * Stand-in for the Elvotro reader SDK's logger ILog (com.elvotro.android.common): writes to the
 * Android log under the class's simple name.
 */
package com.elvotro.android.common;

import android.util.Log;

public class ILog {

    private final String tag;

    protected ILog(Class<?> owner) {
        tag = owner.getSimpleName();
    }

    public static ILog getLog(Class<?> owner) {
        return new ILog(owner);
    }

    public void info(String message) {
        Log.i(tag, message);
    }

    public void warn(String message) {
        Log.w(tag, message);
    }
}
