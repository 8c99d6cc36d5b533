/*
 * An Android service for exercising the service lifecycle: each callback logs its name, and
 * onCreate, onStartCommand, onStart and onDestroy also show a short toast. Each start launches a
 * background thread that logs a rising counter once a second until onDestroy sets the shared
 * stopRequested flag. It then sends a "debug" broadcast and asks to be restarted as sticky.
 * Binding yields no interface because onBind returns null.
 */
package com.landicorp.server.test;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import com.landicorp.com.log.Logger;

public class MyTestServer extends Service {
    private static final String TAG = "landi_tag_andcomlib_MyTestServer";

    @Override
    public IBinder onBind(Intent intent) {
        Logger.info(TAG, "onBind");

        return null;
    }

    @Override
    public void onCreate() {
        Logger.info(TAG, "onCreate");
        Toast.makeText(this, "onCreate", Toast.LENGTH_SHORT).show();
    }

    /**
     * Every onStartCommand call starts another counting thread, and all of them read this one
     * flag. Setting it in onDestroy ends each of them after its current sleep and one more log
     * line.
     */
    boolean stopRequested = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.info(TAG, "onStartCommand");
        Toast.makeText(this, "onStartCommand", Toast.LENGTH_SHORT).show();
        new Thread() {
            public void run() {
                super.run();
                // Clearing the flag at thread start lets a new start resume counting after an
                // earlier onDestroy.
                stopRequested = false;
                int j = 0;
                // An interrupt during sleep is only printed and the loop continues, so the flag is
                // the only way out of the loop.
                while (!stopRequested) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    j++;
                    Logger.debug(TAG, "########" + j + "#########");
                }
            }

            ;
        }.start();
        sendBroadcast(new Intent("debug"));
        // START_STICKY asks the system to recreate the service if its process is killed while it
        // is started.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Logger.info(TAG, "onDestroy");
        stopRequested = true;
        Toast.makeText(this, "onDestroy", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Logger.info(TAG, "onStart");
        Toast.makeText(this, "onStart", Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.info(TAG, "onUnbind");
        return super.onUnbind(intent);
    }
}
