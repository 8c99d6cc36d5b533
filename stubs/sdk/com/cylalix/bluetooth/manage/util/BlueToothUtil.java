/*
 * Stand-in for the Cylalix reader SDK's BlueToothUtil (com.cylalix.bluetooth.manage.util): the
 * devices found by the current Bluetooth search, the device list dialog, and the ACL link state.
 * The SDK's receiver (registered by AndroidDeviceApi.init) fills the list.
 */
package com.cylalix.bluetooth.manage.util;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

public class BlueToothUtil {

    public static boolean ACL_BT_CONN_STATE = false;

    /** The dialog listing the found devices, while one is shown. */
    public static Dialog mDialog;

    public static final List<BluetoothDevice> items = new ArrayList<BluetoothDevice>();
}
