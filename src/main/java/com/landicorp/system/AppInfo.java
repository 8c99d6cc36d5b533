/*
 * Reads the label and version name of the package that owns the given context, asking the package
 * manager on each call instead of caching.
 */
package com.landicorp.system;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Name and version of the app that runs the library.
 */
public class AppInfo {
    private Context context;

    public AppInfo(Context context) {
        this.context = context;
    }

    /**
     * The application's label, as the launcher shows it.
     */
    public String getAppName() {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The manifest's versionName, or null when the package is unknown.
     */
    public String getVersionName() {
        try {
            // Flags 0 fetch only the basic package info, enough for versionName of the context's
            // own package.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
