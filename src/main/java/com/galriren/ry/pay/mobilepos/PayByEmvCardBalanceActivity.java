/*
 * Reads a bank card through an EmvSwipeController reader and hands the card data to the next
 * screen. onCreate builds the controller with the inner callback class and starts its audio, then
 * initViews reads the BRUSH_INTENT and value extras, and in balance-query mode starts card
 * detection at once. The controller then drives everything through callbacks: a magnetic swipe
 * (MCR) fills the card fields and goes straight to proceedToNextScreen, while a chip card (ICC)
 * starts EMV processing, passes through amount, PIN and online-process requests that store decoded
 * fields, and ends in onReturnBatchData. Both paths put a "CardPayData" bundle into an Intent for
 * UploadSignActivity or BalanceQueryActivity and finish this activity. The activity fields are the
 * state shared between callbacks, and a static counter of failed reads lives across instances
 * until onDestroy clears it.
 */
package com.galriren.ry.pay.mobilepos;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bbpos.emvswipe.EmvSwipeController;
import com.bbpos.emvswipe.EmvSwipeController.AutoConfigError;
import com.bbpos.emvswipe.EmvSwipeController.DisplayText;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;

/**
 * 
 * EMV Activity for brush card payment and balance query
 *
 */

public class PayByEmvCardBalanceActivity extends BaseActivity {
    /**
     * Status line for the user; most callbacks overwrite it, so it always shows the latest reader
     * event.
     */
    private TextView noticeView;

    /**
     * Created in onCreate and set back to null in onDestroy; the callbacks call it directly.
     */
    private EmvSwipeController swipeController;
    private ProgressDialog progressDialog;
    /**
     * Static, so it counts unreadable card numbers across every instance of this activity.
     * proceedToNextScreen raises it and onDestroy sets it back to zero.
     */
    private static int cardReadFailures = 0;
    
    /**
     * Set to "" only in balance-query mode; in other modes it stays null. setAmountAndConfirm
     * treats null as not empty, and it is sent as TXAMT.
     */
    private String amount;
    /**
     * Written by both the chip path (onRequestOnlineProcess) and the swipe path (MCR branch), then
     * read when the next screen's bundle is built.
     */
    private String randomNumber;
    private String encTrackData;
    private String maskedCardNo;
    /**
     * Filled only on the swipe path and sent as PERIOD by proceedToNextScreen; the chip path uses
     * iccExpiryDate instead.
     */
    private String expiryDate;
    /**
     * Chip path only; sent as ENCBATCH by onReturnBatchData.
     */
    private String encOnlineMessage;
    /**
     * Chip path only, cut to at most four characters before it is sent as PERIOD.
     */
    private String iccExpiryDate;
    private String terminalNo;
    private String encTracks;
    /**
     * Set only when the PIN dialog accepts an entry; onReturnBatchData reads null or "" here as a
     * PIN timeout and finishes.
     */
    private String pin;
    /**
     * ICC data extracted from the online-process TLV, sent as DCdata.
     */
    private String dcData;
    /**
     * Card sequence number from the chip, padded by onRequestOnlineProcess before it is sent as
     * ICnumber.
     */
    private String panSeqNo;
    
    /**
     * The three labels are compared with the BRUSH_INTENT extra to pick the mode, which decides
     * the prompts, whether detection starts in initViews, and which screen follows.
     */
    private final String payByCardLabel = "刷卡支付";
    private final String balanceQueryLabel = "余额查询";
    private final String bindSwiperLabel = "绑定刷卡头";
    /**
     * Null when the extra is absent; every label.equals(brushIntent) test then fails, so no
     * mode-specific branch runs.
     */
    private String brushIntent ;
    /**
     * "1" limits the flow to chip cards: swipes are refused, the prompt asks for a chip insert,
     * and the flag is forwarded as the "value" extra.
     */
    private String valueFlag;
    
    private boolean ready = false;
    
