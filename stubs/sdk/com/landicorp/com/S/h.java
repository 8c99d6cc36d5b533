/*
 * Stands in for the remote-file entry of the outside FTP library that FtpHelper and FileLoader
 * list; it wraps Apache Commons Net's FTPFile.
 */
package com.landicorp.com.S;

import org.apache.commons.net.ftp.FTPFile;

public class h {
    private final FTPFile file;

    h(FTPFile file) {
        this.file = file;
    }

    /** The file's name. */
    public String g() {
        return file.getName();
    }
}
