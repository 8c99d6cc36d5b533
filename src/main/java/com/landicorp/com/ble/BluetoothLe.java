/*
 * Wraps a BluetoothLeBase subclass and passes almost every call straight to it, while keeping the
 * adapter's power state in bluetoothState. State broadcasts reach the inner implementation's
 * onBluetooth* overrides, which update bluetoothState and open stateLock. setEnabledAndWait closes
 * that lock, requests the change and blocks until the lock opens or 30 s pass. Characteristic
 * notifications reach subclasses through the abstract onValueChanged, and registerReceiver must
 * have been called for any state broadcast to arrive.
 */
package com.landicorp.com.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.ConditionVariable;

import com.landicorp.com.log.Logger;

import java.util.List;
import java.util.UUID;

public abstract class BluetoothLe {
    /**
     * Upper bound on how long setEnabledAndWait blocks for the adapter to report ON or OFF: 30000
     * ms, that is 30 s.
     */
    private static final int TIMEOUT_MS = 30000;

    private static final String TAG = "landi_tag_andcomlib_BluetoothLe";

    Context context;

    BluetoothLeImpl impl;

    /**
     * Opened by the inner implementation's ON and OFF hooks and left open until closed, so it must
     * be closed before each request whose outcome is to be waited on.
     */
    ConditionVariable stateLock = new ConditionVariable();

    /**
     * Holds one of the BluetoothAdapter STATE_* values; set from isEnabled at construction, then
     * rewritten by the state hooks on the thread that delivers broadcasts.
     */
    private int bluetoothState;

    byte[] lastValue = null;

    public BluetoothLe(Context context) {
        this.context = context;
        // The impl must exist before updateState runs, since isEnabled delegates to it.
        this.impl = new BluetoothLeImpl(context);
        updateState();
    }

    private void updateState() {
        if (isEnabled()) {
            bluetoothState = BluetoothAdapter.STATE_ON;
        } else {
            bluetoothState = BluetoothAdapter.STATE_OFF;
        }
    }

    public boolean isEnabled() {
        return impl.isEnabled();
    }

    public boolean setEnabled(boolean enable) {
        return impl.setEnabled(enable);
    }

    /**
     * Returns true only if the request was accepted and, when waiting, a state broadcast arrived
     * within 30 s and matched the request; if the adapter is already in the requested state,
     * setEnabled returns true without any broadcast, so a wait runs the full 30 s and ends false.
     */
    public boolean setEnabledAndWait(boolean enable, boolean wait) {
        // Closed before the request so a broadcast left over from an earlier change cannot release
        // the wait below.
        stateLock.close();
        boolean status = setEnabled(enable);

        if (status && wait) {
            status = stateLock.block(TIMEOUT_MS);
            if (status) {
                // The TURNING_* hooks do not open the lock, so the last recorded state here is ON
                // or OFF; for example enable=true followed by a STATE_OFF broadcast gives false.
                if (enable && bluetoothState != BluetoothAdapter.STATE_ON) {
                    status = false;
                } else if (!enable
                        && bluetoothState != BluetoothAdapter.STATE_OFF) {
                    status = false;
                }
            }
            // Closed again so the next waiter starts from a closed lock.
            stateLock.close();
        }
        return status;
    }

    public boolean startScan() {
        return impl.startScan();
    }

    public void stopScan() {
        impl.stopScan();
    }

    public BluetoothGatt connectGatt(BluetoothDevice device, boolean autoConnect) {
        return impl.connectGatt(device, autoConnect);
    }

    public BluetoothGatt connectGatt(String address, boolean autoConnect) {
        return impl.connectGatt(address, autoConnect);
    }

    public boolean connect(BluetoothGatt gatt) {
        return impl.connect(gatt);
    }

    public void close(BluetoothGatt gatt) {
        impl.close(gatt);
    }

    public void disconnect(BluetoothGatt gatt) {
        impl.disconnect(gatt);
    }

    /**
     * 连接并验证
     * @param address 地址
     * @param autoConnect 是否自动连接
     * @return BluetoothGatt
     */
    public BluetoothGatt connectAndVerify(String address, boolean autoConnect) {
        return impl.connectAndVerify(address, autoConnect);
    }

    public boolean checkDisconnect(BluetoothGatt gatt) {
        return impl.checkDisconnect(gatt);
    }

    public boolean discoverServices(BluetoothGatt gatt) {

        return impl.discoverServices(gatt);
    }

    public List<BluetoothGattService> getServices(BluetoothGatt gatt) {
        return impl.getServices(gatt);
    }

    public BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt,
                                                          UUID uuid) {
        return impl.findCharacteristic(gatt, uuid);
    }

    public boolean write(BluetoothGatt gatt, byte[] data) {
        return impl.write(gatt, data);
    }

    public boolean writeAndWait(BluetoothGatt gatt, byte[] data, boolean wait) {
        return impl.writeAndWait(gatt, data, wait);
    }

    public int getBluetoothState() {
        Logger.debug(TAG, "getBluetoothAdapterState:" + bluetoothState);
        return bluetoothState;
    }

    public boolean setNotification(BluetoothGatt gatt,
                                   BluetoothGattCharacteristic characteristic, boolean enable) {
        return impl.setNotification(gatt, characteristic, enable);
    }

    /**
     * Receives the raw value of each notification on the fixed notify characteristic, possibly
     * null, on the thread that delivers GATT callbacks.
     */
    public abstract void onValueChanged(byte[] value);

    public boolean isConnected(String address) {
        return impl.isConnected(address);
    }

    public void registerReceiver() {
        impl.registerReceiver();
    }

    public void unregisterReceiver() {
        impl.unregisterReceiver();
    }

    /**
     * Binds the base class's hooks to this instance's bluetoothState and stateLock; only the ON
     * and OFF hooks open the lock, while the TURNING_* hooks just record the transition.
     */
    class BluetoothLeImpl extends BluetoothLeBase {
        public BluetoothLeImpl(Context context) {
            super(context);
        }

        @Override
        public void onBluetoothTurningOn() {
            bluetoothState = BluetoothAdapter.STATE_TURNING_ON;
        }

        @Override
        public void onBluetoothOn() {
            bluetoothState = BluetoothAdapter.STATE_ON;
            stateLock.open();
        }

        @Override
        public void onBluetoothTurningOff() {
            bluetoothState = BluetoothAdapter.STATE_TURNING_OFF;
        }

        @Override
        public void onBluetoothOff() {
            bluetoothState = BluetoothAdapter.STATE_OFF;
            stateLock.open();
        }

        @Override
        public void onScanResult(BluetoothDevice device, int rssi,
                                 byte[] scanRecord) {

        }

        @Override
        public void onCharacteristicNotify(BluetoothGatt gatt,
                                           BluetoothGattCharacteristic characteristic) {
            // The value is handed to onValueChanged even when it is null; only the length log is
            // skipped in that case.
            byte[] tempbyte = characteristic.getValue();
            onValueChanged(tempbyte);
            if (tempbyte != null)
                Logger.debug(TAG,
                        "onCharacteristicChanged length:" + tempbyte.length);

        }

    }
}
