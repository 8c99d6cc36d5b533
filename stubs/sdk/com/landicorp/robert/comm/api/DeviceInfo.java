/*
 * Stand-in for the Landi communication SDK's device description: the reader's name and the
 * channel it is reached on.
 */
package com.landicorp.robert.comm.api;

public class DeviceInfo {

    private String name;
    private CommunicationManagerBase.DeviceCommunicationChannel devChannel;

    public DeviceInfo() {
    }

    public DeviceInfo(String name, CommunicationManagerBase.DeviceCommunicationChannel devChannel) {
        this.name = name;
        this.devChannel = devChannel;
    }

    public String getName() {
        return name;
    }

    public void setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel devChannel) {
        this.devChannel = devChannel;
    }
}
