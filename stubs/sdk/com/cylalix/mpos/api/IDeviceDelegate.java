/*
 * Stand-in for the Cylalix reader SDK's IDeviceDelegate (com.cylalix.mpos.api): the results
 * DeviceApi reports to the app.
 */
package com.cylalix.mpos.api;

import java.util.HashMap;

public interface IDeviceDelegate {

    void onConnectedDevice(boolean success);

    void onDisconnectedDevice(boolean success);

    void onReadCard(HashMap data);

    void onGetMacWithMKIndex(byte[] mac);

    void onUpdateWorkingKey(boolean[] success);
}
