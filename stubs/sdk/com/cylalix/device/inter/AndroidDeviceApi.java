/*
 * Stand-in for the Cylalix reader SDK's transport AndroidDeviceApi (com.cylalix.device.inter),
 * over the simulated reader (standin.SimulatedReader). No Bluetooth I/O: once the SDK is
 * initialised, the reader is in range (it is reported as found whenever a search starts, and at
 * once), connects at once, and answers DeviceApi's commands:
 * - the read-card command (F0 F0 ...): the card of the reader.card.* properties, as the card
 *   type byte (00 swiped, 01 chip), the fields (one-byte tag, one-byte length, value) and 90 00;
 *   swiped: 1 card number, 2 track 2, 3 expiry, 4 service code, 5 random; chip: 1 card sequence,
 *   2 card number, 3 IC data, 4 track 2, 5 random;
 * - DeviceApi's other commands are blank (empty) in this copy, so an empty command is answered
 *   with what the reader has to give: the PIN block (format 0, in clear: the app loads no key
 *   into this reader) right after a card read, else its serial as field 1; both end in 90 00;
 * - anything else: 6D 00 (not supported).
 * The reader's serial: reader.serial, default 8800000001.
 */
package com.cylalix.device.inter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cylalix.bluetooth.manage.util.BlueToothConfig;
import com.cylalix.bluetooth.manage.util.BlueToothUtil;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import standin.SimulatedReader;

public class AndroidDeviceApi<T extends BluetoothDevice> {

    /** Name and address of the simulated reader. */
    public static final String NAME = "MPOS-SIM";
    public static final String ADDRESS = "00:0C:0C:00:00:01";

    private Context context;
    private BroadcastReceiver receiver;
    private volatile boolean pinPending;

    /** Initialises the SDK: it collects found devices into BlueToothUtil.items from now on. */
    public Object init(Context context, Object[] args) {
        this.context = context.getApplicationContext();
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(intent.getAction())) {
                        announce();
                        return;
                    }
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    for (BluetoothDevice item : BlueToothUtil.items) {
                        if (item.getAddress().equals(device.getAddress())) {
                            return;
                        }
                    }
                    BlueToothUtil.items.add(device);
                }
            };
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            this.context.registerReceiver(receiver, filter);
        }
        announce();
        return Boolean.TRUE;
    }

    /** The simulated reader answers a search: the platform reports it as found. */
    private void announce() {
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
        found.putExtra(BluetoothDevice.EXTRA_DEVICE,
                BlueToothConfig.mBluetoothAdapter.getRemoteDevice(ADDRESS));
        found.putExtra(BluetoothDevice.EXTRA_NAME, NAME);
        context.sendBroadcast(found);
    }

    public boolean connect(T device) {
        boolean connected = device != null && ADDRESS.equalsIgnoreCase(device.getAddress());
        BlueToothConfig.BT_CONN_STATE = connected;
        BlueToothUtil.ACL_BT_CONN_STATE = connected;
        return connected;
    }

    public boolean disConnect() {
        BlueToothConfig.BT_CONN_STATE = false;
        BlueToothUtil.ACL_BT_CONN_STATE = false;
        pinPending = false;
        return true;
    }

    /** Ends the running command: a card read no longer waits for its PIN. */
    public void cancel() {
        pinPending = false;
    }

    /** Sends a command and puts the reply into reply; returns its length, or -1 when offline. */
    public int transCommand(byte[] command, int length, byte[] reply, long timeout) {
        if (!BlueToothConfig.BT_CONN_STATE) {
            return -1;
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        if (length >= 2 && command[0] == (byte) 0xF0 && command[1] == (byte) 0xF0) {
            readCard(answer, SimulatedReader.toHex(Arrays.copyOfRange(command, 5, 11)));
            pinPending = true;
        } else if (length == 0 && pinPending) {
            pinPending = false;
            byte[] pinBlock = SimulatedReader.fromHex(
                    SimulatedReader.pinBlock(SimulatedReader.pin(), SimulatedReader.cardNumber(), null));
            answer.write(pinBlock, 0, pinBlock.length);
        } else if (length == 0) {
            field(answer, 1, SimulatedReader.serialBytes(
                    SimulatedReader.serial("reader.serial", "8800000001")));
        } else {
            answer.write(0x6D);
            answer.write(0x00);
            return copy(answer, reply);
        }
        answer.write(0x90);
        answer.write(0x00);
        return copy(answer, reply);
    }

    private static void readCard(ByteArrayOutputStream answer, String amountFen) {
        byte[] cardNumber = SimulatedReader.fromHex(SimulatedReader.padded(SimulatedReader.cardNumber(), 0));
        byte[] track2 = SimulatedReader.fromHex(SimulatedReader.track2Hex("", 0));
        byte[] random = SimulatedReader.random(8);
        if (SimulatedReader.chip()) {
            answer.write(0x01);
            field(answer, 1, new byte[] {(byte) SimulatedReader.cardSequence()});
            field(answer, 2, cardNumber);
            field(answer, 3, SimulatedReader.fromHex(SimulatedReader.tlv(
                    SimulatedReader.chipData(amountFen, null, SimulatedReader.FIELD_55_TAGS))));
            field(answer, 4, track2);
            field(answer, 5, random);
        } else {
            answer.write(0x00);
            field(answer, 1, cardNumber);
            field(answer, 2, track2);
            field(answer, 3, SimulatedReader.fromHex(SimulatedReader.expiry()));
            field(answer, 4, SimulatedReader.fromHex("0101"));
            field(answer, 5, random);
        }
    }

    private static void field(ByteArrayOutputStream answer, int tag, byte[] value) {
        answer.write(tag);
        answer.write(value.length);
        answer.write(value, 0, value.length);
    }

    private static int copy(ByteArrayOutputStream answer, byte[] reply) {
        byte[] bytes = answer.toByteArray();
        System.arraycopy(bytes, 0, reply, 0, bytes.length);
        return bytes.length;
    }
}
