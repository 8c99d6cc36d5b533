/*
 * Stand-in for the DC reader SDK's IDCSwiper (com.zaldalia.p27.lib.inter): the reader API that
 * DCSwiper implements.
 */
package com.zaldalia.p27.lib.inter;

public interface IDCSwiper {

    void setM_swiperControllerListener(DCSwiperControllerListener listener);

    void startScan(String[] filterUuids, long timeoutSeconds);

    void stopScan();

    void connectDevice(String address, long timeoutSeconds);

    void disconnectDevice();

    boolean isConnected();

    void getDeviceInfo();

    boolean importMainKey(String key);

    boolean importWorkingKey(String encryptPinKey, String encryptTrkKey, String macKey);

    void setSwiperParameters(int parameterType, Object value);

    void startSwiper(String amount, long timeoutSeconds);

    void getPinBlock(int timeoutSeconds);

    String encryptPin(String pin);

    String calcMac(String data);

    void cancleTrans();

    void resetSwiperController();
}
