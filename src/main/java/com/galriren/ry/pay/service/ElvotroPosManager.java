/*
 * Keeps one lazily created reader object per process and fans its events out to a listener list.
 * device() creates the reader on first use with a Dispatcher, so both the reader's own callbacks
 * and the results built in queryKsn and pay reach every registered listener. close drops the
 * reader and the listeners, and the next call through device() builds a fresh reader. The
 * connected flag only mirrors the last sendCommand result and is cleared by disconnectDevice,
 * close and release. queryKsn and pay run on the caller's thread and report only when the reader
 * returns.
 */
package com.galriren.ry.pay.service;

import com.elvotro.android.bluetooth.DeviceSearchListener;
import com.elvotro.protol.android.CommunicationListener;
import com.elvotro.protol.android.a_2;
import com.elvotro.protol.android.c;
import com.elvotro.protol.android.i;
import com.elvotro.protol.android.j;
import com.elvotro.protol.android.m;
import com.galriren.pay.net.AppContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide holder of the Elvotro Bluetooth reader (X05) that the reader screens share, and of
 * the listeners that its events are forwarded to. Results reach the listeners' a(String): the
 * serial as "KSN,serial", a card as "serial,random,track" with ",ic55,icNumber" added for a chip
 * card.
 */
public class ElvotroPosManager {

    private static ElvotroPosManager instance;

    /**
     * Copy-on-write lets a listener add or remove listeners while an event is being delivered;
     * each loop sees the list as it was when the loop began.
     */
    private final List<CommunicationListener> listeners =
            new CopyOnWriteArrayList<CommunicationListener>();
    private a_2 device;
    /**
     * volatile, so a read on another thread sees the latest value set by sendCommand or a
     * disconnect.
     */
    private volatile boolean connected;

    private ElvotroPosManager() {
    }

    public static synchronized ElvotroPosManager getInstance() {
        if (instance == null) {
            instance = new ElvotroPosManager();
        }
        return instance;
    }

    /**
     * Synchronized like close, so creating a reader and close's clearing of it cannot interleave.
     */
    private synchronized a_2 device() {
        if (device == null) {
            device = a_2.a(AppContext.instance, new Dispatcher());
        }
        return device;
    }

    public boolean isConnected() {
        return connected;
    }

    public void addListener(CommunicationListener listener) {
        // Adding a listener that is already registered is ignored, so it is not called twice for
        // one event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(CommunicationListener listener) {
        listeners.remove(listener);
    }

    public void startSearch(DeviceSearchListener listener) {
        device().a(listener);
    }

    /** Connects to the reader at the address; 0 means connected. */
    public int sendCommand(String address) {
        int result = device().a(address);
        // Any nonzero result marks the manager as not connected, even if it was connected before.
        connected = result == 0;
        return result;
    }

    /** Stops the search and drops the link. */
    public void disconnectDevice() {
        // Uses the field rather than device(), so a disconnect never creates a reader.
        if (device != null) {
            device.c();
            device.k();
        }
        connected = false;
    }

    /** Closes the reader and forgets the listeners; the next call opens it again. */
    public synchronized void close() {
        // Screens that still need events must add themselves again after a close.
        listeners.clear();
        if (device != null) {
            device.b();
            device = null;
        }
        connected = false;
    }

    /** Aborts what the reader is doing, then closes it. */
    public void release() {
        if (device != null) {
            device.h();
        }
        close();
    }

    public void queryKsn() {
        c result = device().f();
        // When result.n is 0 the serial from q is reported; otherwise n itself is handed to fail.
        if (result.n == 0) {
            report("KSN," + hex(result.q));
        } else {
            fail(result.n);
        }
    }

    /** Reads a card for the amount; the result is reported as described above. */
    public void pay(String amount) {
        // The message carries the date and time; the flags are those PosTerminal gives the reader.
        j message = new j();
        i date = new i();
        date.a(com.elvotro.android.b.a.b());
        message.a(date);
        m time = new m();
        time.a(com.elvotro.android.b.a.c());
        message.a(time);
        c result = device().a(1, 1, 1, 1, new byte[] {0x22, 0x79, 0, 0}, "123".getBytes(),
                amount, null, 50, message);
        // When only u is missing or short, fail receives result.n as it is, which can be 0.
        if (result.n != 0 || result.u == null || result.u.length < 4) {
            fail(result.n);
            return;
        }
        // The last 4 bytes of u are the random data the reader encrypted the track with.
        String track = hex(result.u);
        StringBuilder data = new StringBuilder();
        // If q gives "ABCD" and the track string is "1122334455667788", the data is
        // "ABCD,55667788,0|24|56|11223344": the last eight characters become the second field, and
        // the rest follow the fixed "0|24|56|" prefix.
        data.append(hex(result.q)).append(',')
                .append(track.substring(track.length() - 8)).append(',')
                .append("0|24|56|").append(track.substring(0, track.length() - 8));
        // The chip-card pair is appended only when both R and P are present, with R first and then
        // P.
        if (result.R != null && result.P != null) {
            data.append(',').append(hex(result.R)).append(',').append(hex(result.P));
        }
        report(data.toString());
    }

    /**
     * report and fail call the listeners on whatever thread runs pay or queryKsn.
     */
    private void report(String message) {
        for (CommunicationListener listener : listeners) {
            listener.a(message);
        }
    }

    private void fail(int code) {
        for (CommunicationListener listener : listeners) {
            listener.a(code, "读卡器操作失败");
        }
    }

    private static String hex(byte[] data) {
        return data == null ? "" : com.elvotro.android.b.a.a(data, 0, data.length);
    }

    /** Forwards the reader's events to every listener added. */
    private class Dispatcher implements CommunicationListener {

        @Override
        public void a() {
            for (CommunicationListener listener : listeners) {
                listener.a();
            }
        }

        @Override
        public void a(int code, String message) {
            for (CommunicationListener listener : listeners) {
                listener.a(code, message);
            }
        }

        @Override
        public void a(String message) {
            // Message events from the reader take the same path as the results built in this
            // class.
            report(message);
        }

        @Override
        public void b() {
            for (CommunicationListener listener : listeners) {
                listener.b();
            }
        }

        @Override
        public void c() {
            for (CommunicationListener listener : listeners) {
                listener.c();
            }
        }

        @Override
        public void d() {
            for (CommunicationListener listener : listeners) {
                listener.d();
            }
        }
    }
}
