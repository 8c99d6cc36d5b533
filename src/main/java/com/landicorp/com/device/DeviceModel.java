/*
 * Answers whether the app may write secure settings, and hands out the running Application, which
 * this package's static helpers use in place of a Context parameter.
 */
package com.landicorp.com.device;

import android.Manifest;
import android.app.ActivityThread;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * What this device lets the running app do.
 */
public class DeviceModel {

    /**
     * True when the app holds WRITE_SECURE_SETTINGS (a system or platform-signed app).
     */
    public static boolean canWriteSecureSettings() {
        // checkCallingOrSelfPermission also counts the app's own process, so this answers for the
        // app even outside an incoming binder call.
        return appContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The running application; the static helpers of this package take no Context.
     */
    static Context appContext() {
        return ActivityThread.currentApplication();
    }
}
