/*
 * Stand-in for the Newland reader SDK's device information: the reader's serial (CSN).
 */
package com.newland.mtype;

public class DeviceInfo {

    private final String csn;

    public DeviceInfo(String csn) {
        this.csn = csn;
    }

    public String getCSN() {
        return csn;
    }
}
