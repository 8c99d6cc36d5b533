/*
 * Stand-in for the Elvotro audio reader SDK's entry class (com.elvotro.cswiper4.a), over the
 * simulated reader (standin.SimulatedReader): the reader is always plugged in, gives its
 * serial, and reads the card of the reader.card.* properties. Events reach the listener on the
 * main looper. No audio I/O. The reader's serial: reader.serial, default 8800000001.
 */
package com.elvotro.cswiper4;

import android.content.Context;

import com.elvotro.protol.android.j;

import standin.SimulatedReader;

public class a {

    private final CSwiperStateChangedListener listener;
    private boolean started;
    private boolean released;
    private volatile boolean busy;
    private volatile boolean interrupted;

    private a(CSwiperStateChangedListener listener) {
        this.listener = listener;
    }

    public static a a(Context context, CSwiperStateChangedListener listener) {
        return new a(listener);
    }

    /** Starts listening on the audio jack: the reader is found plugged in. */
    public void h() {
        if (released) {
            return;
        }
        started = true;
        SimulatedReader.deliver(new Runnable() {
            @Override
            public void run() {
                listener.g();
            }
        });
    }

    /** Stops listening. */
    public void i() {
        started = false;
        f();
    }

    /** Releases the reader. */
    public void e() {
        i();
        released = true;
    }

    /** Stops the running operation. */
    public void f() {
        interrupted = busy;
    }

    /** Whether a reader is plugged in and listened to. */
    public boolean b() {
        return started;
    }

    /** The reader's serial (KSN). */
    public String c() {
        if (!started) {
            return null;
        }
        return SimulatedReader.toHex(SimulatedReader.serialBytes(serial()));
    }

    /** Swipes with the default random data and timeout. */
    public void a() {
        a(1, null, null, 30);
    }

    /** Waits for a swipe (or a chip) and reports the card. */
    public void a(int mode, byte[] randomData, byte[] extraData, int timeout) {
        readCard(false, null);
    }

    /** A transaction: waits for a card and reports it with the chip's data for the amount. */
    public void a(byte dataType, byte[] flags, byte[] randomData, String amount,
            byte[] extraData, int timeout, j message) {
        readCard(true, amount);
    }

    private static String serial() {
        return SimulatedReader.serial("reader.serial", "8800000001");
    }

    private void readCard(final boolean transaction, final String amount) {
        if (!started || busy) {
            throw new IllegalStateException("reader not idle");
        }
        busy = true;
        interrupted = false;
        final boolean chip = SimulatedReader.chip();
        SimulatedReader.deliver(new Runnable() {
            @Override
            public void run() {
                if (transaction) {
                    listener.f();
                } else {
                    listener.e();
                }
                if (chip) {
                    listener.i();
                } else {
                    listener.a();
                }
                listener.d();
            }
        });
        if (interrupted) {
            busy = false;
            SimulatedReader.deliver(new Runnable() {
                @Override
                public void run() {
                    listener.b();
                }
            });
            return;
        }
        final String ksn = c();
        final String track = SimulatedReader.track2Hex("", 0);
        final String random = SimulatedReader.randomHex(4);
        final byte[] icSerial = chip ? new byte[] {(byte) SimulatedReader.cardSequence()} : null;
        final byte[] icData = chip ? SimulatedReader.fromHex(SimulatedReader.tlv(
                SimulatedReader.chipData(amount, null, SimulatedReader.FIELD_55_TAGS))) : null;
        busy = false;
        SimulatedReader.deliver(new Runnable() {
            @Override
            public void run() {
                listener.a("", ksn, track, 0, track.length(), 0, random,
                        SimulatedReader.maskedCardNumber('*'), SimulatedReader.cardNumber(),
                        SimulatedReader.expiry(), "", "", chip ? 1 : 0, icSerial, icData);
            }
        });
    }
}

