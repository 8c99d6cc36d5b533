/*
 * Stand-in for the Elvotro reader SDK's DeviceSearchListener (com.elvotro.android.bluetooth):
 * what a Bluetooth search reports. The app implements it under the SDK's one-letter names; the
 * readable BluetoothCommunicator calls the same events by their long names, which lead to them.
 */
package com.elvotro.android.bluetooth;

public interface DeviceSearchListener {

    /** A reader was found. */
    void a(d device);

    /** The search ended. */
    void a();

    /** A device dropped its link. */
    void g();

    default void onDeviceFound(BluetoothDeviceInfo device) {
        a(device);
    }

    default void onSearchFinished() {
        a();
    }

    default void onDeviceDisconnected() {
        g();
    }
}
