/*
 * Stand-in for the Newland reader SDK's connection types.
 */
package com.newland.mtype.conn;

public enum DeviceConnType {
    IM81CONNECTOR_V100,
    AUDIOPORT_V100,
    BLUETOOTH_V100
}
