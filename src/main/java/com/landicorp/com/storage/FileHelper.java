/*
 * Provides file and directory helpers plus a registry of open streams keyed by path. openStreams
 * creates the file when needed and opens an output and an input stream on it, storing them in two
 * maps under the exact path string. writeText and writeBytes fetch the output stream by that same
 * string, so openStreams must run first with an identical path. No method in this class closes the
 * registered streams or removes them from the maps, so they stay open for the life of the object.
 */
package com.landicorp.com.storage;

import com.landicorp.com.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class FileHelper {

    private static final String TAG = "landi_tag_andcomlib_LTFile";

    /**
     * Keys are the path strings exactly as passed, so "a/b" and "./a/b" are separate entries.
     */
    HashMap<String, FileOutputStream> writeStreams = new HashMap<String, FileOutputStream>();
    HashMap<String, FileInputStream> readStreams = new HashMap<String, FileInputStream>();

    public boolean fileExists(File file) {
        return file.exists();
    }

    public boolean fileExists(String path) {
        return fileExists(new File(path));
    }

    /**
     * A null path gives false. An existing path counts as success even if it is a file. mkdirs
     * also creates missing parent directories.
     */
    public boolean makeDirectories(String path) {
        boolean success = false;
        if (path != null) {
            File f1 = new File(path);
            if (f1.exists()) {
                success = true;
            } else {
                success = f1.mkdirs();
            }
        }
        return success;
    }

    /**
     * Deletes depth-first and stops at the first child that fails. Returns false when the path is
     * missing or is not a directory.
     */
    public boolean deleteDirectory(String path) {
        // Add a seperator to the end of filepath if user ignores.
        String filepath = path;
        if (!filepath.endsWith(File.separator)) {
            filepath = filepath + File.separator;
        }

        File dirFile = new File(filepath);
        boolean success = false;
        if (dirFile.exists() == false || !dirFile.isDirectory()) {
            return success;
        }
        success = true;
        File[] files = dirFile.listFiles();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.isFile()) {
                success = deleteFile(file.getAbsolutePath());
                if (!success) {
                    break;
                }
            } else {
                success = deleteDirectory(file.getAbsolutePath());
                if (!success) {
                    break;
                }
            }
        }

        // Because of the short-circuit, the directory itself is attempted only when every child
        // was removed.
        success = success && dirFile.delete();
        return success;
    }

    public boolean createFile(String filepath) {
        return createFile(new File(filepath));
    }

    /**
     * An existing path returns true without checking that it is a regular file. An exception from
     * createNewFile, such as a missing parent directory, is caught and yields false.
     */
    public boolean createFile(File file) {
        boolean success = false;
        try {
            if (file.exists()) {
                success = true;
            } else {
                success = file.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return success;
    }

    public boolean deleteFile(String filepath) {
        return deleteFile(new File(filepath));
    }

    /**
     * Returns false for directories and missing paths. Each call logs its absolute path and
     * outcome.
     */
    public boolean deleteFile(File file) {
        boolean success=false;
        if (file.isFile() && file.exists()) {
            success = file.delete();
        }

        Logger.debug(TAG, "rmFile "+file.getAbsolutePath()+" "+success);
        return success;
    }

    // 打开文件，准备读取、写入。
    public boolean openStreams(String filepath, boolean canAppend) {

        // Returns true without reopening when the path is already registered, so a later call's
        // canAppend has no effect.
        if (writeStreams.containsKey(filepath)) {
            // Already Opened.
            return true;
        }
        if (readStreams.containsKey(filepath)) {
            // Already Opened
            return true;
        }

        File file = new File(filepath);

        boolean exists = true;
        if (!fileExists(file)) {
            exists = createFile(file);
        }
        if (exists) {
            FileOutputStream out = null;
            FileInputStream in = null;
            try {
                // With canAppend false, an existing file is truncated to empty here, before the
                // input stream opens on it.
                out = new FileOutputStream(file, canAppend);
                in = new FileInputStream(filepath);
                writeStreams.put(filepath, out);
                readStreams.put(filepath, in);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // The puts come after both opens, so on failure neither stream is registered.
                // Closing out releases the one already opened.
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
                return false;
            }
        }
        // False only when the missing file could not be created.
        return exists;
    }

    /**
     * Encodes the text as UTF-8 onto the registered stream. The writer is flushed but not closed,
     * which leaves the underlying stream open for later writes.
     */
    public boolean writeText(String filepath, String text, boolean out) {
        FileOutputStream fout = writeStreams.get(filepath);
        OutputStreamWriter outWriter = null;
        try {
            outWriter = new OutputStreamWriter(fout, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            outWriter.write(text);
            outWriter.flush(); // also flush out the stream.
        } catch (IOException e1) {
            e1.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Writes the bytes unchanged to the stream that openStreams registered for this exact path.
     */
    public boolean writeBytes(String filepath, byte[] data, boolean out) {
        FileOutputStream fout = writeStreams.get(filepath);
        try {
            fout.write(data);
            fout.flush(); // also flush out the stream.
        } catch (IOException e1) {
            e1.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean isAvailable() {
        return true;
    }

    public boolean isSupported(String filename) {
        return true;
    }
}
