/*
 * Stand-in for the Dspread QPOS card-reader SDK (com.dspread.xpos.QPOSService), with the members,
 * nested types and listener the app uses. No audio, serial, USB or Bluetooth I/O: the simulated
 * reader connects at once in any mode and reads the card of standin.SimulatedReader. Callbacks
 * arrive asynchronously on the Handler given to initListener, as the SDK delivers them.
 *
 * System property: reader.qpos.serial, else reader.serial (posId, default 6300112233445566).
 * Keys: setMasterKey takes the master key in clear hex (16 or 32 digits) with its check value (the
 * leading digits of the key's encryption of eight zero bytes; empty skips the check);
 * udpateWorkKey takes the PIN, track and MAC keys encrypted under it (3DES ECB) with the check
 * values of the clear keys. The keys stay in the reader for the life of the process; PIN blocks are
 * built under the PIN key (clear without one). A transaction has one random number: the track's and
 * the PIN's are the same.
 * Swipe: onRequestWaitingUser, onRequestSetPin (answered by sendPin), onDoTradeResult(MCR,
 * encTracks/trackRandomNumber/pinBlock/pinRandomNumber/maskedPAN/expiryDate).
 * Chip: onRequestWaitingUser, onDoTradeResult(ICC); doEmvApp asks onRequestSetAmount (amount in
 * fen), onRequestIsServerConnected, onRequestFinalConfirm, onRequestTime, onRequestSetPin,
 * onRequestOnlineProcess (anlysEmvIccData keys iccdata, encTracks, trackRandomNumber, pinBlock,
 * pinRandomNumber, cardSquNo), then onRequestBatchData and onRequestTransactionResult (APPROVED
 * when the host's 8A is "3030", else DECLINED). Answers outside their step are ignored.
 */
package com.dspread.xpos;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import standin.SimulatedReader;

public class QPOSService {

    public enum CommunicationMode { AUDIO, UART, USB, BLUETOOTH_2Mode }

    public enum DoTradeResult { NONE, ICC, NOT_ICC, BAD_SWIPE, MCR, NO_RESPONSE }

    public enum EmvOption { START }

    public enum TransactionType { GOODS }

    public enum TransactionResult {
        APPROVED, TERMINATED, DECLINED, CANCEL, CAPK_FAIL, NOT_ICC, SELECT_APP_FAIL, DEVICE_ERROR,
        CARD_NOT_SUPPORTED, MISSING_MANDATORY_DATA, CARD_BLOCKED_OR_NO_EMV_APPS, INVALID_ICC_DATA
    }

    public enum Display {
        CLEAR_DISPLAY_MSG, PLEASE_WAIT, REMOVE_CARD, TRY_ANOTHER_INTERFACE, PROCESSING, INPUT_PIN_ING,
        MAG_TO_ICC_TRADE
    }

    public enum UpdateInformationResult {
        UPDATE_SUCCESS, UPDATE_FAIL, UPDATE_PACKET_VEFIRY_ERROR, UPDATE_PACKET_LEN_ERROR
    }

    public enum Error {
        CMD_NOT_AVAILABLE, TIMEOUT, DEVICE_RESET, UNKNOWN, DEVICE_BUSY, INPUT_OUT_OF_RANGE, INPUT_INVALID_FORMAT,
        INPUT_ZERO_VALUES, INPUT_INVALID, CASHBACK_NOT_SUPPORTED, CRC_ERROR, COMM_ERROR, MAC_ERROR, CMD_TIMEOUT
    }

