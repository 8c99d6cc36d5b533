/*
 * Stand-in for the Landi mPOS reader SDK's device information: the reader's serial number.
 */
package com.landicorp.mpos.reader.model;

public class MPosDeviceInfo {

    public String clientSN;
}
