/*
 * Stand-in for the Cylalix reader SDK's AdiPlugin (com.cylalix.mpos): prepares the transport for
 * a connection to the given device.
 */
package com.cylalix.mpos;

import com.cylalix.device.inter.AndroidDeviceApi;

public class AdiPlugin {

    /** Ends what the transport is still doing before it connects again. */
    public static void fixupConn(AndroidDeviceApi deviceApi, String address) {
        deviceApi.cancel();
    }
}
