/*
 * Stand-in for the DC reader SDK's DCSwiperControllerListener (com.zaldalia.p27.lib.inter): the
 * reader's events, delivered on the main looper.
 */
package com.zaldalia.p27.lib.inter;

import com.zaldalia.p27.lib.bluetooth4.DcBleDevice;

import java.util.List;
import java.util.Map;

public interface DCSwiperControllerListener {

    void onDeviceScanning();

    void onDeviceScanStopped();

    void onDeviceListRefresh(List<DcBleDevice> devices);

    void onDeviceConnected();

    void onDeviceConnectedFailed();

    void onDeviceDisconnected();

    void onWaitingForDevice();

    /** TERMINALSN and KSN. */
    void onReturnDeviceInfo(Map<String, String> deviceInfo);

    void onWaitingForCardSwipe();

    void onDetectedCard();

    void onNeedInsertICCard();

    /**
     * ICCARDFLAG (00 swiped, 01 chip), CARDNUMBER, TRACK2LENGTH, TRACK2, TRACK3LENGTH, TRACK3,
     * NEEDPIN, ICDATA, CRDSQN, EXPIRED, RANDOM.
     */
    void onReturnCardInfo(Map<String, String> cardInfo);

    void onReturnPinBlock(String pinBlock);

    void onTimeout();

    void onError(int code);

    void onPressCancleKey();
}
