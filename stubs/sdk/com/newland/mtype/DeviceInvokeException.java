/*
 * Stand-in for the Newland reader SDK's exception for a reader operation that failed. The
 * simulated reader never fails a read, so nothing throws it.
 */
package com.newland.mtype;

public class DeviceInvokeException extends RuntimeException {
}
