package com.galriren.ry.pay.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galriren.ry.pay.posutils.TransferListener;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.DeviceOutofLineException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.module.external.me11.ME11SwipResult;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

/**
 * DeviceController over the Newland reader SDK: one connected Device at a time. The listener
 * callbacks that this class raises itself (a swiped card, a requested PIN) run on the main thread,
 * as the SDK's own do.
 */
public class DeviceControllerImpl implements DeviceController {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Device device;

    @Override
    public void connect(Context context, String addr, DeviceConnParams btConnParams,
            DeviceEventListener<ConnectionCloseEvent> listener) {
        device = Device.connect(context, addr, btConnParams, listener);
    }

    @Override
    public void disconnect() {
        if (device != null) {
            device.disconnect();
            device = null;
        }
    }

    @Override
    public String getSerialNumber() {
        return connected().getDeviceInfo().getCSN();
    }

    @Override
    public DeviceInfo getDeviceInfo2() {
        return connected().getDeviceInfo();
    }

    @Override
    public SwipResult swipeCard(int timeoutInSeconds) {
        return connected().readCard(new ModuleType[]{ModuleType.COMMON_SWIPER}, timeoutInSeconds, TimeUnit.SECONDS);
    }

    @Override
    public DeviceConnParams getConnParams() {
        return device == null ? null : device.getConnParams();
    }

    @Override
    public void cancel() {
        if (device != null) {
            device.cancel();
        }
    }

    /**
     * Reads a swiped or inserted card. emv_param carries the transaction time (yyMMddHHmmss as
     * BCD), which the SDK's card read does not take.
     */
    @Override
    public ME11SwipResult readMe11(byte[] emv_param, long timeout, TimeUnit unit) {
        return connected().readCard(new ModuleType[]{ModuleType.COMMON_SWIPER, ModuleType.COMMON_ICCARD},
                timeout, unit);
    }

    /**
     * Ends whatever the reader was doing so that it is ready for the next read; throws when no
     * reader is connected.
     */
    @Override
    public void powerOff() throws Exception {
        connected().cancel();
    }

    @Override
    public void startTransfer(BigDecimal amount, TransferListener listener) {
        connected().startEmv(amount, listener);
    }

    /**
     * Waits on a worker thread for a card on the given modules: a chip card starts the EMV
     * transfer, a swiped card goes to onCardSwiped with the seconds it took.
     */
    @Override
    public void startTransferWithModules(final ModuleType[] types, String acceptableInstructionTypes,
            final BigDecimal amount, final long timeout, final TimeUnit unit, final TransferListener listener) {
        final Device reader = connected();
        final long started = System.currentTimeMillis();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final ME11SwipResult card = reader.readCard(types, timeout, unit);
                    if (card.getReadModels()[0] == ModuleType.COMMON_ICCARD) {
                        reader.startEmv(amount, listener);
                        return;
                    }
                    final int seconds = (int) ((System.currentTimeMillis() - started) / 1000);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCardSwiped(card, amount, seconds);
                        }
                    });
                } catch (final RuntimeException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(null, e);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Asks for the PIN on a worker thread and hands the event to the listener on its UI handler,
     * or on the main thread. The reader's PIN pad keeps its own time limit. A lost reader or a
     * cancelled PIN pad hands a null event, as a refused PIN does.
     */
    @Override
    public void requestPin(final String accountNo, int timeout, final String title,
            final DeviceEventListener<PinInputEvent> listener) {
        final Device reader = connected();
        new Thread(new Runnable() {
            @Override
            public void run() {
                PinInputEvent read = null;
                try {
                    read = reader.inputPin(accountNo, 12, title);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                final PinInputEvent event = read;
                final Handler uiHandler = listener.getUIHandler();
                (uiHandler != null ? uiHandler : mainHandler).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onEvent(event, uiHandler);
                    }
                });
            }
        }).start();
    }

    @Override
    public PinInputEvent inputPin(String accountNo, int maxLen, String label) {
        return connected().inputPin(accountNo, maxLen, label);
    }

    @Override
    public DeviceInfo getModuleInfo() {
        return connected().getDeviceInfo();
    }

    private Device connected() {
        if (device == null) {
            throw new DeviceOutofLineException("设备未连接");
        }
        return device;
    }
}
