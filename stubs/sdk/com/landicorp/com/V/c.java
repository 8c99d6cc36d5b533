/*
 * Stands in for the transfer-progress event of the outside FTP library that FtpHelper's listener
 * reads; it wraps Apache Commons Net's CopyStreamEvent.
 */
package com.landicorp.com.V;

import org.apache.commons.net.io.CopyStreamEvent;

public class c {
    private final CopyStreamEvent event;

    public c(CopyStreamEvent event) {
        this.event = event;
    }

    /** Bytes moved by the last write. */
    public int a() {
        return event.getBytesTransferred();
    }

    /** Bytes moved so far. */
    public long b() {
        return event.getTotalBytesTransferred();
    }

    /** Size of the whole stream, or -1 when unknown. */
    public long c() {
        return event.getStreamSize();
    }
}
