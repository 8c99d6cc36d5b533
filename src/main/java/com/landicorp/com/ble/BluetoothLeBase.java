/*
 * Drives one BLE peripheral over GATT by turning the platform's asynchronous callbacks into
 * blocking calls. Each waiting operation closes its ConditionVariable, starts the request, and
 * blocks up to 30 s until the matching GattCallback method stores a status field and opens the
 * lock. Service discovery caches the write and notify characteristics of one fixed service, which
 * writing and notification setup then use, so the usual order is connectAndVerify,
 * discoverServices, enableNotification, then writeAndWait. Adapter state broadcasts, scan results
 * and notifications are passed to abstract hooks that a subclass implements.
 */
package com.landicorp.com.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ConditionVariable;

import com.landicorp.com.convert.ByteConverter;
import com.landicorp.com.log.Logger;
import com.landicorp.com.util.Delay;

import java.util.List;
import java.util.UUID;

/**
 * Bluetooth low energy 低层实现
 */
public abstract class BluetoothLeBase {

    private static final String LOG_TAG = "landi_tag_andcomlib_BluetoothLeBase";

    /**
     * Data is sent only through the characteristic found under this UUID, and only a write
     * completion on it releases writeLock.
     */
    public static final UUID WRITE_UUID = UUID
            .fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");// 蓝牙OUT特征码

    /**
     * Looked up in onServicesDiscovered to find both the write and notify characteristics; if the
     * peripheral lacks this service, neither is set.
     */
    public static final UUID SERVICE_UUID = UUID
            .fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");// 蓝牙SERVER特征码

    /**
     * onCharacteristicChanged forwards only changes on this characteristic to
     * onCharacteristicNotify.
     */
    private static final UUID NOTIFY_UUID = UUID
            .fromString("49535343-1E4D-4BD9-BA61-23C647249616");// 蓝牙IN特征码

    /**
     * Written with ENABLE_NOTIFICATION_VALUE so the peripheral sends notifications; shortUuid
     * expands it to 00002902-0000-1000-8000-00805f9b34fb.
     */
    private static final UUID CLIENT_CONFIG_UUID = shortUuid("2902");// 开启通知descriptor码

    private static final int TIMEOUT_MS = 30000;// 超时毫秒数为30s

    private static final String SHORT_UUID_PREFIX = "0000";

    private static final String UUID_SUFFIX = "-0000-1000-8000-00805f9b34fb";

    /**
     * 缩减UUID
     *
     * @param uid 缩减的四位（类：180d）
     * @return 完整的UUID（类：0000180d-0000-1000-8000-00805f9b34fb）
     */
    private static UUID shortUuid(String uid) {
        // String.matches must match the whole string, so only inputs of exactly four characters
        // pass; a two-character input returns null, and four non-hex characters make
        // UUID.fromString throw.
        if (!uid.matches(".{4}")) {
            return null;
        } else {
            return UUID.fromString(SHORT_UUID_PREFIX + uid + UUID_SUFFIX);
        }
    }

    BluetoothManager bluetoothManager = null;

    BluetoothAdapter bluetoothAdapter = null;

    /**
     * Last BluetoothGatt passed to a connection or discovery callback; enableNotifyDescriptor uses
     * this field rather than a parameter.
     */
    BluetoothGatt gatt = null;

    /**
     * Opened by onCharacteristicWrite for the write characteristic; writeAndWait closes it before
     * the write and again after the wait.
     */
    private ConditionVariable writeLock = new ConditionVariable();// 写阻塞

    private ConditionVariable readLock = new ConditionVariable();// 读阻塞

    private ConditionVariable servicesLock = new ConditionVariable();// 服务锁

    /**
     * connectLock and disconnectLock are both opened on every connection state change, whatever
     * the new state is.
     */
    private ConditionVariable connectLock = new ConditionVariable();// 连接锁

    private ConditionVariable disconnectLock = new ConditionVariable();// 断开连接锁

    /**
     * Opened by onDescriptorWrite for any descriptor; only enableNotifyDescriptor waits on it.
     */
    private ConditionVariable descriptorLock = new ConditionVariable();// 描述锁

    GattCallback gattCallback;

    /**
     * A single scanner instance is shared so stopScan passes stopLeScan the same callback that
     * startScan registered.
     */
    LeScanner scanCallback;

    private StateReceiver receiver = null;

    Context context;

