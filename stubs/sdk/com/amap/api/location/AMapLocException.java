/*
 * Stand-in for the AMap location SDK's error (what AMapLocation.getAMapException returns): the
 * error code of a fix, 0 when the fix is good.
 */
package com.amap.api.location;

public class AMapLocException extends Exception {

    public static final int ERROR_NONE = 0;
    /** No provider had a last known location. */
    public static final int ERROR_NO_FIX = 1;
    /** The app may not read the location. */
    public static final int ERROR_NO_PERMISSION = 2;

    private final int errorCode;

    public AMapLocException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
