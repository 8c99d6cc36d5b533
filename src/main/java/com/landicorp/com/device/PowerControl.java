/*
 * Performs device actions through platform services: reboot, installing an APK without prompts,
 * and switching the GPS provider. One lazily created instance serves all callers, and each action
 * fetches the application from DeviceModel rather than holding a Context. installApk returns once
 * the session is committed, and its outcome arrives later as a broadcast.
 */
package com.landicorp.com.device;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.location.LocationManager;
import android.os.PowerManager;
import android.provider.Settings;

import com.landicorp.com.log.Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The system actions an unrooted terminal app asks for: reboot, silent install, GPS switch. They
 * go through the platform's services, which grant them to a system-signed app.
 */
public class PowerControl {
    private static final String TAG = "landi_tag_andcomlib_PowerControl";
    public static final String ACTION_INSTALL_RESULT = "com.landicorp.com.device.INSTALL_RESULT";
    private static PowerControl instance;

    /**
     * Synchronized on the class so two first callers cannot each create an instance.
     */
    public static synchronized PowerControl getInstance() {
        if (instance == null) {
            instance = new PowerControl();
        }
        return instance;
    }

    public void reboot() {
        // A null reason asks for an ordinary reboot.
        Context context = DeviceModel.appContext();
        ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).reboot(null);
    }

    /**
     * Writes the APK into an installer session and commits it; the outcome is broadcast as
     * ACTION_INSTALL_RESULT.
     */
    public void installApk(String apkPath) {
        Context context = DeviceModel.appContext();
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        try {
            InputStream in = new FileInputStream(apkPath);
            int id = installer.createSession(new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            PackageInstaller.Session session = installer.openSession(id);
            // Length -1 tells the session the size is unknown; the file is then copied in 8 KB
            // chunks.
            OutputStream out = session.openWrite("base.apk", 0, -1);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // fsync comes before close so the written bytes reach storage before the session is
            // committed.
            session.fsync(out);
            out.close();
            in.close();
            // The session id doubles as the request code, so concurrent installs get distinct
            // PendingIntents instead of sharing one.
            PendingIntent result = PendingIntent.getBroadcast(context, id,
                    new Intent(ACTION_INSTALL_RESULT), 0);
            session.commit(result.getIntentSender());
            session.close();
        } catch (IOException e) {
            Logger.error(TAG, "installApk " + apkPath + ": " + e);
        }
    }

    /**
     * Needs WRITE_SECURE_SETTINGS; DeviceModel.canWriteSecureSettings tells beforehand whether the
     * app holds it.
     */
    public void setGpsEnabled(boolean enable) {
        Settings.Secure.setLocationProviderEnabled(DeviceModel.appContext().getContentResolver(),
                LocationManager.GPS_PROVIDER, enable);
    }
}