    /**
     * Status of the latest onCharacteristicWrite on any characteristic, read by writeAndWait after
     * its wait.
     */
    private int writeStatus;// 写状态

    /**
     * Status of the latest onServicesDiscovered, which discoverServices compares with
     * GATT_SUCCESS.
     */
    private int serviceStatus;// 服务状态

    /**
     * True only after a state change that reports both GATT_SUCCESS and STATE_CONNECTED; any other
     * state change sets it false.
     */
    private boolean connected;// 连接状态

    private boolean pendingState;

    private int state;

    /**
     * Set by a successful discovery that finds SERVICE_UUID and kept unchanged otherwise; write
     * returns false while it is null.
     */
    BluetoothGattCharacteristic writeCharacteristic;// 写记录

    BluetoothGattCharacteristic notifyCharacteristic;// 通知记录

    public BluetoothLeBase(Context context) {
        this.context = context;
        bluetoothManager = getBluetoothManager();
        // Resolved once here and reused by isEnabled, setEnabled and getRemoteDevice; the scan
        // methods fetch the adapter again on each call.
        bluetoothAdapter = getBluetoothAdapter();
        gattCallback = new GattCallback();// 初始化回调
        scanCallback = new LeScanner();// 初始化扫描回调
    }

    /**
     * 获得蓝牙管理器
     *
     * @return BluetoothManager
     */
    private BluetoothManager getBluetoothManager() {
        BluetoothManager bluetoothManager = (BluetoothManager) context
                .getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager;
    }

    /**
     * 获得蓝牙适配器
     *
     * @return BluetoothAdapter
     */
    private BluetoothAdapter getBluetoothAdapter() {
        BluetoothAdapter bluetoothAdapter = getBluetoothManager().getAdapter();
        return bluetoothAdapter;
    }

    /**
     * 是否启动蓝牙适配器
     *
     * @return true 或 false
     */
    public boolean isEnabled() {
        return bluetoothAdapter.isEnabled();
    }

    /**
     * 启动蓝牙适配器
     *
     * @param enable true-启动，false-关闭
     * @return true 或 false
     */
    public boolean setEnabled(boolean enable) {
        // No request is made when the adapter is already in the wanted state, and true is
        // returned; otherwise the result only says whether the platform accepted the request, not
        // that the state has changed.
        if (enable == isEnabled()) {
            return true;
        }
        return enable ? bluetoothAdapter.enable() : bluetoothAdapter.disable();
    }

    /**
     * startScanWith 开始扫描
     *
     * @param callback BluetoothAdapter.LeScanCallback回调类
     * @return 启动 true 没有 false
     */
    private boolean startScanWith(BluetoothAdapter.LeScanCallback callback) {
        return getBluetoothAdapter().startLeScan(callback);
    }

    /**
     * startScan 调用startScanWith -- LeScanner
     *
     * @return 启动 true 没有 false
     */
    public boolean startScan() {
        return startScanWith(this.scanCallback);
    }

    /**
     * stopScanWith 停止扫描
     *
     * @param callback BluetoothAdapter.LeScanCallback回调类
     */
    private void stopScanWith(BluetoothAdapter.LeScanCallback callback) {
        getBluetoothAdapter().stopLeScan(callback);
    }

    /**
     * stopScan
     */
    public void stopScan() {
        stopScanWith(this.scanCallback);
    }

    /**
     * getRemoteDevice 获得蓝牙设备
     * @param address 地址
     * @return BluetoothDevice
     */
    private BluetoothDevice getRemoteDevice(String address) {
        // BluetoothAdapter.getRemoteDevice throws IllegalArgumentException for a string that is
        // not a valid MAC address.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        return device;
    }

    /**
     * connectGatt 连接蓝牙设备
     * @param device 设备
     * @param autoConnect 是否自动连接
     * @param callback 回调函数
     * @return BluetoothGatt服务
     */
    private BluetoothGatt connectGatt(BluetoothDevice device,
                                      boolean autoConnect, BluetoothGattCallback callback) {
        Logger.debug(LOG_TAG, "BluetoothGatt:connectGatt");
        // device.connectGatt starts connecting at once and returns the handle; the outcome arrives
        // later in the callback's onConnectionStateChange.
        return device.connectGatt(context, autoConnect, callback);
    }

