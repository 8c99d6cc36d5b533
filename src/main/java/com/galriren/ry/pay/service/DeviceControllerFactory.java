/*
 * Each create() call returns a new DeviceControllerImpl, so separate controllers share no
 * connection.
 */
package com.galriren.ry.pay.service;

/**
 * Gives each reader screen its own controller of the Newland reader.
 */
public class DeviceControllerFactory {

    public static DeviceController create() {
        return new DeviceControllerImpl();
    }
}
