/*
 * Stand-in for the Newland reader SDK's exception for an operation on a reader that is not
 * connected.
 */
package com.newland.mtype;

public class DeviceOutofLineException extends RuntimeException {

    public DeviceOutofLineException(String message) {
        super(message);
    }
}
