/*
 * Stands in for the transfer-progress listener of the outside FTP library that FtpHelper
 * implements (Apache Commons Net's CopyStreamListener under a shortened name).
 */
package com.landicorp.com.V;

public interface e {

    void a(c event);

    void a(long totalBytesTransferred, int bytesTransferred, long streamSize);
}
