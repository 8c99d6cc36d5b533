/*
 * Looks for an su file at a fixed set of locations and answers true at the first that exists;
 * existence alone counts, not whether it can run.
 */
package com.landicorp.com.root;

import java.io.File;

/**
 * Tells whether the device carries an su binary, so that the caller can run commands as root.
 */
public class RootChecker {

    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/system/sbin/su", "/vendor/bin/su", "/su/bin/su"
    };

    public static boolean isRooted() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