    /**
     * connectGatt 连接
     *
     * @param device      设备
     * @param autoConnect 是否自动连接
     * @return BluetoothGatt
     */
    public BluetoothGatt connectGatt(BluetoothDevice device, boolean autoConnect) {
        // Every public connection uses the shared gattCallback, so all connections report into the
        // same status fields and locks of this object.
        return connectGatt(device, autoConnect, gattCallback);
    }

    /**
     * connectGatt
     * @param address 地址
     * @param autoConnect 是否自动连接
     * @param callback 回调
     * @return BluetoothGatt服务
     */
    private BluetoothGatt connectGatt(String address, boolean autoConnect,
                                      BluetoothGattCallback callback) {
        BluetoothDevice device = getRemoteDevice(address);
        BluetoothGatt gatt = connectGatt(device, autoConnect, callback);
        return gatt;
    }

    /**
     * connectGatt
     * @param address 地址
     * @param autoConnect 是否自动连接
     * @return BluetoothGatt服务
     */
    public BluetoothGatt connectGatt(String address, boolean autoConnect) {
        BluetoothDevice device = getRemoteDevice(address);
        BluetoothGatt gatt = connectGatt(device, autoConnect);
        return gatt;
    }

    /**
     * connect
     * @param gatt BluetoothGatt
     * @return true/false
     */
    public boolean connect(BluetoothGatt gatt) {
        Logger.debug(LOG_TAG, "BluetoothGatt:connect");
        // gatt.connect() only queues a connect request; true does not mean that a link exists.
        return gatt.connect();
    }

    /**
     * close
     * @param gatt BluetoothGatt
     */
    public void close(BluetoothGatt gatt) {
        gatt.close();
        Logger.debug(LOG_TAG, "BluetoothGatt:close");
    }

    /**
     * disconnect
     * @param gatt BluetoothGatt
     */
    public void disconnect(BluetoothGatt gatt) {
        gatt.disconnect();
        Logger.debug(LOG_TAG, "BluetoothGatt:disconnect");
    }

    /**
     * connectAndVerify
     *
     * @param address     地址
     * @param autoConnect 是否自动连接
     * @return null | BluetoothGatt
     */
    public BluetoothGatt connectAndVerify(String address, boolean autoConnect) {

        Logger.debug(LOG_TAG, "mac:" + address);
        // Closed before connectGatt starts connecting, so a state change that arrives during the 3
        // s sleep still leaves the lock open for the block below.
        connectLock.close();
        BluetoothGatt gatt = connectGatt(address, autoConnect);// 连接
        // Fixed 3000 ms pause between opening the GATT client and the explicit connect request.
        Delay.sleep(3000);

        // On each failure path the client is disconnected and closed before null is returned, so
        // the caller is left holding no open BluetoothGatt.
        if (!connect(gatt)) {// 请求连接，仅仅申请而已，失败
            disconnect(gatt);
            close(gatt);
            gatt = null;
        } else {

            // Released by the first state change of any kind within 30 s; a disconnect report also
            // opens it, which is why connected is checked rather than opened alone.
            boolean opened = connectLock.block(TIMEOUT_MS);// 连接阻塞
            if (opened) {
                if (connected) {
                    return gatt;
                }
                disconnect(gatt);
                close(gatt);
                gatt = null;
            } else {
                disconnect(gatt);
                close(gatt);
                gatt = null;
            }
        }
        return gatt;
    }

    /**
     * 验证断开连接
     * @param gatt BluetoothGatt
     * @return 状态 true 或 false
     */
    public boolean checkDisconnect(BluetoothGatt gatt) {
        // A null handle counts as already disconnected.
        if (gatt == null)
            return true;

        // Closed first so a state change left over from earlier does not end the wait at once.
        disconnectLock.close();
        disconnect(gatt);
        // Waits up to 30 s for the next connection state change; close runs even after a timeout,
        // so the client is released on both paths.
        boolean closed = disconnectLock.block(TIMEOUT_MS);
        disconnectLock.close();
        close(gatt);
        // True only if a state change arrived in time and left connected false; for example a
        // timeout gives false even though the client has been closed.
        return closed && !connected;
    }

