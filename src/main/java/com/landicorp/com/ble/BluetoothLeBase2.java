/*
 * Wraps the Android Bluetooth Low Energy API for a subclass, which receives adapter state changes,
 * scan results and GATT events through abstract hook methods. The constructor creates one
 * ScanCallback and one GattCallback, and the scan and connect helpers reuse them, so every result
 * goes through these inner classes, is logged, and is then passed to the matching hook. A typical
 * order is registerReceiver, startScan, stopScan, connectGatt, waiting for
 * onConnectionStateChange2, discoverServices, waiting for onServicesDiscovered2, then
 * findCharacteristic, setNotification with a client config descriptor write, and
 * writeCharacteristic. The connected flag is the only state the GATT callback shares with the
 * outer class.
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

import com.landicorp.com.convert.ByteConverter;
import com.landicorp.com.log.Logger;

import java.util.List;
import java.util.UUID;

/**
 * 蓝牙操作的基本类。
 */
public abstract class BluetoothLeBase2 {
    public static final String TAG = "acme_tag_andcomlib_BluetoothLeBase";

    private final static int TIMEOUT = 30 * 1000;

    public final static UUID SERVICE_UUID = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
    public final static UUID NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
    public final static UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");

    /**
     * 蓝牙官方推广使用的UUID
     */
    public static final String SHORT_UUID_PREFIX = "0000";
    public static final String UUID_SUFFIX = "-0000-1000-8000-00805f9b34fb";
    /**
     * Standard Client Characteristic Configuration descriptor, built from the short form: "2902"
     * becomes "00002902-0000-1000-8000-00805f9b34fb".
     */
    public static final UUID CLIENT_CONFIG_DESCRIPTOR_UUID = shortToUuid("2902");

    /**
     * Expands a 16-bit short UUID by putting the fixed prefix before it and the Bluetooth base
     * suffix after it.
     */
    private static UUID shortToUuid(String _uuid) {
        // The regex matches exactly four characters, so "290" or "29020" returns null rather than
        // throwing from UUID.fromString.
        if (!_uuid.matches(".{4}"))
            return null;

        return UUID.fromString(SHORT_UUID_PREFIX + _uuid + UUID_SUFFIX);
    }


    Context context;
    BluetoothManager bluetoothManager = null;
    BluetoothAdapter bluetoothAdapter = null;
    GattCallback gattCallback;
    ScanCallback scanCallback;

    /**
     * 蓝牙连接成功/失败、断开
     */
    boolean connected;

    /**
     * Builds both callbacks once, so stopScan can pass the same listener object that startScan
     * registered, and every connection made without an explicit callback reports to the same
     * hooks.
     */
    public BluetoothLeBase2(Context context) {
        this.context = context;
        this.bluetoothManager = this.getBluetoothManager();
        this.bluetoothAdapter = this.getBluetoothAdapter();
        this.gattCallback = new GattCallback();
        this.scanCallback = new ScanCallback();

    }

