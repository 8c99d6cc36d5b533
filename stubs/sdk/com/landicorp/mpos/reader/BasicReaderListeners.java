/*
 * Stand-in for the Landi mPOS reader SDK's listeners and card types. The reader calls them on
 * the main looper.
 */
package com.landicorp.mpos.reader;

import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult;

public class BasicReaderListeners {

    public enum WaitCardType {
        MAGNETIC_IC_CARD_RFCARD
    }

    public enum CardType {
        MAGNETIC_CARD,
        IC_CARD,
        RF_CARD
    }

    public interface OpenDeviceListener {

        void openSucc();

        void openFail();
    }

    public interface CloseDeviceListener {

        void closeSucc();
    }

    public interface GetDeviceInfoListener {

        void onError(int errorCode, String message);

        void onGetDeviceInfoSucc(MPosDeviceInfo deviceInfo);
    }

    public interface WaitingCardListener {

        void onError(int errorCode, String message);

        void onWaitingCardSucc(CardType cardType);

        void onDataProgress(int progressCode, String message);
    }

    public interface GetPANListener {

        void onError(int errorCode, String message);

        void onGetPANSucc(String pan);
    }

    /**
     * The tracks as the reader hands them: track 1, track 2, track 3, the reader's serial and the
     * random number. The simulated reader hands track 2 in plain (see standin.SimulatedReader)
     * and "" for the tracks its card lacks.
     */
    public interface GetTrackDataCipherListener {

        void onError(int errorCode, String message);

        void onGetTrackDataCipherSucc(String track1, String track2, String track3, String serialNumber,
                String random);
    }

    public interface EMVProcessListener {

        void onError(int errorCode, String message);

        void onEMVProcessSucc(MPosEMVProcessResult result);
    }
}
