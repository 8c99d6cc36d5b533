/*
 * Stand-in for the Elvotro reader SDK's BluetoothReceiveListener (com.elvotro.protol.android):
 * what the Bluetooth link reports to its owner.
 */
package com.elvotro.protol.android;

public interface BluetoothReceiveListener {

    void onReceiveData(byte[] data);

    void onSendMessageTimeout();

    void onError(int code, String message);
}
