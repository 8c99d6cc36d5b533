/*
 * Drives a card reader through the phone's audio channel to read a bank card for one of three
 * modes chosen by the BRUSH_INTENT extra: payment, balance query, or binding the reader to the
 * account. The inner EmvListener receives every reader event. A magnetic-stripe swipe goes
 * straight to UploadSignActivity or BalanceQueryActivity. A chip card goes through startEmv, PIN
 * entry, online processing and batch data before the same hand-off. Later callbacks read the card
 * fields that earlier callbacks stored on the activity, so the reader's callback order matters.
 * Binding reads the device serial and opens BoundMobilePos, and an auto-config dialog tunes the
 * audio link and saves the resulting settings to external storage.
 */
package com.galriren.ry.pay.mobilepos;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bbpos.emvswipe.EmvSwipeController;
import com.bbpos.emvswipe.EmvSwipeController.AutoConfigError;
import com.bbpos.emvswipe.EmvSwipeController.BatteryStatus;
import com.bbpos.emvswipe.EmvSwipeController.CheckCardResult;
import com.bbpos.emvswipe.EmvSwipeController.DisplayText;
import com.bbpos.emvswipe.EmvSwipeController.EmvSwipeControllerListener;
import com.bbpos.emvswipe.EmvSwipeController.Error;
import com.bbpos.emvswipe.EmvSwipeController.NfcDataExchangeStatus;
import com.bbpos.emvswipe.EmvSwipeController.StartEmvResult;
import com.bbpos.emvswipe.EmvSwipeController.TerminalSettingStatus;
import com.bbpos.emvswipe.EmvSwipeController.TransactionResult;
import com.bbpos.emvswipe.EmvSwipeController.TransactionType;
import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.BoundMobilePos;
import com.galriren.ry.pay.R;
import com.galriren.ry.pay.bank.BalanceQueryActivity;
import com.galriren.ry.pay.bank.UploadSignActivity;
import com.galriren.ry.pay.util.PosErrorMessages;

import java.io.File;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;

public class PayByEmvCardActivity extends BaseActivity {

    /**
     * Amount from the TXAMT extra in pay mode. Balance mode sets it to an empty string, which
     * confirmAmount uses to choose a negative final confirmation.
     */
    private String amount;
    /**
     * Upper-cased first 12 characters of the reader's ksn (swipe), onlineMessageKsn (chip) or csn
     * (bind), passed on as the terminal model number.
     */
    private String terminalNo;
    /**
     * Chip-card expiry taken from tag 5f24 and cut to four characters. A swipe stores its expiry
     * in expiryDate instead.
     */
    private String cardPeriod;
    private ProgressDialog waitDialog;
    private EmvSwipeController swipeController;
    /**
     * Static, so it is shared by every instance of the activity. It counts swipes whose masked
     * number starts with "00", the fourth such read closes the screen, and onDestroy resets it to
     * zero.
     */
    private static int failedCardReads = 0;

    /**
     * Card data that the listener callbacks fill and the CardPayData bundle carries. For a chip
     * card, onRequestOnlineProcess sets these fields and onReturnBatchData reads them, so they
     * only form a full set after that order.
     */
    private String cardNumber;
    /**
     * Set only when the user confirms a PIN of six or more characters. onReturnBatchData treats
     * null or empty as a PIN timeout.
     */
    private String pin;
    private String encOnlineMessage;
    private String iccData;
    private String panSequenceNo;
    private String randomNumber;
    private String encTrackData;
    private String expiryDate;
    private String encTracks;

    /**
     * Mode string from the BRUSH_INTENT extra, compared against the three title constants below.
     */
    private String brushType;