    /**
     * The controller is created before initViews because initViews may call checkCard on it at
     * once.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(this);
        if(swipeController == null){
            swipeController = new EmvSwipeController(this,
                    new EmvSwipeCallback());
            // startAudio runs in both branches, so the reader is listening before any checkCard
            // call.
            swipeController.startAudio();
        }else{
            swipeController.startAudio();
        }
        
        // The layout must be set before initViews, because findViewById searches the content view.
        setContentView(R.layout.pay_by_emv_card);
        initViews();
    }
    

    
    /**
     * Looks up the views, reads the mode extras, and only in balance-query mode starts card
     * detection right away; the other modes wait for onDevicePlugged to call checkCard.
     */
    private void initViews(){
        noticeView = (TextView) findViewById(R.id.pbec_tv_notice);
        TextView payByCardTitleView = (TextView) findViewById(R.id.pbec_tv_pay_by_card_title);
        Button payByCardButton = (Button) findViewById(R.id.pbec_btn_pay_by_card_brush);
        brushIntent = getIntent().getStringExtra("BRUSH_INTENT");
        valueFlag = getIntent().getStringExtra("value");
      
       // Calling equals on the constant means a missing extra (null) only fails the test instead
       // of throwing.
       if(balanceQueryLabel.equals(brushIntent)){
            payByCardTitleView.setText(balanceQueryLabel);
            // An empty amount later makes setAmountAndConfirm send a negative final confirm before
            // setting the amount.
            amount = "";
            swipeController.checkCard(); 
        }
    }
    
    /**
     * Stops audio, resets the controller and drops it, then sets the static failure counter back
     * to zero so the next instance gets a fresh four tries.
     */
    protected void onDestroy() {
        super.onDestroy();
        if(swipeController!=null){
            swipeController.stopAudio();
            swipeController.resetEmvSwipeController();
            swipeController = null;
        }
        cardReadFailures = 0;
    }

    /**
     * EmvSwipeController call back listener
     * */
    class EmvSwipeCallback implements EmvSwipeController.EmvSwipeControllerListener{

        @Override
        public void onBatteryLow(
                EmvSwipeController.BatteryStatus arg0) {
        }

        @Override
        public void onDeviceHere(boolean arg0) {          
        }

        /**
         * Restarts card detection in every mode each time the reader is plugged in, whether or not
         * initViews already did.
         */
        @Override
        public void onDevicePlugged() {
            swipeController.checkCard();
        }

        @Override
        public void onDeviceUnplugged() {
            noticeView.setText("请插入装置");
        }

        /**
         * Every error shows the message that PosErrorMessages maps it to; only TIMEOUT also closes
         * the progress dialog and explains the silence on the status line.
         */
        @Override
        public void onError(
                EmvSwipeController.Error errorState) {
            if(errorState == EmvSwipeController.Error.TIMEOUT){
                if(progressDialog!=null)
                    progressDialog.cancel();
                noticeView.setText("装置未响应,可能是电量不够了！");
            }
            Toast.makeText(PayByEmvCardBalanceActivity.this,PosErrorMessages.emvErrorMessage(errorState),Toast.LENGTH_SHORT).show();
        }

        /**
         * Closes any waiting dialog so the user is not left at the progress spinner when no reader
         * answers.
         */
        @Override
        public void onNoDeviceDetected() {
            if(progressDialog!=null)
                progressDialog.cancel();
            noticeView.setText("未检测到装置");
        }

        @Override
        public void onPowerDown() {

        }

        @Override
        public void onRequestAdviceProcess(String arg0) {
        }

        @Override
        public void onRequestCheckServerConnectivity() {
        }

        @Override
        public void onRequestClearDisplay() {
        }

