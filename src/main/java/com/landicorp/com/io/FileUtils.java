/*
 * Small file helpers: recursive file collection, list-to-array conversion and creating the folder
 * a file goes into.
 */
package com.landicorp.com.io;

import com.landicorp.com.rename.ProjectRenamer;
import com.landicorp.com.storage.FileHelper;

import java.io.File;
import java.util.ArrayList;

/**
 * File-list and directory helpers of the transfer code.
 */
public class FileUtils {

    /**
     * Appends every regular file under rootDir, depth-first.
     */
    public static void collectFiles(String rootDir, ArrayList<File> fileList) {
        ProjectRenamer.collectFiles(rootDir, fileList);
    }

    public static File[] toFileArray(ArrayList<File> files) {
        // The array is sized to the list, so toArray fills it rather than allocating another.
        return files.toArray(new File[files.size()]);
    }

    /**
     * Makes the folder that filePath lies in, with its parents. A name without a folder needs
     * none.
     */
    public boolean ensureDirectory(String filePath) {
        // getParent is null for a bare name such as "log.txt", which then succeeds without
        // touching disk; "/data/a/b.txt" makes "/data/a".
        String parent = new File(filePath).getParent();
        return parent == null || new FileHelper().makeDirectories(parent);
    }
}
