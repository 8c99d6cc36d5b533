/*
 * Stand-in for the Newland reader SDK's connection-close event: the reader's connection ended,
 * on request (success) or by a fault (failed, with its exception).
 */
package com.newland.mtype;

import com.newland.mtype.event.DeviceEvent;

public class ConnectionCloseEvent extends DeviceEvent {

    private final Exception exception;

    public ConnectionCloseEvent(Exception exception) {
        this.exception = exception;
    }

    public boolean isSuccess() {
        return exception == null;
    }

    public boolean isFailed() {
        return exception != null;
    }

    public Exception getException() {
        return exception;
    }
}
