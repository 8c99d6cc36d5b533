/*
 * Runs StartRun through JUnitCore, prints each failure's stack trace to standard error, and turns
 * the outcome into the exit status: 0 on success, 1 otherwise.
 */
package com.galriren.ry.pay.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: runs the app under Robolectric as the Android host would (see StartRun).
 * mvn -q test-compile exec:exec@start [-Dapp.activity=...] [-Dapp.screenshot=file.png]
 */
public class StartApp {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartRun.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Flushes buffered screen output before the exit call ends the process.
        System.out.flush();
        // Robolectric leaves non-daemon threads behind: end the JVM here.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