        /**
         * Turns each reader prompt into text, some from literals and some from string resources. A
         * value not listed leaves msg empty, which clears the status line, and the progress dialog
         * is hidden in every case.
         */
        @Override
        public void onRequestDisplayText(DisplayText displayText) {
            String msg = "";
            if (displayText == EmvSwipeController.DisplayText.AMOUNT) {
                msg = "提款";
            } else if (displayText == EmvSwipeController.DisplayText.AMOUNT_OK_OR_NOT) {
                msg = "金额OK？";
            } else if (displayText == EmvSwipeController.DisplayText.APPROVED) {
                msg = "已批准";
            } else if (displayText == EmvSwipeController.DisplayText.CALL_YOUR_BANK) {
                msg = "请致电您的银行";
            } else if (displayText == EmvSwipeController.DisplayText.CANCEL_OR_ENTER) {
                msg = "输入或取消";
            } else if (displayText == EmvSwipeController.DisplayText.CARD_ERROR) {
                msg = getString(R.string.card_error);
            } else if (displayText == EmvSwipeController.DisplayText.DECLINED) {
                msg = "拒绝";
            } else if (displayText == EmvSwipeController.DisplayText.ENTER_AMOUNT) {
                msg = getString(R.string.enter_amount);
            } else if (displayText == EmvSwipeController.DisplayText.ENTER_PIN) {
                msg = "请输入密码";
            } else if (displayText == EmvSwipeController.DisplayText.INCORRECT_PIN) {
                msg = getString(R.string.incorrect_pin);
            } else if (displayText == EmvSwipeController.DisplayText.INSERT_CARD) {
                msg = getString(R.string.insert_card);
            } else if (displayText == EmvSwipeController.DisplayText.NOT_ACCEPTED) {
                msg = getString(R.string.not_accepted);
            } else if (displayText == EmvSwipeController.DisplayText.PIN_OK) {
                msg = getString(R.string.pin_ok);
            } else if (displayText == EmvSwipeController.DisplayText.PLEASE_WAIT) {
                msg = getString(R.string.wait);
            } else if (displayText == EmvSwipeController.DisplayText.PROCESSING_ERROR) {
                msg = getString(R.string.processing_error);
            } else if (displayText == EmvSwipeController.DisplayText.REMOVE_CARD) {
                msg = getString(R.string.remove_card);
            } else if (displayText == EmvSwipeController.DisplayText.USE_CHIP_READER) {
                msg = getString(R.string.use_chip_reader);
            } else if (displayText == EmvSwipeController.DisplayText.USE_MAG_STRIPE) {
                msg = getString(R.string.use_mag_stripe);
            } else if (displayText == EmvSwipeController.DisplayText.TRY_AGAIN) {
                msg = getString(R.string.try_again);
            } else if (displayText == EmvSwipeController.DisplayText.REFER_TO_YOUR_PAYMENT_DEVICE) {
                msg = getString(R.string.refer_payment_device);
            } else if (displayText == EmvSwipeController.DisplayText.TRANSACTION_TERMINATED) {
                msg = "操作被终止";
            } else if (displayText == EmvSwipeController.DisplayText.TRY_ANOTHER_INTERFACE) {
                msg = getString(R.string.try_another_interface);
            }else if (displayText == EmvSwipeController.DisplayText.ONLINE_REQUIRED) {
                msg = getString(R.string.online_required);
            }else if (displayText == EmvSwipeController.DisplayText.PROCESSING) {
                msg = getString(R.string.processing);
            }else if (displayText == EmvSwipeController.DisplayText.WELCOME) {
                msg = getString(R.string.welcome);
            }else if (displayText == EmvSwipeController.DisplayText.PRESENT_ONLY_ONE_CARD) {
                msg = getString(R.string.present_one_card);
            }else if (displayText == EmvSwipeController.DisplayText.CAPK_LOADING_FAILED) {
                msg = getString(R.string.capk_failed);
            }else if (displayText == EmvSwipeController.DisplayText.LAST_PIN_TRY) {
                msg = getString(R.string.last_pin_try);
            }
            noticeView.setText(msg);
            hideProgress();
        }

