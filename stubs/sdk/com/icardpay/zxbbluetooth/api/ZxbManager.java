/*
 * Stand-in for the iCardPay "Zxb" Bluetooth reader SDK's manager. It drives the one simulated
 * reader of standin.SimulatedReader with no Bluetooth I/O: Bluetooth counts as on, a discovery
 * finds the reader, it connects at once, and the card of the reader.card.* properties is there
 * as soon as the card reader opens, inserted or swiped as reader.card.mode says. Each answer
 * comes later on the main looper, in the order of the calls. The reader's serial: reader.serial,
 * default 0123456789ABCDEF.
 */
package com.icardpay.zxbbluetooth.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import standin.SimulatedReader;

public class ZxbManager {

    private static final String READER_ADDRESS = "00:11:22:33:44:55";
    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;

    private static ZxbManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Object discovery = new Object();
    private final Set<BluetoothDevice> bondedDevices = new LinkedHashSet<BluetoothDevice>();
    private ZxbListener listener;
    private boolean debug;
    private boolean enabled = true;
    private int connectState = DISCONNECTED;

    public static synchronized ZxbManager getInstance(Context context) {
        if (instance == null) {
            instance = new ZxbManager();
        }
        return instance;
    }

    public void setZxbListener(ZxbListener listener) {
        this.listener = listener;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public int getConnectState() {
        return connectState;
    }

    public Set<BluetoothDevice> getBondedDevices() {
        return bondedDevices;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void openBluetooth() {
        enabled = true;
        post(null, "onStateChanged", new Call() {
            void on(ZxbListener l) {
                l.onStateChanged(BluetoothAdapter.STATE_ON);
            }
        });
    }

    public void startDiscovery() {
        final BluetoothDevice reader = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(READER_ADDRESS);
        post(discovery, "onDiscoveryStarted", new Call() {
            void on(ZxbListener l) {
                l.onDiscoveryStarted();
            }
        });
        post(discovery, "onDeviceFound", new Call() {
            void on(ZxbListener l) {
                l.onDeviceFound(reader, (short) -50);
            }
        });
        post(discovery, "onDiscoveryFinished", new Call() {
            void on(ZxbListener l) {
                l.onDiscoveryFinished();
            }
        });
    }

    public void cancelDiscovery() {
        handler.removeCallbacksAndMessages(discovery);
    }

    public void connect(final BluetoothDevice device) {
        post(null, "onConnectStateChanged", new Call() {
            void on(ZxbListener l) {
                l.onConnectStateChanged(device, CONNECTING);
            }
        });
        bondedDevices.add(device);
        connectState = CONNECTED;
        post(null, "onConnectStateChanged", new Call() {
            void on(ZxbListener l) {
                l.onConnectStateChanged(device, CONNECTED);
            }
        });
    }

    public void getDeviceInfo() {
        final String serial = serial();
        post(null, "onGetDeviceInfo", new Call() {
            void on(ZxbListener l) {
                l.onGetDeviceInfo("ZXB " + serial, "1.0", serial, 100);
            }
        });
    }

    public void openCardReader(int mode, int timeout) {
        final String state = SimulatedReader.chip() ? "05" : "00";
        post(null, "onOpenCardReader", new Call() {
            void on(ZxbListener l) {
                l.onOpenCardReader(state);
            }
        });
    }

    public void readTrackData() {
        final String pan = SimulatedReader.cardNumber();
        final String random = SimulatedReader.randomHex(8);
        final String track2 = SimulatedReader.track2Hex("", SimulatedReader.TRACK_BYTES);
        final String expiry = SimulatedReader.expiry();
        post(null, "onReadTrackData", new Call() {
            void on(ZxbListener l) {
                l.onReadTrackData(pan, random, track2, "", expiry, pan);
            }
        });
    }

    /** Runs the chip card's transaction at tradeTime (yyyyMMddHHmmss). */
    public void getPbocTradeData(String tradeType, String tradeTime, int timeout) {
        final String pan = SimulatedReader.cardNumber();
        final String random = SimulatedReader.randomHex(8);
        final String track2 = SimulatedReader.track2Hex("", SimulatedReader.TRACK_BYTES);
        final String expiry = SimulatedReader.expiry();
        final String sequence = String.format("%02d", SimulatedReader.cardSequence());
        Map<String, String> data = SimulatedReader.chipData(null, serial(), SimulatedReader.TERMINAL_TAGS);
        // The reader is told no amount.
        data.remove("9F02");
        data.remove("9F03");
        data.put("9A", tradeTime.substring(2, 8));
        data.put("9F21", tradeTime.substring(8, 14));
        final String icData = SimulatedReader.tlv(data);
        post(null, "onGetPbocTradeData", new Call() {
            void on(ZxbListener l) {
                l.onGetPbocTradeData("00", expiry, random, pan, sequence, pan, track2, icData);
            }
        });
    }

    /** Disconnects, drops the answers not yet given and forgets the listener. */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
        connectState = DISCONNECTED;
        synchronized (ZxbManager.class) {
            instance = null;
        }
    }

    private static String serial() {
        return SimulatedReader.serial("reader.serial", "0123456789ABCDEF");
    }

    private void post(Object token, final String event, final Call call) {
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                if (debug) {
                    Log.d("ZxbManager", event);
                }
                if (listener != null) {
                    call.on(listener);
                }
            }
        }, token, SystemClock.uptimeMillis());
    }

    private abstract static class Call {
        abstract void on(ZxbListener listener);
    }
}