    public interface QPOSServiceListener {
        void onRequestWaitingUser();
        void onDoTradeResult(DoTradeResult result, Hashtable<String, String> decodeData);
        void onQposInfoResult(Hashtable<String, String> posInfoData);
        void onQposIdResult(Hashtable<String, String> posIdTable);
        void onRequestTransactionResult(TransactionResult transactionResult);
        void onRequestTransactionLog(String tlv);
        void onRequestBatchData(String tlv);
        void onRequestSelectEmvApp(ArrayList<String> appList);
        void onRequestDisplay(Display displayMsg);
        void onRequestSetAmount();
        void onRequestIsServerConnected();
        void onRequestFinalConfirm();
        void onRequestNoQposDetected();
        void onRequestQposConnected();
        void onRequestQposDisconnected();
        void onError(Error errorState);
        void onReturnReversalData(String tlv);
        void onReturnGetPinResult(Hashtable<String, String> result);
        void onReturnApduResult(boolean isSuccess, String apdu, int apduLength);
        void onReturnPowerOffIccResult(boolean isSuccess);
        void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength);
        void onReturnSetSleepTimeResult(boolean isSuccess);
        void onGetCardNoResult(String cardNo);
        void onRequestCalculateMac(String calMac);
        void onRequestSignatureResult(byte[] signature);
        void onRequestUpdateWorkKeyResult(UpdateInformationResult result);
        void onReturnCustomConfigResult(boolean isSuccess, String result);
        void onReturnSetMasterKeyResult(boolean isSuccess);
        void onBluetoothBondFailed();
        void onBluetoothBondTimeout();
        void onBluetoothBonded();
        void onBluetoothBonding();
        void onRequestSetPin();
        void onRequestTime();
        void onRequestOnlineProcess(String tlv);
        void onGetPosComm(int mod, String amount, String posId);
        void onPinKey_TDES_Result(String result);
        void onUpdateMasterKeyResult(boolean isSuccess, Hashtable<String, String> result);
        void onEmvICCExceptionData(String tlv);
        void onSetParamsResult(boolean isSuccess, Hashtable<String, Object> result);
        void onGetInputAmountResult(boolean isSuccess, String amount);
        void onReturnNFCApduResult(boolean isSuccess, String apdu, int apduLength);
        void onReturnPowerOffNFCResult(boolean isSuccess);
        void onReturnPowerOnNFCResult(boolean isSuccess, String ksn, String atr, int atrLength);
        void onCbcMacResult(String result);
        void onReadBusinessCardResult(boolean isSuccess, String result);
        void onWriteBusinessCardResult(boolean isSuccess);
        void onConfirmAmountResult(boolean isSuccess);
        void onReturniccCashBack(Hashtable<String, String> result);
        void onLcdShowCustomDisplay(boolean isSuccess);
        void onUpdatePosFirmwareResult(UpdateInformationResult result);
        void onReturnDownloadRsaPublicKey(HashMap<String, String> result);
        void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> result);
    }

    private enum Step { NONE, SWIPE_PIN, AMOUNT, SERVER, FINAL_CONFIRM, TIME, PIN, ONLINE }

    /** The reader's key memory. */
    private static byte[] masterKey;
    private static byte[] pinKey;

    private Handler handler;
    private QPOSServiceListener listener;
    private boolean connected;
    private String bluetoothAddress;
    private boolean cardIn;
    private boolean chip;
    private Step step = Step.NONE;
    private String amount;
    private String currency;
    private String time;
    private String iccData;

    private QPOSService() {
    }

    /** Each call gives a service of its own for the one simulated reader, in any mode. */
    public static QPOSService getInstance(CommunicationMode mode) {
        return new QPOSService();
    }

    /**
     * This stub always returns a fixed text, where the Dspread SDK returns its own version string.
     */
    public static String getSdkVersion() {
        return "stand-in";
    }

    public void setConext(Context context) {
        // The simulated reader needs no context.
    }

    public void initListener(Handler handler, QPOSServiceListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    public void openAudio() {
        connect();
    }

    public void openUart() {
        connect();
    }

    public void openUsb() {
        connect();
    }

    /**
     * autoConnect and timeout are ignored in this stub and any non-empty address connects at once,
     * unlike the Dspread SDK, which tries to reach the device at that address over Bluetooth and
     * can report it as not found.
     */
    public void connectBluetoothDevice(boolean autoConnect, int timeout, String address) {
        if (address == null || address.length() == 0) {
            send("onRequestNoQposDetected", null, null);
        } else {
            bluetoothAddress = address;
            connect();
        }
    }

    public void closeAudio() {
        disconnect();
    }

    public void closeUart() {
        disconnect();
    }

    public void closeUsb() {
        disconnect();
    }

    public void disconnectBT() {
        disconnect();
    }

    public void disconnectBT(String address) {
        if (address != null && address.equals(bluetoothAddress)) {
            disconnect();
        }
    }

    /** The stand-in opens no socket. */
    public Set<BluetoothSocket> getConnectedSocketList() {
        return null;
    }

    public void onDestroy() {
        connected = false;
        step = Step.NONE;
        listener = null;
    }

    public void getQposId() {
        if (connectedOrReport()) {
            Hashtable<String, String> id = new Hashtable<String, String>();
            id.put("posId", serial());
            send("onQposIdResult", id, null);
        }
    }

    public void doTrade() {
        doTrade(30);
    }

    /**
     * The timeout is ignored in this stub and a card counts as inserted or swiped at once; the
     * Dspread SDK waits up to that many seconds for a card and reports a timeout when none comes.
     */
    public void doTrade(int timeout) {
        if (!connectedOrReport()) {
            return;
        }
        cardIn = true;
        chip = SimulatedReader.chip();
        send("onRequestWaitingUser", null, null);
        if (chip) {
            step = Step.NONE;
            send("onDoTradeResult", DoTradeResult.ICC, new Hashtable<String, String>());
        } else {
            step = Step.SWIPE_PIN;
            send("onRequestSetPin", null, null);
        }
    }

    /** No contactless card is read, so the batch data are empty. */
    public Hashtable<String, String> getNFCBatchData() {
        Hashtable<String, String> data = new Hashtable<String, String>();
        data.put("tlv", "");
        return data;
    }

    public void doEmvApp(EmvOption option) {
        if (connected && cardIn && chip && step == Step.NONE) {
            step = Step.AMOUNT;
            send("onRequestSetAmount", null, null);
        }
    }

    public void selectEmvApp(int index) {
        // The card has one application, so the reader never asks for a selection.
    }

    /**
     * cashbackAmount and transactionType are ignored in this stub, unlike the Dspread SDK, which
     * passes them on to the reader; here only a digits-only amount and the currency code are kept.
     */
    public void setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType transactionType) {
        if (step != Step.AMOUNT) {
            return;
        }
        if (amount == null || !amount.matches("\\d+")) {
            step = Step.NONE;
            send("onError", Error.INPUT_INVALID_FORMAT, null);
            return;
        }
        this.amount = amount;
        currency = currencyCode;
        step = Step.SERVER;
        send("onRequestIsServerConnected", null, null);
    }

    public void isServerConnected(boolean isConnected) {
        if (step != Step.SERVER) {
            return;
        }
        if (isConnected) {
            step = Step.FINAL_CONFIRM;
            send("onRequestFinalConfirm", null, null);
        } else {
            end(TransactionResult.DECLINED);
        }
    }

    public void finalConfirm(boolean isConfirmed) {
        if (step != Step.FINAL_CONFIRM) {
            return;
        }
        if (isConfirmed) {
            step = Step.TIME;
            send("onRequestTime", null, null);
        } else {
            end(TransactionResult.CANCEL);
        }
    }

    public void sendTime(String terminalTime) {
        if (step == Step.TIME) {
            time = terminalTime;
            step = Step.PIN;
            send("onRequestSetPin", null, null);
        }
    }

    public void sendPin(String pin) {
        if (step == Step.SWIPE_PIN) {
            step = Step.NONE;
            Hashtable<String, String> data = new Hashtable<String, String>();
            data.put("encTracks", SimulatedReader.track2('=', "00000"));
            String random = SimulatedReader.randomHex(8);
            data.put("trackRandomNumber", random);
            data.put("pinRandomNumber", random);
            data.put("maskedPAN", SimulatedReader.maskedCardNumber('X'));
            data.put("expiryDate", SimulatedReader.expiry());
            String pinBlock = SimulatedReader.pinBlock(pin, SimulatedReader.cardNumber(), pinKey);
            if (pinBlock != null) {
                data.put("pinBlock", pinBlock);
            }
            send("onDoTradeResult", DoTradeResult.MCR, data);
        } else if (step == Step.PIN) {
            iccData = SimulatedReader.iccData(amount, true, currency, false, time);
            step = Step.ONLINE;
            String random = SimulatedReader.randomHex(8);
            send("onRequestOnlineProcess", SimulatedReader.onlineTlv(serial(), random,
                    SimulatedReader.pinBlock(pin, SimulatedReader.cardNumber(), pinKey), random, iccData), null);
        }
    }

    public void cancelPin() {
        if (step == Step.SWIPE_PIN || step == Step.PIN) {
            end(TransactionResult.CANCEL);
        }
    }

    public Hashtable<String, String> anlysEmvIccData(String tlv) {
        Hashtable<String, String> decoded = new Hashtable<String, String>();
        Map<String, String> items = SimulatedReader.parseTlv(tlv);
        put(decoded, "encTracks", items.get("C8"));
        put(decoded, "trackRandomNumber", items.get("CA"));
        put(decoded, "pinBlock", items.get("99"));
        put(decoded, "pinRandomNumber", items.get("CB"));
        put(decoded, "cardSquNo", items.get("5F34"));
        decoded.put("iccdata", SimulatedReader.iccDataOf(tlv));
        return decoded;
    }

    public void sendOnlineProcessResult(String tlv) {
        if (step != Step.ONLINE) {
            return;
        }
        step = Step.NONE;
        send("onRequestBatchData", SimulatedReader.batchData(iccData, tlv), null);
        send("onRequestTransactionResult",
                SimulatedReader.approved(tlv) ? TransactionResult.APPROVED : TransactionResult.DECLINED, null);
    }

    public void setMasterKey(String key, String checkValue) {
        byte[] clear = SimulatedReader.key(key, null);
        boolean accepted = clear != null && SimulatedReader.checks(clear, checkValue);
        if (accepted) {
            masterKey = clear;
        }
        send("onReturnSetMasterKeyResult", accepted, null);
    }

    public void udpateWorkKey(String pinKeyCipher, String pinKeyCheckValue, String trackKeyCipher,
            String trackKeyCheckValue, String macKeyCipher, String macKeyCheckValue) {
        UpdateInformationResult result;
        if (masterKey == null) {
            result = UpdateInformationResult.UPDATE_FAIL;
        } else {
            byte[] pin = SimulatedReader.key(pinKeyCipher, masterKey);
            byte[] track = SimulatedReader.key(trackKeyCipher, masterKey);
            byte[] mac = SimulatedReader.key(macKeyCipher, masterKey);
            if (pin == null || track == null || mac == null) {
                result = UpdateInformationResult.UPDATE_PACKET_LEN_ERROR;
            } else if (!SimulatedReader.checks(pin, pinKeyCheckValue)
                    || !SimulatedReader.checks(track, trackKeyCheckValue)
                    || !SimulatedReader.checks(mac, macKeyCheckValue)) {
                result = UpdateInformationResult.UPDATE_PACKET_VEFIRY_ERROR;
            } else {
                pinKey = pin;
                result = UpdateInformationResult.UPDATE_SUCCESS;
            }
        }
        send("onRequestUpdateWorkKeyResult", result, null);
    }

    private void connect() {
        connected = true;
        send("onRequestQposConnected", null, null);
    }

    private void disconnect() {
        if (connected) {
            connected = false;
            step = Step.NONE;
            send("onRequestQposDisconnected", null, null);
        }
    }

    private boolean connectedOrReport() {
        if (!connected) {
            send("onRequestNoQposDetected", null, null);
        }
        return connected;
    }

    private void end(TransactionResult result) {
        step = Step.NONE;
        send("onRequestTransactionResult", result, null);
    }

    private static String serial() {
        return SimulatedReader.serial("reader.qpos.serial", "6300112233445566");
    }

    private static void put(Hashtable<String, String> table, String key, String value) {
        if (value != null) {
            table.put(key, value);
        }
    }

    private void send(final String callback, final Object first, final Object second) {
        if (handler == null) {
            return;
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
        QPOSServiceListener l = listener;
        if (l == null) {
            return;
        }
        if ("onRequestQposConnected".equals(callback)) {
            l.onRequestQposConnected();
        } else if ("onRequestQposDisconnected".equals(callback)) {
            l.onRequestQposDisconnected();
        } else if ("onRequestNoQposDetected".equals(callback)) {
            l.onRequestNoQposDetected();
        } else if ("onQposIdResult".equals(callback)) {
            l.onQposIdResult((Hashtable<String, String>) first);
        } else if ("onRequestWaitingUser".equals(callback)) {
            l.onRequestWaitingUser();
        } else if ("onDoTradeResult".equals(callback)) {
            l.onDoTradeResult((DoTradeResult) first, (Hashtable<String, String>) second);
        } else if ("onRequestSetPin".equals(callback)) {
            l.onRequestSetPin();
        } else if ("onRequestSetAmount".equals(callback)) {
            l.onRequestSetAmount();
        } else if ("onRequestIsServerConnected".equals(callback)) {
            l.onRequestIsServerConnected();
        } else if ("onRequestFinalConfirm".equals(callback)) {
            l.onRequestFinalConfirm();
        } else if ("onRequestTime".equals(callback)) {
            l.onRequestTime();
        } else if ("onRequestOnlineProcess".equals(callback)) {
            l.onRequestOnlineProcess((String) first);
        } else if ("onRequestBatchData".equals(callback)) {
            l.onRequestBatchData((String) first);
        } else if ("onRequestTransactionResult".equals(callback)) {
            l.onRequestTransactionResult((TransactionResult) first);
        } else if ("onReturnSetMasterKeyResult".equals(callback)) {
            l.onReturnSetMasterKeyResult((Boolean) first);
        } else if ("onRequestUpdateWorkKeyResult".equals(callback)) {
            l.onRequestUpdateWorkKeyResult((UpdateInformationResult) first);
        } else if ("onError".equals(callback)) {
            l.onError((Error) first);
        }
    }
}
