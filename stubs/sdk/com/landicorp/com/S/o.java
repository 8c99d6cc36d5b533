/*
 * Stands in for the reply-code helper of the outside FTP library that FtpHelper and FtpUploader
 * use; it hands on to Apache Commons Net's FTPReply.
 */
package com.landicorp.com.S;

import org.apache.commons.net.ftp.FTPReply;

public class o {

    /** True for a 2xx reply. */
    public static boolean b(int reply) {
        return FTPReply.isPositiveCompletion(reply);
    }
}
