/*
 * Stand-in for the Newland reader SDK's connection to a reader (ME11 on the audio jack, ME3x on
 * Bluetooth). It connects the one simulated reader of standin.SimulatedReader at once, with no
 * audio or Bluetooth I/O: the card of the reader.card.* properties is there as soon as a read
 * starts, on the chip reader or the stripe reader as reader.card.mode says, and its cardholder
 * types reader.card.pin on the reader's PIN pad. Events run on the main looper. The reader's
 * serial: reader.serial, default 0123456789ABCDEF.
 */
package com.newland.mtype;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.swiper.Account;
import com.newland.mtype.module.external.me11.ME11SwipResult;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import standin.SimulatedReader;

public class Device {

    private final DeviceConnParams connParams;
    private final DeviceEventListener<ConnectionCloseEvent> closeListener;
    private boolean connected = true;
    private EmvTransController transaction;

    private Device(DeviceConnParams connParams, DeviceEventListener<ConnectionCloseEvent> closeListener) {
        this.connParams = connParams;
        this.closeListener = closeListener;
    }

    /** Connects the reader that the driver (by class name) serves; any driver finds the simulated one. */
    public static Device connect(Context context, String driverName, DeviceConnParams connParams,
            DeviceEventListener<ConnectionCloseEvent> closeListener) {
        return new Device(connParams, closeListener);
    }

    public DeviceConnParams getConnParams() {
        return connParams;
    }

    public DeviceInfo getDeviceInfo() {
        checkConnected();
        return new DeviceInfo(serial());
    }

    /**
     * Waits for a card on the given modules and reads it. The card is read by the module that
     * reader.card.mode names when that module is asked for, else by the first one asked for.
     */
    public ME11SwipResult readCard(ModuleType[] modules, long timeout, TimeUnit unit) {
        checkConnected();
        ModuleType presented = SimulatedReader.chip() ? ModuleType.COMMON_ICCARD : ModuleType.COMMON_SWIPER;
        ModuleType reader = Arrays.asList(modules).contains(presented) ? presented : modules[0];
        return new ME11SwipResult(new ModuleType[]{reader}, new Account(SimulatedReader.cardNumber()),
                track2(), SimulatedReader.random(8), SimulatedReader.serialBytes(serial()));
    }

    /** Runs the chip card's EMV transaction for the amount (in yuan). */
    public void startEmv(BigDecimal amount, EmvControllerListener listener) {
        checkConnected();
        byte[] track = track2();
        byte[] eqvData = Arrays.copyOf(track, track.length + 8);
        System.arraycopy(SimulatedReader.random(8), 0, eqvData, track.length, 8);
        long fen = amount.movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValue();
        EmvTransInfo info = new EmvTransInfo(SimulatedReader.cardNumber(), SimulatedReader.cardSequence(), eqvData,
                SimulatedReader.chipData(String.valueOf(fen), serial(), SimulatedReader.TERMINAL_TAGS));
        transaction = new EmvTransController(listener, info);
        transaction.start();
    }

    /** The cardholder's PIN as a PIN block over the account; null when it is longer than maxLength. */
    public PinInputEvent inputPin(String account, int maxLength, String prompt) {
        checkConnected();
        if (SimulatedReader.pin().length() > maxLength) {
            return null;
        }
        String pinBlock = SimulatedReader.pinBlock(SimulatedReader.pin(), account, null);
        return new PinInputEvent(SimulatedReader.fromHex(pinBlock), SimulatedReader.serialBytes(serial()));
    }

    /** Ends the running transaction, if any. */
    public void cancel() {
        if (transaction != null) {
            transaction.cancelEmv();
            transaction = null;
        }
    }

    /** Closes the connection and reports it to the listener given at connect. */
    public void disconnect() {
        cancel();
        connected = false;
        final Handler uiHandler = closeListener.getUIHandler();
        (uiHandler != null ? uiHandler : new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                closeListener.onEvent(new ConnectionCloseEvent(null), uiHandler);
            }
        });
    }

    private static String serial() {
        return SimulatedReader.serial("reader.serial", "0123456789ABCDEF");
    }

    /** Track 2 in plain hex, in the reader's 24-byte track field. */
    private static byte[] track2() {
        return SimulatedReader.fromHex(SimulatedReader.track2Hex("", SimulatedReader.TRACK_BYTES));
    }

    private void checkConnected() {
        if (!connected) {
            throw new DeviceOutofLineException("设备未连接");
        }
    }
}
