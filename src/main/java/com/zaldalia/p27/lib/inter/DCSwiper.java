/*
 * Gives callers one process-wide instance and forwards each call unchanged to a
 * CDCSwiperController built from the Application passed to the first getInstance. While an
 * instance exists, the Application argument of later getInstance calls is ignored.
 * resetSwiperController resets the controller and then clears the static reference, so the next
 * getInstance builds a fresh controller.
 */
package com.zaldalia.p27.lib.inter;

import android.app.Application;

import com.zaldalia.p27.lib.bluetooth4.DcBleDevice;

public class DCSwiper implements IDCSwiper {

    /**
     * Null until the first getInstance and again after resetSwiperController; otherwise shared by
     * every caller.
     */
    private static IDCSwiper ibCSwiper = null;
    private CDCSwiperController cdcSwiperController;

    private DCSwiper(Application application) {
        cdcSwiperController = new CDCSwiperController(application);
    }

    /**
     * A new instance, with a fresh controller, is built when none exists. Otherwise the existing
     * instance is returned.
     */
    public static IDCSwiper getInstance(Application application) {
        if (ibCSwiper == null) {
            ibCSwiper = new DCSwiper(application);
        }
        return ibCSwiper;
    }

    public String calcMac(String src) {
        return cdcSwiperController.calcMac(src);
    }

    public void cancleTrans() {
        cdcSwiperController.cancelTrans();
    }

    public void connectDevice(String address, long timeout) {
        cdcSwiperController.connectDevice(address, timeout);
    }

    public void disconnectDevice() {
        cdcSwiperController.disconnectDevice();
    }

    public String encryptPin(String pin) {
        return cdcSwiperController.encryptPin(pin);
    }

    public int getBatteryStatus() {
        return cdcSwiperController.getBatteryStatus();
    }

    public DcBleDevice getConnectDevice() {
        return cdcSwiperController.getConnectDevice();
    }

    public void getDeviceInfo() {
        cdcSwiperController.getDeviceInfo();
    }

    public void getPinBlock(int pinMode) {
        cdcSwiperController.getPinBlock(pinMode);
    }

    public boolean importMainKey(String key) {
        return cdcSwiperController.importMainKey(key);
    }

    public boolean importWorkingKey(String encryptPinKey, String encryptTrkKey, String macKey) {
        return cdcSwiperController.importWorkingKey(encryptPinKey, encryptTrkKey, macKey);
    }

    public boolean isConnected() {
        return cdcSwiperController.isConnected();
    }

    public boolean isTransfering() {
        return cdcSwiperController.isTransfering();
    }

    public void resetSwiperController() {
        cdcSwiperController.resetSwiperController();
        // Cleared after the reset so getInstance stops handing out this instance. References
        // callers already hold still point here, with the reset controller behind them.
        ibCSwiper = null;
    }

    public void setM_swiperControllerListener(DCSwiperControllerListener swiperStateChangeListener) {
        cdcSwiperController.setM_swiperControllerListener(swiperStateChangeListener);
    }

    public void setSwiperParameters(int parameterType, Object value) {
        this.cdcSwiperController.setSwiperParameters(parameterType, value);
    }

    public void startScan(String[] filterUuids, long timeout) {
        cdcSwiperController.startScan(filterUuids, timeout);
    }

    public void startSwiper(String amount, long timeout) {
        cdcSwiperController.startSwiper(amount, timeout);
    }

    public void stopScan() {
        cdcSwiperController.stopScan();
    }
}
