/*
 * Stands in for the command-printing listener of the outside FTP library that FtpHelper and
 * FtpUploader attach; it is Apache Commons Net's PrintCommandListener.
 */
package com.landicorp.com.L;

import org.apache.commons.net.PrintCommandListener;

import java.io.PrintWriter;

public class f extends PrintCommandListener {

    public f(PrintWriter writer) {
        super(writer);
    }
}
