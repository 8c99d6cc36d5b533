/*
 * Forwards both calls to PreferenceCache, so this class keeps no state of its own. Saving here
 * replaces the address that getAndroidBluetoothMac returns later.
 */
package com.galriren.ry.pay.cache;

import android.content.Context;

/**
 * The Bluetooth address of the last payment-terminal reader the X0A screen connected to. It is
 * the address PreferenceCache keeps as the ZFT reader's.
 */
public class Cache {

    public static void addAndroidBluetoothMac(Context context, String mac) {
        PreferenceCache.saveZftMac(context, mac);
    }

    /**
     * The saved address, or "" when none is saved.
     */
    public static String getAndroidBluetoothMac(Context context) {
        return PreferenceCache.getZftMac(context);
    }
}