    /**
     * discoverServices 搜索服务
     * @param gatt BluetoothGatt
     * @return true/false
     */
    public boolean discoverServices(BluetoothGatt gatt) {

        // Closing before the request keeps an earlier discovery callback from releasing this wait.
        servicesLock.close();
        if (gatt.discoverServices()) {
            boolean opened = servicesLock.block(TIMEOUT_MS);
            servicesLock.close();
            // Succeeds only when the callback arrived within 30 s with GATT_SUCCESS; the fixed
            // service may still be absent, so true does not promise that writeCharacteristic or
            // notifyCharacteristic is set.
            if (opened && serviceStatus == BluetoothGatt.GATT_SUCCESS) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取所有服务
     *
     * @return 服务列表
     */
    public List<BluetoothGattService> getServices(BluetoothGatt gatt) {
        List<BluetoothGattService> serviceList = gatt.getServices();
        return serviceList;
    }

    /**
     * 搜索蓝牙特征码
     *
     * @param uuid 特征码的UUID
     * @return 特征码，找不到时为null
     */
    public BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, UUID uuid) {
        // Searches services in the order gatt reports them and returns the first characteristic
        // whose UUID matches, or null when none does.
        List<BluetoothGattService> serviceList = gatt.getServices();

        for (BluetoothGattService myService : serviceList) {

            List<BluetoothGattCharacteristic> characteristicList = myService
                    .getCharacteristics();

            for (BluetoothGattCharacteristic mybluetoothGattCharacteristic : characteristicList) {
                if (mybluetoothGattCharacteristic.getUuid().equals(uuid)) {
                    return mybluetoothGattCharacteristic;
                }
            }
        }
        return null;
    }

    /**
     * getWriteCharacteristic 获得写入记录
     *
     * @return 特征码
     */
    private BluetoothGattCharacteristic getWriteCharacteristic(BluetoothGatt gatt) {
        if (writeCharacteristic == null) {
            return null;
        }
        return writeCharacteristic;
    }

    /**
     * getNotifyCharacteristic 获得通知记录
     *
     * @return 特征码
     */
    private BluetoothGattCharacteristic getNotifyCharacteristic(BluetoothGatt gatt) {
        if (notifyCharacteristic == null) {
            return null;
        }
        return notifyCharacteristic;
    }

    /**
     * writeCharacteristic 写入记录
     * @param gatt BluetoothGatt
     * @param characteristic BluetoothGattCharacteristic
     * @return true/false
     */
    public boolean writeCharacteristic(BluetoothGatt gatt,
                                       BluetoothGattCharacteristic characteristic) {
        return gatt.writeCharacteristic(characteristic);
    }

    /**
     * 向蓝牙发送数据
     *
     * @param data 数据
     * @return true/false
     */
    public boolean write(BluetoothGatt gatt, byte[] data) {
        // A null handle, such as the null from a failed connectAndVerify, is refused before
        // anything is written.
        if (gatt == null) {
            Logger.error(LOG_TAG, "lost connection");
            return false;
        }

        // Needs an earlier successful discoverServices to have set writeCharacteristic; without it
        // nothing is sent and false is returned.
        if (writeCharacteristic != null) {
            writeCharacteristic.setValue(data);
            // WRITE_TYPE_DEFAULT requests a write with response from the peripheral.
            writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

            // True means the platform queued the write; its result arrives later in
            // onCharacteristicWrite.
            return writeCharacteristic(gatt, writeCharacteristic);
        }
        return false;
    }

    /**
     * 向蓝牙发送数据
     *
     * @param data 数据
     * @param wait 是否要wait
     * @return true/false
     */
    public boolean writeAndWait(BluetoothGatt gatt, byte[] data, boolean wait) {

        // Closed first so a completion left over from an earlier write cannot end this wait.
        resetWriteLock();
        if (write(gatt, data) == false) {
            return false;
        }
        if (wait) {
            boolean opened = awaitWriteLock(TIMEOUT_MS);
            // Both checks matter: opened alone could follow a failed write, and writeStatus alone
            // could come from an earlier write if the wait timed out.
            boolean success = writeStatus == BluetoothGatt.GATT_SUCCESS && opened;
            resetWriteLock();
            return success;
        }
        // Without waiting, true only means that the write was queued.
        return true;
    }

    /**
     * releaseWriteLock 释放写阻塞
     */
    private void releaseWriteLock() {
        writeLock.open();
    }

    /**
     * awaitWriteLock 等待写阻塞
     *
     * @param timeoutMs 时长
     * @return 在超时前释放 true，超时 false
     */
    private boolean awaitWriteLock(int timeoutMs) {
        return writeLock.block(timeoutMs);
    }

    /**
     * resetWriteLock 重置写阻塞
     */
    private void resetWriteLock() {
        writeLock.close();
    }

    /**
     * setNotification 设置通知 notification
     * @param gatt BluetoothGatt
     * @param characteristic BluetoothGattCharacteristic
     * @param enable true/fales
     * @return true/false
     */
    public boolean setNotification(BluetoothGatt gatt,
                                   BluetoothGattCharacteristic characteristic, boolean enable) {
        // Only changes local delivery of notifications; the peripheral also needs its client
        // configuration descriptor written, as enableNotification does.
        return gatt.setCharacteristicNotification(characteristic, enable);
    }

    /**
     * 启用通知
     * @return true/false
     */
    public boolean enableNotification(BluetoothGatt gatt) {
        BluetoothGattDescriptor clientConfig;
        boolean status = false;
        // Relies on notifyCharacteristic from a successful discovery; with none, false is returned
        // and no request is made.
        BluetoothGattCharacteristic characteristic = getNotifyCharacteristic(gatt);
        if (characteristic != null) {
            // The result of this call does not affect status, which only reports whether the
            // descriptor write was queued; the method returns without waiting for
            // onDescriptorWrite.
            setNotification(gatt, characteristic, true);
            clientConfig = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
            if (clientConfig != null) {
                clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                status = gatt.writeDescriptor(clientConfig);
            }
        }
        Logger.debug(LOG_TAG, "readCharacteristicNotification:" + status);
        return status;
    }

    /**
     * 是否连接
     * @param address 地址
     * @return true/false
     */
    public boolean isConnected(String address) {
        BluetoothDevice device = getRemoteDevice(address);
        // Asks BluetoothManager for the GATT profile state of that address rather than reading the
        // connected field, so the answer reflects the system's view of the link.
        int status = bluetoothManager.getConnectionState(device,
                BluetoothProfile.GATT);
        return status == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * GattCallback 回调类
     */
    class GattCallback extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // Recorded so enableNotifyDescriptor, which takes no handle, can write through the
            // latest connection.
            BluetoothLeBase.this.gatt = gatt;
            Logger.debug(LOG_TAG, "onConnectionStateChange status:" + status
                    + " ; newState:" + newState);

            // For example, status GATT_SUCCESS with newState STATE_DISCONNECTED gives false, as
            // does any non-success status with STATE_CONNECTED.
            connected = status == BluetoothGatt.GATT_SUCCESS
                    && newState == BluetoothProfile.STATE_CONNECTED;

            // Both locks are opened on every change, so whichever of connectAndVerify or
            // checkDisconnect is waiting wakes on the next change of any kind.
            connectLock.open();
            disconnectLock.open();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            BluetoothLeBase.this.gatt = gatt;
            // Stored before the lock opens so discoverServices reads this call's status after its
            // wait.
            serviceStatus = status;
            Logger.debug(LOG_TAG, "onServicesDiscovered status:" + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattService uartService = gatt.getService(SERVICE_UUID);
                if (uartService != null) {
                    // Both characteristics are replaced only when the fixed service is present;
                    // otherwise the earlier values remain.
                    notifyCharacteristic = uartService.getCharacteristic(NOTIFY_UUID);
                    writeCharacteristic = uartService.getCharacteristic(WRITE_UUID);
                }
            }
            // Also opened on failure, so discoverServices returns promptly and then sees the
            // failed status.
            servicesLock.open();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            Logger.debug(LOG_TAG,
                    "onCharacteristicRead characteristic:"
                            + ByteConverter.bytesToHexString(characteristic.getValue())
                            + " ; status:" + status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Logger.debug(LOG_TAG, "onCharacteristicWrite  ; status:" + status);
            // writeStatus is updated for every characteristic, but only a write to WRITE_UUID
            // releases a waiting writeAndWait.
            writeStatus = status;
            if (characteristic.getUuid().equals(WRITE_UUID)) {
                releaseWriteLock();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Changes on any other characteristic stop here and never reach the subclass.
            if (characteristic.getUuid().equals(NOTIFY_UUID)) {// 通知码
                onCharacteristicNotify(gatt, characteristic);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            Logger.debug(LOG_TAG, "onDescriptorRead");
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Logger.debug(LOG_TAG, "onDescriptorWrite");
            // Opened for any descriptor write, whatever its status.
            descriptorLock.open();
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            Logger.debug(LOG_TAG, "onReliableWriteCompleted status:" + status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            Logger.debug(LOG_TAG, "onReadRemoteRssi");
        }

    }

    /**
     * LeScanner 扫描回调
     */
    class LeScanner implements BluetoothAdapter.LeScanCallback {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Logger.debug(LOG_TAG, "device name:" + device.getName() + "#mac:"
                    + device.getAddress() + "#rssi:" + rssi + "#scanRecord:"
                    + ByteConverter.bytesToHexString(scanRecord));
            // Each result is logged and then passed to the subclass hook on the thread that
            // delivers scan callbacks.
            onScanResult(device, rssi, scanRecord);

        }
    }

    private class StateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Serialises state handling on this receiver instance.
            synchronized (this) {
                String action = intent.getAction();
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // The default of -1 matches no case, so an intent without the extra triggers
                    // no hook; each of the four adapter states maps to one abstract hook.
                    int state = intent.getIntExtra(
                            BluetoothAdapter.EXTRA_STATE, -1);
                    switch (state) {
                        case BluetoothAdapter.STATE_ON:
                            Logger.debug(LOG_TAG, "BluetoothAdapter.STATE_ON");
                            onBluetoothOn();
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            Logger.debug(LOG_TAG, "BluetoothAdapter.STATE_OFF");
                            onBluetoothOff();
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            Logger.debug(LOG_TAG, "BluetoothAdapter.STATE_TURNING_ON");
                            onBluetoothTurningOn();
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            Logger.debug(LOG_TAG, "BluetoothAdapter.STATE_TURNING_OFF");
                            onBluetoothTurningOff();
                            break;
                    }
                }
            }
        }
    }


