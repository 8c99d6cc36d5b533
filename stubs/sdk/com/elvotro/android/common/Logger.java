/*
 * Stand-in for the Elvotro reader SDK's Logger (com.elvotro.android.common), another name of
 * its logger ILog.
 */
package com.elvotro.android.common;

public class Logger extends ILog {

    private Logger(Class<?> owner) {
        super(owner);
    }

    public static Logger getLogger(Class<?> owner) {
        return new Logger(owner);
    }

    public void log(String message) {
        info(message);
    }
}
