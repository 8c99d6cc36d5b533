/*
 * Stand-in for the DC reader SDK's ConnectTimeoutTask (com.zaldalia.p27.lib.bluecom): ends a
 * BlueCom connect that is still blocked after the timeout (seconds) by closing its socket.
 */
package com.zaldalia.p27.lib.bluecom;

import android.os.SystemClock;

import java.io.IOException;

class ConnectTimeoutTask implements Runnable {

    private final BlueCom blueCom;
    private final long timeoutSeconds;

    ConnectTimeoutTask(BlueCom blueCom, long timeoutSeconds) {
        this.blueCom = blueCom;
        this.timeoutSeconds = timeoutSeconds;
    }

    @Override
    public void run() {
        long deadline = blueCom.connectStart + timeoutSeconds * 1000;
        while (!blueCom.connected && !blueCom.connectFailed
                && System.currentTimeMillis() < deadline) {
            SystemClock.sleep(100);
        }
        if (!blueCom.connected && !blueCom.connectFailed && blueCom.socket != null) {
            try {
                blueCom.socket.close();
            } catch (IOException e) {
                // the connect fails either way
            }
        }
    }
}
