/*
 * Stand-in for the BBPOS WisePad Bluetooth card-reader SDK (com.bbpos.wisepad.WisePadController),
 * with the members, nested types and listener the app uses. No Bluetooth I/O: the simulated reader
 * is found by a scan at once, connects at once, and reads the card of standin.SimulatedReader.
 * Callbacks arrive asynchronously on a Handler of the main looper, as the SDK delivers them.
 *
 * System properties: reader.wisepad.serial, else reader.serial (csn, and the first 16 digits of the
 * KSN; hex digits, default 6100112233445566), reader.wisepad.address (the scanned reader's MAC address, default
 * 00:0B:CE:00:00:01).
 * Swipe: onWaitingForCard, onReturnCheckCardResult(MCR, ksn/randomNumber/encTrack2/encTrack3...);
 * startPinEntry gives onReturnPinEntryResult(ENTERED, epb/randomNumber/ksn), randomNumber the
 * swipe's (one random number a transaction).
 * Chip: onReturnCheckCardResult(ICC); startEmv asks onRequestTerminalTime, onRequestSetAmount,
 * onRequestFinalConfirm, onRequestPinEntry, onRequestOnlineProcess (decodeTlv keys C0, C2, C4, C8,
 * CA, 99 and lower-case EMV tags such as 5f24, 5f34), then onReturnBatchData and the result:
 * onReturnTransactionResult(APPROVED, data) when the host's 8A is "3030", else the one-argument
 * form. Answers outside their step are ignored. The PIN is typed on the reader's own keypad
 * (reader.card.pin), except on the keypad-less model, a device whose name starts with "M198": it
 * asks the phone (onRequestPinEntry(PHONE), answered by sendPinEntryResult). The reader holds no
 * PIN key, so its PIN blocks are clear ISO format 0.
 */
package com.bbpos.wisepad;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import standin.SimulatedReader;

public class WisePadController {

    public enum CheckCardMode { SWIPE_OR_INSERT }

    public enum CheckCardResult {
        NONE, ICC, NOT_ICC, BAD_SWIPE, MCR, NO_RESPONSE, TRACK2_ONLY, USE_ICC_CARD, TAP_CARD_DETECTED
    }

    public enum EmvOption { START }

    public enum TransactionType { GOODS, INQUIRY }

    public enum CurrencyCharacter { DOLLAR }

    public enum PinEntryResult { ENTERED, BYPASS, CANCEL, TIMEOUT, KEY_ERROR, NO_PIN }

    public enum PinEntrySource { KEYPAD, PHONE }

    public enum TransactionResult { APPROVED, DECLINED, CANCEL, TERMINATED }

    public enum Error { FAIL_TO_START_BTV2 }

    public enum BatteryStatus { }

    public enum DisplayText { }

    public enum PhoneEntryResult { }

    public enum PrintResult { }

    public enum SessionError { }

    public enum StartEmvResult { }

    public enum TerminalSettingStatus { }