        /**
         * Confirms without asking the user; the result is always true.
         */
        @Override
        public void onRequestFinalConfirm() {
            swipeController.sendFinalConfirmResult(true);
        }

        /**
         * Chip path after PIN entry. It answers the reader first, then decodes the TLV and stores
         * the fields that onReturnBatchData later packs into the bundle.
         */
        @Override
        public void onRequestOnlineProcess(String tlv) {
            // A fixed string, sent before the TLV is looked at, so the reply never depends on the
            // decoded data.
            String authResp = "8A023030";
            swipeController.sendOnlineProcessResult(authResp);
            
            /**
             * decode TLV
             * */
            Hashtable<String, String> decodeData = EmvSwipeController
                    .decodeTlv(tlv);
            Object[] sortedTags = decodeData.keySet().toArray();
            Arrays.sort(sortedTags);
            String msg = "";
            for (Object tagName : sortedTags) {
                String tagValue = decodeData.get(tagName);
                msg += tagName + ": " + tagValue + "\n";
            }
            // randomNumber: 随机数
            randomNumber = decodeData.get("encTrack2EqRandomNumber");
            // track data 磁道
            String track = decodeData.get("encTrack2Eq");
            // The chip path prefixes the track with "0|24|0|", while the swipe path uses
            // "0|24|56|" with two tracks joined.
            encTrackData = "0|24|0|" + track;
            maskedCardNo = decodeData.get("maskedPAN");
            // encOnlineMessage:批上送
            encOnlineMessage = decodeData.get("encOnlineMessage");
            // iccExpiryDate:IC卡有效期
            iccExpiryDate = decodeData.get("5f24");
            // Keeps only the first four characters, e.g. "123456" becomes "1234"; a value of four
            // or fewer is kept as is.
            if (iccExpiryDate.length() > 4) {
                iccExpiryDate = iccExpiryDate.substring(0, 4);
            }
            // terminal no: 获取终端号
            terminalNo = (decodeData.get("onlineMessageKsn")).toUpperCase();
            if (terminalNo.length() > 12) {
                terminalNo = terminalNo.substring(0, 12);
            }
            dcData = EmvSwipeController.viposGetIccData(tlv);
            panSeqNo = decodeData.get("5f34"); // PAN Sequence Number 卡序列号数据
            // One- or two-character values get a single leading zero ("1" becomes "01", "01"
            // becomes "001"); three or more characters and null are left as they are.
            if (panSeqNo != null && panSeqNo.length() < 3) {
                panSeqNo = "0" + panSeqNo;
            }

            // Stays up until a display-text callback or onReturnBatchData hides it.
            showProgress(); 
        }

