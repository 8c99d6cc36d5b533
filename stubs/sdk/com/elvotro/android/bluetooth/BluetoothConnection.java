/*
 * Stand-in for the Elvotro reader SDK's BluetoothConnection (com.elvotro.android.bluetooth), the
 * Bluetooth link under the readable BluetoothCommunicator. No Bluetooth I/O: it connects to the
 * simulated reader's address at once, but no device answers on it, so a command sent over it
 * times out (receive and exchange give null). The app's readers go through a_2, which simulates
 * the reader itself.
 */
package com.elvotro.android.bluetooth;

import android.content.Context;

import com.elvotro.protol.android.BluetoothReceiveListener;
import com.elvotro.protol.android.a_2;

public class BluetoothConnection {

    private final BluetoothReceiveListener receiveListener;
    private boolean connected;

    private BluetoothConnection(BluetoothReceiveListener receiveListener) {
        this.receiveListener = receiveListener;
    }

    public static BluetoothConnection getInstance(Context context,
            BluetoothReceiveListener receiveListener) {
        return new BluetoothConnection(receiveListener);
    }

    public boolean connect(String address) {
        connected = a_2.ADDRESS.equalsIgnoreCase(address);
        return connected;
    }

    public boolean isConnected() {
        return connected;
    }

    /** The simulated link never drops, so there is nothing to reconnect. */
    public void setAutoReconnect(boolean autoReconnect) {
    }

    public void send(byte[] data) {
        if (!connected) {
            receiveListener.onError(-2, "蓝牙未连接");
        }
    }

    public byte[] receive(int timeout) {
        return null;
    }

    public byte[] exchange(byte[] data, int timeout) {
        send(data);
        return receive(timeout);
    }

    /** Cancels a pending receive; none waits on this link. */
    public void cancel(long timeout) {
    }

    public void disconnect() {
        connected = false;
    }

    public void close() {
        connected = false;
    }

    public void release() {
        connected = false;
    }
}
