/*
 * Renders a throwable's full printStackTrace output, causes included, as one string; a null
 * throwable throws NullPointerException.
 */
package com.galriren.pay.net;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashHandler {

    public static String stackTraceToString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        throwable.printStackTrace(printWriter);
        printWriter.flush();
        return writer.toString();
    }
}
