/*
 * Tracks one connection state shared by BTV2 and BTV4 links. Each disconnect method resets it to
 * IDLE and notifies the listener only when the state shows that link connected, so repeated or
 * mismatched calls do nothing.
 */
package com.bbpos.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import java.util.UUID;

final class BluetoothConnector {

    /**
     * Starts IDLE. One field covers both link kinds, so at most one of them counts as connected at
     * a time.
     */
    private ConnectionState state = ConnectionState.IDLE;
    private Context context;
    private ConnectionListener connectionListener;

    static {
        new Object();
        // Serial port profile and vendor GATT UUIDs; parsed but not kept
        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        UUID.fromString("0000FFA0-0000-1000-8000-00805F9B34FB");
        UUID.fromString("0000FFA1-0000-1000-8000-00805F9B34FB");
        UUID.fromString("0000FFA2-0000-1000-8000-00805F9B34FB");
        UUID.fromString("0000FFA3-0000-1000-8000-00805F9B34FB");
        UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    }

    protected BluetoothConnector(Context objContext, ConnectionListener connectionListener) {
        this.context = objContext;
        this.connectionListener = connectionListener;
        BluetoothAdapter.getDefaultAdapter();
    }

    protected final void disconnectBtv2() {
        // Calling twice fires onBtv2Disconnected once, because the first call already leaves the
        // state IDLE.
        if (this.state == ConnectionState.CONNECTED_BTV2) {
            // The state is reset before the callback, so a listener that checks or reuses this
            // connector sees IDLE.
            this.state = ConnectionState.IDLE;
            this.connectionListener.onBtv2Disconnected();
        }
    }

    protected final void disconnectBtv4() {
        // A BTV4 disconnect while the state is CONNECTED_BTV2, or any scanning or connecting
        // state, changes nothing and sends no callback.
        if (this.state == ConnectionState.CONNECTED_BTV4) {
            this.state = ConnectionState.IDLE;
            this.connectionListener.onBtv4Disconnected();
        }
    }

    /**
     * Each link kind has scanning, connecting and connected phases, and both share IDLE.
     */
    enum ConnectionState {
        IDLE,
        SCANNING_BTV2,
        CONNECTING_BTV2,
        CONNECTED_BTV2,
        SCANNING_BTV4,
        CONNECTING_BTV4,
        CONNECTED_BTV4
    }
}
