/*
 * Both methods block the calling thread for the given milliseconds; pause only delegates to sleep.
 */
package com.landicorp.com.util;

/**
 * Waits of the library's polling loops, in milliseconds. An interrupt ends the wait early and
 * stays set on the thread.
 */
public class Delay {

    public static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void pause(int millis) {
        sleep(millis);
    }
}
