/*
 * Two separate callbacks, one per link kind, so the listener can tell which link closed.
 */
package com.bbpos.bluetooth;

/**
 * Told by BluetoothConnector when a live link closes.
 */
interface ConnectionListener {

    void onBtv2Disconnected();

    void onBtv4Disconnected();
}