    private BluetoothManager getBluetoothManager() {
        return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    private BluetoothAdapter getBluetoothAdapter() {
        return getBluetoothManager().getAdapter();
    }

    /*****************************************************************************************/

    private StateReceiver stateReceiver = null;

    /**
     * Registering again is a no-op while a receiver is held, so repeated calls never register
     * twice; once unregisterReceiver clears the field, it can be called again.
     */
    public void registerReceiver() {
        if (stateReceiver == null) {
            Logger.info(TAG, "registerBluetoothLeReceiver...");
            stateReceiver = new StateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.setPriority(1000);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            context.registerReceiver(stateReceiver, filter);
        }
    }

    public void unregisterReceiver() {
        if (stateReceiver != null) {
            Logger.info(TAG, "unregisteredBluetoothLeReceiver...");
            // The receiver must be unregistered on the same context it was registered on, which is
            // the context stored by the constructor.
            context.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
    }

    /**
     * Converts adapter state broadcasts into the four abstract hooks; hooks run on the thread that
     * delivers the broadcast, one at a time per receiver instance because of the lock on the
     * receiver.
     */
    private class StateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (this) {
                final String action = intent.getAction();
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // A missing extra gives -1, which matches no case and falls to the default
                    // branch, so no hook fires.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    switch (state) {
                        case BluetoothAdapter.STATE_ON:// 开启
                            Logger.info(TAG, "BluetoothAdapter.STATE_ON");
                            onBluetoothOn();
                            break;
                        case BluetoothAdapter.STATE_OFF:// 关闭
                            Logger.info(TAG, "BluetoothAdapter.STATE_OFF");
                            onBluetoothOff();
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            Logger.info(TAG, "BluetoothAdapter.STATE_TURNING_ON");
                            onTurningOn();
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            Logger.info(TAG, "BluetoothAdapter.STATE_TURNING_OFF");
                            onTurningOff();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * 监听正在打开蓝牙
     */
    public abstract void onTurningOn();

    /**
     * 蓝牙已经开启
     */
    public abstract void onBluetoothOn();

    public abstract void onTurningOff();

    public abstract void onBluetoothOff();

    /*****************************************************************************************/

    /**
     * 蓝牙是否开启
     *
     * @return
     */
    public boolean isEnabled() {
        return bluetoothAdapter.isEnabled();
    }

    /**
     * 设置蓝牙的开关
     *
     * @param enable 是否开启
     * @return
     */
    public boolean setEnabled(boolean enable) {
        // Returns true without touching the adapter when it is already in the requested state;
        // otherwise it returns whether enable() or disable() started the change, and the finished
        // state arrives later through onBluetoothOn or onBluetoothOff if the receiver is
        // registered.
        boolean flag = true;
        if (enable != isEnabled()) {
            if (enable)
                flag = bluetoothAdapter.enable();
            else
                flag = bluetoothAdapter.disable();
        }

        return flag;
    }

    /**
     * 判断是否打开蓝牙并打印日志
     *
     * @return
     */
    public boolean isEnabledAndLog() {
        boolean isEnabled = bluetoothAdapter.isEnabled();
        Logger.info(TAG, "isBluetoothEnable = " + isEnabled);
        return isEnabled;
    }


    /**
     * 查询蓝牙是否已经连接
     *
     * @param address
     * @return
     */
    public boolean isConnected(String address) {
        // Asks the system BluetoothManager for the GATT connection state of the device at this
        // address, so the answer does not depend on the connected field kept by GattCallback.
        BluetoothDevice device = getRemoteDevice(address);
        return bluetoothManager.getConnectionState(device, BluetoothGatt.GATT) == BluetoothGatt.STATE_CONNECTED;
    }

    /********************************************************************************************/


    /**
     * 开始扫描
     *
     * @param leScanCallback
     * @return
     */
    private boolean startScanning(BluetoothAdapter.LeScanCallback leScanCallback) {
        // Uses the legacy LeScanCallback API; each found advertisement calls
        // ScanCallback.onLeScan.
        return getBluetoothAdapter().startLeScan(leScanCallback);
    }

    /**
     * 开始扫描
     *
     * @return
     */
    public boolean startScan() {
        // Always starts the scan with the shared scanCallback instance, the same object that
        // stopScan later passes to stopLeScan.
        return this.startScanning(scanCallback);
    }

    private void stopScanning(BluetoothAdapter.LeScanCallback leScanCallback) {
        getBluetoothAdapter().stopLeScan(leScanCallback);
    }

    /**
     * 停止扫描
     */
    public void stopScan() {
        this.stopScanning(scanCallback);
    }

    /********************************************************************************************/

    /**
     * onLeScan回调方法
     */
    public abstract void onLeScan2(BluetoothDevice device, int rssi, byte[] scanRecord);

    /**
     * Scan回调类
     */
    class ScanCallback implements BluetoothAdapter.LeScanCallback {
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            Logger.info(TAG, "device name:" + bluetoothDevice.getName() + "#mac:" + bluetoothDevice.getAddress() +
                    "#rssi:" + rssi + "#scanRecord:" + ByteConverter.bytesToHexString(scanRecord));

            // Logs first, then hands the same device, signal strength and raw advertisement bytes
            // to the subclass.
            onLeScan2(bluetoothDevice, rssi, scanRecord);
        }
    }

    /********************************************************************************************/

    private BluetoothDevice getRemoteDevice(String address) {
        return bluetoothAdapter.getRemoteDevice(address);
    }

    /**
     * 和服务端进行连接
     *
     * @return
     */
    public BluetoothGatt connectGatt(BluetoothDevice device, boolean autoConnect, BluetoothGattCallback gattCallback) {
        Logger.info(TAG, "BluetoothGatt:connectGatt");
        // Whichever callback is passed receives this connection's events; passing one other than
        // gattCallback skips the logging, the connected flag and the abstract hooks.
        return device.connectGatt(context, autoConnect, gattCallback);
    }

    /**
     * The overloads without a callback argument route events to the shared GattCallback, so the
     * subclass hooks fire.
     */
    public BluetoothGatt connectGatt(BluetoothDevice device, boolean autoConnect) {
        return this.connectGatt(device, autoConnect, gattCallback);
    }

    /**
     * 和服务端进行连接
     *
     * @param address 蓝牙地址
     * @return
     */
    private BluetoothGatt connectGatt(String address, boolean autoConnect, BluetoothGattCallback gattCallback) {
        BluetoothDevice device = getRemoteDevice(address);
        return connectGatt(device, autoConnect, gattCallback);
    }

    public BluetoothGatt connectGatt(String address, boolean autoConnect) {
        BluetoothDevice device = getRemoteDevice(address);
        return this.connectGatt(device, autoConnect);
    }

    /**
     * 连接蓝牙设备
     *
     * @return
     */
    public boolean connect(BluetoothGatt gatt) {
        Logger.info(TAG, "BluetoothGatt:connect");
        // Reconnects an existing BluetoothGatt object instead of creating a new one as connectGatt
        // does.
        return gatt.connect();
    }

    /**
     * 发现设备提供的Services
     *
     * @param gatt
     * @return
     */
    public boolean discoverServices(BluetoothGatt gatt) {
        // Only starts discovery; the result arrives in onServicesDiscovered2, and getServices and
        // findCharacteristic see the services only after that.
        return gatt.discoverServices();
    }

    /**
     * 获得服务
     *
     * @param gatt
     * @return
     */
    public List<BluetoothGattService> getServices(BluetoothGatt gatt) {
        return gatt.getServices();
    }


    /**
     * close releases the BluetoothGatt client, while disconnect below only drops the link and
     * leaves the object usable for connect.
     */
    public void close(BluetoothGatt gatt) {
        gatt.close();
        Logger.info(TAG, "BluetoothGatt:close");
    }

    public void disconnect(BluetoothGatt gatt) {
        gatt.disconnect();
        Logger.info(TAG, "BluetoothGatt:disconnect");
    }

    /********************************************************************************************/

    /**
     * Gatt回调
     */
    class GattCallback extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Logger.info(TAG, "onConnectionStateChange status:" + status + " ; newState:" + newState);

            // True only when the callback reports GATT_SUCCESS together with STATE_CONNECTED; any
            // failure status or disconnect sets it back to false.
            connected = (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED);

            // The subclass hook runs after connected has been updated, so it can read the new
            // value.
            onConnectionStateChange2(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Logger.info(TAG, "onServicesDiscovered status:" + status);

            onServicesDiscovered2(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            // Read results, descriptor reads, reliable write completion and remote signal strength
            // are only logged here; no hook exists for them.
            Logger.info(TAG, "onCharacteristicRead characteristic:" + ByteConverter.bytesToHexString(characteristic.getValue()) + " ; status:" + status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Logger.info(TAG, "onCharacteristicWrite " + " ; status:" + status);

            // Write completion is forwarded so the subclass can send the next write after the
            // previous one finishes.
            onCharacteristicWrite2(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            Logger.info(TAG, "onCharacteristicChanged ");

            // Notified data from the remote device reaches the subclass here, and only after
            // setNotification and the descriptor write have turned notifications on.
            onCharacteristicChanged2(gatt, characteristic);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            Logger.info(TAG, "onDescriptorRead");
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Logger.info(TAG, "onDescriptorWrite status:" + status);
            // Forwarded so the subclass learns when the client config descriptor write that
            // enables notifications has been applied.
            onDescriptorWrite2(gatt, descriptor, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            Logger.info(TAG, "onReliableWriteCompleted status:" + status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            Logger.info(TAG, "onReadRemoteRssi");
        }
    }

    /**
     * 连接成功、断开、发现新服务的时候进行回调
     */
    public abstract void onConnectionStateChange2(BluetoothGatt gatt, int status, int newState);

    public abstract void onServicesDiscovered2(BluetoothGatt gatt, int status);

    public abstract void onCharacteristicChanged2(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic); // 返回蓝牙模块发来的数据

    public abstract void onDescriptorWrite2(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    public abstract void onCharacteristicWrite2(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    /********************************************************************************************/

    /**
     * 查找第一个指定UUID的特征值，找不到时返回null
     *
     * @param gatt
     * @return
     */
    public BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, UUID uuid) {
        // Walks services and their characteristics in list order and returns the first
        // characteristic with a matching UUID, so a UUID repeated in two services always resolves
        // to the one found first.
        List<BluetoothGattService> gattServices = gatt.getServices();
        for (BluetoothGattService gattService : gattServices) {
            for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                if (gattCharacteristic.getUuid().equals(uuid)) {
                    return gattCharacteristic;
                }
            }
        }
        // Also reached when discovery has not finished yet, since the service list is then empty.
        return null;
    }

    /**
     * Changes the write type stored in the characteristic object; it applies to later
     * writeCharacteristic calls that use this object.
     */
    public void setWriteType(BluetoothGattCharacteristic characteristic, int writeType) {
        characteristic.setWriteType(writeType);
    }

    public boolean writeCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        return gatt.writeCharacteristic(characteristic);
    }


    /**
     * 设置蓝牙通知
     * 只有写了这条语句才能接收到onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)这个函数
     *
     * @param gatt
     * @param characteristic
     * @param enable
     * @return
     */
    public boolean setNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable) {
        // Only enables local delivery on this client; the remote device sends notifications after
        // the characteristic's CLIENT_CONFIG_DESCRIPTOR_UUID descriptor, fetched with
        // getDescriptor, gets its enable value and is written with writeDescriptor.
        return gatt.setCharacteristicNotification(characteristic, enable);
    }

    public BluetoothGattDescriptor getDescriptor(BluetoothGattCharacteristic characteristic, UUID uuid) {
        return characteristic.getDescriptor(uuid);
    }

    /**
     * The value must already be set on the descriptor object; completion comes back through
     * onDescriptorWrite2.
     */
    public boolean writeDescriptor(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        return gatt.writeDescriptor(descriptor);
    }

}
