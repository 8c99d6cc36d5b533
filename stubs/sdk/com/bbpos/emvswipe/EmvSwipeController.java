/*
 * Stand-in for the BBPOS audio-jack EMV card-reader SDK (com.bbpos.emvswipe.EmvSwipeController),
 * with the members, nested types and listener the app uses. No audio I/O: the simulated reader is
 * plugged in when startAudio is called and reads the card of standin.SimulatedReader. Callbacks
 * arrive asynchronously on a Handler of the main looper, as the SDK delivers them.
 *
 * System property: reader.emvswipe.serial, else reader.serial (csn, and the first 16 digits of the
 * KSN; hex digits, default 6200112233445566).
 * Swipe: onWaitingForCard, onReturnCheckCardResult(MCR, maskedPAN/PAN/expiryDate/ksn/randomNumber/
 * encTrack2/encTrack3...). Chip: onReturnCheckCardResult(ICC); startEmv asks onRequestTerminalTime
 * (only when its data hold no terminalTime), onRequestSetAmount, onRequestFinalConfirm,
 * onRequestPinEntry, onRequestOnlineProcess (decodeTlv keys onlineMessageKsn, encOnlineMessage,
 * maskedPAN, encTrack2Eq, encTrack2EqRandomNumber and lower-case EMV tags such as 5f24, 5f34), then
 * onReturnBatchData and the result: onReturnTransactionResult(APPROVED, data) when the host's 8A
 * is "3030", else the one-argument form. Answers outside their step are ignored.
 */
package com.bbpos.emvswipe;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import standin.SimulatedReader;

public class EmvSwipeController {

    public enum CheckCardResult {
        NONE, ICC, NOT_ICC, BAD_SWIPE, MCR, NO_RESPONSE, TRACK2_ONLY, NFC_TRACK2, USE_ICC_CARD
    }

    public enum TransactionType { GOODS }

    public enum TransactionResult { APPROVED, DECLINED, CANCEL }

    public enum AutoConfigError { PHONE_NOT_SUPPORTED, INTERRUPTED }

    public enum Error {
        TIMEOUT, CMD_NOT_AVAILABLE, DEVICE_RESET, UNKNOWN, DEVICE_BUSY, INPUT_OUT_OF_RANGE, INPUT_INVALID_FORMAT,
        INPUT_ZERO_VALUES, INPUT_INVALID, CASHBACK_NOT_SUPPORTED, CRC_ERROR, COMM_ERROR
    }

    public enum DisplayText {
        AMOUNT, AMOUNT_OK_OR_NOT, APPROVED, CALL_YOUR_BANK, CANCEL_OR_ENTER, CARD_ERROR, DECLINED, ENTER_AMOUNT,
        ENTER_PIN, INCORRECT_PIN, INSERT_CARD, NOT_ACCEPTED, PIN_OK, PLEASE_WAIT, PROCESSING_ERROR, REMOVE_CARD,
        USE_CHIP_READER, USE_MAG_STRIPE, TRY_AGAIN, REFER_TO_YOUR_PAYMENT_DEVICE, TRANSACTION_TERMINATED,
        TRY_ANOTHER_INTERFACE, ONLINE_REQUIRED, PROCESSING, WELCOME, PRESENT_ONLY_ONE_CARD, CAPK_LOADING_FAILED,
        LAST_PIN_TRY
    }

    public enum BatteryStatus { }

    public enum NfcDataExchangeStatus { }

    public enum StartEmvResult { }

    public enum TerminalSettingStatus { }

