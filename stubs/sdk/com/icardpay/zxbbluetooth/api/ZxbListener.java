/*
 * Stand-in for the iCardPay "Zxb" Bluetooth reader SDK's listener. The parameters of the card
 * callbacks carry what the app reads from each position; the simulated reader hands track 2 in
 * plain (see standin.SimulatedReader) and "" for the tracks its card lacks.
 */
package com.icardpay.zxbbluetooth.api;

import android.bluetooth.BluetoothDevice;

public interface ZxbListener {

    void onError(int error);

    void onDiscoveryStarted();

    void onDiscoveryFinished();

    void onDeviceFound(BluetoothDevice device, short rssi);

    /** Bluetooth's state, as BluetoothAdapter's STATE_ constants (12 is on). */
    void onStateChanged(int state);

    /** 0 not connected, 1 connecting, 2 connected. */
    void onConnectStateChanged(BluetoothDevice device, int state);

    void onBondStateChanged(BluetoothDevice device, int bondState);

    void onGetDeviceInfo(String name, String version, String serialNumber, int batteryLevel);

    void onGetPbocTradeData(String status, String expiryDate, String randomNumber, String cardNumber,
            String cardSequence, String pan, String track2, String icData);

    void onReadTrackData(String cardNumber, String randomNumber, String track2, String track3, String expiryDate,
            String pan);

    void onWriteMainKey();

    void onWriteDeviceId();

    void onCloseCardReader();

    void onExecutePbocSecondAuth(String status, String track, String encryptTrackNumber, String encryptPBOCData,
            String track1);

    void onEncryptPin(String status, String pinBlock);

    void onCalculateMac(String status, String encryptData);

    void onUpdateKey();

    void onTestCommunicate();

    void onChangeToUpgradeMode();

    void onUpgradeProgress(int step);

    void onUpgradeFirmware(boolean success, String hardwareVersion);

    /** "00" a card was swiped, "05" a chip card was inserted; "01" to "04" the read failed. */
    void onOpenCardReader(String state);

    void onSetFactor();

    void onGetCheckcode(String checkcode);

    void onReadCardNumber(String cardNumber, String pciPCDType);
}
