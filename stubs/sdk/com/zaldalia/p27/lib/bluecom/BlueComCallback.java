/*
 * Stand-in for the DC reader SDK's BlueComCallback (com.zaldalia.p27.lib.bluecom): errors of the
 * Bluetooth serial link BlueCom.
 */
package com.zaldalia.p27.lib.bluecom;

public interface BlueComCallback {

    void onError(int code);
}