    public interface EmvSwipeControllerListener {
        void onWaitingForCard();
        void onDevicePlugged();
        void onDeviceUnplugged();
        void onNoDeviceDetected();
        void onDeviceHere(boolean isHere);
        void onPowerDown();
        void onBatteryLow(BatteryStatus batteryStatus);
        void onError(Error error);
        void onRequestSetAmount();
        void onRequestPinEntry();
        void onRequestFinalConfirm();
        void onRequestSelectApplication(ArrayList<String> appList);
        void onRequestOnlineProcess(String tlv);
        void onRequestTerminalTime();
        void onRequestDisplayText(DisplayText displayText);
        void onRequestClearDisplay();
        void onRequestVerifyID(String reason);
        void onRequestReferProcess(String pan);
        void onRequestAdviceProcess(String tlv);
        void onRequestCheckServerConnectivity();
        void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable<String, String> decodeData);
        void onReturnCancelCheckCardResult(boolean isSuccess);
        void onReturnDeviceInfo(Hashtable<String, String> deviceInfo);
        void onReturnKsn(Hashtable<String, String> ksns);
        void onReturnStartEmvResult(StartEmvResult startEmvResult, String ksn);
        void onReturnBatchData(String tlv);
        void onReturnTransactionLog(String tlv);
        void onReturnReversalData(String tlv);
        void onReturnTransactionResult(TransactionResult transactionResult);
        void onReturnTransactionResult(TransactionResult transactionResult, Hashtable<String, String> data);
        void onReturnEncryptPinResult(String pinBlock, String ksn);
        void onReturnEncryptDataResult(String data, String ksn);
        void onReturnEmvCardDataResult(boolean isSuccess, String tlv);
        void onReturnEmvCardNumber(String cardNumber);
        void onReturnApduResult(boolean isSuccess, String apdu, int apduLength);
        void onReturnApduResultWithPkcs7Padding(boolean isSuccess, String apdu);
        void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength);
        void onReturnPowerOffIccResult(boolean isSuccess);
        void onReturnPowerOnNfcResult(boolean isSuccess, String atr, int atrLength);
        void onReturnPowerOffNfcResult(boolean isSuccess);
        void onReturnNfcDataResult(NfcDataExchangeStatus status, String data, int dataLength);
        void onReturnViposExchangeApduResult(String apdu);
        void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> data);
        void onReturnUpdateTerminalSettingResult(TerminalSettingStatus status);
        void onReturnReadTerminalSettingResult(TerminalSettingStatus status, String tlv);
        void onAutoConfigProgressUpdate(double percentage);
        void onAutoConfigError(AutoConfigError autoConfigError);
        void onAutoConfigCompleted(boolean isDefaultSettings, String autoConfigSettings);
    }

    private enum Step { NONE, TIME, AMOUNT, FINAL_CONFIRM, PIN, ONLINE }

    private static int ksnCounter;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final EmvSwipeControllerListener listener;
    private boolean audioStarted;
    private boolean autoConfigCancelled;
    private boolean cardIn;
    private boolean chip;
    private Step step = Step.NONE;
    private String terminalTime;
    private String amount;
    private String currency;
    private String iccData;

    public EmvSwipeController(Context context, EmvSwipeControllerListener listener) {
        this.listener = listener;
    }

    /** Reader tags carry their names, EMV tags come in lower case (5f24). */
    public static Hashtable<String, String> decodeTlv(String tlv) {
        Hashtable<String, String> decoded = new Hashtable<String, String>();
        for (Map.Entry<String, String> item : SimulatedReader.parseTlv(tlv).entrySet()) {
            String tag = item.getKey();
            String value = item.getValue();
            if ("C0".equals(tag)) {
                decoded.put("onlineMessageKsn", value);
            } else if ("C2".equals(tag)) {
                decoded.put("encOnlineMessage", value);
            } else if ("C4".equals(tag)) {
                decoded.put("maskedPAN", new String(SimulatedReader.fromHex(value), StandardCharsets.US_ASCII));
            } else if ("C8".equals(tag)) {
                decoded.put("encTrack2Eq", value);
            } else if ("CA".equals(tag)) {
                decoded.put("encTrack2EqRandomNumber", value);
            } else if (!SimulatedReader.isReaderTag(tag)) {
                decoded.put(tag.toLowerCase(), value);
            }
        }
        return decoded;
    }

    /** The ICC data (field 55) within an online message or batch data. */
    public static String viposGetIccData(String tlv) {
        return SimulatedReader.iccDataOf(tlv);
    }

    public void startAudio() {
        audioStarted = true;
    }

    public void stopAudio() {
        audioStarted = false;
        step = Step.NONE;
        handler.removeCallbacksAndMessages(null);
    }

    public void resetEmvSwipeController() {
        cardIn = false;
        step = Step.NONE;
    }

    public void checkCard() {
        if (!audioStarted) {
            send("onNoDeviceDetected", null, null);
            return;
        }
        cardIn = true;
        chip = SimulatedReader.chip();
        step = Step.NONE;
        send("onWaitingForCard", null, null);
        if (chip) {
            send("onReturnCheckCardResult", CheckCardResult.ICC, new Hashtable<String, String>());
        } else {
            send("onReturnCheckCardResult", CheckCardResult.MCR, SimulatedReader.swipeData(nextKsn()));
        }
    }

    public void getDeviceInfo() {
        if (!audioStarted) {
            send("onNoDeviceDetected", null, null);
            return;
        }
        // Only csn is filled in, so reading any other device-info key, such as the firmware
        // version or battery level the SDK also reports, gives null here.
        Hashtable<String, String> info = new Hashtable<String, String>();
        info.put("csn", serial());
        send("onReturnDeviceInfo", info, null);
    }

    public void startEmv(Hashtable<String, String> data) {
        if (!audioStarted || !cardIn || !chip) {
            return;
        }
        terminalTime = data.get("terminalTime");
        if (terminalTime == null) {
            step = Step.TIME;
            send("onRequestTerminalTime", null, null);
        } else {
            step = Step.AMOUNT;
            send("onRequestSetAmount", null, null);
        }
    }

    public void sendTerminalTime(String time) {
        if (step == Step.TIME) {
            terminalTime = time;
            step = Step.AMOUNT;
            send("onRequestSetAmount", null, null);
        }
    }

    public void setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType transactionType) {
        if (step != Step.AMOUNT) {
            return;
        }
        if (amount == null || !amount.matches("\\d+(\\.\\d+)?")) {
            step = Step.NONE;
            send("onError", Error.INPUT_INVALID_FORMAT, null);
            return;
        }
        this.amount = amount;
        currency = currencyCode;
        step = Step.FINAL_CONFIRM;
        send("onRequestFinalConfirm", null, null);
    }

    public void sendFinalConfirmResult(boolean isConfirmed) {
        if (step != Step.FINAL_CONFIRM) {
            return;
        }
        if (isConfirmed) {
            step = Step.PIN;
            send("onRequestPinEntry", null, null);
        } else {
            end(TransactionResult.CANCEL);
        }
    }

    public void sendPinEntryResult(String pin) {
        if (step != Step.PIN) {
            return;
        }
        iccData = SimulatedReader.iccData(amount, false, currency, false, terminalTime);
        step = Step.ONLINE;
        send("onRequestOnlineProcess", SimulatedReader.onlineTlv(nextKsn(), SimulatedReader.randomHex(8),
                SimulatedReader.pinBlock(pin, SimulatedReader.cardNumber(), null), null, iccData), null);
    }

    public void cancelPinEntry() {
        if (step == Step.PIN) {
            end(TransactionResult.CANCEL);
        }
    }

    public void sendOnlineProcessResult(String tlv) {
        if (step != Step.ONLINE) {
            return;
        }
        String batch = SimulatedReader.batchData(iccData, tlv);
        step = Step.NONE;
        send("onReturnBatchData", batch, null);
        if (SimulatedReader.approved(tlv)) {
            send("onReturnTransactionResult", TransactionResult.APPROVED, decodeTlv(batch));
        } else {
            send("onReturnTransactionResult", TransactionResult.DECLINED, null);
        }
    }

    /** The reader's audio settings fit every phone: auto-configuration ends at once with them. */
    public void startAutoConfig() {
        autoConfigCancelled = false;
        send("onAutoConfigProgressUpdate", 100.0, null);
        send("onAutoConfigCompleted", null, null);
    }

    public void cancelAutoConfig() {
        autoConfigCancelled = true;
    }

    private void end(TransactionResult result) {
        step = Step.NONE;
        send("onReturnTransactionResult", result, null);
    }

    private static String serial() {
        return SimulatedReader.serial("reader.emvswipe.serial", "6200112233445566");
    }

    private static String nextKsn() {
        ksnCounter = (ksnCounter + 1) & 0xFFFF;
        return serial() + String.format("%04X", ksnCounter);
    }

    private void send(final String callback, final Object first, final Object second) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                deliver(callback, first, second);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void deliver(String callback, Object first, Object second) {
        if ("onNoDeviceDetected".equals(callback)) {
            listener.onNoDeviceDetected();
        } else if ("onWaitingForCard".equals(callback)) {
            listener.onWaitingForCard();
        } else if ("onReturnCheckCardResult".equals(callback)) {
            listener.onReturnCheckCardResult((CheckCardResult) first, (Hashtable<String, String>) second);
        } else if ("onReturnDeviceInfo".equals(callback)) {
            listener.onReturnDeviceInfo((Hashtable<String, String>) first);
        } else if ("onRequestTerminalTime".equals(callback)) {
            listener.onRequestTerminalTime();
        } else if ("onRequestSetAmount".equals(callback)) {
            listener.onRequestSetAmount();
        } else if ("onRequestFinalConfirm".equals(callback)) {
            listener.onRequestFinalConfirm();
        } else if ("onRequestPinEntry".equals(callback)) {
            listener.onRequestPinEntry();
        } else if ("onRequestOnlineProcess".equals(callback)) {
            listener.onRequestOnlineProcess((String) first);
        } else if ("onReturnBatchData".equals(callback)) {
            listener.onReturnBatchData((String) first);
        } else if ("onReturnTransactionResult".equals(callback) && second == null) {
            listener.onReturnTransactionResult((TransactionResult) first);
        } else if ("onReturnTransactionResult".equals(callback)) {
            listener.onReturnTransactionResult((TransactionResult) first, (Hashtable<String, String>) second);
        } else if ("onError".equals(callback)) {
            listener.onError((Error) first);
        } else if ("onAutoConfigProgressUpdate".equals(callback)) {
            listener.onAutoConfigProgressUpdate((Double) first);
        } else if ("onAutoConfigCompleted".equals(callback) && autoConfigCancelled) {
            listener.onAutoConfigError(AutoConfigError.INTERRUPTED);
        } else if ("onAutoConfigCompleted".equals(callback)) {
            // Completion always reports default settings with an empty settings string, whatever
            // phone it runs on, while the SDK reports the audio settings its test of the phone
            // found.
            listener.onAutoConfigCompleted(true, "");
        }
    }
}
