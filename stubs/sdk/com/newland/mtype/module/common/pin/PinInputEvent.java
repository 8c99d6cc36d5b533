/*
 * Stand-in for the Newland reader SDK's PIN-input event: the PIN block and the reader's key
 * serial number.
 */
package com.newland.mtype.module.common.pin;

import com.newland.mtype.event.DeviceEvent;

public class PinInputEvent extends DeviceEvent {

    private final byte[] encrypPin;
    private final byte[] ksn;

    public PinInputEvent(byte[] encrypPin, byte[] ksn) {
        this.encrypPin = encrypPin;
        this.ksn = ksn;
    }

    public byte[] getEncrypPin() {
        return encrypPin;
    }

    public byte[] getKsn() {
        return ksn;
    }
}
