/*
 * Stand-in for the Landi communication SDK's manager base: the link modes, channels and the
 * device-search listener the reader SDK uses.
 */
package com.landicorp.robert.comm.api;

public abstract class CommunicationManagerBase {

    public enum CommunicationMode {
        MODE_DUPLEX,
        MODE_MASTERSLAVE
    }

    public enum DeviceCommunicationChannel {
        AUDIOJACK,
        BLUETOOTH
    }

    public interface DeviceSearchListener {

        void discoverOneDevice(DeviceInfo deviceInfo);

        void discoverComplete();
    }
}
