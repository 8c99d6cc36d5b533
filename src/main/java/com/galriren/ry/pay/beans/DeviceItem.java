/*
 * Holds a name and address pair that the constructor sets once. Both fields are final, so the
 * getters only return what was passed in, including null.
 */
package com.galriren.ry.pay.beans;

/**
 * A Bluetooth device found by a search: the name shown in the list and its address.
 */
public class DeviceItem {

    private final String name;
    private final String address;

    public DeviceItem(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}
