/*
 * Stand-in for the Landi mPOS reader SDK's entry point (audio-jack and Bluetooth readers). It
 * drives the one simulated reader of standin.SimulatedReader with no audio or Bluetooth I/O: a
 * search finds it, it opens at once, and the card of the reader.card.* properties is there as
 * soon as a card is waited for, inserted or swiped as reader.card.mode says. Each answer comes
 * later on the main looper, in the order of the calls; closing the reader drops those not yet
 * given. The reader's serial: reader.serial, default 0123456789ABCDEF.
 */
package com.landicorp.android.mpos.reader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.landicorp.android.mpos.reader.model.StartPBOCParam;
import com.landicorp.android.mpos.reader.model.StartPBOCResult;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;

import java.util.Map;

import standin.SimulatedReader;

public class LandiMPos {

    /** Progress code "请刷/插卡" (swipe or insert the card). */
    private static final int PROGRESS_SWIPE_OR_INSERT = 0xCE11;

    private static LandiMPos instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Object search = new Object();

    public static synchronized LandiMPos getInstance(Context context) {
        if (instance == null) {
            instance = new LandiMPos();
        }
        return instance;
    }

    public void startSearchDev(final CommunicationManagerBase.DeviceSearchListener listener, boolean b1, boolean b2,
            int timeout) {
        final DeviceInfo reader = new DeviceInfo("mPOS " + serial(),
                CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                listener.discoverOneDevice(reader);
            }
        }, search, SystemClock.uptimeMillis());
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                listener.discoverComplete();
            }
        }, search, SystemClock.uptimeMillis());
    }

    public void stopSearchDev() {
        handler.removeCallbacksAndMessages(search);
    }

    public void openDevice(CommunicationManagerBase.CommunicationMode mode, DeviceInfo deviceInfo,
            final BasicReaderListeners.OpenDeviceListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.openSucc();
            }
        });
    }

    public void closeDevice(final BasicReaderListeners.CloseDeviceListener listener) {
        handler.removeCallbacksAndMessages(null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.closeSucc();
            }
        });
    }

    public void getDeviceInfo(final BasicReaderListeners.GetDeviceInfoListener listener) {
        final MPosDeviceInfo info = new MPosDeviceInfo();
        info.clientSN = serial();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onGetDeviceInfoSucc(info);
            }
        });
    }

    public void waitingCard(BasicReaderListeners.WaitCardType type, String amount, final String prompt, int timeout,
            final BasicReaderListeners.WaitingCardListener listener) {
        final BasicReaderListeners.CardType card = SimulatedReader.chip()
                ? BasicReaderListeners.CardType.IC_CARD : BasicReaderListeners.CardType.MAGNETIC_CARD;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataProgress(PROGRESS_SWIPE_OR_INSERT, prompt);
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onWaitingCardSucc(card);
            }
        });
    }

    public void getPANPlain(final BasicReaderListeners.GetPANListener listener) {
        final String pan = SimulatedReader.cardNumber();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onGetPANSucc(pan);
            }
        });
    }

    public void getTrackDataCipher(final BasicReaderListeners.GetTrackDataCipherListener listener) {
        final String track2 = SimulatedReader.track2Hex("", SimulatedReader.TRACK_BYTES);
        final String serial = serial();
        final String random = SimulatedReader.randomHex(8);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onGetTrackDataCipherSucc("", track2, "", serial, random);
            }
        });
    }

    /**
     * Runs the chip card's transaction: the card's data (onEMVProcessSucc), then the data
     * elements for the host (onPBOCStartSuccess), with the amounts, date, time and type of param.
     */
    public void startPBOC(StartPBOCParam param, final BasicReaderListeners.EMVProcessListener emvListener,
            final PBOCStartListener startListener) {
        final MPosEMVProcessResult result = new MPosEMVProcessResult();
        result.setPan(SimulatedReader.cardNumber());
        result.setTrack2(SimulatedReader.track2Hex("", SimulatedReader.TRACK_BYTES));
        result.setExpireData(SimulatedReader.expiry());
        result.setPanSerial(String.format("%03d", SimulatedReader.cardSequence()));
        result.setRandom(SimulatedReader.randomHex(8));
        Map<String, String> data = SimulatedReader.chipData(param.getAuthorizedAmount(), serial(),
                SimulatedReader.TERMINAL_TAGS);
        data.put("9F03", param.getOtherAmount());
        data.put("9A", param.getDate());
        data.put("9F21", param.getTime());
        data.put("9C", String.format("%02X", param.getTransactionType() & 0xFF));
        final StartPBOCResult icData = new StartPBOCResult(SimulatedReader.fromHex(SimulatedReader.tlv(data)));
        handler.post(new Runnable() {
            @Override
            public void run() {
                emvListener.onEMVProcessSucc(result);
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                startListener.onPBOCStartSuccess(icData);
            }
        });
    }

    private static String serial() {
        return SimulatedReader.serial("reader.serial", "0123456789ABCDEF");
    }
}