    /**
     * onCharacteristicNotify 通知回调，notify
     * @param gatt BluetoothGatt
     * @param characteristic BluetoothGattCharacteristic
     */
    public abstract void onCharacteristicNotify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    /**
     * onScanResult scan回调
     * @param device BluetoothDevice
     * @param rssi rssi
     * @param scanRecord scanRecord
     */
    public abstract void onScanResult(BluetoothDevice device,
                                      int rssi, byte[] scanRecord);

    /**
     * onBluetoothOn 蓝牙已开启
     */
    public abstract void onBluetoothOn();

    /**
     * onBluetoothTurningOn 蓝牙正在开启
     */
    public abstract void onBluetoothTurningOn();

    /**
     * onBluetoothOff 蓝牙已关闭
     */
    public abstract void onBluetoothOff();

    /**
     * onBluetoothTurningOff 蓝牙正在关闭
     */
    public abstract void onBluetoothTurningOff();

    public void registerReceiver() {
        // The null check makes repeated calls register only once; unregisterReceiver clears the
        // field so that registering again works.
        if (receiver == null) {
            Logger.debug(LOG_TAG, "registerBluetoothLeReceiver...");
            receiver = new StateReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            context.registerReceiver(receiver, intentFilter);
        }
    }

    public void unregisterReceiver() {
        if (receiver != null) {
            Logger.debug(LOG_TAG, "unregisteredBluetoothLeReceiver...");
            // Unregisters with the same context used to register, then clears the field so a
            // second call does nothing.
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * enableNotifyDescriptor 启动
     *
     * @return 状态
     */
    private boolean enableNotifyDescriptor() {
        boolean status = false;
        // Unlike enableNotification, this waits for the descriptor write to finish and uses the
        // gatt field last set by a callback; the descriptor is written only if local notification
        // was enabled first.
        if (notifyCharacteristic != null
                && setNotification(gatt, notifyCharacteristic, true)) {

            BluetoothGattDescriptor clientConfig = notifyCharacteristic
                    .getDescriptor(CLIENT_CONFIG_UUID);
            if (clientConfig != null) {
                // Closed just before the write so only this write's completion can end the wait.
                descriptorLock.close();
                clientConfig
                        .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                status = gatt.writeDescriptor(clientConfig);
                Logger.debug(LOG_TAG, "writeDescriptor = " + status);
                if (status) {
                    // True only if onDescriptorWrite arrived within 30 s; the status that callback
                    // receives is not examined.
                    status = descriptorLock.block(TIMEOUT_MS);
                    if (status) {
                        descriptorLock.close();
                    }
                }
            }
        }
        return status;
    }

}
