/*
 * Stand-in for the Newland reader SDK's parameters of a reader on the audio jack.
 */
package com.newland.mtypex.audioport;

import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.conn.DeviceConnType;

public class AudioPortV100ConnParams implements DeviceConnParams {

    @Override
    public DeviceConnType getConnectType() {
        return DeviceConnType.AUDIOPORT_V100;
    }
}
