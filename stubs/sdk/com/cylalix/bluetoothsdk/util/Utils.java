/*
 * Stand-in for the Cylalix reader SDK's Utils (com.cylalix.bluetoothsdk.util).
 */
package com.cylalix.bluetoothsdk.util;

import standin.SimulatedReader;

public class Utils {

    /** Upper-case hex of the first length bytes. */
    public static String bytesToHexString(byte[] data, int length) {
        return SimulatedReader.toHex(data, 0, length);
    }
}
