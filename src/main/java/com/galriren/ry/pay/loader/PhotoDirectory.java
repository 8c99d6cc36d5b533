/*
 * Builds one fixed folder path from two public static strings and creates the folder on demand.
 * deleteFile removes any file tree depth first. Both path strings are public and can be
 * reassigned, and doing so changes where getDirectory looks.
 */
package com.galriren.ry.pay.loader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where the camera screens put the photos they take before encoding them for upload:
 * rootPath + cacheName on the external storage. "清除缓存" deletes that folder.
 */
public class PhotoDirectory {

    /** The external storage root, ending with a separator. */
    public static String rootPath = Environment.getExternalStorageDirectory().getPath() + File.separator;
    /** The photo folder under rootPath. */
    public static String cacheName = "galpay" + File.separator + "photo";

    /**
     * The photo folder, made when missing.
     */
    public static File getDirectory(Context context) {
        File directory = new File(rootPath + cacheName);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

    /**
     * Another name for getDirectory, with the same folder and the same create-on-demand behaviour.
     */
    public static File getPhotoDir(Context context) {
        return getDirectory(context);
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void deleteFile(File file) {
        // Returns quietly on null or a missing path, so callers need not check first.
        if (file == null || !file.exists()) {
            return;
        }
        // listFiles returns null for a plain file or an unreadable folder; in that case only the
        // file itself is deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        // Runs after the children are gone because a folder must be empty before it can be
        // deleted.
        file.delete();
    }
}
