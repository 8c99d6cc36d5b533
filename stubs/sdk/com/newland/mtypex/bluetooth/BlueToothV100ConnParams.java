/*
 * Stand-in for the Newland reader SDK's parameters of a Bluetooth reader. The simulated reader
 * answers at any address, so the address is not kept; no Bluetooth I/O takes place.
 */
package com.newland.mtypex.bluetooth;

import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.conn.DeviceConnType;

public class BlueToothV100ConnParams implements DeviceConnParams {

    public BlueToothV100ConnParams(String address) {
    }

    @Override
    public DeviceConnType getConnectType() {
        return DeviceConnType.BLUETOOTH_V100;
    }
}