    public interface WisePadControllerListener {
        void onWaitingForCard(CheckCardMode checkCardMode);
        void onWaitingReprintOrPrintNext();
        void onReturnScanResults(List<BluetoothDevice> foundDevices);
        void onScanTimeout();
        void onScanStopped();
        void onConnected(BluetoothDevice bluetoothDevice);
        void onDisconnected();
        void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable<String, String> decodeData);
        void onReturnCancelCheckCardResult(boolean isSuccess);
        void onReturnStartEmvResult(StartEmvResult startEmvResult, String ksn);
        void onReturnCAPKList(List<CAPK> capkList);
        void onReturnCAPKDetail(CAPK capk);
        void onReturnCAPKLocation(String location);
        void onReturnUpdateCAPKResult(boolean isSuccess);
        void onReturnEmvReportList(Hashtable<String, String> data);
        void onReturnEmvReport(String tlv);
        void onReturnDeviceInfo(Hashtable<String, String> deviceInfo);
        void onReturnEmvTransactionLog(String[] logs);
        void onReturnEmvLoadLog(String[] logs);
        void onReturnTransactionResult(TransactionResult transactionResult);
        void onReturnTransactionResult(TransactionResult transactionResult, Hashtable<String, String> data);
        void onReturnBatchData(String tlv);
        void onReturnTransactionLog(String tlv);
        void onReturnReversalData(String tlv);
        void onReturnAmountConfirmResult(boolean isSuccess);
        void onReturnPinEntryResult(PinEntryResult pinEntryResult, Hashtable<String, String> data);
        void onReturnPrintResult(PrintResult printResult);
        void onReturnAmount(Hashtable<String, String> data);
        void onReturnUpdateTerminalSettingResult(TerminalSettingStatus status);
        void onReturnReadTerminalSettingResult(TerminalSettingStatus status, String tlv);
        void onReturnEnableInputAmountResult(boolean isSuccess);
        void onReturnDisableInputAmountResult(boolean isSuccess);
        void onReturnPhoneNumber(PhoneEntryResult phoneEntryResult, String phoneNumber);
        void onReturnEmvCardBalance(boolean isSuccess, String balance);
        void onReturnEmvCardDataResult(boolean isSuccess, String tlv);
        void onReturnEmvCardNumber(String cardNumber);
        void onReturnMagStripeCardNumber(CheckCardResult checkCardResult, String cardNumber);
        void onReturnEncryptPinResult(Hashtable<String, String> data);
        void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> data);
        void onReturnInjectSessionKeyResult(boolean isSuccess, Hashtable<String, String> data);
        void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> data);
        void onReturnViposExchangeApduResult(String apdu);
        void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength);
        void onReturnPowerOffIccResult(boolean isSuccess);
        void onReturnApduResult(boolean isSuccess, String apdu, int apduLength);
        void onReturnApduResultWithPkcs7Padding(boolean isSuccess, String apdu);
        void onRequestSelectApplication(ArrayList<String> appList);
        void onRequestSetAmount();
        void onRequestPinEntry(PinEntrySource pinEntrySource);
        void onRequestCheckServerConnectivity();
        void onRequestOnlineProcess(String tlv);
        void onRequestTerminalTime();
        void onRequestDisplayText(DisplayText displayText);
        void onRequestClearDisplay();
        void onRequestReferProcess(String pan);
        void onRequestAdviceProcess(String tlv);
        void onRequestFinalConfirm();
        void onRequestVerifyID(String reason);
        void onRequestInsertCard();
        void onRequestPrintData(int index, boolean isReprint);
        void onPrintDataCancelled();
        void onPrintDataEnd();
        void onSessionInitialized();
        void onSessionError(SessionError sessionError, String message);
        void onRequestPanConfirm();
        void onReturnPanConfirmResult(boolean isSuccess);
        void onBatteryLow(BatteryStatus batteryStatus);
        void onAudioDeviceNotFound();
        void onDevicePlugged();
        void onDeviceUnplugged();
        void onError(Error error, String message);
    }

    private enum Step { NONE, SWIPE_PIN, TIME, AMOUNT, FINAL_CONFIRM, PIN, ONLINE }

    private static final String TAG = "WisePadController";
    private static boolean debugLog;
    private static int ksnCounter;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final WisePadControllerListener listener;
    private BluetoothDevice device;
    private boolean cardIn;
    private boolean chip;
    /** The random number of the card swiped last; its PIN entry gives the same. */
    private String swipeRandom;
    private Step step = Step.NONE;
    private String terminalTime;
    private String amount;
    private String currency;
    private boolean inquiry;
    private String iccData;

    private WisePadController(WisePadControllerListener listener) {
        this.listener = listener;
    }

    /** Each call gives a controller of its own for the one simulated reader. */
    public static WisePadController getInstance(Context context, WisePadControllerListener listener) {
        return new WisePadController(listener);
    }

    public static void setDebugLogEnabled(boolean enabled) {
        debugLog = enabled;
    }

    /** Reader tags (C0...) keep upper case, EMV tags come in lower case (5f34). */
    public static Hashtable<String, String> decodeTlv(String tlv) {
        Hashtable<String, String> decoded = new Hashtable<String, String>();
        for (Map.Entry<String, String> item : SimulatedReader.parseTlv(tlv).entrySet()) {
            String tag = item.getKey();
            decoded.put(SimulatedReader.isReaderTag(tag) ? tag : tag.toLowerCase(), item.getValue());
        }
        return decoded;
    }

    /** The scan finds the simulated reader at once and ends with that report. */
    public void startScan(String[] deviceNameFilters, int timeout) {
        // The name filters and the timeout are not used, and onScanTimeout never comes. The report
        // always holds just the address from reader.wisepad.address, or nothing when the phone has
        // no Bluetooth adapter. The SDK instead reports the devices it finds whose names match the
        // filters.
        List<BluetoothDevice> found = new ArrayList<BluetoothDevice>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            found.add(adapter.getRemoteDevice(System.getProperty("reader.wisepad.address", "00:0B:CE:00:00:01")));
        }
        send("onReturnScanResults", found, null);
    }

    public void stopScan() {
        // The scan has already ended with its report.
    }

    public void connect(BluetoothDevice bluetoothDevice) {
        device = bluetoothDevice;
        send("onConnected", bluetoothDevice, null);
    }

    public void disconnect() {
        if (device != null) {
            device = null;
            step = Step.NONE;
            send("onDisconnected", null, null);
        }
    }

    public void getDeviceInfo() {
        if (connected()) {
            // Only csn is filled in, so reading any other device-info key, such as the firmware
            // version or battery level the SDK also reports, gives null here.
            Hashtable<String, String> info = new Hashtable<String, String>();
            info.put("csn", serial());
            send("onReturnDeviceInfo", info, null);
        }
    }

    public void checkCard(Hashtable<String, Object> options) {
        if (!connected()) {
            return;
        }
        cardIn = true;
        chip = SimulatedReader.chip();
        step = Step.NONE;
        send("onWaitingForCard", options.get("checkCardMode"), null);
        if (chip) {
            send("onReturnCheckCardResult", CheckCardResult.ICC, new Hashtable<String, String>());
        } else {
            Hashtable<String, String> swipe = SimulatedReader.swipeData(nextKsn());
            swipeRandom = swipe.get("randomNumber");
            send("onReturnCheckCardResult", CheckCardResult.MCR, swipe);
        }
    }

    public void startPinEntry(Hashtable<String, Object> options) {
        if (!connected() || !cardIn) {
            return;
        }
        if (hasKeypad()) {
            swipePinEntered(SimulatedReader.pin());
        } else {
            step = Step.SWIPE_PIN;
            send("onRequestPinEntry", PinEntrySource.PHONE, null);
        }
    }

    public void startEmv(Hashtable<String, Object> options) {
        if (connected() && cardIn && chip) {
            step = Step.TIME;
            send("onRequestTerminalTime", null, null);
        }
    }

    public void selectApplication(int index) {
        // The card has one application, so the reader never asks for a selection.
    }

    public void sendTerminalTime(String time) {
        if (step == Step.TIME) {
            terminalTime = time;
            step = Step.AMOUNT;
            send("onRequestSetAmount", null, null);
        }
    }

    public boolean setAmount(String amount, String cashbackAmount, String currencyCode,
            TransactionType transactionType, CurrencyCharacter[] currencyCharacters) {
        if (step != Step.AMOUNT || amount == null || !amount.matches("\\d+(\\.\\d+)?")) {
            return false;
        }
        this.amount = amount;
        currency = currencyCode;
        inquiry = transactionType == TransactionType.INQUIRY;
        step = Step.FINAL_CONFIRM;
        send("onRequestFinalConfirm", null, null);
        return true;
    }

    public void sendFinalConfirmResult(boolean isConfirmed) {
        if (step != Step.FINAL_CONFIRM) {
            return;
        }
        if (!isConfirmed) {
            end(TransactionResult.CANCEL);
        } else if (hasKeypad()) {
            send("onRequestPinEntry", PinEntrySource.KEYPAD, null);
            requestOnline(SimulatedReader.pin());
        } else {
            step = Step.PIN;
            send("onRequestPinEntry", PinEntrySource.PHONE, null);
        }
    }

    public void sendVerifyIDResult(boolean isVerified) {
        // The card's verification method is the PIN; the reader never asks to verify an ID.
    }

    public void sendServerConnectivity(boolean isConnected) {
        // The reader goes online without asking about the server first.
    }

    public void sendPinEntryResult(String pin) {
        if (step == Step.PIN) {
            requestOnline(pin);
        } else if (step == Step.SWIPE_PIN) {
            swipePinEntered(pin);
        }
    }

    public void cancelPinEntry() {
        if (step == Step.PIN) {
            end(TransactionResult.CANCEL);
        } else if (step == Step.SWIPE_PIN) {
            step = Step.NONE;
            send("onReturnPinEntryResult", PinEntryResult.CANCEL, new Hashtable<String, String>());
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

    private void swipePinEntered(String pin) {
        step = Step.NONE;
        String pinBlock = SimulatedReader.pinBlock(pin, SimulatedReader.cardNumber(), null);
        Hashtable<String, String> data = new Hashtable<String, String>();
        if (pinBlock == null) {
            send("onReturnPinEntryResult", PinEntryResult.KEY_ERROR, data);
            return;
        }
        data.put("epb", pinBlock);
        data.put("randomNumber", swipeRandom);
        data.put("ksn", nextKsn());
        send("onReturnPinEntryResult", PinEntryResult.ENTERED, data);
    }

    private void requestOnline(String pin) {
        iccData = SimulatedReader.iccData(amount, false, currency, inquiry, terminalTime);
        step = Step.ONLINE;
        send("onRequestOnlineProcess", SimulatedReader.onlineTlv(nextKsn(), SimulatedReader.randomHex(8),
                SimulatedReader.pinBlock(pin, SimulatedReader.cardNumber(), null), null, iccData), null);
    }

    private void end(TransactionResult result) {
        step = Step.NONE;
        send("onReturnTransactionResult", result, null);
    }

    private boolean connected() {
        if (device == null) {
            send("onError", Error.FAIL_TO_START_BTV2, "no reader connected");
        }
        return device != null;
    }

    private boolean hasKeypad() {
        return device.getName() == null || !device.getName().startsWith("M198");
    }

    private static String serial() {
        return SimulatedReader.serial("reader.wisepad.serial", "6100112233445566");
    }

    private static String nextKsn() {
        ksnCounter = (ksnCounter + 1) & 0xFFFF;
        return serial() + String.format("%04X", ksnCounter);
    }

    private void send(final String callback, final Object first, final Object second) {
        if (debugLog) {
            Log.d(TAG, callback);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                deliver(callback, first, second);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void deliver(String callback, Object first, Object second) {
        if ("onReturnScanResults".equals(callback)) {
            listener.onReturnScanResults((List<BluetoothDevice>) first);
        } else if ("onConnected".equals(callback)) {
            listener.onConnected((BluetoothDevice) first);
        } else if ("onDisconnected".equals(callback)) {
            listener.onDisconnected();
        } else if ("onReturnDeviceInfo".equals(callback)) {
            listener.onReturnDeviceInfo((Hashtable<String, String>) first);
        } else if ("onWaitingForCard".equals(callback)) {
            listener.onWaitingForCard((CheckCardMode) first);
        } else if ("onReturnCheckCardResult".equals(callback)) {
            listener.onReturnCheckCardResult((CheckCardResult) first, (Hashtable<String, String>) second);
        } else if ("onRequestPinEntry".equals(callback)) {
            listener.onRequestPinEntry((PinEntrySource) first);
        } else if ("onReturnPinEntryResult".equals(callback)) {
            listener.onReturnPinEntryResult((PinEntryResult) first, (Hashtable<String, String>) second);
        } else if ("onRequestTerminalTime".equals(callback)) {
            listener.onRequestTerminalTime();
        } else if ("onRequestSetAmount".equals(callback)) {
            listener.onRequestSetAmount();
        } else if ("onRequestFinalConfirm".equals(callback)) {
            listener.onRequestFinalConfirm();
        } else if ("onRequestOnlineProcess".equals(callback)) {
            listener.onRequestOnlineProcess((String) first);
        } else if ("onReturnBatchData".equals(callback)) {
            listener.onReturnBatchData((String) first);
        } else if ("onReturnTransactionResult".equals(callback) && second == null) {
            listener.onReturnTransactionResult((TransactionResult) first);
        } else if ("onReturnTransactionResult".equals(callback)) {
            listener.onReturnTransactionResult((TransactionResult) first, (Hashtable<String, String>) second);
        } else if ("onError".equals(callback)) {
            listener.onError((Error) first, (String) second);
        }
    }
}
