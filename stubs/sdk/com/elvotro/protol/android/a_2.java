/*
 * Stand-in for the Elvotro Bluetooth reader SDK's command engine (com.elvotro.protol.android.a_2),
 * over the simulated reader (standin.SimulatedReader): the reader is found at once, connects at
 * once, gives its serial, and reads the card of the reader.card.* properties. Events reach the
 * listener on the main looper. No Bluetooth I/O. The reader's serial: reader.serial, default
 * 8800000001.
 */
package com.elvotro.protol.android;

import android.content.Context;

import com.elvotro.android.bluetooth.BluetoothDeviceInfo;
import com.elvotro.android.bluetooth.DeviceSearchListener;

import standin.SimulatedReader;

public class a_2 {

    /** Name and address under which the simulated reader is found. */
    public static final String NAME = "BT-POS-SIM";
    public static final String ADDRESS = "00:0E:0E:00:00:01";

    private final CommunicationListener listener;
    private volatile boolean connected;
    private volatile boolean aborted;

    private a_2(CommunicationListener listener) {
        this.listener = listener;
    }

    /** An engine that reports to the given listener. */
    public static a_2 a(Context context, CommunicationListener listener) {
        return new a_2(listener);
    }

    public CommunicationListener a() {
        return listener;
    }

    /** Searches: the simulated reader is found, then the search ends. */
    public void a(final DeviceSearchListener searchListener) {
        SimulatedReader.deliver(new Runnable() {
            @Override
            public void run() {
                BluetoothDeviceInfo device = new BluetoothDeviceInfo();
                device.setDevice(NAME, ADDRESS);
                searchListener.onDeviceFound(device);
                searchListener.onSearchFinished();
            }
        });
    }

    /** Connects to the reader at the address: 0 connected, -1 no reader there. */
    public int a(String address) {
        connected = ADDRESS.equalsIgnoreCase(address);
        return connected ? 0 : -1;
    }

    /** Closes the engine: drops the link. */
    public void b() {
        connected = false;
    }

    /** Stops a search; the simulated search has already ended. */
    public void c() {
    }

    /** Aborts the running command. */
    public void h() {
        aborted = true;
    }

    /** Drops the link to the reader. */
    public void k() {
        connected = false;
    }

    /** Reads the terminal's serial. */
    public c f() {
        c result = new c();
        if (!connected) {
            result.n = 1;
            return result;
        }
        result.q = SimulatedReader.serialBytes(serial());
        return result;
    }

    /**
     * A card transaction: the reader asks for a card, reads it, asks for the PIN and returns the
     * serial, the PIN block (format 0, in clear: the app loads no key into this reader) and the
     * track, each followed by the transaction's 4 random bytes, and for a chip card its field 55
     * and sequence number.
     */
    public c a(int function, int cardMode, int encryptMode, int displayMode, byte[] flags,
            byte[] randomData, String amount, byte[] extraData, int timeout,
            TransactionCallback message) {
        c result = new c();
        if (!connected) {
            result.n = 1;
            return result;
        }
        aborted = false;
        event(2);
        event(3);
        event(1);
        if (aborted) {
            result.n = 10;
            return result;
        }
        result.q = SimulatedReader.serialBytes(serial());
        byte[] random = SimulatedReader.random(4);
        result.s = withRandom(SimulatedReader.fromHex(
                SimulatedReader.pinBlock(SimulatedReader.pin(), SimulatedReader.cardNumber(), null)), random);
        result.u = withRandom(SimulatedReader.fromHex(SimulatedReader.track2Hex("", 0)), random);
        if (SimulatedReader.chip()) {
            result.R = SimulatedReader.fromHex(SimulatedReader.tlv(
                    SimulatedReader.chipData(amount, null, SimulatedReader.FIELD_55_TAGS)));
            result.P = new byte[] {(byte) SimulatedReader.cardSequence()};
        }
        return result;
    }

    private static byte[] withRandom(byte[] data, byte[] random) {
        byte[] joined = new byte[data.length + random.length];
        System.arraycopy(data, 0, joined, 0, data.length);
        System.arraycopy(random, 0, joined, data.length, random.length);
        return joined;
    }

    private static String serial() {
        return SimulatedReader.serial("reader.serial", "8800000001");
    }

    /** 1 waiting for the PIN, 2 waiting for a card, 3 card read. */
    private void event(final int event) {
        SimulatedReader.deliver(new Runnable() {
            @Override
            public void run() {
                if (event == 1) {
                    listener.onWaitingForPin();
                } else if (event == 2) {
                    listener.onWaitingForCard();
                } else {
                    listener.onCardRead();
                }
            }
        });
    }
}
