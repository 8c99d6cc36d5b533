/*
 * Stand-in for the Newland reader SDK's connection parameters.
 */
package com.newland.mtype.conn;

public interface DeviceConnParams {

    DeviceConnType getConnectType();
}
