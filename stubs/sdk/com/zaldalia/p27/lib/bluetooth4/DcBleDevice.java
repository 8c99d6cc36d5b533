/*
 * Stand-in for the DC reader SDK's DcBleDevice (com.zaldalia.p27.lib.bluetooth4): a found reader.
 */
package com.zaldalia.p27.lib.bluetooth4;

public class DcBleDevice {

    private final String deviceName;
    private final String address;

    /** info: further text about the device, which nothing shows. */
    public DcBleDevice(String deviceName, String address, String info) {
        this.deviceName = deviceName;
        this.address = address;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getAddress() {
        return address;
    }
}