        /**
         * Builds a non-cancelable PIN dialog, so the user has to leave through one of its two
         * buttons.
         */
        @Override
        public void onRequestPinEntry() {
            AlertDialog.Builder builder = new AlertDialog.Builder(PayByEmvCardBalanceActivity.this);  
            final View pinView = LayoutInflater.from(PayByEmvCardBalanceActivity.this).inflate(R.layout.pin_dialog, null);  
            builder.setView(pinView);
            final Dialog pinDialog = builder.create();
            pinDialog.setCancelable(false);
            
            View confirmButton = pinView.findViewById(R.id.pd_btn_confirm_button);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    String payPwd = ((EditText)pinView.findViewById(R.id.pd_et_pin)).getText().toString();
                    // Anything shorter than six characters is refused with a toast and the dialog
                    // stays open; six or more are accepted unchecked.
                    if(payPwd.length()<6){
                        Toast.makeText(PayByEmvCardBalanceActivity.this, "密码输入不正确,请重新输入", Toast.LENGTH_SHORT).show();
                    }else{
                        // The PIN goes to the reader first and is then kept in the field that
                        // onReturnBatchData checks for a timeout.
                        swipeController.sendPinEntryResult(payPwd);
                        pin = payPwd;
                        if(pinDialog!=null)
                            pinDialog.cancel();
                        hideProgress();
                    }
                }
            });
            
            View cancelButton = pinView.findViewById(R.id.pd_btn_cancel_button);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Tells the reader the PIN step is abandoned and closes the whole activity,
                    // not only the dialog.
                    swipeController.cancelPinEntry();
                    if(pinDialog!=null){
                        pinDialog.cancel();
                        finish();
                    }
                }
            });
            pinDialog.show();
        }

        @Override
        public void onRequestReferProcess(String arg0) {
        }

        @Override
        public void onRequestSelectApplication(
                ArrayList<String> arg0) {
        }

        @Override
        public void onRequestSetAmount() {
            setAmountAndConfirm();
        }

        /**
         * In balance-query mode amount is "", so the final confirm is false; for a null or
         * non-empty amount it is true. setAmount is called afterwards in both cases with the same
         * fixed currency code and GOODS type.
         */
        private void setAmountAndConfirm() {

            if( "".equals(amount)){
                swipeController.sendFinalConfirmResult(false);
            }else{
                swipeController.sendFinalConfirmResult(true);
            }
            swipeController.setAmount(amount, "",
                    "840", TransactionType.GOODS);
        }

        /**
         * Replies with the phone's current time as 12 digits in yyMMddHHmmss form, the same format
         * startEmv receives.
         */
        @Override
        public void onRequestTerminalTime() {
            String terminalTime = new SimpleDateFormat("yyMMddHHmmss")
                    .format(Calendar.getInstance().getTime());
            swipeController.sendTerminalTime(terminalTime);
        }

        @Override
        public void onRequestVerifyID(String arg0) {
        }

        @Override
        public void onReturnApduResult(boolean arg0, String arg1,
                int arg2) {
        }

        @Override
        public void onReturnApduResultWithPkcs7Padding(boolean arg0,
                String arg1) {
        }

        /**
         * Last step of the chip path. It refuses to go on without a PIN, then copies the stored
         * chip fields into "CardPayData" with PAY_TYPE "02" (the swipe path uses "01") and opens
         * the next screen.
         */
        @Override
        public void onReturnBatchData(String emvCardDataResult) {
                hideProgress();
                if(pin==null || "".equals(pin)){
                    Toast.makeText(PayByEmvCardBalanceActivity.this,
                            "密码输入超时",
                            Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                Hashtable<String, String> decodedData = EmvSwipeController.decodeTlv(emvCardDataResult);
                Object[] sortedTags = decodedData.keySet().toArray();
                Arrays.sort(sortedTags);

                Intent it = new Intent();
                Bundle b = new Bundle();
                b.putString("tratyp", getIntent().getStringExtra("tratyp") );
                b.putString("TXAMT", amount);
                b.putString("trmmodno", terminalNo);
                b.putString("PERIOD", iccExpiryDate);
                b.putString("PAY_TYPE", "02");
                b.putString("ENCBATCH", encOnlineMessage);
                b.putString("PAYPWD", pin);
                b.putString("cardNo", maskedCardNo);
                b.putString("randomNum", randomNumber);
                b.putString("encTrackData", encTrackData);
                b.putString("RATE_TYPE", getIntent().getStringExtra("RATE_TYPE"));
                b.putString("DCdata", dcData); 
                b.putString("ICnumber", panSeqNo);// panSeqNo
                it.putExtra("CardPayData", b);
                // The chip-only flag is passed on only when it is "1"; otherwise the extra is left
                // out.
                if("1".equals(valueFlag)){
                    it.putExtra("value", valueFlag);
                }
                // Pay-by-card goes to the signature upload screen; every other mode, including a
                // missing one, goes to the balance query screen.
                if(payByCardLabel.equals(brushIntent)){
                    it.setClass(PayByEmvCardBalanceActivity.this, UploadSignActivity.class);
                }else{
                    it.setClass(PayByEmvCardBalanceActivity.this, BalanceQueryActivity.class);
                }
                // Finishing after startActivity removes this screen from the back stack, so Back
                // does not return to the reader.
                startActivity(it);
                finish();
            
        }

        @Override
        public void onReturnCancelCheckCardResult(boolean arg0) {

        }

        /**
         * Branches on what the reader detected: timeout, chip, wrong card, bad swipe or magnetic
         * swipe. The remaining results do nothing.
         */
        @Override
        public void onReturnCheckCardResult(
                EmvSwipeController.CheckCardResult cardResult,
                Hashtable<String, String> decodeData) {
            // NONE means no card arrived in time, so the activity closes.
            if (EmvSwipeController.CheckCardResult.NONE == cardResult) {
                noticeView.setText("操作超时");
                finish();
            } else if (EmvSwipeController.CheckCardResult.ICC == cardResult) {
                // A chip card starts EMV only in balance-query mode; in the other modes this
                // branch does nothing and detection is not restarted.
                if (balanceQueryLabel.equals(brushIntent)) {
                    /**
                     * get terminal time, and format it as yyMMddHHmmss
                     * */
                    String terminalTime = new SimpleDateFormat("yyMMddHHmmss")
                            .format(Calendar.getInstance().getTime());
                    /**
                     * start emv processing
                     * */
                    Hashtable<String, String> data = new Hashtable<String, String>();
                    data.put("terminalTime", terminalTime);
                    // Every EMV stage gets the same timeout string "30".
                    data.put("checkCardTimeout", "30");
                    data.put("setAmountTimeout", "30");
                    data.put("selectApplicationTimeout", "30");
                    data.put("finalConfirmTimeout", "30");
                    data.put("onlineProcessTimeout", "30");
                    // A fresh random number is requested for each EMV start.
                    data.put("randomNumber", PayByEmvCardActivity.newRandomNumber());
                    swipeController.startEmv(data);
                    showProgress();
                }
            } else if (cardResult == EmvSwipeController.CheckCardResult.NOT_ICC) {
                // Wrong card type and bad swipe both restart detection at once, with no retry
                // limit; only proceedToNextScreen counts failures.
                noticeView.setText("不是正确的ICC卡");
                Hashtable<String, String> data = new Hashtable<String, String>();
                swipeController.checkCard();
            } else if (cardResult == EmvSwipeController.CheckCardResult.BAD_SWIPE) {
                noticeView.setText("刷卡失败");
                swipeController.checkCard();
            } else if (cardResult == EmvSwipeController.CheckCardResult.MCR) {
                // Chip-only mode refuses a magnetic swipe and closes the activity instead of
                // reading the tracks.
                if("1".equals(valueFlag)){
                    Toast.makeText(PayByEmvCardBalanceActivity.this, "只能刷芯片卡", Toast.LENGTH_SHORT).show();
                    finish();
                }else{
                    String formatID = decodeData.get("formatID");
                    String maskedPAN = decodeData.get("maskedPAN");
                    // Mask characters "X" become "*" for display and for the cardNo value sent
                    // onward.
                    maskedCardNo = maskedPAN.replace("X", "*");
                    String PAN = decodeData.get("PAN");
                    expiryDate = decodeData.get("expiryDate");
                    String cardholderName = decodeData.get("cardholderName");
                    String ksn = decodeData.get("ksn");
                    // The terminal number is the first 12 characters of the swipe KSN,
                    // upper-cased, matching the 12-character limit on the chip path.
                    terminalNo = (ksn.substring(0, 12)).toUpperCase();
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
                    String msg = "";
                    PayByEmvCardBalanceActivity.this.encTracks = encTracks;
                    msg += "card_swipedformat_id " + formatID + "\n";
                    msg += "masked_pan " + maskedPAN + "\n";
                    msg += "pan " + PAN + "\n";
                    // Encrypted tracks 2 and 3 are joined after the "0|24|56|" prefix.
                    encTrackData = "0|24|56|" + encTrack2 + encTrack3;
                    // Pay-by-card and balance query both continue to the next screen; any other
                    // mode stays here after storing the fields.
                    if("刷卡支付".equals(brushIntent)){
                        proceedToNextScreen();
                    }else if("余额查询".equals(brushIntent)){
                        proceedToNextScreen();
                    }
                }
            } else if (cardResult == EmvSwipeController.CheckCardResult.NO_RESPONSE) {

            } else if (cardResult == EmvSwipeController.CheckCardResult.TRACK2_ONLY) {

            } else if (cardResult == EmvSwipeController.CheckCardResult.NFC_TRACK2) {

            }else if (cardResult == EmvSwipeController.CheckCardResult.USE_ICC_CARD) {
                
            }

        }

        /**
         * Takes the card-reader serial number as the terminal number, passes its first 12
         * characters as TRMMODNO with POSTYPE "03" to BoundMobilePos, then closes.
         */
        @Override
        public void onReturnDeviceInfo(
                Hashtable<String, String> deviceInfo) {
            if(progressDialog!=null)
                progressDialog.cancel();
            String csn = deviceInfo.get("csn");
            terminalNo = csn.toUpperCase();
            Intent it = new Intent(PayByEmvCardBalanceActivity.this,BoundMobilePos.class);
            it.putExtra("TRMMODNO",terminalNo.substring(0,12));
            it.putExtra("POSTYPE", "03");
            startActivity(it);
            finish();
        }

        @Override
        public void onReturnEmvCardDataResult(boolean arg0,
                String arg1) {
        }

        @Override
        public void onReturnEncryptDataResult(String arg0, String arg1) {
        }

        @Override
        public void onReturnEncryptPinResult(String arg0, String arg1) {
        }

        @Override
        public void onReturnKsn(Hashtable<String, String> ksnList) {
            Hashtable<String, String> ksnInfo = new Hashtable<String, String>();
            ksnInfo.put("pinKsn",
                    ksnList.get("pinKsn") == null ? "" : ksnList.get("pinKsn"));
            ksnInfo.put("trackKsn",
                    ksnList.get("trackKsn") == null ? "" : ksnList
                            .get("trackKsn"));
            ksnInfo.put("emvKsn",
                    ksnList.get("emvKsn") == null ? "" : ksnList.get("emvKsn"));
            ksnInfo.put("uid",
                    ksnList.get("uid") == null ? "" : ksnList.get("uid"));
            String ksnString = "";
            ksnString += ksnInfo.get("pinKsn") + "\n";
            ksnString += ksnInfo.get("trackKsn") + "\n";
            ksnString += ksnInfo.get("emvKsn") + "\n";
            ksnString += ksnInfo.get("uid") + "\n";
        }

        @Override
        public void onReturnNfcDataResult(NfcDataExchangeStatus arg0,
                String arg1, int arg2) {
        }

        @Override
        public void onReturnPowerOffIccResult(boolean arg0) {
        }

        @Override
        public void onReturnPowerOffNfcResult(boolean arg0) {
        }

        @Override
        public void onReturnPowerOnIccResult(boolean arg0, String arg1,
                String arg2, int arg3) {
        }

        @Override
        public void onReturnPowerOnNfcResult(boolean isSuccess, String atrData,
                int arg2) {
        }

        @Override
        public void onReturnReadTerminalSettingResult(
                TerminalSettingStatus arg0, String arg1) {
        }

        @Override
        public void onReturnReversalData(String arg0) {
        }

        @Override
        public void onReturnStartEmvResult(StartEmvResult arg0,
                String arg1) {
        }

        @Override
        public void onReturnTransactionLog(String arg0) {
        }

        /**
         * Whatever result arrives, the activity reports failure and hides the progress dialog.
         */
        @Override
        public void onReturnTransactionResult(TransactionResult arg0) {
            hideProgress();
            Toast.makeText(PayByEmvCardBalanceActivity.this, "交易失败", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onReturnTransactionResult(TransactionResult arg0,
                Hashtable<String, String> arg1) {
        }

        @Override
        public void onReturnUpdateTerminalSettingResult(
                TerminalSettingStatus arg0) {
        }

        @Override
        public void onReturnViposBatchExchangeApduResult(
                Hashtable<Integer, String> arg0) {
        }

        @Override
        public void onReturnViposExchangeApduResult(String arg0) {
        }

        /**
         * Picks the insert or swipe prompt for the current mode; chip-only pay mode asks for a
         * chip. An unmatched mode leaves the previous text.
         */
        @Override
        public void onWaitingForCard() {
            if(bindSwiperLabel.equals(brushIntent)){
                noticeView.setText("点击开始按钮获取序列号");
            } else if(payByCardLabel.equals(brushIntent)){
                if("1".equals(valueFlag)){
                    noticeView.setText("请插卡（只能插芯片卡）");
                }else{
                    noticeView.setText("请刷卡或插卡");
                }
            } else if(balanceQueryLabel.equals(brushIntent)){
                noticeView.setText("请刷卡或插卡");
            }
        }

        @Override
        public void onReturnEmvCardNumber(String arg0) {
        }

       
        @Override
        public void onAutoConfigCompleted(boolean arg0, String arg1) {
            
        }



        @Override
        public void onAutoConfigError(AutoConfigError arg0) {
            
        }



        @Override
        public void onAutoConfigProgressUpdate(double arg0) {
            
        }
    }
  
    /**
     * Swipe path: builds the bundle with PAY_TYPE "01" and empty chip-only fields (ENCBATCH,
     * DCdata, ICnumber), then checks the card number before leaving.
     */
    private void proceedToNextScreen(){
        Intent it = new Intent();
        Bundle b = new Bundle();
        b.putString("tratyp", getIntent().getStringExtra("tratyp") );
        b.putString("TXAMT", amount);
        b.putString("trmmodno", terminalNo);
        b.putString("PERIOD", expiryDate); 
        b.putString("PAY_TYPE", "01");
        b.putString("ENCBATCH", "");
        b.putString("payPwd", "");
        b.putString("cardNo", maskedCardNo);
        b.putString("randomNum", randomNumber);
        b.putString("encTrackData", encTrackData);
        b.putString("RATE_TYPE", getIntent().getStringExtra("RATE_TYPE"));
        b.putString("DCdata", ""); 
        b.putString("ICnumber", "");
        it.putExtra("CardPayData", b);
        // a card number starting with "00" means the read failed; give up after four tries
        if(maskedCardNo.startsWith("00")){
            // Detection restarts before the counter moves, so the reader is already waiting for
            // the next swipe.
            swipeController.checkCard();
            Toast.makeText(this, "获取卡号失败，请重新刷卡或退出重刷", Toast.LENGTH_SHORT).show();
            // The counter is static and only reset in onDestroy: failures one to three keep the
            // activity open, and the fourth closes it.
            cardReadFailures++;
            if(cardReadFailures == 4){
                finish();
            }
            return;
        }
        // Unlike onReturnBatchData, only the two named modes set a target class here.
        if(payByCardLabel.equals(brushIntent)){
            it.setClass(this, UploadSignActivity.class);
        }else if(balanceQueryLabel.equals(brushIntent)){
            it.setClass(this, BalanceQueryActivity.class);
        }
        startActivity(it);
        finish();  
    }
    
    /**
     * Recreates the dialog if it is missing and shows the same wait message every time.
     */
    private void showProgress(){
        if(progressDialog == null){
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setMessage("请稍后...");
        progressDialog.show();
    }
    

    
    /**
     * Uses dismiss, while the error and no-device callbacks use cancel on the same dialog.
     */
    private void hideProgress(){
        if(progressDialog!=null){
            progressDialog.dismiss();
        }
    }
}