    private TextView noticeView;
    private ProgressDialog autoConfigDialog;
    private TextView autoConfigView;
    /**
     * The "value" extra. "1" means chip only: swipes are rejected and the waiting prompt asks for
     * an inserted chip card. It is forwarded unchanged to the next screen.
     */
    private String cardMode;
    /**
     * These three titles also serve as the mode keys matched against BRUSH_INTENT. The balance and
     * bind titles are also shown as the page title.
     */
    private final String payTitle = "刷卡支付";
    private final String balanceTitle = "余额查询";
    private final String bindTitle = "绑定刷卡头";
    private boolean busy = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        waitDialog = new ProgressDialog(this);
        // A new instance still has a null controller, so this branch creates it with the listener.
        // Audio must be running before setupViews calls checkCard or getDeviceInfo.
        if (swipeController == null) {
            swipeController = new EmvSwipeController(this, new EmvListener());
            swipeController.startAudio(); // use sound to communicate
        } else {
            swipeController.startAudio(); // use sound to communicate
        }
        // The layout must be set before setupViews looks up its views.
        setContentView(R.layout.pay_by_emv_card);
        setupViews();
    }

    /**
     * Wires the views and starts the chosen mode. Pay mode starts reading at once and the button
     * starts another check. Balance mode starts reading with an empty amount. Bind mode waits for
     * the button. A missing or unknown BRUSH_INTENT starts nothing.
     */
    private void setupViews() {
        findViewById(R.id.pbec_tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        noticeView = (TextView) findViewById(R.id.pbec_tv_notice);

        TextView title = (TextView) findViewById(R.id.pbec_tv_pay_by_card_title);
        Button brush = (Button) findViewById(R.id.pbec_btn_pay_by_card_brush);
        autoConfigView = (TextView) findViewById(R.id.pbec_tv_auto_config);

        autoConfigView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAutoConfigDialog();
            }
        });

        brushType = getIntent().getStringExtra("BRUSH_INTENT");
        cardMode = getIntent().getStringExtra("value");

        if (payTitle.equals(brushType)) {
            amount = getIntent().getStringExtra("TXAMT");
            brush.setText("点击开始");
            brush.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    noticeView.setText("驱动加载中，请稍后...");
                    Hashtable<String, String> map = new Hashtable<String, String>();
                    swipeController.checkCard();
                }
            });
            // The first card check starts without a tap. The button above starts another check if
            // this one ends.
            swipeController.checkCard();
        } else if (bindTitle.equals(brushType)) {
            title.setText(bindTitle);
            brush.setText("获取刷卡器序列号");
            brush.setText("点击开始");
            brush.setVisibility(View.VISIBLE);

            ImageView image = (ImageView) findViewById(R.id.pbec_im);
            brush.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Pauses three seconds on the click's thread before asking for device
                        // info. The reply arrives in onReturnDeviceInfo.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    swipeController.getDeviceInfo();
                    noticeView.setText("若页面未跳转，请稍后再次点击按钮");
                }
            });
        } else if (balanceTitle.equals(brushType)) {
            title.setText(balanceTitle);
            // An empty amount makes confirmAmount send a negative final confirmation to the
            // reader.
            amount = "";
            swipeController.checkCard();
        }
    }

    /**
     * Builds a non-cancelable horizontal progress dialog from 0 to 100 that
     * onAutoConfigProgressUpdate advances. onAutoConfigError or onAutoConfigCompleted closes it.
     * The negative button only asks the controller to cancel, and the controller's error callback
     * then dismisses the dialog.
     */
    private void showAutoConfigDialog() {
        autoConfigDialog = new ProgressDialog(this);
        autoConfigDialog.setCancelable(false);
        autoConfigDialog.setCanceledOnTouchOutside(false);
        autoConfigDialog.setTitle("自动适配中...");
        autoConfigDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        autoConfigDialog.setMax(100);
        autoConfigDialog.setIndeterminate(false);
        autoConfigDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        swipeController.cancelAutoConfig();
                    }
                });
        autoConfigDialog.show();
        // The dialog is shown before auto-config starts, so the first progress updates have a
        // dialog to update.
        swipeController.startAutoConfig();
    }

    @Override
    protected void onDestroy() {
        // Stops audio and resets the controller, then nulls it so the null check in
        // onDevicePlugged ignores late events. Resetting the static counter gives the next
        // instance four fresh attempts.
        super.onDestroy();
        if (swipeController != null) {
            swipeController.stopAudio();
            swipeController.resetEmvSwipeController();
            swipeController = null;
        }
        failedCardReads = 0;
    }

    /**
     * Callbacks from the reader controller. They read and write the activity's fields, so one
     * callback's stored values feed the next. Callbacks with empty bodies ignore those events.
     */
    class EmvListener implements EmvSwipeControllerListener {

        @Override
        public void onRequestSetAmount() {
            confirmAmount();
        }

        /**
         * Sends false as the final confirmation when the amount is empty (balance mode) and true
         * otherwise. It then passes the amount with currency code "156" and the GOODS transaction
         * type.
         */
        private void confirmAmount() {
            if ("".equals(amount)) {
                swipeController.sendFinalConfirmResult(false);
            } else {
                swipeController.sendFinalConfirmResult(true);
            }
            swipeController.setAmount(amount, "", "156",
                    TransactionType.GOODS);
        }

        @Override
        public void onReturnCancelCheckCardResult(boolean isSuccess) {
        }

        @Override
        public void onReturnCheckCardResult(CheckCardResult checkCardResult,
                                            Hashtable<String, String> decodeData) {
            // NONE means no card arrived before the check ended. The notice is set, then the
            // screen closes.
            if (CheckCardResult.NONE == checkCardResult) {
                noticeView.setText("操作超时");
                finish();
            } else if (CheckCardResult.ICC == checkCardResult) {
                // Only pay mode starts the EMV flow for an inserted chip card. In balance or bind
                // mode an ICC result goes no further.
                if (payTitle.equals(brushType)) {
                    // Two digits each for year, month, day, hour, minute and second. A reading
                    // taken at 15:04:05 ends in "150405".
                    String terminalTime = new SimpleDateFormat("yyMMddHHmmss")
                            .format(Calendar.getInstance().getTime());

                    Hashtable<String, String> dataForStartEmv = new Hashtable<String, String>();
                    dataForStartEmv.put("terminalTime", terminalTime);
                    // Each stage of the EMV flow gets a 30-second timeout, passed as a string.
                    dataForStartEmv.put("checkCardTimeout", "30");
                    dataForStartEmv.put("setAmountTimeout", "30");
                    dataForStartEmv.put("selectApplicationTimeout", "30");
                    dataForStartEmv.put("finalConfirmTimeout", "30");
                    dataForStartEmv.put("onlineProcessTimeout", "30");
                    // A fresh 16-hex-character value for each transaction, from newRandomNumber.
                    dataForStartEmv.put("randomNumber", newRandomNumber());
                    swipeController.startEmv(dataForStartEmv);
                    // The wait dialog stays up until a display-text, PIN, batch-data or
                    // transaction-result callback hides it.
                    showWaitDialog();
                }
            } else if (checkCardResult == CheckCardResult.NOT_ICC) {
                noticeView.setText("不是正确的ICC卡");

                Hashtable<String, String> map = new Hashtable<String, String>();
                // A card that is not a valid chip card restarts the check so the user can try
                // again.
                swipeController.checkCard();

            } else if (checkCardResult == CheckCardResult.BAD_SWIPE) {
                noticeView.setText("刷卡失败");
                // A bad swipe restarts the check at once. Unlike proceedWithCard, this path has no
                // retry limit.
                swipeController.checkCard();

            } else if (checkCardResult == CheckCardResult.MCR) {
                // In chip-only mode a swipe is refused and the screen closes.
                if ("1".equals(cardMode)) {
                    Toast.makeText(PayByEmvCardActivity.this, "只能刷芯片卡", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    String formatID = decodeData.get("formatID");
                    String maskedPAN = decodeData.get("maskedPAN");
                    // Masked digits become asterisks, e.g. "1234XXXX5678" becomes "1234****5678".
                    // The "00" check in proceedWithCard runs on this value.
                    cardNumber = maskedPAN.replace("X", "*");

                    String pan = decodeData.get("PAN");
                    expiryDate = decodeData.get("expiryDate");
                    String cardholderName = decodeData.get("cardholderName");
                    String ksn = decodeData.get("ksn");
                    // Requires a ksn of at least 12 characters. For example, a 20-character ksn
                    // keeps its first 12, upper-cased.
                    terminalNo = ksn.substring(0, 12).toUpperCase();
                    String serviceCode = decodeData.get("serviceCode");

                    randomNumber = decodeData.get("randomNumber");
                    String track1Length = decodeData.get("track1Length");
                    String track2Length = decodeData.get("track2Length");
                    String track3Length = decodeData.get("track3Length");
                    String encTracks = decodeData.get("encTracks");
                    String encTrack1 = decodeData.get("encTrack1");
                    String encTrack2 = decodeData.get("encTrack2");
                    String encTrack3 = decodeData.get("encTrack3");
                    String partialTrack = decodeData.get("partialTrack");
                    String trackEncoding = decodeData.get("trackEncoding");
                    String finalMessage = decodeData.get("finalMessage");

                    PayByEmvCardActivity.this.encTracks = encTracks;

                    String result = "card_swipedformat_id " + formatID + "\n";
                    result += "masked_pan " + maskedPAN + "\n";
                    result += "pan " + pan + "\n";
                    // Track 2 and track 3 ciphertexts are concatenated after a fixed "0|24|56|"
                    // prefix. The chip path builds this field with "0|24|0|" instead.
                    encTrackData = "0|24|56|" + encTrack2 + encTrack3;

                    // Both modes go through proceedWithCard, which picks the next screen.
                    if (payTitle.equals(brushType)) {
                        proceedWithCard();
                    } else if (balanceTitle.equals(brushType)) {
                        proceedWithCard();
                    }
                }
            } else if (checkCardResult == CheckCardResult.NO_RESPONSE) {
            } else if (checkCardResult == CheckCardResult.TRACK2_ONLY) {
            } else if (checkCardResult == CheckCardResult.NFC_TRACK2) {
            } else if (checkCardResult == CheckCardResult.USE_ICC_CARD) {
            }
        }

        /**
         * Packs the swipe payload with PAY_TYPE "01" and empty chip fields (ENCBATCH, DCdata,
         * ICnumber). It then either retries the read or hands the payload to the next screen. It
         * is only called in pay or balance mode, so one target class is always set.
         */
        private void proceedWithCard() {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("tratyp", getIntent().getStringExtra("tratyp"));
            bundle.putString("TXAMT", amount);
            bundle.putString("trmmodno", terminalNo);
            bundle.putString("PERIOD", expiryDate);
            bundle.putString("PAY_TYPE", "01");
            bundle.putString("ENCBATCH", "");
            bundle.putString("payPwd", "");
            bundle.putString("cardNo", cardNumber);
            bundle.putString("randomNum", randomNumber);
            bundle.putString("encTrackData", encTrackData);
            bundle.putString("RATE_TYPE", getIntent().getStringExtra("RATE_TYPE"));
            bundle.putString("DCdata", "");
            bundle.putString("ICnumber", "");
            intent.putExtra("CardPayData", bundle);
            intent.putExtra("value", cardMode);

            // A masked number starting with "00" counts as a failed read. The bundle is discarded
            // and a new check starts. Reads one to three retry, and the fourth closes the screen.
            if (cardNumber.startsWith("00")) {
                swipeController.checkCard();
                Toast.makeText(PayByEmvCardActivity.this, "获取卡号失败，请重新刷卡或退出重刷", Toast.LENGTH_SHORT).show();
                failedCardReads++;
                if (failedCardReads == 4) {
                    finish();
                }
            } else {
                if (payTitle.equals(brushType)) {
                    intent.setClass(PayByEmvCardActivity.this, UploadSignActivity.class);
                } else if (balanceTitle.equals(brushType)) {
                    intent.setClass(PayByEmvCardActivity.this, BalanceQueryActivity.class);
                }
                startActivity(intent);
                // Closing here removes the reader screen from the back stack once the payload is
                // handed on.
                finish();
            }
        }

        @Override
        public void onReturnDeviceInfo(Hashtable<String, String> decodeData) {
            if (waitDialog != null) {
                waitDialog.cancel();
            }
            String csn = decodeData.get("csn");
            terminalNo = csn.toUpperCase();
            Intent intent = new Intent(PayByEmvCardActivity.this, BoundMobilePos.class);
            intent.putExtra("TRMMODNO", terminalNo.substring(0, 12));
            intent.putExtra("POSTYPE", "03");
            startActivity(intent);
            finish();
        }

        @Override
        public void onReturnEmvCardDataResult(boolean isSuccess,
                                              String result) {
        }

        @Override
        public void onReturnStartEmvResult(StartEmvResult startEmvResult,
                                           String ksn) {
        }

        @Override
        public void onReturnApduResult(boolean isSuccess, String response,
                                       int lengthOfResponse) {

        }

        @Override
        public void onReturnApduResultWithPkcs7Padding(boolean isSuccess, String response) {

        }

        @Override
        public void onReturnPowerOffIccResult(boolean isSuccess) {

        }

        @Override
        public void onReturnPowerOnIccResult(boolean isSuccess, String ksn,
                                             String atr, int atrLength) {

        }

        @Override
        public void onReturnEncryptPinResult(String pinBlock, String ksn) {

        }

        @Override
        public void onReturnEncryptDataResult(String data, String ksn) {
        }

        @Override
        public void onReturnKsn(Hashtable<String, String> decodeData) {
            // A missing key becomes an empty string instead of null.
            String pinKsn = (decodeData.get("pinKsn") == null) ? ""
                    : decodeData.get("pinKsn");
            String trackKsn = (decodeData.get("trackKsn") == null) ? ""
                    : decodeData.get("trackKsn");
            String emvKsn = (decodeData.get("emvKsn") == null) ? "" : decodeData
                    .get("emvKsn");
            String uid = (decodeData.get("uid") == null) ? "" : decodeData
                    .get("uid");
            String result = pinKsn + "\n";
            result += trackKsn + "\n";
            result += emvKsn + "\n";
            result += uid + "\n";
        }

        @Override
        public void onReturnReversalData(String tlv) {
        }

        @Override
        public void onReturnTransactionLog(String tlv) {

        }

        /**
         * Last step of the chip flow. If a PIN was entered, it packs the chip payload (PAY_TYPE
         * "02", plus the fields onRequestOnlineProcess stored) and opens the next screen.
         * Otherwise it reports a PIN timeout and closes.
         */
        @Override
        public void onReturnBatchData(String tlv) {
            hideWaitDialog();
            if (pin != null && !"".equals(pin)) {
                Hashtable<String, String> decodeData = EmvSwipeController.decodeTlv(tlv);
                Object[] keys = decodeData.keySet().toArray();
                Arrays.sort(keys);

                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("tratyp", getIntent().getStringExtra("tratyp"));
                bundle.putString("TXAMT", amount);
                bundle.putString("trmmodno", terminalNo);
                bundle.putString("PERIOD", cardPeriod);
                bundle.putString("PAY_TYPE", "02");
                bundle.putString("ENCBATCH", encOnlineMessage);
                bundle.putString("PAYPWD", pin);
                bundle.putString("cardNo", cardNumber);
                bundle.putString("randomNum", randomNumber);
                bundle.putString("encTrackData", encTrackData);
                bundle.putString("RATE_TYPE", getIntent().getStringExtra("RATE_TYPE"));
                bundle.putString("DCdata", iccData);
                bundle.putString("ICnumber", panSequenceNo);
                intent.putExtra("CardPayData", bundle);
                intent.putExtra("value", cardMode);
                // Here every mode other than pay goes to BalanceQueryActivity, whereas
                // proceedWithCard checks the balance title explicitly.
                if (payTitle.equals(brushType)) {
                    intent.setClass(PayByEmvCardActivity.this, UploadSignActivity.class);
                } else {
                    intent.setClass(PayByEmvCardActivity.this, BalanceQueryActivity.class);
                }
                startActivity(intent);
                finish();
            } else {
                Toast.makeText(PayByEmvCardActivity.this, "密码输入超时", Toast.LENGTH_LONG).show();
                finish();

            }
        }

        @Override
        public void onReturnTransactionResult(final TransactionResult result) {
            // Shows the failure toast whatever the result value is. It does not close the screen.
            hideWaitDialog();
            Toast.makeText(PayByEmvCardActivity.this, "交易失败", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onReturnTransactionResult(final TransactionResult result,
                                              final Hashtable<String, String> decodeData) {
        }

        @Override
        public void onReturnViposExchangeApduResult(String response) {

        }

        @Override
        public void onReturnViposBatchExchangeApduResult(
                Hashtable<Integer, String> batchResponse) {

        }

        @Override
        public void onRequestSelectApplication(
                ArrayList<String> applicationList) {

        }

        /**
         * Shows a non-cancelable PIN dialog. Confirm needs at least six characters: "12345" is
         * refused with a toast, and "123456" is sent to the reader and closes the dialog. Cancel
         * aborts PIN entry on the reader and closes the screen.
         */
        @Override
        public void onRequestPinEntry() {
            final AlertDialog.Builder builder = new AlertDialog.Builder(
                    PayByEmvCardActivity.this);
            LayoutInflater inflater = LayoutInflater.from(PayByEmvCardActivity.this);
            final View pinView = inflater.inflate(R.layout.pin_dialog, null);
            builder.setView(pinView);
            final Dialog pinDialog = builder.create();

            pinDialog.setCancelable(false);

            pinView.findViewById(R.id.pd_btn_confirm_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String inputPin = ((EditText) pinView.findViewById(R.id.pd_et_pin))
                            .getText().toString();

                    if (inputPin.length() < 6) {
                        Toast.makeText(PayByEmvCardActivity.this, "密码输入不正确,请重新输入", Toast.LENGTH_SHORT).show();
                    } else {
                        swipeController.sendPinEntryResult(inputPin);
                        // Stored so onReturnBatchData can tell an entered PIN from a timeout.
                        pin = inputPin;
                        if (pinDialog != null) {
                            pinDialog.cancel();
                        }
                        // Also closes the wait dialog that startEmv opened.
                        hideWaitDialog();
                    }
                }
            });

            pinView.findViewById(R.id.pd_btn_cancel_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    swipeController.cancelPinEntry();
                    if (pinDialog != null) {
                        pinDialog.cancel();
                        finish();
                    }
                }
            });
            pinDialog.show();

        }

        @Override
        public void onRequestOnlineProcess(String tlv) {
            // Answers the reader's online request at once with a fixed TLV string, without
            // contacting a server, and only then extracts the card fields.
            swipeController.sendOnlineProcessResult("8A023030");
            Hashtable<String, String> decodeData = EmvSwipeController.decodeTlv(tlv);
            Object[] keys = decodeData.keySet().toArray();
            Arrays.sort(keys);
            String result = "";
            for (Object key : keys) {
                String value = decodeData.get(key);
                result += key + ": " + value + "\n";
            }

            // The chip path's random number and track-2-equivalent ciphertext replace the swipe
            // values. They are sent under the "0|24|0|" prefix.
            randomNumber = decodeData.get("encTrack2EqRandomNumber");
            String encTrack2Eq = decodeData.get("encTrack2Eq");
            encTrackData = "0|24|0|" + encTrack2Eq;
            cardNumber = decodeData.get("maskedPAN");
            encOnlineMessage = decodeData.get("encOnlineMessage");
            // Requires tag 5f24. Only the first four characters are kept, so a six-character value
            // loses its last two.
            cardPeriod = decodeData.get("5f24");
            if (cardPeriod.length() > 4) {
                cardPeriod = cardPeriod.substring(0, 4);
            }

            // Requires onlineMessageKsn. It is upper-cased and cut to 12 characters, and a shorter
            // value is kept whole.
            terminalNo = decodeData.get("onlineMessageKsn").toUpperCase();
            if (terminalNo.length() > 12) {
                terminalNo = terminalNo.substring(0, 12);
            }
            // ICC data is taken from the whole TLV by the library helper, not from decodeData.
            iccData = EmvSwipeController.viposGetIccData(tlv);
            // A missing tag gives an empty string. Values shorter than three characters get a
            // single leading zero, so "01" becomes "001" but "1" only becomes "01".
            panSequenceNo = decodeData.get("5f34");
            if (panSequenceNo == null) {
                panSequenceNo = "";
            } else if (panSequenceNo.length() < 3) {
                panSequenceNo = "0" + panSequenceNo;
            }
            // The wait dialog stays up until onReturnBatchData hides it.
            showWaitDialog();
        }

        @Override
        public void onRequestVerifyID(String reason) {
        }

        @Override
        public void onRequestAdviceProcess(String tlv) {
        }

        @Override
        public void onRequestReferProcess(String reason) {

        }

        @Override
        public void onRequestFinalConfirm() {
            // The final confirmation is always approved here, whatever the mode.
            swipeController.sendFinalConfirmResult(true);
        }

        /**
         * Maps each reader prompt to notice text, some inline and some from string resources. An
         * unmatched value leaves the notice empty. The wait dialog is hidden so the prompt can be
         * seen.
         */
        @Override
        public void onRequestDisplayText(DisplayText displayText) {
            String text = "";
            if (displayText == DisplayText.AMOUNT) {
                text = "提款";
            } else if (displayText == DisplayText.AMOUNT_OK_OR_NOT) {
                text = "金额OK？";
            } else if (displayText == DisplayText.APPROVED) {
                text = "已批准";
            } else if (displayText == DisplayText.CALL_YOUR_BANK) {
                text = "请致电您的银行";
            } else if (displayText == DisplayText.CANCEL_OR_ENTER) {
                text = "输入或取消";
            } else if (displayText == DisplayText.CARD_ERROR) {
                text = getString(R.string.card_error);
            } else if (displayText == DisplayText.DECLINED) {
                text = "拒绝";
            } else if (displayText == DisplayText.ENTER_AMOUNT) {
                text = getString(R.string.enter_amount);
            } else if (displayText == DisplayText.ENTER_PIN) {
                text = "请输入密码";
            } else if (displayText == DisplayText.INCORRECT_PIN) {
                text = getString(R.string.incorrect_pin);
            } else if (displayText == DisplayText.INSERT_CARD) {
                text = getString(R.string.insert_card);
            } else if (displayText == DisplayText.NOT_ACCEPTED) {
                text = getString(R.string.not_accepted);
            } else if (displayText == DisplayText.PIN_OK) {
                text = getString(R.string.pin_ok);
            } else if (displayText == DisplayText.PLEASE_WAIT) {
                text = getString(R.string.wait);
            } else if (displayText == DisplayText.PROCESSING_ERROR) {
                text = getString(R.string.processing_error);
            } else if (displayText == DisplayText.REMOVE_CARD) {
                text = getString(R.string.remove_card);
            } else if (displayText == DisplayText.USE_CHIP_READER) {
                text = getString(R.string.use_chip_reader);
            } else if (displayText == DisplayText.USE_MAG_STRIPE) {
                text = getString(R.string.use_mag_stripe);

            } else if (displayText == DisplayText.TRY_AGAIN) {
                text = getString(R.string.try_again);
            } else if (displayText == DisplayText.REFER_TO_YOUR_PAYMENT_DEVICE) {
                text = getString(R.string.refer_payment_device);
            } else if (displayText == DisplayText.TRANSACTION_TERMINATED) {
                text = "操作被终止";
            } else if (displayText == DisplayText.TRY_ANOTHER_INTERFACE) {
                text = getString(R.string.try_another_interface);
            } else if (displayText == DisplayText.ONLINE_REQUIRED) {
                text = getString(R.string.online_required);
            } else if (displayText == DisplayText.PROCESSING) {
                text = getString(R.string.processing);
            } else if (displayText == DisplayText.WELCOME) {
                text = getString(R.string.welcome);
            } else if (displayText == DisplayText.PRESENT_ONLY_ONE_CARD) {
                text = getString(R.string.present_one_card);
            } else if (displayText == DisplayText.CAPK_LOADING_FAILED) {
                text = getString(R.string.capk_failed);
            } else if (displayText == DisplayText.LAST_PIN_TRY) {
                text = getString(R.string.last_pin_try);
            }

            noticeView.setText(text);

            hideWaitDialog();

        }

        @Override
        public void onRequestCheckServerConnectivity() {
        }

        @Override
        public void onRequestClearDisplay() {

        }

        @Override
        public void onDevicePlugged() {
            // A newly plugged reader starts a card check. The null check skips this after
            // onDestroy has released the controller.
            if (swipeController != null) {
                swipeController.checkCard();
            }
        }

        @Override
        public void onDeviceUnplugged() {
            noticeView.setText("请插入装置");
        }

        @Override
        public void onError(Error errorState) {
            // Every error shows the auto-config hint and reveals the auto-config link. Only
            // TIMEOUT also closes the wait dialog and sets the low-battery notice.
            Toast.makeText(PayByEmvCardActivity.this, "若充电后还是无法交易，请点击右上角的自动适配", Toast.LENGTH_LONG).show();
            autoConfigView.setVisibility(View.VISIBLE);
            if (errorState == Error.TIMEOUT) {
                if (waitDialog != null) {
                    waitDialog.cancel();
                }
                noticeView.setText("装置未响应,可能是电量不够了！");

            }
            // A second toast gives the message PosErrorMessages maps for this error.
            Toast.makeText(PayByEmvCardActivity.this, PosErrorMessages.emvErrorMessage(errorState), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onNoDeviceDetected() {
            if (waitDialog != null) {
                waitDialog.cancel();
            }
            noticeView.setText("未检测到装置");
        }

        /**
         * Sets the prompt by mode. In pay mode, chip-only mode asks for an inserted chip card
         * only.
         */
        @Override
        public void onWaitingForCard() {
            if (bindTitle.equals(brushType)) {
                noticeView.setText("点击开始按钮获取序列号");
            } else if (payTitle.equals(brushType)) {
                if ("1".equals(cardMode)) {
                    noticeView.setText("请插卡（只能插芯片卡）");
                } else {
                    noticeView.setText("请刷卡或插卡");
                }

            } else if (balanceTitle.equals(brushType)) {
                noticeView.setText("请刷卡或插卡");
            }
        }

        @Override
        public void onRequestTerminalTime() {
            // Uses the same yyMMddHHmmss format as the terminalTime passed to startEmv.
            String terminalTime = new SimpleDateFormat("yyMMddHHmmss")
                    .format(Calendar.getInstance().getTime());
            swipeController.sendTerminalTime(terminalTime);
        }

        @Override
        public void onBatteryLow(BatteryStatus batteryStatus) {
        }

        @Override
        public void onDeviceHere(boolean isHere) {
            Log.i("onDeviceHere", isHere + "test");

        }

        @Override
        public void onPowerDown() {
        }

        @Override
        public void onReturnPowerOnNfcResult(boolean isSuccess, String atr,
                                             int atrLength) {

        }

        @Override
        public void onReturnPowerOffNfcResult(boolean isSuccess) {
        }

        @Override
        public void onReturnNfcDataResult(NfcDataExchangeStatus status,
                                          String data, int senw) {
        }

        @Override
        public void onReturnUpdateTerminalSettingResult(
                TerminalSettingStatus result) {
        }

        @Override
        public void onReturnReadTerminalSettingResult(
                TerminalSettingStatus result, String data) {

        }

        @Override
        public void onReturnEmvCardNumber(String cardno) {

        }

        @Override
        public void onAutoConfigProgressUpdate(double progress) {
            if (autoConfigDialog != null) {
                // Progress is truncated to an int, e.g. 42.9 becomes 42, to fit the dialog's 0–100
                // range.
                autoConfigDialog.setProgress((int) progress);
            }
        }

        @Override
        public void onAutoConfigError(final AutoConfigError autoConfigError) {
            // The dismiss is skipped while the activity is finishing. Nulling the field stops
            // later progress updates from touching the dialog.
            if (autoConfigDialog != null && !PayByEmvCardActivity.this.isFinishing()) {
                autoConfigDialog.dismiss();
                autoConfigDialog = null;
            }

            // Only these two error kinds set a notice. Any other kind leaves it unchanged.
            if (autoConfigError == AutoConfigError.PHONE_NOT_SUPPORTED) {
                noticeView.setText("自动适配错误：不支持手机型号");
            } else if (autoConfigError == AutoConfigError.INTERRUPTED) {
                noticeView.setText("自动适配错误：被中断");
            }
        }

        /**
         * Closes the progress dialog and reports the outcome. With default settings it deletes
         * settings.txt from the external-storage folder. Otherwise it creates the folder if needed
         * and overwrites the file with configData. If the write throws, the notice simply omits
         * the storage line.
         */
        @Override
        public void onAutoConfigCompleted(final boolean isDefaultSettings, final String configData) {
            if (autoConfigDialog != null) {
                autoConfigDialog.dismiss();
                autoConfigDialog = null;
            }
            String mesg = "";
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.bbpos.emvswipe.ui/";

            if (isDefaultSettings) {
                mesg = "完成自动适配";
                mesg += "\n默认设置";
                File file = new File(path + "settings.txt");
                file.delete();
            } else {
                mesg = "完成自动适配\n配置" + configData;
                try {

                    File folder = new File(path);
                    if (!folder.isDirectory()) {
                        folder.mkdirs();
                    }
                    FileOutputStream fos = new FileOutputStream(path
                            + "settings.txt", false);
                    fos.write(configData.getBytes());
                    fos.flush();
                    fos.close();
                    mesg += "\n配置写入到外部存储";
                } catch (Exception e) {
                }
            }
            noticeView.setText(mesg);
        }
    }

    /**
     * Reuses the dialog created in onCreate and only builds a new one if the field is null.
     */
    private void showWaitDialog() {
        if (waitDialog == null) {
            waitDialog = new ProgressDialog(this);
        }
        waitDialog.setMessage("请稍后...");
        waitDialog.show();
    }

    private void hideWaitDialog() {
        if (waitDialog != null) {
            waitDialog.dismiss();
        }
    }

    /**
     * Fills 8 bytes from SecureRandom and writes each as two upper-case hex digits, giving 16
     * characters. Masking with 0xFF keeps negative bytes in range: -1 becomes 255, so "FF", and 10
     * becomes "0A".
     */
    static String newRandomNumber() {
        byte[] bytes = new byte[8];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
