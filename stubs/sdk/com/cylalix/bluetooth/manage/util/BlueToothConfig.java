/*
 * Stand-in for the Cylalix reader SDK's BlueToothConfig (com.cylalix.bluetooth.manage.util): the
 * adapter the SDK uses and its link state.
 */
package com.cylalix.bluetooth.manage.util;

import android.bluetooth.BluetoothAdapter;

public class BlueToothConfig {

    public static BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    /** Whether the SDK's link to the reader is up. */
    public static boolean BT_CONN_STATE = false;

    /** 0 hides the SDK's own toasts; the stand-in shows none either way. */
    public static void setToastVisibleConfig(int visible) {
    }
}
