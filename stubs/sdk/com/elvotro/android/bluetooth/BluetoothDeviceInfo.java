/*
 * Stand-in for the Elvotro reader SDK's BluetoothDeviceInfo (com.elvotro.android.bluetooth), the
 * readable name of the found-device record d.
 */
package com.elvotro.android.bluetooth;

public class BluetoothDeviceInfo extends d {

    public void setDevice(String name, String address) {
        a = name;
        b = address;
    }
}
