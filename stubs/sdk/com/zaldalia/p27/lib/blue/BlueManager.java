/*
 * Stand-in for the DC reader SDK's BlueManager (com.zaldalia.p27.lib.blue): the link to the
 * reader and the reader's commands, over the simulated reader (standin.SimulatedReader). No
 * Bluetooth I/O: a search makes the platform report the simulated reader as found (the SDK's
 * BlueReceiver takes it up), a connect to its address succeeds at once (the SDK's ConnectTask
 * runs it), and the commands answer at once with the card of the reader.card.* properties. A
 * command's answer is a map of named fields; a chip transaction also gives its EMV tags by tag.
 * The reader's serial: reader.serial, default 8800000001.
 */
package com.zaldalia.p27.lib.blue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.zaldalia.p27.lib.bluetooth4.DcBleDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import standin.SimulatedReader;

public class BlueManager {

    /** Address of the simulated reader; the SDK takes only addresses starting 27 or 84. */
    public static final String ADDRESS = "84:0D:0C:00:00:01";
    static final UUID CONNECT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static final int SCAN_STOPPED = 0;
    public static final int SCAN_FOUND = 1;
    public static final int CONNECT_FAILED = 0;
    public static final int CONNECTED = 1;
    public static final int DISCONNECTED = 2;

    /** What the link reports to the SDK's controller. */
    public interface StateListener {
        void onScanStateChanged(int state, DcBleDevice device);

        void onConnectStateChanged(int state, DcBleDevice device);
    }

    /** The link to the simulated reader. */
    static class Link {
        private DcBleDevice device;

        void connect(String address, UUID uuid, long timeoutSeconds) {
            device = ADDRESS.equalsIgnoreCase(address)
                    ? new DcBleDevice(address.replace(":", ""), address, "") : null;
        }

        boolean isConnected() {
            return device != null;
        }

        DcBleDevice getDevice() {
            return device;
        }

        void close() {
            device = null;
        }
    }

    public final List<DcBleDevice> deviceList = new ArrayList<DcBleDevice>();
    final Link connector = new Link();
    final StateListener listener;
    List<String> filterUuids;
    boolean connected;
    DcBleDevice connectedDevice;
    boolean stopped;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private BlueReceiver receiver;
    private boolean scanning;
    private byte[] mainKey;
    private byte[] pinKey;
    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    public BlueManager(Context context, StateListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    boolean containsDevice(String address) {
        for (DcBleDevice device : deviceList) {
            if (device.getAddress().equalsIgnoreCase(address)) {
                return true;
            }
        }
        return false;
    }

    boolean isSupportedName(CharSequence name) {
        return name != null && name.length() > 0;
    }

    /** Searches for timeoutSeconds; the simulated reader is found at once. */
    public void startScan(String[] uuids, long timeoutSeconds) {
        stopped = false;
        deviceList.clear();
        filterUuids = uuids == null ? null : Arrays.asList(uuids);
        if (receiver == null) {
            receiver = new BlueReceiver(this);
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            context.registerReceiver(receiver, filter);
        }
        scanning = true;
        main.removeCallbacks(scanTimeout);
        main.postDelayed(scanTimeout, timeoutSeconds * 1000);
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
        found.putExtra(BluetoothDevice.EXTRA_DEVICE,
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS));
        context.sendBroadcast(found);
    }

    public void stopScan() {
        main.removeCallbacks(scanTimeout);
        if (scanning) {
            scanning = false;
            listener.onScanStateChanged(SCAN_STOPPED, null);
        }
    }

    public void connect(String address, long timeoutSeconds) {
        stopped = false;
        new Thread(new ConnectTask(this, address, timeoutSeconds)).start();
    }

    public boolean isConnected() {
        return connected;
    }

    public DcBleDevice getConnectedDevice() {
        return connectedDevice;
    }

    public void disconnect() {
        if (connected) {
            connected = false;
            connector.close();
            listener.onConnectStateChanged(DISCONNECTED, connectedDevice);
        }
    }

    /** Ends the search and the link, and stops taking broadcasts. */
    public void release() {
        stopped = true;
        stopScan();
        disconnect();
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /** TERMINALSN and KSN: both the reader's serial. */
    public Map<String, String> getDeviceInfo() {
        Map<String, String> info = new HashMap<String, String>();
        String serial = SimulatedReader.serial("reader.serial", "8800000001");
        info.put("TERMINALSN", serial);
        info.put("KSN", serial);
        return info;
    }

    public int getBatteryLevel() {
        return connected ? 100 : 0;
    }

    public boolean loadMainKey(String key) {
        mainKey = SimulatedReader.key(key, null);
        return mainKey != null;
    }

    /** Loads the PIN key; it comes encrypted under the main key when one was loaded. */
    public boolean loadWorkingKey(String encryptedPinKey) {
        byte[] key = SimulatedReader.key(encryptedPinKey, mainKey);
        if (key == null) {
            return false;
        }
        pinKey = key;
        return true;
    }

    /** Waits for a card: CARDTYPE 1 swiped, 2 chip inserted. */
    public Map<String, String> openDevice(String amount, char mode, int timeoutSeconds) {
        Map<String, String> answer = new HashMap<String, String>();
        answer.put("CARDTYPE", SimulatedReader.chip() ? "2" : "1");
        return answer;
    }

    /** The swiped card's track data. */
    public Map<String, String> readTrackData() {
        String track2 = SimulatedReader.track2Hex("", 0);
        Map<String, String> answer = new HashMap<String, String>();
        answer.put("CARDNUMBER", SimulatedReader.cardNumber());
        answer.put("TRACK2", track2);
        answer.put("TRACK2LENGTH", String.valueOf(track2.length()));
        answer.put("TRACK3", "");
        answer.put("TRACK3LENGTH", "0");
        answer.put("EXPIRED", SimulatedReader.expiry());
        answer.put("RANDOM", SimulatedReader.randomHex(8));
        answer.put("NEEDPIN", "1");
        return answer;
    }

    /** A chip transaction: the track data and the chip's EMV tags for the amount. */
    public Map<String, String> startIcCardTrans(Object transType, String amount) {
        Map<String, String> answer = readTrackData();
        answer.putAll(SimulatedReader.chipData(amount, null, SimulatedReader.FIELD_55_TAGS));
        return answer;
    }

    public Map<String, String> startInsertedCardTrans(Object transType, String amount) {
        return startIcCardTrans(transType, amount);
    }

    /** The card holder types the PIN: PINBLOCK, format 0 under the loaded PIN key. */
    public Map<String, String> getPinBlock(char cardType, Object transType, String amount,
            int timeoutSeconds) {
        Map<String, String> answer = new HashMap<String, String>();
        if (cardType != '\0') {
            answer.put("PINBLOCK", encryptPin(SimulatedReader.pin()));
        }
        return answer;
    }

    public String encryptPin(String pin) {
        return SimulatedReader.pinBlock(pin, SimulatedReader.cardNumber(), pinKey);
    }
}
